package com.talradex;

import com.galnetec.xbee.api.ApiId;
import com.galnetec.xbee.api.PacketListener;
import com.galnetec.xbee.api.XBee;
import com.galnetec.xbee.api.XBeeAddress16;
import com.galnetec.xbee.api.XBeeAddress64;
import com.galnetec.xbee.api.XBeeResponse;
import com.galnetec.xbee.api.zigbee.ZNetRxResponse;
import com.galnetec.xbee.api.zigbee.ZNetTxRequest;
import com.galnetec.xbee.api.zigbee.ZNetTxStatusResponse;

import java.util.Arrays;
import java.util.Vector;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Talks to the XBee attached to the serial port and keeps an in-memory table of remote modules
 * with their device types, states and names. Names are persisted by address.
 */
public class GererenciadorDosModulos implements PacketListener{

    /**
     * enderecos, nomes, tipos and estados are parallel: index i of each describes the same module.
     * Only processResponse appends, to all four together. The setters replace one vector alone, so
     * callers must keep the alignment.
     */
    private Vector<XBeeAddress64> enderecos;
    private Vector<String[]> nomes;
    private Vector<String[]> tipos;
    private Vector<String[]> estados;
    /**
     * endBackup and nomesBackup form a second parallel pair, matched by address string and saved
     * to endBackup.obj and nomesBackup.obj.
     */
    private Vector<String> endBackup;
    private Vector<String[]> nomesBackup;
    private Servidor root;
    private ThreadVarredura tVarredura;

    private XBee xbee;

    //os vetores de nomes, estados e tipos são acessados por endereço e dispositivo:
    //tipos[a][b], nomes[a][b], estados[a][b] a-> endereço b->disp

    private final Logger log = Logger.getLogger(this.getClass());
    
    /**
     * REQUEST_INFO is sent as the tipo string. RESPONSE_INFO and UPDATE_ESTADO are compared with
     * the first byte of received data.
     */
    public static final String REQUEST_INFO = "8";
    public static final int RESPONSE_INFO = 9;
    public static final int UPDATE_ESTADO = 10;

    /**
     * Contrutor.
     */
    public GererenciadorDosModulos(Servidor pai) {

        PropertyConfigurator.configure(getClass().getResource("log4j.properties"));
        root = pai;
        xbee = new XBee();
        
        nomes = new Vector<String[]>();
        enderecos = new Vector<XBeeAddress64>();
        tipos = new Vector<String[]>();
        estados = new Vector<String[]>();
        // A null result starts an empty backup.
        nomesBackup = (Vector<String[]>)root.recuperarObjeto("nomesBackup.obj");
        
        if(nomesBackup == null)
            nomesBackup = new Vector<String[]>();
        
        endBackup = (Vector<String>)root.recuperarObjeto("endBackup.obj");
        if(endBackup == null)
            endBackup = new Vector<String>();

        // Created but not started; gerVarredura starts it and later replaces it.
        tVarredura = new ThreadVarredura(this);
        
        // A failure to open is only logged. The object still exists, and enviar returns false
        // while the port is closed.
        conectaModulo();
    }

