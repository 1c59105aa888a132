/*
 * Integration tests that need a PostgreSQL server on localhost:5432 with the default user and
 * password, and a pg_dump the locator can find. Class setup rebuilds a scratch database with a
 * hundred-row table. The tests check connection metadata, the messages for a wrong password and a
 * closed port, that the chosen pg_dump matches the server's major version, and that a backup
 * leaves one zip holding a custom-format dump, or nothing when it fails.
 */
package com.galrinia.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Contra o servidor PostgreSQL deste computador na porta 5432, com o usuário e
 * a senha padrão, e o pg_dump que o localizador acha para ele.
 */
public class ServidorLocalTest {

    /**
     * Dropped and recreated before the tests, so any database of this name on the server is lost.
     */
    private static final String BANCO = "teste_backup";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @BeforeClass
    public static void criarBanco() throws SQLException {
        // Connects to postgres because a database cannot be dropped while a session is connected
        // to it.
        try (Connection c = conectar("postgres"); Statement s = c.createStatement()) {
            s.execute("drop database if exists " + BANCO);
            s.execute("create database " + BANCO);
        }
        try (Connection c = conectar(BANCO); Statement s = c.createStatement()) {
            s.execute("create table produto (id int primary key, nome text)");
            s.execute("insert into produto select i, 'produto ' || i from generate_series(1, 100) i");
        }
    }

    private static Connection conectar(String banco) throws SQLException {
        return DriverManager.getConnection("jdbc:postgresql://localhost:5432/" + banco,
                Conexao.USUARIO_PADRAO, Conexao.SENHA_PADRAO);
    }

    /** O pg_dump que o programa usaria com este servidor. */
    private static InstalacaoPostgres pgDump() throws SQLException {
        // Asks the live server for its version and takes the installation the locator picks for
        // it; get() fails the calling test when none fits.
        return LocalizadorPostgres.paraOServidor(LocalizadorPostgres.localizar(),
                Conexao.padrao(5432).consultar().getVersaoComparavel()).get();
    }

    @Test
    public void conexaoPadraoDaAVersaoEOsBancos() throws SQLException {
        Conexao.Servidor servidor = Conexao.padrao(5432).consultar();
        // 90000 in the server's integer form is 9.0.
        assertTrue(servidor.getVersao() >= 90000);
        assertTrue(servidor.getBancos().contains(BANCO));
    }

    @Test
    public void falhasDeConexaoExplicadas() throws IOException {
        SQLException senha = assertThrows(SQLException.class,
                () -> new Conexao("localhost", 5432, "postgres", "errada").consultar());
        assertTrue(Conexao.explicar(senha).startsWith("Usuário ou senha não conferem"));

        int fechada;
        // Port 0 makes the system pick a free port; closing the socket at once leaves a port with
        // nothing listening.
        try (ServerSocket s = new ServerSocket(0)) {
            fechada = s.getLocalPort();
        }
        SQLException porta = assertThrows(SQLException.class, () -> Conexao.padrao(fechada).consultar());
        assertTrue(Conexao.explicar(porta).startsWith("O PostgreSQL não respondeu"));
    }

    @Test
    public void localizaUmPgDumpDaVersaoDoServidor() throws SQLException {
        List<InstalacaoPostgres> instalacoes = LocalizadorPostgres.localizar();
        assertFalse(instalacoes.isEmpty());
        instalacoes.forEach(i -> {
            assertTrue(i.getPgDump().isFile());
            assertFalse(i.getVersao().isEmpty());
        });
        long servidor = Conexao.padrao(5432).consultar().getVersaoComparavel();
        // The chosen pg_dump must share the server's major version under the same major() rule the
        // unit tests pin down.
        assertEquals(LocalizadorPostgres.major(servidor), LocalizadorPostgres.major(pgDump().getVersaoNumerica()));
    }

    @Test
    public void backupDeixaSoOZipComODump() throws Exception {
        File pasta = temp.newFolder();
        File zip = ExecutorBackup.executar(pgDump(), Conexao.padrao(5432), BANCO, pasta);
        // Only the zip may remain in the folder, so no intermediate dump file sits beside it.
        assertArrayEquals(new File[]{zip}, pasta.listFiles());
        assertTrue(zip.getName().matches("BACKUP_TESTE_BACKUP_.*\\.backup\\.zip"));
        try (ZipFile arquivo = new ZipFile(zip)) {
            assertEquals(1, arquivo.size());
            // Custom-format pg_dump archives begin with the ASCII bytes PGDMP, so the first five
            // bytes of the single entry show it holds such a dump.
            byte[] inicio = new byte[5];
            new DataInputStream(arquivo.getInputStream(arquivo.entries().nextElement())).readFully(inicio);
            assertEquals("PGDMP", new String(inicio, StandardCharsets.US_ASCII));
        }
    }

    @Test
    public void backupDeBancoQueNaoExisteNaoDeixaNada() throws Exception {
        File pasta = temp.newFolder();
        InstalacaoPostgres pg = pgDump();
        IOException e = assertThrows(IOException.class,
                () -> ExecutorBackup.executar(pg, Conexao.padrao(5432), "nao_existe", pasta));
        // The message carries pg_dump's own line, which names the database in quotes.
        assertTrue(e.getMessage(), e.getMessage().contains("\"nao_existe\""));
        // A failed dump must leave neither a partial zip nor a raw dump behind.
        assertEquals(0, pasta.listFiles().length);
    }
}
