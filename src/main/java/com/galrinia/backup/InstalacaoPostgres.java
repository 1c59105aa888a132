package com.galrinia.backup;

import java.io.File;
import java.util.Optional;

/**
 * Uma instalação do PostgreSQL encontrada no computador: de onde vem, qual a
 * versão, em qual porta escuta e se o serviço está ligado.
 */
public final class InstalacaoPostgres {

    private final File bin;
    private final String versao;
    /**
     * The port may be null, and getPorta then returns an empty Optional.
     */
    private final Integer porta;
    private final boolean servicoLigado;
    private final String origem;

    public InstalacaoPostgres(File bin, String versao, Integer porta, boolean servicoLigado, String origem) {
        this.bin = bin;
        // A null version becomes empty, so getDescricao shows just "PostgreSQL" and callers never
        // see null.
        this.versao = versao == null ? "" : versao;
        this.porta = porta;
        this.servicoLigado = servicoLigado;
        this.origem = origem;
    }

    public File getBin() {
        return bin;
    }

    public String getVersao() {
        return versao;
    }

    public Optional<Integer> getPorta() {
        return Optional.ofNullable(porta);
    }

    public boolean isServicoLigado() {
        return servicoLigado;
    }

    public String getOrigem() {
        return origem;
    }

    /** O pg_dump desta instalação, o utilitário que tira o backup. */
    public File getPgDump() {
        return LocalizadorPostgres.executavel(bin, "pg_dump");
    }

    public String getDescricao() {
        return versao.isEmpty() ? "PostgreSQL" : "PostgreSQL " + versao;
    }

    public long getVersaoNumerica() {
        return LocalizadorPostgres.versaoNumerica(versao);
    }
}
