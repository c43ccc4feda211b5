package com.talradex;

import static com.talradex.ServidorDeTeste.ENDERECO_A;
import static com.talradex.ServidorDeTeste.ENDERECO_B;
import static com.talradex.ServidorDeTeste.MODULO_A;
import static com.talradex.ServidorDeTeste.MODULO_B;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class ModulosTest {

    /**
     * Each module appears as its address, then '%name:type' for each device in order, then '%#';
     * devices without a name show as Sem nome.
     */
    private static final String LISTA = ENDERECO_A + "%Sem nome:1%Sem nome:2%Sem nome:1%#" + ENDERECO_B + "%Sem nome:2%#";

    @Before
    public void limpa() {
        ServidorDeTeste.limpa();
    }

    @Test
    public void varreduraListaEFiltraPorTipo() throws Exception {
        try (ServidorDeTeste servidor = new ServidorDeTeste(MODULO_A, MODULO_B)) {
            servidor.login("android", "android");
            // Before a type 5 scan the list answers "null"; the scan answers "0" and fills it.
            assertEquals("null", servidor.pede(4, "0"));
            assertEquals("0", servidor.pede(5, "0"));
            assertEquals(LISTA, servidor.pede(4, "0"));
            // Type 7 filters by device type and lists 'name:index:state'; for type 1 module A's
            // devices 0 and 2 match while B has none and is left out.
            assertEquals(ENDERECO_A + "%Sem nome:0:0%Sem nome:2:0%#", servidor.pede(7, "1"));
            // a match neither at the first nor at the last device still opens and closes its module
            assertEquals(ENDERECO_A + "%Sem nome:1:0%#" + ENDERECO_B + "%Sem nome:0:0%#", servidor.pede(7, "2"));
        }
    }

    @Test
    public void controleMudaOEstadoOuFalha() throws Exception {
        try (ServidorDeTeste servidor = new ServidorDeTeste(MODULO_A, MODULO_B)) {
            servidor.login("android", "android");
            servidor.pede(5, "0");
            // Type 3 sets device 2 of module A to 200 and answers "0"; an address with no module
            // behind it answers "1".
            assertEquals("0", servidor.pede(3, "200", "2", ENDERECO_A));
            assertEquals(ENDERECO_A + "%Sem nome:0:0%Sem nome:2:200%#", servidor.pede(7, "1"));
            assertEquals("1", servidor.pede(3, "200", "2", "0,13,a2,0,40,0,0,9"));
            // a new scan reads the state back from the module
            servidor.pede(5, "0");
            assertEquals(ENDERECO_A + "%Sem nome:0:0%Sem nome:2:200%#", servidor.pede(7, "1"));
        }
    }

    @Test
    public void moduloInformaUmEstado() throws Exception {
        try (ServidorDeTeste servidor = new ServidorDeTeste(MODULO_A, MODULO_B)) {
            servidor.login("android", "android");
            servidor.pede(5, "0");
            servidor.estadoNoModulo("0013A200408B1F01 0 77");
            String esperado = ENDERECO_A + "%Sem nome:0:77%Sem nome:2:0%#";
            assertEquals(esperado, servidor.esperaPor(esperado, 7, "1"));
        }
    }

    @Test
    public void nomesSaoGuardadosEVoltamAposReinicio() throws Exception {
        // Type 11 names devices per module as 'address#name#name', with modules separated by '%';
        // module A's third device gets no name and stays Sem nome.
        String nomes = ENDERECO_A + "%Sala:1%Cozinha:2%Sem nome:1%#" + ENDERECO_B + "%Garagem:2%#";
        try (ServidorDeTeste servidor = new ServidorDeTeste(MODULO_A, MODULO_B)) {
            servidor.login("admin", "admin");
            servidor.pede(5, "0");
            // the message may begin with '%', as setNomeDisp documents it
            assertEquals("0", servidor.pede(11, "%" + ENDERECO_A + "#Sala#Cozinha%" + ENDERECO_B + "#Garagem"));
            assertEquals(nomes, servidor.pede(4, "0"));
        }
        // A second server, sharing the working directory, lists the saved names again; android may
        // not rename and gets "1".
        try (ServidorDeTeste servidor = new ServidorDeTeste(MODULO_A, MODULO_B)) {
            servidor.login("android", "android");
            servidor.pede(5, "0");
            assertEquals(nomes, servidor.pede(4, "0"));
            assertEquals("1", servidor.pede(11, ENDERECO_B + "#Outro"));
        }
    }

    @Test
    public void varreduraPeriodicaPreencheALista() throws Exception {
        try (ServidorDeTeste servidor = new ServidorDeTeste(MODULO_A, MODULO_B)) {
            servidor.login("android", "android");
            // Type 14 with '1:1' starts periodic scans only for admin, android gets "1"; the list
            // then fills without a type 5 request, and type 14 with 0 answers "0".
            assertEquals("1", servidor.pede(14, "1:1"));
            servidor.login("admin", "admin");
            assertEquals("0", servidor.pede(14, "1:1"));
            assertEquals(LISTA, servidor.esperaPor(LISTA, 4, "0"));
            assertEquals("0", servidor.pede(14, "0"));
        }
    }
}
