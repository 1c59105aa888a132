/*
 * Checks that BancoConhecido.doBanco matches a database name despite surrounding spaces and gives
 * empty for null, and that rotulo decorates a known name but returns an unknown one unchanged.
 */
package com.galrinia.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Optional;

import org.junit.Test;

public class BancoConhecidoTest {

    @Test
    public void sistemaERotuloDoBanco() {
        assertEquals(Optional.of(BancoConhecido.PRATICO), BancoConhecido.doBanco(" PRATICO "));
        assertFalse(BancoConhecido.doBanco(null).isPresent());
        assertEquals("Prático  (pratico)", BancoConhecido.rotulo("pratico"));
        assertEquals("vendas", BancoConhecido.rotulo("vendas"));
    }
}
