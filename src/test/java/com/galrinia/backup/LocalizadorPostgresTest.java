/*
 * Unit tests for LocalizadorPostgres. They cover reading a version from pg_dump's version line
 * into a comparable number, choosing the installation that fits a server, ordering installations,
 * and parsing Windows sc output and a config file's port line. Only daPasta touches disk, through
 * a temporary folder.
 */
package com.galrinia.backup;

import static com.galrinia.backup.LocalizadorPostgres.caminhoDoPgCtl;
import static com.galrinia.backup.LocalizadorPostgres.major;
import static com.galrinia.backup.LocalizadorPostgres.nomesDeServicosPostgres;
import static com.galrinia.backup.LocalizadorPostgres.paraOServidor;
import static com.galrinia.backup.LocalizadorPostgres.pastaDeDados;
import static com.galrinia.backup.LocalizadorPostgres.portaDoTexto;
import static com.galrinia.backup.LocalizadorPostgres.versaoDaSaida;
import static com.galrinia.backup.LocalizadorPostgres.versaoNumerica;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalizadorPostgresTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Fake installation under a made-up /pg/<versao>/bin path; only the version and the flag that
     * ordering treats as a running service vary.
     */
    private static InstalacaoPostgres instalacao(String versao, boolean ligado) {
        return new InstalacaoPostgres(new File("/pg/" + versao + "/bin"), versao, null, ligado, "teste");
    }

    @Test
    public void versoesDoPgDumpEDoServidor() {
        // The version is the token after "(PostgreSQL)", without any distro suffix or trailing
        // newline; empty output gives an empty string.
        assertEquals("18.4", versaoDaSaida("pg_dump (PostgreSQL) 18.4 (Debian 18.4-1.pgdg120+1)"));
        assertEquals("9.6.24", versaoDaSaida("pg_dump (PostgreSQL) 9.6.24\n"));
        assertEquals("", versaoDaSaida(""));
        // Each part takes three decimal digits: 9.6.2 gives 9*1000000 + 6*1000 + 2 = 9006002.
        // Missing parts count as zero, so 12 gives 12000000 and empty gives 0.
        assertEquals(9006002, versaoNumerica("9.6.2"));
        assertEquals(12000000, versaoNumerica("12"));
        assertEquals(0, versaoNumerica(""));
        // From 10 on major keeps only the first part (17.2 gives 17000), but before 10 it keeps
        // two (9.6.2 gives 9006), so 9.6.24 still ranks below 10.1.
        assertEquals(17000, major(versaoNumerica("17.2")));
        assertEquals(9006, major(versaoNumerica("9.6.2")));
        assertTrue(major(versaoNumerica("9.6.24")) < major(versaoNumerica("10.1")));

        // Server versions come in PostgreSQL's integer form, 90624 for 9.6.24 and 140006 for 14.6,
        // and are rescaled to the same three-digit-part number as versaoNumerica.
        Conexao.Servidor antigo = new Conexao.Servidor(90624, null);
        Conexao.Servidor novo = new Conexao.Servidor(140006, null);
        assertEquals("9.6.24", antigo.getVersaoTexto());
        assertEquals("14.6", novo.getVersaoTexto());
        assertEquals(9006024, antigo.getVersaoComparavel());
        assertEquals(14000006, novo.getVersaoComparavel());
        assertEquals(major(versaoNumerica("9.6.24")), major(antigo.getVersaoComparavel()));
        assertEquals(major(versaoNumerica("14.6")), major(novo.getVersaoComparavel()));
    }

    @Test
    public void escolheOPgDumpParaOServidor() {
        // For a 15.4 server, 15.8 matches the major exactly; without it the oldest newer one,
        // 16.3, beats 17.1; an older 14.2 alone gives nothing.
        List<InstalacaoPostgres> lista = Arrays.asList(instalacao("14.2", false), instalacao("17.1", false),
                instalacao("16.3", false), instalacao("15.8", false));
        long servidor = new Conexao.Servidor(150004, null).getVersaoComparavel();
        assertEquals("15.8", paraOServidor(lista, servidor).get().getVersao());
        assertEquals("16.3", paraOServidor(lista.subList(0, 3), servidor).get().getVersao());
        assertFalse(paraOServidor(lista.subList(0, 1), servidor).isPresent());
    }

    @Test
    public void ordenaServicoLigadoEDepoisVersaoMaisNova() {
        // The running service comes first even though it is the oldest, then the rest from newest
        // down: 17.0, 16.1, 10.5.
        InstalacaoPostgres a = instalacao("16.1", false);
        InstalacaoPostgres b = instalacao("9.6.24", true);
        InstalacaoPostgres c = instalacao("17.0", false);
        InstalacaoPostgres d = instalacao("10.5", false);
        assertEquals(Arrays.asList(b, c, a, d), LocalizadorPostgres.ordenar(Arrays.asList(a, b, c, d)));
    }

    @Test
    public void leAsSaidasDoScEmInglesEPortugues() {
        // Only PostgreSQL-looking service names are kept, in order; Spooler and the DISPLAY_NAME
        // line are skipped.
        assertEquals(Arrays.asList("postgresql-x64-17", "pgsql-9.6"), nomesDeServicosPostgres(
                "SERVICE_NAME: postgresql-x64-17\nDISPLAY_NAME: PostgreSQL 17\n\nSERVICE_NAME: Spooler\n"
                        + "\nSERVICE_NAME: pgsql-9.6\n"));
        // Portuguese output labels the key with or without the cedilla, and name matching ignores
        // case.
        assertEquals(Arrays.asList("PostgreSQL-x64-16", "postgres"), nomesDeServicosPostgres(
                "NOME_DO_SERVIÇO: PostgreSQL-x64-16\n\nNOME_DO_SERVICO: wuauserv\n\nNOME_DO_SERVICO: postgres\n"));

        // From the binary-path line, pg_ctl.exe is the first quoted path and the data folder is
        // the quoted value after -D.
        String ingles = "SERVICE_NAME: postgresql-x64-17\n        BINARY_PATH_NAME   : "
                + "\"C:\\Program Files\\PostgreSQL\\17\\bin\\pg_ctl.exe\" runservice -N \"postgresql-x64-17\" "
                + "-D \"C:\\Program Files\\PostgreSQL\\17\\data\" -w\n";
        assertEquals(new File("C:\\Program Files\\PostgreSQL\\17\\bin\\pg_ctl.exe"), caminhoDoPgCtl(ingles).get());
        assertEquals(new File("C:\\Program Files\\PostgreSQL\\17\\data"), pastaDeDados(ingles).get());
        String portugues = "        NOME_DO_CAMINHO_BINÁRIO: C:\\opt\\app\\pgsql\\bin\\pg_ctl.exe runservice "
                + "-N pgsql -D C:\\opt\\app\\Dados -w\n";
        assertEquals(new File("C:\\opt\\app\\pgsql\\bin\\pg_ctl.exe"), caminhoDoPgCtl(portugues).get());
        assertEquals(new File("C:\\opt\\app\\Dados"), pastaDeDados(portugues).get());
        assertFalse(caminhoDoPgCtl("[SC] OpenService FAILED 1060:\n").isPresent());

        // Commented lines are ignored and the last port line wins, with quotes and a trailing
        // comment stripped: 5432, then '5433', gives 5433.
        assertEquals(Optional.of(5433), portaDoTexto("#port = 5432\nport = 5432\n  port='5433'  # depois\n"));
        assertFalse(portaDoTexto("#port = 5432\n").isPresent());
    }

    @Test
    public void daPastaAchaOBinComPgDump() throws IOException {
        File raiz = temp.newFolder();
        File bin = new File(raiz, "bin");
        assertTrue(bin.mkdir() && new File(bin, "pg_dump").createNewFile());
        // Either an install root holding bin/pg_dump or the bin folder itself resolves to that
        // bin; a folder without pg_dump gives empty.
        assertEquals(bin, LocalizadorPostgres.daPasta(raiz).get().getBin());
        assertEquals(bin, LocalizadorPostgres.daPasta(bin).get().getBin());
        assertFalse(LocalizadorPostgres.daPasta(temp.newFolder()).isPresent());
    }
}
