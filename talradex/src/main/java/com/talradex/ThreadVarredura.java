package com.talradex;

import com.galnetec.xbee.api.XBeeAddress64;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ThreadVarredura extends Thread {

    private long sleepTime = 300000; //5 minutos
    private GererenciadorDosModulos parent;
    // true from construction, so a paraThread before run begins still stops it.
    private volatile boolean continua = true;

    /**
     * Construtor: Thread. Responsavel por fazer uma varredura de 5 em 5 minutos.
     * 
     * @param pai pai na thread
     */
    public ThreadVarredura(GererenciadorDosModulos pai) {
        parent = pai;
    }

    /**
     * Executa a thread, a cada periodo de iteração uma varredura é efetuada
     * utilizando o método varredura.
     * 
     * @see ThreadVarredura#varredura() 
     */
    @Override
    public void run() {

        while (continua) {

            varredura();

            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException ex) {
                Logger.getLogger(ThreadVarredura.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Varredura sincronizada que limpa os enderecos atuais e envia um broadcast
     * para todos os modulos para fazer uma varredura.
     */
    public synchronized void varredura() {

        //limpa listas e manda a trama de requisicao de dados
        parent.getEnderecos().clear();
        parent.getNomes().clear();
        parent.getTipos().clear();
        parent.getEstados().clear();
        parent.enviarDados(GererenciadorDosModulos.REQUEST_INFO, "0", "0", XBeeAddress64.BROADCAST);
    }

    /**
     * Para a thread interrompendo o sleep.
     */
    public void paraThread() {
        continua = false;
        interrupt();
    }

    /**
     * Define um novo periodo de iteracao da thread em milisegundos
     * 
     * @param tempo time em milisegundos
     */
    public void setSleepTime(long tempo) {
        sleepTime = tempo;
    }
}
