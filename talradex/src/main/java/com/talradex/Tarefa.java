/*
 * Scheduled task that sends one control message, with its value rescaled, through the servlet's
 * module manager; when given a Timer, it cancels that whole Timer after running.
 */
package com.talradex;

import java.util.Timer;
import java.util.TimerTask;

public class Tarefa extends TimerTask {

    private Servidor root;
    private String valor;
    private String opcao;
    private String modulo;
    private Timer timer;

    public Tarefa(Servidor r, String v, String o, String m, Timer t) {
        root = r;
        // Integer division truncates: "50" gives 12750 / 100 = 127.
        valor = "" + (Integer.parseInt(v) * 255 / 100); // converte a escala de 0-100 para 0-255
        opcao = o;
        modulo = m;
        timer = t;
    }

    @Override
    public void run() {
        root.getGerModulos().enviarDados("" + Servidor.MSG_CONTROLE, valor, opcao, modulo);
        
        // Cancelling stops every task on that Timer.
        if(timer != null){
            timer.cancel();
            System.out.println("FINALIZA: " + valor + " " + opcao);
        }else{
            System.out.println("EXECUTA: " + valor + " " + opcao);
        }
    }
}
