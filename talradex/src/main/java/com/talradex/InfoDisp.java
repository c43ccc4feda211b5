/*
 * Serializable record of one device profile: its start and end hour and minute, the values sent at
 * each, the device ID and address, and its days.
 */
package com.talradex;

import java.io.Serializable;

public class InfoDisp implements Serializable{
    
    public String ID;
    
    public int ini_hora;
    public int ini_min;
    
    public int fim_hora;
    public int fim_min;
    
    public String valorInicial;
    public String valorFinal;
    
    public int[] dias;//"-1:dia:mes:ano" -> data especifica, caso contrario -> dias da semana
    
    public String endereco;    
    
    public String dispNome;
    public String perfNome;
}
