/*
 * Unit tests for ExecutorBackup's pure helpers: the backup name built from a database name and a
 * moment, choosing an unused file in a folder, and the readable size text.
 */
package com.galrinia.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExecutorBackupTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void nomeDoBackup() {
        // The database name is upper-cased with hyphens turned into underscores, and the moment is
        // written as day_month_year_AS_hour_minute with zero padding.
        assertEquals("BACKUP_PDV_GOURMET_05_03_2026_AS_14_07",
                ExecutorBackup.nomeBase("pdv-gourmet", LocalDateTime.of(2026, 3, 5, 14, 7)));
    }

    @Test
    public void arquivoLivreNumeraNomesOcupados() throws IOException {
        File pasta = temp.newFolder();
        assertEquals(new File(pasta, "BACKUP_X.backup.zip"), ExecutorBackup.arquivoLivre(pasta, "BACKUP_X"));
        assertTrue(new File(pasta, "BACKUP_X.backup.zip").createNewFile());
        assertEquals(new File(pasta, "BACKUP_X_2.backup.zip"), ExecutorBackup.arquivoLivre(pasta, "BACKUP_X"));
        // A leftover raw dump also takes the name.
        assertTrue(new File(pasta, "BACKUP_X_2.backup").createNewFile());
        assertEquals(new File(pasta, "BACKUP_X_3.backup.zip"), ExecutorBackup.arquivoLivre(pasta, "BACKUP_X"));
    }

    @Test
    public void tamanhoEmKbOuMb() {
        // Below a megabyte the size is whole KB and never under 1, so 0 bytes gives 1 KB and 1536
        // bytes gives 2 KB; 1572864 bytes is 1.5 MB, written with a comma.
        assertEquals("1 KB", ExecutorBackup.tamanho(0));
        assertEquals("2 KB", ExecutorBackup.tamanho(1536));
        assertEquals("1,5 MB", ExecutorBackup.tamanho(1572864));
    }
}
