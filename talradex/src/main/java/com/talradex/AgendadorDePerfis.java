package com.talradex;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;

/**
 * Turns one InfoDisp into timers. A specific date gets a one-shot start/end pair; weekdays get a
 * weekly pair per listed day. Each Timer holds a thread until mataPerfil cancels it.
 */
public class AgendadorDePerfis {
   
    private Timer timerInicio;
    private Timer timerFim;
    
    private int horaInicial;
    private int minutoInicial;
    
    private int horaFinal;
    private int minutoFinal;
    
    private int[] diasDaSemana;
    
    private ArrayList<Timer> timers;
    
    private InfoDisp infoDisp;
    
    private Servidor root;
    
    /**
     * Seven days in ms is 604,800,000. This fits in an int, so the int product does not overflow
     * before widening to long.
     */
    private static final long umaSemana = 1000*60*60*24*7;
     
    /**
     * Construtor da tarefa
     * @param servidor em que foi executado
     * @param info a ser agendada
     */
    public AgendadorDePerfis(Servidor servidor,InfoDisp info){
         
        root = servidor;
        infoDisp = info;
        timers = new ArrayList<Timer>();
        
        horaInicial = infoDisp.ini_hora;
        minutoInicial = infoDisp.ini_min;
        
        horaFinal = infoDisp.fim_hora;
        minutoFinal = infoDisp.fim_min;
        
        diasDaSemana = infoDisp.dias;
        
        agendar();
    }   
    
    /**
     * Este metodo reliza os agendamentos de acionamento dos dispositivos
     */
    private void agendar(){
        if(diasDaSemana.length>0){
            
            // Only the exact form -1, day, month, year (length 4) is scheduled. Any other length
            // starting with -1 schedules nothing.
            if(diasDaSemana[0] == -1){//dia do mês
                
                if(diasDaSemana.length == 4){//dia, mes e ano ok
                    
                    timerInicio = new Timer();
                    timerFim = new Timer();
                    timers.add(timerInicio);
                    timers.add(timerFim);
                    
                    // The day may go past the month's end after the overnight increment below.
                    // Lenient Calendar rolls it over, so 31 in a 31-day month becomes the 1st of
                    // the next month.
                    int diaDoMes = diasDaSemana[1];
                    
                    //monta o inicio
                    Date inicio = getDate(horaInicial, minutoInicial, -1,
                                          diaDoMes, diasDaSemana[2], diasDaSemana[3]);
                    
                    //compara se o inicio é antes que o fim (se for no dia seguinte soma um dia)
                    if(horaInicial > horaFinal || (horaInicial == horaFinal && minutoInicial >= minutoFinal))
                       diaDoMes++;
                    
                    //monta o fim
                    Date fim = getDate(horaFinal, minutoFinal,-1,
                                       diaDoMes, diasDaSemana[2], diasDaSemana[3]);
                    
                    //verifica se o fim é depois de agora para gerar a tarefa
                    Calendar calendar = Calendar.getInstance();
                    Date agora = calendar.getTime();
                    // Nothing is scheduled once the end has passed. If only the start has passed,
                    // Timer runs the start task at once.
                    if(fim.after(agora)){
                        
                        System.out.println(""+inicio+"\n"+fim);
                                
                        Tarefa tarefaInicial = new Tarefa(root,infoDisp.valorInicial,
                                                       infoDisp.ID,infoDisp.endereco,timerInicio);
                        timerInicio.schedule(tarefaInicial,inicio);

                        Tarefa tarefaFinal = new Tarefa(root,infoDisp.valorFinal,
                                                     infoDisp.ID,infoDisp.endereco,timerFim);
                        timerFim.schedule(tarefaFinal,fim);
                    }
                }
            }
            else{//dia da semana
                
                Calendar calendar = Calendar.getInstance();
                int diaHojeMes = calendar.get(Calendar.DAY_OF_MONTH);
                Date agora = calendar.getTime();
                
                // Each listed weekday gets two timers (two threads). All of them stay in timers so
                // mataPerfil can cancel them.
                for(int i=0 ; i<diasDaSemana.length ; i++){
                    
                    timerInicio = new Timer();
                    timerFim = new Timer();
                    timers.add(timerInicio);
                    timers.add(timerFim);
                    
                    int diaDaSemanaFim = diasDaSemana[i];
                    int diaHojeMesFim = diaHojeMes;
                    // A start at or after the end means the period crosses midnight. The end
                    // weekday and day of month then move one day on, e.g. 23:00 to 04:00 ends the
                    // next day.
                    if(horaInicial > horaFinal || (horaInicial == horaFinal && minutoInicial >= minutoFinal)){
                        diaDaSemanaFim++;
                        diaHojeMesFim++;
                    }
                    
                    // getDate places a weekday within the seven days starting today, so these
                    // dates may be up to six days ahead.
                    Date inicio = getDate(horaInicial, minutoInicial, diasDaSemana[i], -1, -1, -1);
                    Date fim = getDate(horaFinal, minutoFinal, diaDaSemanaFim, -1, -1, -1);
                    
                    /*
                     * esses passos abaixo servem para garantir que as tarefas sejam agendadas sem
                     * erros (problemas com o passado), pois como algunas tarefas são feitas durante
                     * a madrugada considerando um dia ou uma semana apos o inicio ocorrendo em um
                     * dia diferente do final, ex: inicio 23:00 final 04:00 do dia seguinte.
                     */
                                       
                    if(fim.before(agora)){//caso a data do final seja antes da data atual
                        // The end has already passed today. If the start weekday is today, both
                        // move a week: on the 10th, 23:00 to 04:00 gives the 17th 23:00 and the
                        // 18th 04:00. If only the end weekday is today, its start already lies six
                        // days ahead, so only the end moves.
                        int diaHoje = calendar.get(Calendar.DAY_OF_WEEK);
                        
                        if(diasDaSemana[i] == diaHoje){//caso seja no dia de hoje
                            
                            inicio = getDate(horaInicial, minutoInicial, diasDaSemana[i], diaHojeMes+7, -1, -1);
                            fim = getDate(horaFinal, minutoFinal, diaDaSemanaFim, diaHojeMesFim+7, -1, -1);
                        }
                        else if(diaDaSemanaFim == diaHoje){//caso caia no dia de hoje
                            
                            fim = getDate(horaFinal, minutoFinal, diaDaSemanaFim, diaHojeMes+7, -1, -1);
                        }
                    }
                    
                    System.out.println(""+inicio);
                    System.out.println(""+fim);
                    
                    Tarefa tarefaInicial = new Tarefa(root,infoDisp.valorInicial,
                                                       infoDisp.ID,infoDisp.endereco,null);
                    // Repeats every week from the first time (fixed rate), so always at the set
                    // hour. A first time in the past runs immediately.
                    timerInicio.scheduleAtFixedRate(tarefaInicial,inicio,umaSemana);
        
                    Tarefa tarefaFinal = new Tarefa(root,infoDisp.valorFinal,
                                                     infoDisp.ID,infoDisp.endereco,null);
                    timerFim.scheduleAtFixedRate(tarefaFinal,fim,umaSemana);
                }
            }
        }
    }
    
