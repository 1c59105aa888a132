package com.galrinia.backup;

import java.util.Arrays;
import java.util.Optional;

/**
 * Os sistemas conhecidos, com o nome técnico do banco de cada um.
 */
public enum BancoConhecido {

    EGESTOR("eGestor", "galrinia"),
    PRATICO("Prático", "pratico"),
    PDV_GOURMET("PDV Gourmet", "pdv_gourmet");

    private final String sistema;
    private final String banco;

    private BancoConhecido(String sistema, String banco) {
        this.sistema = sistema;
        this.banco = banco;
    }

    public String getSistema() {
        return sistema;
    }

    public String getBanco() {
        return banco;
    }

    /** O sistema dono de um banco, ignorando maiúsculas e espaços nas pontas do nome. */
    public static Optional<BancoConhecido> doBanco(String nome) {
        // A null name is read as empty, which matches no entry, so the result is empty.
        return Arrays.stream(values())
                .filter(b -> b.banco.equalsIgnoreCase(Optional.ofNullable(nome).orElse("").trim()))
                .findFirst();
    }

    /** O nome do sistema seguido do banco entre parênteses; o próprio nome se o banco não for conhecido. */
    public static String rotulo(String nome) {
        // The name goes in untrimmed, after two spaces: "pratico" gives "Prático  (pratico)". An
        // unknown or null name comes back unchanged.
        return doBanco(nome)
                .map(b -> b.sistema + "  (" + nome + ")")
                .orElse(nome);
    }
}
