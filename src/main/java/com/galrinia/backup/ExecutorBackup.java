package com.galrinia.backup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.stream.IntStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Tira o backup de um banco com o pg_dump da instalação e guarda no .zip.
 */
public final class ExecutorBackup {

    private static final DateTimeFormatter QUANDO = DateTimeFormatter.ofPattern("dd_MM_yyyy_'AS'_HH_mm");

    private ExecutorBackup() {
    }

    /**
     * Nome do backup deste momento: "BACKUP_&lt;BANCO&gt;_dd_MM_yyyy_AS_HH_mm",
     * com o banco em maiúsculas e o que não for letra, número ou sublinhado
     * trocado por "_".
     */
    public static String nomeBase(String banco, LocalDateTime quando) {
        // Locale.ROOT keeps the upper-casing independent of the machine's language. Accented
        // letters also become "_", and "pdv-gourmet" gives "PDV_GOURMET".
        String limpo = banco.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9_]", "_");
        // Names go down to the minute, so two backups of one database in the same minute collide,
        // and arquivoLivre then adds a number.
        return "BACKUP_" + limpo + "_" + quando.format(QUANDO);
    }

    /**
     * O arquivo que ainda não existe, com um número a mais se o nome já estiver
     * ocupado.
     *
     * <p>Tanto o .zip quanto o dump sem compactar precisam estar livres.</p>
     */
    public static File arquivoLivre(File pasta, String nomeBase) {
        // The first try has no number, then "_2", "_3" and so on. The stream is endless, so the
        // search stops only at a free name.
        return IntStream.iterate(1, i -> i + 1)
                .mapToObj(i -> new File(pasta, nomeBase + (i == 1 ? "" : "_" + i) + ".backup.zip"))
                .filter(f -> !f.exists() && !new File(f.getParentFile(), f.getName().replaceAll("\\.zip$", "")).exists())
                .findFirst().get();
    }

    /**
     * A linha do pg_dump que grava o backup no formato personalizado (-F c).
     *
     * <p>A senha não vai na linha: segue pelo PGPASSWORD, e o -w impede que o
     * pg_dump a peça.</p>
     */
    static List<String> comando(InstalacaoPostgres pg, Conexao conexao, String banco, File destino) {
        // The database goes last, as the positional argument, and -b includes large objects.
        return new ArrayList<>(Arrays.asList(
                pg.getPgDump().getAbsolutePath(),
                "-h", conexao.getServidor(),
                "-p", String.valueOf(conexao.getPorta()),
                "-U", conexao.getUsuario(),
                "-w",
                "-F", "c",
                "-b",
                "-f", destino.getAbsolutePath(),
                banco));
    }

    /**
     * Faz o dump e guarda o zip em {@code pasta}, devolvendo o arquivo gerado.
     *
     * <p>O dump sem compactar é sempre apagado; falhando, o zip também é, e a
     * mensagem leva as últimas linhas que o pg_dump escreveu.</p>
     */
    public static File executar(InstalacaoPostgres pg, Conexao conexao, String banco, File pasta)
            throws IOException, InterruptedException {
        File zip = arquivoLivre(pasta, nomeBase(banco, LocalDateTime.now()));
        File dump = new File(pasta, zip.getName().replaceAll("\\.zip$", ""));
        ProcessBuilder pb = new ProcessBuilder(comando(pg, conexao, banco, dump))
                .redirectErrorStream(true);
        pb.environment().put("PGPASSWORD", conexao.getSenha());
        // Seconds pg_dump waits to connect.
        pb.environment().put("PGCONNECT_TIMEOUT", "10");
        Process processo = pb.start();
        LinkedList<String> ultimas = new LinkedList<>();
        Charset charset = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")
                ? Charset.forName("Cp850") : Charset.defaultCharset();
        // All output is read before waitFor, otherwise pg_dump could stall on a full pipe.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(processo.getInputStream(), charset))) {
            r.lines().forEach(l -> {
                ultimas.add(l);
                // Only the last 8 lines are kept, for the error message.
                if (ultimas.size() > 8) {
                    ultimas.removeFirst();
                }
            });
        }
        int saida = processo.waitFor();
        try {
            // A zero exit code alone is not enough: the dump must also exist and not be empty.
            if (saida != 0 || !dump.isFile() || dump.length() == 0) {
                throw new IOException("o pg_dump não terminou o backup de " + banco
                        + (ultimas.isEmpty() ? "" : ":\n" + String.join("\n", ultimas)));
            }
            compactar(dump, zip);
            // The dump's length is read here, before the finally block deletes it.
            conferirZip(zip, dump.getName(), dump.length());
            return zip;
        } catch (IOException e) {
            // A failure in compressing or in the check also removes the partial zip.
            zip.delete();
            throw e;
        } finally {
            dump.delete();
        }
    }

    /** O dump dentro do zip, sob o próprio nome. */
    static void compactar(File origem, File zip) throws IOException {
        try (ZipOutputStream saida = new ZipOutputStream(new FileOutputStream(zip))) {
            try (InputStream entrada = new FileInputStream(origem)) {
                saida.putNextEntry(new ZipEntry(origem.getName()));
                copiar(entrada, saida);
                saida.closeEntry();
            }
        }
    }

    /** Que o zip abre e guarda o mesmo tamanho do dump: um zip pela metade não serve para restaurar. */
    static void conferirZip(File zip, String nome, long tamanho) throws IOException {
        try (ZipFile arquivo = new ZipFile(zip)) {
            ZipEntry entrada = arquivo.getEntry(nome);
            // A missing entry or a different uncompressed size means the zip is incomplete.
            if (entrada == null || entrada.getSize() != tamanho) {
                throw new IOException("o arquivo compactado não confere com o backup");
            }
        }
    }

    private static void copiar(InputStream entrada, OutputStream saida) throws IOException {
        byte[] bloco = new byte[65536];
        int lidos;
        // read returns -1 at the end of the file.
        while ((lidos = entrada.read(bloco)) > 0) {
            saida.write(bloco, 0, lidos);
        }
    }

    /** O tamanho em MB a partir de 1 MB, em KB abaixo disso (no mínimo 1 KB). */
    public static String tamanho(long bytes) {
        if (bytes < 1048576) {
            // Zero bytes shows "1 KB" and 1536 bytes shows "2 KB". From 1048576 bytes on, 1572864
            // shows "1,5 MB", with the Brazilian decimal comma.
            return String.format(new Locale("pt", "BR"), "%.0f KB", Math.max(1, bytes / 1024.0));
        }
        return String.format(new Locale("pt", "BR"), "%.1f MB", bytes / 1048576.0);
    }

}