     /**
      * Este método devolve uma data.
      * @param hora
      * @param minuto
      * @param diaSemana
      * @param diaMes
      * @param mes
      * @param ano
      * @return 
      */
    public Date getDate(int hora, int minuto, int diaSemana, int diaMes, int mes, int ano){
        
        Calendar calendar = Calendar.getInstance();
        
        // Makes the week begin today, so setting DAY_OF_WEEK resolves to today or one of the next
        // six days.
        calendar.setFirstDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK));

        calendar.set(Calendar.HOUR_OF_DAY,hora);
        calendar.set(Calendar.MINUTE,minuto);
        calendar.set(Calendar.SECOND,0);
        if(diaSemana!=-1)
            calendar.set(Calendar.DAY_OF_WEEK,diaSemana);
        // DAY_OF_MONTH is set after DAY_OF_WEEK. When both are given, the day of month decides and
        // the weekday is ignored.
        if(diaMes!=-1)
            calendar.set(Calendar.DAY_OF_MONTH,diaMes);
        if(mes!=-1){
            calendar.set(Calendar.MONTH,mes);
            calendar.set(Calendar.YEAR,ano);
        }
        
        return calendar.getTime();
    }
    
    /**
     * Mata o perfil de um dispositivo.
     */
    public void mataPerfil(){
        // Cancelled timers cannot take new tasks, so a changed profile needs a new
        // AgendadorDePerfis.
        for(Timer t : timers)
            t.cancel();       
        System.out.println("TAREFA MORTA!");
    }
     
}