    /**
     * Conecta o modulo principal na porta serial.
     */
    public void conectaModulo(){
        try {
            String serial = System.getProperty("talradex.serial", "/dev/ttyUSB0");
            // Device path from talradex.serial (default /dev/ttyUSB0) and 9600 baud; the attached
            // module must use the same serial rate.
            xbee.open(serial,  9600);
            xbee.addPacketListener(this);
        } catch (Exception ex) {
            java.util.logging.Logger.getLogger(GererenciadorDosModulos.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Enviar um dado pelo modulo xbee.
     * @param tipo
     * @param mensagem
     * @param opcao
     * @param modulo endereco do modulo de destino
     * @return se o envio foi feito com sucesso
     */
    public boolean enviarDados(String tipo, String mensagem, String opcao, String modulo){
        
        XBeeAddress64 endereco = root.convertStringToX64(modulo);//convertendo para o formato proprio
        return enviar(tipo, mensagem, opcao, endereco);
    }

    public boolean enviarDados(String tipo, String mensagem, String opcao, XBeeAddress64 modulo){
        return enviar(tipo, mensagem, opcao, modulo);
    }

    /**
     * Envia dados por meio do XBee (metodo privado para ser chamado de dentro da classe)
     * @param tipo tipo do dado (request, solicitação, acionamento do led, etc...)
     * @param mensagem
     * @param opcao posição do dado no vetor de estados
     * @param modulo
     * @return 
     */
    private boolean enviar(String tipo, String mensagem, String opcao, XBeeAddress64 modulo){

        // A null address or a closed port returns false without sending.
        if(modulo != null && xbee.isConnected()){
            
            //montado o vetor a ser enviado
            int[] payload = { Integer.parseInt(tipo),  Integer.parseInt(mensagem),
                              Integer.parseInt(opcao)};

            // tipo, mensagem and opcao must be decimal integers. They are parsed above, outside
            // the try, so a NumberFormatException reaches the caller.
            ZNetTxRequest request = new ZNetTxRequest(modulo, payload);

            //envia aguardando resposta por até 10 segundos
            XBeeResponse xResponse;
            try {
                // Blocks up to 10 s for the transmit status. A timeout, or any other exception in
                // this block, is logged as a timeout and returns false.
                xResponse = xbee.sendSynchronous(request,10000);
                // A reply of any other type is not inspected, and the call still returns true.
                if(xResponse instanceof ZNetTxStatusResponse){

                     ZNetTxStatusResponse response = (ZNetTxStatusResponse)xResponse;
                     request.setFrameId(xbee.getNextFrameId());

                    //caso o envio seja feito com sucesso atualizo a memoria dos botoes
                    if(response.getDeliveryStatus() == ZNetTxStatusResponse.DeliveryStatus.SUCCESS){

                        if(response.getRemoteAddress16().equals(XBeeAddress16.ZNET_BROADCAST)){
                            request.setDestAddr16(response.getRemoteAddress16());
                        }

                      // Only tipo 3 updates the cached state, at position opcao of that module's
                      // row. An opcao outside the row throws and is reported as a failed send.
                      if(tipo.equals(""+Servidor.MSG_CONTROLE)){

                                int index = enderecos.indexOf(modulo);

                                if(index != -1){
                                    String[] temp = estados.get(index);
                                    temp[Integer.parseInt(opcao)] = mensagem;//opcao == local do dado no vetor de dados do estado
                                    estados.set(index, temp);
                                }
                       }

                     }else{
                            log.error("packet failed due to error: "+response.getDeliveryStatus());
                            return false;
                     }
                }

            } catch (Exception e) {
                log.warn("request timed out");
                java.util.logging.Logger.getLogger(GererenciadorDosModulos.class.getName()).log(Level.SEVERE, null, e);
                return false;
            }

            return true;
        }
        return false;
    }

    /**
     * Faz a leitura dos valores de entrada dos dispostivos ou simplemente as respostas dos requests enviados.
     * @param response Resposta do modulo.
     */
    public void processResponse(XBeeResponse response){

        // Called by the XBee library for every received packet. Only ZNet RX packets are handled,
        // dispatched on the first data byte.
        if(response.getApiId() == ApiId.ZNET_RX_RESPONSE) {

            ZNetRxResponse rx = (ZNetRxResponse)response;
            int tipo;
            int dados[] = rx.getData();
            
            //recebendo primeira mensagem e verificando o tipo
            tipo = dados[0];
            
            switch (tipo){
                
                case RESPONSE_INFO:       
                
                    //recebi as informações
                    XBeeAddress64 aTemp = rx.getRemoteAddress64();
                    
                    // Layout is [9, type0..typeN-1, state0..stateN-1]. Seven bytes give 3 devices,
                    // with types at 1-3 and states at 4-6. A trailing odd byte is ignored.
                    int dispQtd = (dados.length-1)/2;
                    
                    String[] vetorTipo = new String[dispQtd];
                    String[] vetorEst  = new String[dispQtd];
                    
                    for(int i=0 ; i<dispQtd ; i++){
                        vetorTipo[i] = ""+dados[i+1];
                        vetorEst[i]  = ""+dados[i+1+dispQtd];
                    }
                    
                    //verificando se o endereco ja foi encontrado, caso não seja achado:
                    if(!enderecos.contains(aTemp)){

                        // This is the first sighting of the address this run. Names come from the
                        // backup when the address is known there. Otherwise they default to "Sem
                        // nome" and both backups are saved.
                        enderecos.add(aTemp);
                        tipos.add(vetorTipo);
                        estados.add(vetorEst);

                        //checar se ele ainda não foi detectado anteriormente
                        int index = endBackup.indexOf(root.convertX64ToString(aTemp));

                        if(index != -1){//ja possui nome nao precisa fazer de novo  
                            String[] salvos = nomesBackup.get(index);
                            // Devices added since the row was saved get "Sem nome".
                            if(salvos.length < dispQtd){
                                nomesBackup.set(index, Arrays.copyOf(salvos, dispQtd));
                                Arrays.fill(nomesBackup.get(index), salvos.length, dispQtd, "Sem nome");
                            }
                            nomes.add(nomesBackup.get(index));
                        }
                        else{//criando nome padrão            

                            String nomePadrao[] = new String[dispQtd];
                            for(int i=0 ; i<dispQtd ; i++){
                                nomePadrao[i] = "Sem nome";
                            }
                            
                            // This array, like a restored one, is the same object in nomes and
                            // nomesBackup, so renaming in setNomeDisp changes both.
                            nomes.add(nomePadrao);

                            nomesBackup.add(nomePadrao);
                            endBackup.add(root.convertX64ToString(aTemp));

                            root.gravarObjeto(nomesBackup, "nomesBackup.obj");
                            root.gravarObjeto(endBackup, "endBackup.obj");
                        }
                    }
                    else{
                        //caso ele ja exista no vetor com base no endereço atualizo o registro
                        int index = enderecos.indexOf(aTemp);
                        if(index != -1){

                            // A known module only gets new states. Its types and name row are kept
                            // even if its device count changed.
                            estados.set(index, vetorEst);
                        }
                    }
                    break;
                
                case UPDATE_ESTADO:
                    /*
                     * Atualiza a memoria.
                     */
                   
                    if(dados.length < 3)
                        break;
                    
                    System.out.println("\nTipo de resposta: "+dados[0]);
                    System.out.println("\nEstado: "+dados[1]);
                    System.out.println("\nLed: "+dados[2]);
                    System.out.println("\nModulo: "+rx.getRemoteAddress64());
                    
                    // Layout is [10, state, device index]. An unknown address or an index outside
                    // the module's row is ignored.
                    if(enderecos.size() > 0){

                       int index = enderecos.indexOf(rx.getRemoteAddress64());
                       if(index != -1){
                           String[] temp = estados.get(index);
                           if(dados[2] >= 0 && dados[2] < temp.length){
                               temp[dados[2]] = ""+dados[1];
                               estados.set(index, temp);
                           }
                       }
                    }
                    break;
            }
        }
    }

    /**
     * Ativa, desativa e modifica a thread de varredura periódica.
     * @param dados
     */
    public void gerVarredura(final String dados){

        // The work runs on its own thread; the caller returns at once.
        new Thread(){

            @Override
            public void run(){

                if(!dados.equals("")){

                    // Format is "flag:minutes". Flag 1 starts or restarts the scan; any other
                    // value stops it. Minutes is required only when starting. An empty string does
                    // nothing.
                    String[] valores = dados.split(":");
                    int td = 0;//os estados do varredura periodica pegados pela string

                    td = Integer.parseInt(valores[0]);

                    boolean ativa;

                    if(td == 1)
                        ativa = true;
                    else
                        ativa = false;

                    // One start or stop at a time, so no scan thread is left running without a
                    // reference to stop it.
                    synchronized(GererenciadorDosModulos.this){

                        if(ativa){

                            if(tVarredura.isAlive())
                                tVarredura.paraThread();

                            // A Thread cannot be started twice, so each activation builds a new one.
                            tVarredura = new ThreadVarredura(GererenciadorDosModulos.this);

                            long time = Long.parseLong(valores[1]);

                            // 0 minutes falls back to 1 minute; 5 gives 300,000 ms. The product is
                            // computed as long.
                            if(time == 0)
                                tVarredura.setSleepTime(1000*60);//min
                            else
                                tVarredura.setSleepTime(time*60*1000);//min

                            tVarredura.start();
                            System.out.println("VARREDURA PERIODICA ATIVADA: " + (time) + "min");
                        }
                        else{

                            if(tVarredura.isAlive()){
                                tVarredura.paraThread();
                                System.out.println("VARREDURA PERIODICA DESATIVADA");
                            }
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Este method devolve as informações desse tipo.
     * @param tipo
     * @return
     */
    public String getPorTipo(String tipo){

        // Per module: "address%" before its first matching device, then "name:index:state%" for
        // each matching device, and "#" after its last match. No modules gives "null"; no match
        // gives "".
        String retorno = "";

        if(tipos.size() > 0){

            for(int i=0 ; i<tipos.size() ; i++){

                String[] t = tipos.get(i);

                for(int k=0 ; k<t.length ; k++){

                    if(t[k].equals(tipo)){

                        if(k == Arrays.asList(t).indexOf(tipo))
                            retorno+=root.convertX64ToString(enderecos.get(i))+"%";
                        
                        retorno+=nomes.get(i)[k]+":"+k+":"+estados.get(i)[k]+"%";

                        if(k == Arrays.asList(t).lastIndexOf(tipo))
                            retorno+="#";
                    }
                }
            }
        }
        else
            retorno="null";

        return retorno;
    }

    /**
     * Este método devolve o nome dos dispositivos.
     * @return nomes
     */
    public String getDisps(){

        // Per module: "address%", then "name:type%" for each device, then "#". No modules gives
        // "null".
        String retorno = "";

        if(enderecos.size() > 0){
            for(int i=0 ; i<enderecos.size() ; i++){
                
                String[] t = tipos.get(i);
                for(int k=0 ; k<t.length ; k++){
                    
                    if(k==0)
                        retorno+=root.convertX64ToString(enderecos.get(i))+"%";
                        
                    retorno+=nomes.get(i)[k]+":"+tipos.get(i)[k]+"%";
                    
                    if(k == (t.length-1))
                        retorno+="#";
                }
            }
        }
        else
            retorno="null";

        return retorno;
    }
    
    /**
     * Modifica um set de dispositivos.
     * @param mensagem %endereco*#dispvalor#dispValor%
     */
    public void setNomeDisp(String mensagem){

        if(!mensagem.equals("") && enderecos.size() > 0){
            
            // Each part is "address#name0#name1...", and a part without '#' throws. An empty part,
            // as before a leading '%', is skipped. Extra names are dropped; missing ones keep the
            // old name.
            String[] partes = mensagem.split("%");
             
            for(int k=0 ; k<partes.length ; k++){
             
                if(partes[k].equals(""))
                    continue;

                String[] item = partes[k].split("#",2);//divide em duas partes para dsps dividir a segunda
                
                String end = item[0];
                XBeeAddress64 address = root.convertStringToX64(end);
                
                item = item[1].split("#");//matem o campo dos dispositivos de cada endereço individual
                
                boolean encontrou = false;
                for(int i = 0 ; i < enderecos.size() && !encontrou ; i++){

                    if(enderecos.get(i).equals(address)){

                        String[] temp = nomes.get(i);
                        
                        for(int n=0 ; n<item.length ; n++){
                            
                            if(n<temp.length)
                               temp[n] = item[n];
                        }
                        
                        nomes.set(i, temp);
                        
                        //fazendo backup dos nomes
                        int index = endBackup.indexOf(root.convertX64ToString(address));

                        // Saved only when the address is already in endBackup. processResponse
                        // adds every newly seen address there.
                        if(index != -1){//ja possui nome altera

                            nomesBackup.set(index,temp);
                            root.gravarObjeto(nomesBackup, "nomesBackup.obj");
                        }
                        
                        encontrou = true;
                    }
                }
            }
        }
    }

    public ThreadVarredura getThreadVar(){
        return tVarredura;
    }

    /**
     * Getters return the live vectors, not copies.
     */
    public Vector<XBeeAddress64> getEnderecos(){
        return enderecos;
    }

    public Vector<String[]> getNomes(){
        return nomes;
    }

    public Vector<String[]> getTipos(){
        return tipos;
    }

    public Vector<String[]> getEstados(){
        return estados;
    }

    public XBee getXbee(){
        return xbee;
    }

    public void setEnderecos(Vector<XBeeAddress64> end){
        enderecos = end;
    }

    public void setNomes(Vector<String[]> n){
        nomes = n;
    }

    public void setTipos(Vector<String[]> t){
        tipos = t;
    }

    public void setEstados(Vector<String[]> e){
        estados = e;
    }
}
