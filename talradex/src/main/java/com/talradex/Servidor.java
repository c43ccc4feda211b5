package com.talradex;

import com.galnetec.xbee.api.XBeeAddress64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class Servidor extends HttpServlet {

    private GererenciadorDosModulos gerModulos;
    private Infos perfis;
    private String[] uNome = new String[2];
    private String[] uSenha = new String[2];

    // MSG_SUCESSO, MSG_ERRO: respostas
    public final static String MSG_SUCESSO = "0";
    public final static String MSG_ERRO = "1";

    // MSG_AUTENTICACAO: servlet <=> app
    // MSG_CONTROLE: app => servlet => modulos
    // MSG_VARREDURA: dispara uma nova varredura
    // MSG_PERFIL: cria um novo perfil
    // REQUEST_DISP: retorna lista de modulos
    // REQUEST_POR_TIPO: retorna info de um tipo de modulo
    public final static int MSG_AUTENTICACAO = 2;
    public final static int MSG_CONTROLE = 3;
    public final static int REQUEST_DISP = 4;
    public final static int MSG_VARREDURA = 5;
    public final static int MSG_PERFIL = 6;
    public final static int REQUEST_POR_TIPO = 7;

    public final static int MSG_SET_NOME = 11;
    public final static int REQUEST_PERFIL_UUID = 12;
    public final static int REQUEST_PERFIL = 13;
    public final static int SET_VARREDURA = 14;

    /**
     * Construtor do servlet. Cria um novo gerenciador dos modulos, recolhe uma
     * copia dos arquivos salvos, e agenda as tarefas. Sao criados dois usuarios.
     * As senhas vem das propriedades talradex.senha.admin e talradex.senha.android
     * e, por padrao, sao iguais aos nomes.
     */
    public Servidor() {
        gerModulos = new GererenciadorDosModulos(this);
        perfis = (Infos) recuperarObjeto("perfis.obj");
        if (perfis == null) {
            perfis = new Infos();
        } else {
            perfis.agendaTarefas(this);
        }

        uNome[0] = "admin";
        uSenha[0] = System.getProperty("talradex.senha.admin", "admin");

        uNome[1] = "android";
        uSenha[1] = System.getProperty("talradex.senha.android", "android");
    }

    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        HttpSession session;
        String tipo, mensagem, opcao, modulo;
        String usuario, senha;

        session = request.getSession(true);

        response.setContentType("text/plain;charset=UTF-8");

        PrintWriter out = response.getWriter();
        try {

            tipo = request.getParameter("tipo");

            if (tipo != null) {

                if (Integer.parseInt(tipo) == MSG_AUTENTICACAO) {

                    usuario = request.getParameter("usuario");
                    senha = request.getParameter("senha");

                    if (usuario != null && senha != null) {

                        //usuário administrador
                        if (usuario.equals(uNome[0]) && senha.equals(uSenha[0])) {
                            session.invalidate();
                            session = request.getSession(true);
                            out.println(MSG_SUCESSO);
                            session.setAttribute("autentico", true);

                        } //usuario comum
                        else if (usuario.equals(uNome[1]) && senha.equals(uSenha[1])) {
                            session.invalidate();
                            session = request.getSession(true);
                            out.println(MSG_SUCESSO);
                            session.setAttribute("autentico", false);

                        } else {
                            out.println(MSG_ERRO);
                        }
                    } else {
                        out.println(MSG_ERRO);
                    }

                } else if (session.getAttribute("autentico") != null) {

                    modulo = request.getParameter("modulo");
                    mensagem = request.getParameter("mensagem");
                    opcao = request.getParameter("opcao");

                    if (modulo != null && opcao != null && mensagem != null && tipo != null) {

                        switch (Integer.parseInt(tipo)) {

                            case REQUEST_DISP:
                                out.println(gerModulos.getDisps());
                                break;
                            case REQUEST_POR_TIPO:
                                out.println(gerModulos.getPorTipo(mensagem));
                                break;
                            case MSG_VARREDURA:
                                if (gerModulos.getXbee().isConnected()) {
                                    gerModulos.getThreadVar().varredura();
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException ex) {
                                        Logger.getLogger(GererenciadorDosModulos.class.getName()).log(Level.SEVERE, null, ex);
                                    }
                                }
                                out.println(MSG_SUCESSO);
                                break;
                            case MSG_PERFIL:
                                perfis.gerarInfos(this, mensagem);
                                out.println(MSG_SUCESSO);
                                break;
                            case REQUEST_PERFIL_UUID:
                                out.println(perfis.getUUID());
                                break;
                            case REQUEST_PERFIL:
                                out.println(perfis.getPerfis());
                                break;
                            case MSG_CONTROLE:
                                if (gerModulos.enviarDados(tipo, mensagem, opcao, modulo)) {
                                    out.println(MSG_SUCESSO);
                                } else {
                                    out.println(MSG_ERRO);
                                }
                                break;
                            case MSG_SET_NOME:
                                if ((boolean) session.getAttribute("autentico")) {
                                    gerModulos.setNomeDisp(mensagem);
                                    out.println(MSG_SUCESSO);
                                } else {
                                    out.println(MSG_ERRO);
                                }
                                break;
                            case SET_VARREDURA:
                                if ((boolean) session.getAttribute("autentico")) {
                                    gerModulos.gerVarredura(mensagem);
                                    out.println(MSG_SUCESSO);
                                } else {
                                    out.println(MSG_ERRO);
                                }
                                break;
                        }//SWITCH
                    }//IF PARAMETROS

                } else {
                    out.println(MSG_ERRO);
                }

            } //FIM IF NULL

        } finally {
            out.close();
        }
    }

    /**
     * Recupera um objeto do tipo {@link Object} salvo no arquivo especificado.
     * Erros de leitura sao registrados no log.
     *
     * @param fileName nome do arquivo que contem o objeto
     * @return o objeto recuperado ou null se ocorrer um erro de leitura
     */
    public Object recuperarObjeto(String fileName) {

        File arquivo = new File(fileName);
        Object objeto = null;

        if (arquivo.exists()) {
            try (FileInputStream fin = new FileInputStream(arquivo);
                 ObjectInputStream oin = new ObjectInputStream(fin)) {
                objeto = oin.readObject();
            } catch (Exception ex) {

                Logger.getLogger(Servidor.class.getName()).log(Level.SEVERE, null, ex);
            }

        }
        return objeto;
    }

    /**
     * Grava um objeto do tipo {@link Object} no arquivo especificado.
     * Erros de escrita sao registrados no log.
     *
     * @param objeto objeto a ser salvo
     * @param fileName nome do arquivo que recebera o objeto
     */
    public void gravarObjeto(Object objeto, String fileName) {

        File arquivo = new File(fileName);

        try (FileOutputStream fout = new FileOutputStream(arquivo);
             ObjectOutputStream oout = new ObjectOutputStream(fout)) {
            oout.writeObject(objeto);
            oout.flush();

        } catch (Exception ex) {

            Logger.getLogger(Servidor.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Retorna o gerenciador dos modulos.
     * @return o gerenciador dos modulos.
     */
    public GererenciadorDosModulos getGerModulos() {
        return gerModulos;
    }

    /**
     * Converte uma string para o endereco longo.
     *
     * @param end uma string representando um endereco. Exemplo:
     * 00,11,22,33...
     * @return um objeto {@link XBeeAddress64} com este endereço
     */
    public XBeeAddress64 convertStringToX64(String end) {

        String[] bytes = end.split(",");
        int[] n = new int[bytes.length];

        for (int j = 0; j < bytes.length; j++) {
            n[j] = Integer.parseInt(bytes[j], 16);
        }
        return new XBeeAddress64(n);
    }

    /**
     * Converte o endereço longo para uma string. Os bytes cujo primeiro digito
     * seja 0 terão somente o segundo digito.
     *
     * @param end endereço longo
     * @return string com o endereço
     *
     */
    public String convertX64ToString(XBeeAddress64 end) {

        String[] partes = ("" + end).split(",");
        String endConv = "";

        for (String temp : partes) {
            if (temp.substring(2, 3).equals("0")) {
                endConv += "," + temp.substring(3);
            } else {
                endConv += "," + temp.substring(2);
            }
        }
        return endConv.substring(1);
    }

    /**
     * Processa as requisicoes HTTP GET.
     * @param request servlet request
     * @param response servlet response
     * @throws javax.servlet.ServletException
     * @throws java.io.IOException
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    /**
     * Processa as requisicoes HTTP POST
     * @param request servlet request
     * @param response servlet response
     * @throws javax.servlet.ServletException
     * @throws java.io.IOException
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    /**
     * Retorna uma breve descrição do servlet.
     * @return Uma String com a descrição
     */
    @Override
    public String getServletInfo() {
        return "Short description";
    }
}
