/*
 * Holds the device profiles received as one text message, replaces and reschedules them, and
 * renders them back in the same text form. gerarInfos parses the message into new InfoDisp
 * records, cancels the old AgendadorDePerfis timers through mataPerfis, starts one scheduler per
 * record through agendaTarefas, and saves the whole object to perfis.obj. Only infoDisp and uuid
 * are serialized, so an instance read back has no timers until agendaTarefas runs.
 */
package com.talradex;

import java.io.Serializable;
import java.util.ArrayList;

public class Infos implements Serializable{
    
    // The value the class had before gerarInfos and getPerfis were synchronized, so perfis.obj
    // files saved earlier still load.
    private static final long serialVersionUID = -3828016383537869258L;
    
    private String uuid = "nulo";
    private ArrayList<InfoDisp> infoDisp;
    
    /**
     * Null until agendaTarefas runs, including on an instance read back from perfis.obj;
     * mataPerfis skips it then.
     */
    private transient ArrayList<AgendadorDePerfis> agendados;
    
    public Infos(){
        infoDisp = new ArrayList<InfoDisp>();
    }
    
    /**
     * Synchronized with getPerfis, so the profile text is never rendered while a message is being
     * applied.
     */
    public synchronized void gerarInfos(Servidor root, String info){
        
        String[] partes = info.split("%",2);
        
        // An unchanged uuid stands for the same profile set, so a repeated message reschedules and
        // saves nothing.
        if(partes[0].equals(uuid))
            return;

        // The message is parsed into novos first, so one that fails to parse leaves the profiles,
        // their timers and the uuid as they were.
        String novoUuid = partes[0];
        ArrayList<InfoDisp> novos = new ArrayList<InfoDisp>();
        
        // A message holding only a uuid, with no '%', leaves novos empty, so every profile is
        // cancelled and removed.
        if(partes.length>1){
            
            partes = partes[1].split("%");
            
            //% devide o endereço
            for(String linha : partes){
                
                // Each group is "address#device#device...", split once to separate the address; a
                // group without '#' throws before any state changes.
                String[] listaTemp = linha.split("#",2);
                
                String endereco = listaTemp[0];
                
                // # devide os dispositivos
                String[] dispLista = listaTemp[1].split("#");
                for(String dispItem : dispLista){
                    
                    
                    //: divide os dias da semana, ; divide os campos
                    String[] itens = dispItem.split(";",7);
                    
                    // Fields in order: profile name, device name, start "h:m", end "h:m", device
                    // ID, "initial:final" values, colon-separated days. The limit of 7 keeps any
                    // further ';' inside the days field, and fewer fields throw on indexing.
                    String pNome = itens[0];
                    String dNome = itens[1];
                    String[] ini = itens[2].split(":");
                    String[] fim = itens[3].split(":");
                    String dispID = itens[4];
                    String[] valores = itens[5].split(":");
                    String[] listaDia = itens[6].split(":");
                    
                    //dividir os dias da semana
                    int[] intDia = new int[listaDia.length];
                    
                    // A non-number throws here, and nothing is replaced, scheduled or saved.
                    for(int n=0 ; n<listaDia.length ; n++)
                        intDia[n] = Integer.parseInt(listaDia[n]);
                    
                    InfoDisp dadosTemp = new InfoDisp();
                    dadosTemp.perfNome = pNome;
                    dadosTemp.dispNome = dNome;
                    dadosTemp.endereco = endereco;
                    dadosTemp.ID = dispID;
                    dadosTemp.ini_hora = Integer.parseInt(ini[0]);
                    dadosTemp.ini_min = Integer.parseInt(ini[1]);
                    dadosTemp.fim_hora = Integer.parseInt(fim[0]);
                    dadosTemp.fim_min = Integer.parseInt(fim[1]);
                    dadosTemp.valorInicial = valores[0];
                    dadosTemp.valorFinal = valores[1];
                    dadosTemp.dias = intDia;
                    
                    novos.add(dadosTemp);
                }
            }
        }

        // Old timers are cancelled before the list is replaced; otherwise they would keep firing
        // with nothing left to cancel them.
        mataPerfis();
        infoDisp = novos;
        uuid = novoUuid;
        agendaTarefas(root);

        //gravando os perfis
        root.gravarObjeto(this, "perfis.obj");
    }
    
    /**
     * Each AgendadorDePerfis schedules its timers in its own constructor; this replaces the list
     * mataPerfis cancels, so call mataPerfis first when schedulers already exist.
     */
    public void agendaTarefas(Servidor root){
        agendados = new ArrayList<>();
        
        if(infoDisp.size()>0){

            for(InfoDisp inf : infoDisp){
                
                System.out.println("\nID: "+inf.ID);
                System.out.println("Endereco: "+inf.endereco);
                System.out.println("Horario Inicial: "+inf.ini_hora+":"+inf.ini_min);
                System.out.println("Valor Inicial: "+inf.valorInicial);
                System.out.println("Horario Final: "+inf.fim_hora+":"+inf.fim_min);
                System.out.println("Valor Final: "+inf.valorFinal);
                String dias = "";
                for(int i : inf.dias)
                    dias+=" "+i;
                
                System.out.println("Dias da semana:"+dias);
                
                agendados.add(new AgendadorDePerfis(root,inf));
            }
            
        }
    }
    
    private void mataPerfis(){
        
        if(agendados!=null && agendados.size()>0){
            
            for(AgendadorDePerfis ap : agendados){
                
                ap.mataPerfil();
            }
        }
    }
    
    /**
     * Rebuilds the message body without the uuid: consecutive records with one address share a
     * "%address" group, e.g. "A#p1;d1;23:0;4:0;3;1:0;2:4#p2;...", and the leading '%' is cut.
     * Minutes are not zero-padded.
     */
    public synchronized String getPerfis(){
        String info = "";
        String addrAnterior = "";
        
        for(int i=0 ; i<infoDisp.size() ; i++){
            String address = infoDisp.get(i).endereco;
            
            if(!address.equals(addrAnterior))
                info+="%"+address;
            
            info+="#"+infoDisp.get(i).perfNome+";"+infoDisp.get(i).dispNome+";"+
                      infoDisp.get(i).ini_hora+":"+infoDisp.get(i).ini_min+";"+
                      infoDisp.get(i).fim_hora+":"+infoDisp.get(i).fim_min+";"+
                      infoDisp.get(i).ID+";"+infoDisp.get(i).valorInicial+":"+infoDisp.get(i).valorFinal+";"+
                      getString(infoDisp.get(i).dias);
                  
            addrAnterior = address;
        }
        
        if(info.length() == 0)
            return "nulo";
              
        return info.substring(1);
    }
    
    /**
     * Prefixes each day with ':' and drops the first character, so {2,4,6} gives "2:4:6".
     */
    public String getString(int[] dias){
        
        String retorno = "";
        for(int i=0 ; i<dias.length ; i++){
            
            retorno+=":"+dias[i];
        }
        
        return retorno.substring(1);
    }
    
    public String getUUID(){
        return uuid;
    }
}
