/*
 * Drives Servidor over HTTP with no modules, so the serial port stays closed, to check login
 * answers, the password property and address string conversion.
 */
package com.talradex;

import static org.junit.Assert.assertEquals;

import com.galnetec.xbee.api.XBeeAddress64;

import org.junit.Test;

public class LoginTest {

    @Test
    public void loginSoAceitaOsDoisUsuarios() throws Exception {
        try (ServidorDeTeste servidor = new ServidorDeTeste()) {
            // Before any login type 4 answers "1"; afterwards "0" marks an accepted login and "1"
            // a refused one.
            assertEquals("1", servidor.pede(4, "0"));
            assertEquals("1", servidor.login("admin", "errada"));
            assertEquals("0", servidor.login("admin", "admin"));
            assertEquals("0", servidor.login("android", "android"));
            // Logged in as android, a rename with type 11 answers "1".
            assertEquals("1", servidor.pede(11, ServidorDeTeste.ENDERECO_A + "#nome"));
        }
    }

    @Test
    public void senhaVemDaPropriedade() throws Exception {
        // The property replaces admin's password, so "admin" is refused; finally clears it so
        // later tests see the default.
        System.setProperty("talradex.senha.admin", "outra");
        try (ServidorDeTeste servidor = new ServidorDeTeste()) {
            assertEquals("1", servidor.login("admin", "admin"));
            assertEquals("0", servidor.login("admin", "outra"));
        } finally {
            System.clearProperty("talradex.senha.admin");
        }
    }

    @Test
    public void enderecoSobreviveAConversao() throws Exception {
        try (ServidorDeTeste servidor = new ServidorDeTeste()) {
            Servidor s = (Servidor) servidor.servlet.getServlet();
            // Each byte becomes lower-case hex without leading zeros, comma-separated, giving
            // ENDERECO_A, and parsing that string yields an equal address.
            XBeeAddress64 endereco = new XBeeAddress64(new int[]{0x00, 0x13, 0xa2, 0x00, 0x40, 0x8b, 0x1f, 0x01});
            assertEquals(ServidorDeTeste.ENDERECO_A, s.convertX64ToString(endereco));
            assertEquals(endereco, s.convertStringToX64(s.convertX64ToString(endereco)));
        }
    }
}
