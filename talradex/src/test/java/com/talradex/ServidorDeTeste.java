package com.talradex;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Servidor in an embedded Jetty, loaded at start-up as web.xml has it, asked over HTTP with a
 * cookie jar. With modules it first starts the XBee stand-in of stubs/ on a pty in the working
 * directory (target/); without, the serial port does not open.
 */
class ServidorDeTeste implements AutoCloseable {

    static final String MODULO_A = "0013A200408B1F01=1,2,1";
    static final String MODULO_B = "0013A20040AA0002=2";
    static final String ENDERECO_A = "0,13,a2,0,40,8b,1f,1";
    static final String ENDERECO_B = "0,13,a2,0,40,aa,0,2";

    private final File porta = new File("xbee-pty").getAbsoluteFile();
    private final Process standIn;
    private final Server jetty = new Server(0);
    private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    final ServletHolder servlet = new ServletHolder(Servidor.class);

    ServidorDeTeste(String... modulos) throws Exception {
        porta.delete();
        if (modulos.length > 0) {
            List<String> comando = new ArrayList<>(Arrays.asList("python3", "../../stubs/xbee_standin.py", porta.getPath()));
            comando.addAll(Arrays.asList(modulos));
            standIn = new ProcessBuilder(comando).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("xbee-standin.log"))).start();
            for (int i = 0; i < 100 && !porta.exists(); i++) {
                Thread.sleep(50);
            }
        } else {
            standIn = null;
        }
        System.setProperty("talradex.serial", porta.getPath());
        ServletContextHandler contexto = new ServletContextHandler(ServletContextHandler.SESSIONS);
        servlet.setInitOrder(1);
        contexto.addServlet(servlet, "/Servidor");
        jetty.setHandler(contexto);
        jetty.start();
    }

    /** Deletes what an earlier Servidor saved in the working directory. */
    static void limpa() {
        for (String arquivo : new String[]{"perfis.obj", "nomesBackup.obj", "endBackup.obj"}) {
            new File(arquivo).delete();
        }
    }

    String login(String usuario, String senha) throws Exception {
        return pede("tipo=2&usuario=" + usuario + "&senha=" + senha);
    }

    String pede(int tipo, String mensagem) throws Exception {
        return pede(tipo, mensagem, "0", "0");
    }

    String pede(int tipo, String mensagem, String opcao, String modulo) throws Exception {
        return pede("tipo=" + tipo + "&mensagem=" + URLEncoder.encode(mensagem, StandardCharsets.UTF_8)
                + "&opcao=" + opcao + "&modulo=" + modulo);
    }

    String pede(String consulta) throws Exception {
        int porto = ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
        HttpRequest pedido = HttpRequest.newBuilder(URI.create("http://localhost:" + porto + "/Servidor?" + consulta)).build();
        return http.send(pedido, HttpResponse.BodyHandlers.ofString()).body().trim();
    }

    /** Asks again, for up to 10 s, until the answer is the expected one; returns the last answer. */
    String esperaPor(String esperado, int tipo, String mensagem) throws Exception {
        String resposta = pede(tipo, mensagem);
        for (int i = 0; i < 100 && !resposta.equals(esperado); i++) {
            Thread.sleep(100);
            resposta = pede(tipo, mensagem);
        }
        return resposta;
    }

    /** A state changed at the module itself: a line "ADDRESS DEVICE STATE" to the stand-in. */
    void estadoNoModulo(String linha) throws IOException {
        standIn.getOutputStream().write((linha + "\n").getBytes(StandardCharsets.UTF_8));
        standIn.getOutputStream().flush();
    }

    @Override
    public void close() throws Exception {
        jetty.stop();
        if (standIn != null) {
            standIn.destroy();
            standIn.waitFor();
        }
    }
}
