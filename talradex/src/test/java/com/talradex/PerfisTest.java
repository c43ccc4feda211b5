package com.talradex;

import static com.talradex.ServidorDeTeste.ENDERECO_A;
import static com.talradex.ServidorDeTeste.MODULO_A;
import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeFalse;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;

public class PerfisTest {

    @Before
    public void limpa() {
        ServidorDeTeste.limpa();
    }

    @Test
    public void perfisSaoGuardadosELidos() throws Exception {
        String perfis = ENDERECO_A + "#Noite;Sala;23:0;4:0;0;80:0;2:3:4#Noite;Quarto;22:30;6:15;2;40:10;-1:24:11:2030";
        try (ServidorDeTeste servidor = new ServidorDeTeste(MODULO_A)) {
            servidor.login("android", "android");
            // With nothing stored, types 12 and 13 both answer "nulo".
            assertEquals("nulo", servidor.pede(12, "0"));
            assertEquals("nulo", servidor.pede(13, "0"));
            assertEquals("0", servidor.pede(6, "uuid-1%" + perfis));
            assertEquals(perfis, servidor.pede(13, "0"));
            assertEquals("uuid-1", servidor.pede(12, "0"));
            // a repeated uuid changes nothing; a new one with nothing after it clears the profiles
            servidor.pede(6, "uuid-1%" + ENDERECO_A + "#Dia;Sala;8:0;9:0;0;10:0;1");
            assertEquals(perfis, servidor.pede(13, "0"));
            servidor.pede(6, "uuid-2");
            assertEquals("nulo", servidor.pede(13, "0"));
            assertEquals("uuid-2", servidor.pede(12, "0"));
        }
    }

    @Test
    public void perfilDisparaOInicioEVoltaAposReinicio() throws Exception {
        Calendar agora = Calendar.getInstance();
        // The profiles run from 0:0 to 23:59 on today's DAY_OF_WEEK, so after 23:58 the day could
        // change mid-test and the test is skipped.
        assumeFalse(agora.get(Calendar.HOUR_OF_DAY) == 23 && agora.get(Calendar.MINUTE) >= 58);
        int hoje = agora.get(Calendar.DAY_OF_WEEK);
        // Each profile gives a start 0:0, end 23:59, a device index, 0 or 2, a level, 50 or 100,
        // and today as its day, so both are active while the test runs.
        String perfis = ENDERECO_A + "#Dia;Sala;0:0;23:59;0;50:0;" + hoje + "#Dia;Quarto;0:0;23:59;2;100:0;" + hoje;
        // 50 and 100 on the 0-100 scale reach the module as 127 and 255
        String estados = ENDERECO_A + "%Sem nome:0:127%Sem nome:2:255%#";
        try (ServidorDeTeste servidor = new ServidorDeTeste(MODULO_A)) {
            servidor.login("android", "android");
            assertEquals("0", servidor.pede(6, "uuid-1%" + perfis));
            servidor.pede(5, "0");
            assertEquals(estados, servidor.esperaPor(estados, 7, "1"));
        }
        // A fresh server in the same working directory reloads the saved profiles and applies them
        // again after a scan.
        try (ServidorDeTeste servidor = new ServidorDeTeste(MODULO_A)) {
            servidor.login("android", "android");
            assertEquals(perfis, servidor.pede(13, "0"));
            servidor.pede(5, "0");
            assertEquals(estados, servidor.esperaPor(estados, 7, "1"));
        }
    }
}
