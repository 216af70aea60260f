/*
 * Runs the climate logic for one server-room environment. Each cycle reloads device data and
 * manual settings from the database, checks sensor batteries and applies any manual on/off request
 * for switches and lights. If there is no manual request, it drives the switches, coloured lights
 * and sirens from the temperature readings and the door-contact state. A reading above tempMax
 * turns switches on, one below tempMin turns them off, and one in between leaves them alone; the
 * lights then take coloreRosso or coloreBlu from the switch state. Every notice goes through
 * Commands.invioMail with one of the static per-kind values and its interval, and eseguiLogica
 * calls refreshConf first so its decisions use fresh data.
 */
import java.io.IOException;
import java.net.MalformedURLException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.internet.AddressException;

import org.json.simple.parser.ParseException;

/**
 * Extends Logica, which supplies the inherited ambiente field and getDd(); refreshConf and
 * eseguiLogica override its methods and form the per-cycle entry point.
 */
public class SalaServer extends Logica {
    /**
     * Per-kind mail values, each passed to invioMail with its matching interval and replaced by
     * the value it returns. All start at 0. Because they are static, every SalaServer instance
     * reads and overwrites the same six values, whatever room it controls.
     */
    private static long dataMailOk = 0, dataMailAlert = 0, dataMailAlarm = 0, dataMailEnd = 0, dataMailBattery1 = 0,
            dataMailBattery2 = 0;
    /**
     * Devices of this room. The setLista* methods add to these lists one item at a time and
     * resetArray empties all of them; every control loop below walks them.
     */
    private ArrayList<Luce> listaLuce = new ArrayList<>();
    private ArrayList<Interruttore> listaInterruttore = new ArrayList<>();
    private ArrayList<SensoreTemperatura> listaSensoreTemperatura = new ArrayList<>();
    private ArrayList<SensoreContatto> listaSensoreContatto = new ArrayList<>();
    private ArrayList<Sirena> listaSirena = new ArrayList<>();
    /**
     * Temperature thresholds, defaulting to 28, 24 and 30 in the constructor. With tempMin <=
     * tempMax, any reading falls in exactly one of the three bands that eseguiLogica tests: above
     * tempMax, below tempMin, or between them inclusive.
     */
    private double tempMax, tempMin, tempAlta;
    /**
     * The colour values are passed to gestioneLuce, where 0 means leave the colour unchanged.
     * Intervals are in milliseconds: 3600000 is one hour. The working hours are compared
     * inclusively with orarioAttuale, so with 8 and 12 the hours 8 through 12 all count as working
     * time.
     */
    private int coloreRosso, coloreBlu, intervalloNotificaOk, intervalloNotificaAlert, intervalloNotificaAlarm,
            intervalloNotificaEnd, intervalloNotificaBattery1, intervalloNotificaBattery2, orarioInizioLavoro,
            orarioFineLavoro;
    /**
     * Scratch fields for the outgoing mail, overwritten just before each invioMail call.
     */
    private String corpoMail, oggettoMail, corpoLog;
    /**
     * Set by refreshConf from conf; eseguiLogica compares it with orarioInizioLavoro and
     * orarioFineLavoro to choose between ALERT and END notices.
     */
    private int orarioAttuale;
    /**
     * Result of getDd().checkOrarioLavoro for the configured hours, refreshed every cycle. tempMax
     * and tempMin pass its negation to notificaControlloLavoro.
     */
    private boolean controlloRangeLavoro;
    private String nomeAmbiente;
    private Commands com = new Commands();
    private Config conf = new Config();

    public double getTempMax() {
        return tempMax;
    }

    public void setTempMax(double tempMax) {
        this.tempMax = tempMax;
    }

    public double getTempMin() {
        return tempMin;
    }

    public void setTempMin(double tempMin) {
        this.tempMin = tempMin;
    }

    public double getTempAlta() {
        return tempAlta;
    }

    public void setTempAlta(double tempAlta) {
        this.tempAlta = tempAlta;
    }

    public int getOrarioInizioLavoro() {
        return orarioInizioLavoro;
    }

    public void setOrarioInizioLavoro(int orarioInizioLavoro) {
        this.orarioInizioLavoro = orarioInizioLavoro;
    }

    public int getOrarioFineLavoro() {
        return orarioFineLavoro;
    }

    public void setOrarioFineLavoro(int orarioFineLavoro) {
        this.orarioFineLavoro = orarioFineLavoro;
    }

    public ArrayList<Luce> getListaLuce() {
        return listaLuce;
    }

    /**
     * Appends instead of replacing. Nothing prevents duplicates, and a device added twice is
     * processed twice on every pass.
     */
    public void setListaLuce(Luce luce) {
        this.listaLuce.add(luce);
    }

    public ArrayList<Interruttore> getListaInterruttore() {
        return listaInterruttore;
    }

    public void setListaInterruttore(Interruttore interruttore) {
        this.listaInterruttore.add(interruttore);
    }

    public ArrayList<SensoreTemperatura> getListaSensoreTemperatura() {
        return listaSensoreTemperatura;
    }

    public void setListaSensoreTemperatura(SensoreTemperatura sensoreTemperatura) {
        this.listaSensoreTemperatura.add(sensoreTemperatura);
    }

    public ArrayList<SensoreContatto> getListaSensoreContatto() {
        return listaSensoreContatto;
    }

    public void setListaSensoreContatto(SensoreContatto sensoreContatto) {
        this.listaSensoreContatto.add(sensoreContatto);
    }

    public ArrayList<Sirena> getListaSirena() {
        return listaSirena;
    }

    public void setListaSirena(Sirena sirena) {
        this.listaSirena.add(sirena);
    }

    /**
     * Empties all five device lists at once, which leaves every control loop with nothing to
     * iterate until devices are added again.
     */
    public void resetArray() {
        this.listaLuce.clear();
        this.listaInterruttore.clear();
        this.listaSensoreTemperatura.clear();
        this.listaSensoreContatto.clear();
        this.listaSirena.clear();
    }

    public int getColoreRosso() {
        return coloreRosso;
    }

    public void setColoreRosso(int coloreRosso) {
        this.coloreRosso = coloreRosso;
    }

    public int getColoreBlu() {
        return coloreBlu;
    }

    public void setColoreBlu(int coloreBlu) {
        this.coloreBlu = coloreBlu;
    }

    public int getIntervalloNotificaOk() {
        return intervalloNotificaOk;
    }

    public void setIntervalloNotificaOk(int intervalloNotificaOk) {
        this.intervalloNotificaOk = intervalloNotificaOk;
    }

    public int getIntervalloNotificaAlert() {
        return intervalloNotificaAlert;
    }

    public void setIntervalloNotificaAlert(int intervalloNotificaAlert) {
        this.intervalloNotificaAlert = intervalloNotificaAlert;
    }

    public int getIntervalloNotificaAlarm() {
        return intervalloNotificaAlarm;
    }

    public void setIntervalloNotificaAlarm(int intervalloNotificaAlarm) {
        this.intervalloNotificaAlarm = intervalloNotificaAlarm;
    }

    public int getIntervalloNotificaEnd() {
        return intervalloNotificaEnd;
    }

    public void setIntervalloNotificaEnd(int intervalloNotificaEnd) {
        this.intervalloNotificaEnd = intervalloNotificaEnd;
    }

    /**
     * Sets the default thresholds, colours, mail intervals and working hours. Each value can be
     * changed later through its setter, and the new value takes effect on the next cycle.
     */
    public SalaServer(Ambiente ambiente)
            throws IOException, MalformedURLException, ParseException, AddressException, MessagingException,
            SQLException, ClassNotFoundException, Exception {
        // The parent receives the environment together with the shared DeviceDiscover returned by
        // DeviceDiscover.getDeviceDiscover(); getDd() later returns that discoverer for the
        // working-hours check.
        super(ambiente, DeviceDiscover.getDeviceDiscover());
        this.nomeAmbiente = ambiente.getNome();
        this.tempMax = 28;
        this.tempMin = 24;
        this.tempAlta = 30;
        this.coloreRosso = 400;
        this.coloreBlu = 30000;
        this.intervalloNotificaOk = 3600000;//1 ora
        this.intervalloNotificaAlert = 3600000;//1 ora
        this.intervalloNotificaAlarm = 3600000;//1 ora
        this.intervalloNotificaEnd = 3600000;//1 ora
        this.intervalloNotificaBattery1 = 43200000;//12 ore
        this.intervalloNotificaBattery2 = 43200000;//12 ore
        this.orarioInizioLavoro = 8;
        this.orarioFineLavoro = 12;

    }

    /**
     * Sends the OK mail only when range is true. Callers pass !controlloRangeLavoro, so this mail
     * depends on checkOrarioLavoro having returned false.
     */
    public void notificaControlloLavoro(boolean range) throws IOException, MessagingException {
        //Fuori dall'orario di lavoro avviso che la sala si è regolata da sola
        if (range) {
            corpoMail = "Fuori dall'orario di lavoro ho regolato la temperatura della sala.";
            oggettoMail = "OK - " + nomeAmbiente;
            // Storing the returned value in dataMailOk is what lets the next call pass the updated
            // value together with intervalloNotificaOk. gestioneLuce sets this value back to 0
            // whenever it changes a light's colour.
            dataMailOk = com.invioMail(dataMailOk, intervalloNotificaOk, oggettoMail, corpoMail, com.mail_warning);
        }
    }

    /**
     * true sends an ALERT that quotes tempMax, not the actual reading. false sends END. Each kind
     * uses its own stored value and interval.
     */
    public void notificaLogica(boolean sceltaNotifica) throws MessagingException, IOException {
        if (sceltaNotifica) {
            //Porta aperta e temperatura oltre la MAXTEMP nell'orario di lavoro
            corpoMail = "La porta è aperta e la temperatura ha superato i " + tempMax + " gradi.";
            oggettoMail = "ALERT - " + nomeAmbiente;
            dataMailAlert = com.invioMail(dataMailAlert, intervalloNotificaAlert, oggettoMail, corpoMail,
                    com.mail_warning);
        } else {
            //Porta aperta fuori dall'orario di lavoro
            corpoMail = "L'orario di lavoro è finito e la porta è ancora aperta.";
            oggettoMail = "END - " + nomeAmbiente;
            dataMailEnd = com.invioMail(dataMailEnd, intervalloNotificaEnd, oggettoMail, corpoMail, com.mail_warning);
        }
    }

    /**
     * Refreshes device values from the database, the current hour, the working-hours flag and the
     * manual-control field of every switch and light, then logs how many milliseconds this took.
     */
    @Override
    public void refreshConf() {
        try {
            long dataInizio = System.currentTimeMillis();
            // Loads this room's device values into ambiente and the discoverer before anything
            // reads them. Later steps depend on this call.
            Commands.getDbValueDispAmbienteSalaServer(ambiente, getDd());
            this.orarioAttuale = conf.getOrarioAttuale();
            this.controlloRangeLavoro = getDd().checkOrarioLavoro(this.orarioInizioLavoro, this.orarioFineLavoro);
            // Fills each switch's manual-control value, which eseguiLogica reads through
            // getAccesoManualmente(). The lights are handled the same way in the next loop.
            for (Interruttore interruttore : listaInterruttore) {
                Commands.selectControlloInterruttoreManuale(interruttore);
            }
            for (Luce luce : listaLuce) {
                Commands.selectControlloLuceManuale(luce);
            }
            Commands.scriviLogDebug(
                    "A fare il refreshConf della SalaServer ha impiegato: " + (System.currentTimeMillis() - dataInizio));
        } catch (Exception ex) {
            Commands.scriviLogError("Errore logica SalaServer | " + ex.getMessage() + " | Metodo refreshConf");
        }
    }

    /**
     * One control cycle, in this order: refresh, battery checks, manual overrides, then
     * temperature-driven control if no override was applied. A failed battery lookup with
     * ClassNotFoundException is logged; any other checked exception from the mail calls leaves
     * this method.
     */
    @Override
    public void eseguiLogica() throws IOException, AddressException, MessagingException, NoSuchProviderException {
        long dataInizio = System.currentTimeMillis();
        // Must come first, because the manual-control values, orarioAttuale and
        // controlloRangeLavoro used below are all set there.
        refreshConf();
        /*Controllo la batteria dei sensori di temperatura e di contatto*/
        try {
            // Null temperature sensors are skipped here. Contact sensors get no null check, so a
            // null entry in listaSensoreContatto would fail inside controlloBatteriaContatto.
            for (SensoreTemperatura sensoreTemperatura : listaSensoreTemperatura) {
                if (sensoreTemperatura != null) {
                    controlloBatteriaSensTemp(sensoreTemperatura);
                }
            }
            for (SensoreContatto sensoreContatto : listaSensoreContatto) {
                controlloBatteriaContatto(sensoreContatto);
            }
        } catch (ClassNotFoundException ex) {
            Commands.scriviLogError("Errore logica SalaServer batteria | " + ex.getMessage() + " | Metodo eseguilogica");
        }
        // Set when any switch or light carries a manual "true" or "false". When set, the whole
        // automatic section below is skipped for this cycle.
        boolean accessoManualmente = false;
        /*Controllo l'accesso e lo spegnimento manuale dell'interruttore*/
        for (Interruttore interruttore : listaInterruttore) {
            // Only reachable switches are handled. A manual value of "true" turns the switch on
            // and writes stato 1, "false" turns it off and writes stato 0, and any other value,
            // including null, leaves the switch alone.
            if (interruttore.getReachable()) {
                if (interruttore.getAccesoManualmente() != null) {
                    if (interruttore.getAccesoManualmente().equals("true")) {
                        try {
                            interruttore.accendi();
                            setStatoInterruttore(interruttore, "true");
                            accessoManualmente = true;
                        } catch (SQLException ex) {
                            Logger.getLogger(SalaServer.class.getName()).log(Level.SEVERE, null, ex);
                        } catch (ClassNotFoundException ex) {
                            Logger.getLogger(SalaServer.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }
                if (interruttore.getAccesoManualmente() != null) {
                    if (interruttore.getAccesoManualmente().equals("false")) {
                        try {
                            interruttore.spegni();
                            setStatoInterruttore(interruttore, "false");
                            accessoManualmente = true;
                        } catch (SQLException ex) {
                            Logger.getLogger(SalaServer.class.getName()).log(Level.SEVERE, null, ex);
                        } catch (ClassNotFoundException ex) {
                            Logger.getLogger(SalaServer.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }
            }
        }
        /*Controllo se l'accesso e lo spegnimento manuale è stato attuato alla Luce*/
        for (Luce luce : listaLuce) {
            // Same handling as for switches, applied to reachable lights; setStatoLuce records the
            // manual state in the database.
            if (luce.getReachable()) {
                if (luce.getAccesoManualmente() != null) {
                    if (luce.getAccesoManualmente().equals("true")) {
                        try {
                            luce.accendi();
                            setStatoLuce(luce, "true");
                            accessoManualmente = true;
                        } catch (SQLException ex) {
                            Logger.getLogger(SalaServer.class.getName()).log(Level.SEVERE, null, ex);
                        } catch (ClassNotFoundException ex) {
                            Logger.getLogger(SalaServer.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }
                if (luce.getAccesoManualmente() != null) {
                    if (luce.getAccesoManualmente().equals("false")) {
                        try {
                            luce.spegni();
                            setStatoLuce(luce, "false");
                            accessoManualmente = true;
                        } catch (SQLException ex) {
                            Logger.getLogger(SalaServer.class.getName()).log(Level.SEVERE, null, ex);
                        } catch (ClassNotFoundException ex) {
                            Logger.getLogger(SalaServer.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }
            }
        }
        /*Controllo se è stato attuato l'accesso o lo spegnimento manuale*/
        if (accessoManualmente == false) {
            /*Leggo il sensore di temperatura dell'ambiente*/
            for (SensoreTemperatura sensoreTemperatura : listaSensoreTemperatura) {
                // The inner loop walks the contact sensors. When the list is empty, it runs once
                // with a null placeholder, which controlloContatto treats as absent, so the
                // regulation branch runs.
                if (sensoreTemperatura != null) {
                    /*Controllo la presenza del sensore di contatto: senza sensori la porta conta come chiusa*/
                    for (SensoreContatto sensoreContatto : listaSensoreContatto.isEmpty()
                            ? Collections.singletonList((SensoreContatto) null) : listaSensoreContatto) {
                        // true means no usable contact sensor, or one whose getContatto() is
                        // false. Each contact sensor repeats this decision for the same
                        // temperature sensor, so with two sensors the same reading is processed
                        // twice.
                        if (controlloContatto(sensoreContatto)) {
                            //Caso 1: si supera sopra MAXTEMP fino ad arrivare a ALERTTEMP
                            //Caso 2: si supera sopra MAXTEMP fino ad oltrepassare ALERTTEMP
                            if (sensoreTemperatura.getTemperatura() > tempMax) {
                                try {
                                    tempMax(sensoreTemperatura);
                                } catch (Exception ex) {
                                    Commands.scriviLogError("Errore logica SalaServer TempMax | " + ex.getMessage() + " | Metodo eseguilogica");
                                }
                            }
                            //Caso 3: si supera sotto a MINTEMP fino ad arrivare a ALERTTEMP
                            //Caso 4: si supera sotto a MINTEMP fino ad oltrepassare ALERTTEMP
                            if (sensoreTemperatura.getTemperatura() < tempMin) {
                                try {
                                    tempMin(sensoreTemperatura);
                                } catch (Exception ex) {
                                    Commands.scriviLogError("Errore logica SalaServer TempMin | " + ex.getMessage() + " | Metodo eseguilogica");
                                }
                            }
                            //Caso 5: si trova tra la MAXTEMP e MINTEMP
                            if (sensoreTemperatura.getTemperatura() >= tempMin
                                    && sensoreTemperatura.getTemperatura() <= tempMax) {
                                try {
                                    tempCompresa(sensoreTemperatura);
                                } catch (Exception ex) {
                                    Commands.scriviLogError("Errore logica SalaServer TempMin | " + ex.getMessage() + " | Metodo eseguilogica");
                                }
                            }
                            //Controllo se non c'è il contatto
                        } else {
                            // When getContatto() is true, the switches are turned off, and because
                            // accendiLuce is false every light that is on is turned off too.
                            try {
                                //Spegnimento del dispositivo
                                gestioneInterruttore(0, false, sensoreTemperatura);
                            } catch (Exception ex) {
                                Commands.scriviLogError("Errore logica SalaServer gestioneInterruttore | " + ex.getMessage() + " | Metodo eseguilogica");
                            }
                            //Controllo dell'orario di lavoro
                            if (orarioAttuale >= orarioInizioLavoro && orarioAttuale <= orarioFineLavoro) {
                                //Controllo se siamo oltre la temperatura MAX e invio la notifica
                                if (sensoreTemperatura.getTemperatura() >= tempMax) {
                                    // Inside working hours this sends ALERT at a reading >=
                                    // tempMax. The open-contact branch uses >=, while the
                                    // regulation branch uses >, so exactly 28 alerts here but
                                    // counts as in range there.
                                    notificaLogica(true);
                                }
                            }
                            //Controllo fine dell'orario lavoro: notifica di fine lavoro
                            if (orarioAttuale >= orarioInizioLavoro && orarioAttuale <= orarioFineLavoro) {

                            } else {
                                // Outside working hours every pass through this branch sends END,
                                // whatever the temperature, limited only by the stored value and
                                // intervalloNotificaEnd.
                                notificaLogica(false);
                            }
                        }
                    }
                    //Caso 6: si trova sotto a MAXTEMP e sotto a ALERTTEMP:
                    //non faccio nulla o potrei spegnere l'interruttore.
                    //Caso 7: si trova oltre ALERTTEMP
                    if (sensoreTemperatura.getTemperatura() >= tempAlta) {
                        // Checked once per temperature sensor after the contact loop, so it runs
                        // whichever contact branch was taken. A reading of 31 with the defaults
                        // first goes through tempMax (31 > 28) and then raises the alarm here.
                        tempAlta();
                    }
                } else {
                    // Reached for each null entry in listaSensoreTemperatura. It shares
                    // dataMailAlert with the other ALERT notices.
                    corpoMail = "Non ho sensori di temperatura da monitorare, \nho finito il mio lavoro.";
                    oggettoMail = "ALERT - " + nomeAmbiente;
                    dataMailAlert = com.invioMail(dataMailAlert, intervalloNotificaAlert, oggettoMail, corpoMail,
                            com.mail_warning);
                }
            }
            // Timing is logged only when the automatic section ran. Cycles with a manual override
            // produce no debug line.
            Commands.scriviLogDebug(
                    "A eseguire la logica SalaServer ha impiegato: " + (System.currentTimeMillis() - dataInizio));
        }
    }

    /**
     * Mode 1 turns the switches on and the lights on. Any error from either step is logged here
     * and not passed to the caller.
     */
    public void tempMax(SensoreTemperatura sensoreTemperatura) throws IOException, MessagingException,
            AddressException, NoSuchProviderException, SQLException, ClassNotFoundException {
        try {
            //Accensione Interruttore
            gestioneInterruttore(1, true, sensoreTemperatura);
            //Notifica Controllo Lavoro
            notificaControlloLavoro(!controlloRangeLavoro);
        } catch (Exception e) {
            Commands.scriviLogError("Errore logica SalaServer | " + e.getMessage() + " | Metodo tempMax");
        }
    }

    /**
     * Mode 0 turns the switches off while keeping the lights on, and they turn blue once the
     * switch reports off. gestioneInterruttore catches its own errors, so only the mail step can
     * throw to eseguiLogica, which logs it.
     */
    public void tempMin(SensoreTemperatura sensoreTemperatura) throws IOException, MessagingException,
            AddressException, NoSuchProviderException, SQLException, ClassNotFoundException {
        //Spegnimento interruttore
        gestioneInterruttore(0, true, sensoreTemperatura);
        //Notifica Controllo Lavoro
        notificaControlloLavoro(!controlloRangeLavoro);
    }

    //Caso 5: si trova tra la MAXTEMP e MINTEMP
    public void tempCompresa(SensoreTemperatura sensoreTemperatura) throws IOException, MessagingException,
            AddressException, NoSuchProviderException, SQLException, ClassNotFoundException {
        //Lascio gli interruttori come sono e imposto le luci in base al loro stato
        gestioneInterruttore(2, true, sensoreTemperatura);

    }

    //Caso 7: si trova oltre ALERTTEMP
    public void tempAlta() throws IOException, MessagingException {
        // Sends ALARM with the threshold value in the text, then turns on every reachable siren
        // that is off. An unreachable siren causes an ALERT mail only when getChanged() is true.
        corpoMail = "Ho raggiunto i " + tempAlta + " gradi ATTENZIONE.";
        oggettoMail = "ALARM - " + nomeAmbiente;
        dataMailAlarm = com.invioMail(dataMailAlarm, intervalloNotificaAlarm, oggettoMail, corpoMail, com.mail_warning);
        for (Sirena sirena : listaSirena) {
            if (sirena.getReachable()) {
                if (sirena.getStato() == false) {
                    sirena.accendiSirena();
                    com.scriviLogLogica(ambiente.getNome() + " " + sirena.getStringLog());
                }
            } else {
                // getChanged() limits the offline siren notice to passes where it reports true,
                // and invioMail also receives the ALERT value and interval.
                if (sirena.getChanged()) {
                    com.scriviLogLogica("Ho provato ad accendere la sirena ma non è online: " + sirena.getName());
                    corpoMail = "Ho provato a impostare la sirena ma non è online";
                    oggettoMail = "ALERT - " + nomeAmbiente;
                    dataMailAlert = com.invioMail(dataMailAlert, intervalloNotificaAlert, oggettoMail, corpoMail,
                            com.mail_warning);
                }
            }
        }
    }

    /**
     * accendiInterruttore selects the action: 1 turns the switch on, 0 turns it off, and any other
     * value leaves it unchanged. In every case the lights then follow the switch state,
     * coloreRosso if on and coloreBlu if off. Errors are caught and logged at the end.
     */
    public void gestioneInterruttore(int accendiInterruttore, boolean accendiLuce,
            SensoreTemperatura sensoreTemperatura) throws AddressException, MessagingException, NoSuchProviderException,
            IOException, SQLException, ClassNotFoundException {
        try {
            // The lights are set once per switch in the list. With an empty switch list,
            // gestioneLuce is never called from here.
            for (Interruttore interruttore : listaInterruttore) {
                //Controllo la presenza dell'interruttore
                if (presenzaInterruttore(interruttore)) {
                    //Controllo se l'interruttore è online
                    if (interruttore.getReachable()) {
                        // Values <= 1 enter this block, but only 0 and 1 act. A negative value
                        // changes nothing and behaves like mode 2.
                        if (accendiInterruttore <= 1) {
                            if (accendiInterruttore == 1) {
                                //Controllo lo stato dell'interruttore
                                if (!interruttore.getStato()) {
                                    //Se spento lo accendo
                                    interruttore.accendi();
                                    com.scriviLogLogica(ambiente.getNome() + " " + interruttore.getStringLog());
                                }
                            }
                            if (accendiInterruttore == 0) {
                                if (interruttore.getStato()) {
                                    interruttore.spegni();
                                    com.scriviLogLogica(ambiente.getNome() + " " + interruttore.getStringLog());
                                }
                            }

                            //Imposto le luci in base allo stato dell'interruttore
                            if (interruttore.getStato()) {
                                //Se siamo in caso di caldo accendiamo a Rosso
                                gestioneLuce(accendiLuce, coloreRosso);

                            } else {
                                //Se siamo in caso di freddo accendiamo a Blu
                                gestioneLuce(accendiLuce, coloreBlu);
                            }
                        } else {
                            // Mode 2 (tempCompresa): the switch is not touched, and the lights
                            // just mirror its current state.
                            if (interruttore.getStato()) {
                                //Se siamo in caso di caldo accendiamo a Rosso
                                gestioneLuce(accendiLuce, coloreRosso);

                            } else {
                                //Se siamo in caso di freddo accendiamo a Blu
                                gestioneLuce(accendiLuce, coloreBlu);
                            }
                        }
                    } else {
                        // Offline switch: logs and mails an ALERT only when getChanged() is true.
                        // Its lights are not touched in this case.
                        if (interruttore.getChanged()) {
                            com.scriviLogLogica(
                                    "Ho provato ad accendere l'interruttore ma non è online: " + interruttore.getName());
                            oggettoMail = "ALERT - " + nomeAmbiente;
                            corpoMail = "Ho provato ad accendere l'interruttore ma non è online: " + interruttore.getName();
                            dataMailAlert = com.invioMail(dataMailAlert, intervalloNotificaAlert, oggettoMail, corpoMail,
                                    com.mail_warning);
                        }
                    }
                } else {
                    //Se l'interruttore non c'è imposto solamente le luci
                    if (sensoreTemperatura.getTemperatura() >= tempMax) {
                        // With no switch present (null or empty name), the reading chooses the
                        // colour instead. It compares with >=, so exactly 28 gives coloreRosso.
                        gestioneLuce(accendiLuce, coloreRosso);
                    } else {
                        gestioneLuce(accendiLuce, coloreBlu);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including a failed mail, ends the loop for the remaining switches and
            // is only logged.
            Commands.scriviLogError("Errore logica SalaServer | " + e.getMessage() + " | Metodo gestioneInterruttore");
        }
    }

    /**
     * Applies on/off and colour to every present light. accendiLuce false turns lit lights off.
     * true turns unlit lights on, then sets coloreLuce if it is nonzero and differs from the
     * current colour.
     */
    public void gestioneLuce(boolean accendiLuce, int coloreLuce) throws AddressException, MessagingException,
            NoSuchProviderException, IOException, SQLException, ClassNotFoundException {
        //Controllo che esista la Luce
        for (Luce luce : listaLuce) {
            if (presenzaLuce(luce)) {
                //Controllo se la luce è online
                if (luce.getReachable()) {
                    // getStato() is read again after accendi, so the colour is applied in the same
                    // pass only if the light now reports on.
                    if (accendiLuce == true) {
                        //Controllo lo stato della luce
                        if (luce.getStato() == false) {
                            //Se spenta la accendo
                            luce.accendi();
                            com.scriviLogLogica(ambiente.getNome() + " " + luce.getStringLog());
                        }
                        //Imposto il colore in caso ci sia un cambiamento
                        if (luce.getStato() == true) {
                            // A colour of 0 turns the light on without changing its colour.
                            if (coloreLuce != 0) {
                                if (luce.getColor() != coloreLuce) {
                                    luce.cambiaColore(coloreLuce);
                                    // Resetting dataMailOk to 0 after a colour change means the
                                    // next OK mail is sent with a zero value instead of the last
                                    // one stored.
                                    dataMailOk = 0;
                                    com.scriviLogLogica(ambiente.getNome() + " " + luce.getStringLog());
                                }
                            }
                        }
                    } else {
                        // Only lights that report on are turned off, so repeated cycles do not
                        // send spegni again.
                        if (luce.getStato() == true) {
                            luce.spegni();
                            com.scriviLogLogica(ambiente.getNome() + " " + luce.getStringLog());
                        }
                    }
                } else {
                    // The log line and the mail text describe different actions, but both are
                    // produced only when getChanged() is true for the offline light.
                    if (luce.getChanged()) {
                        com.scriviLogLogica("Ho provato ad accendere la luce ma non è online: " + luce.getName());
                        corpoMail = "Ho provato a spegnere la luce ma non è online: " + luce.getName();
                        oggettoMail = "ALERT - " + nomeAmbiente;
                        dataMailAlert = com.invioMail(dataMailAlert, intervalloNotificaAlert, oggettoMail, corpoMail,
                                com.mail_warning);
                    }
                }
            }
        }
    }

    /**
     * A switch counts as present when it is non-null and its name is not empty. Reachability is
     * checked separately by the caller.
     */
    public boolean presenzaInterruttore(Interruttore interruttore) {
        if (interruttore != null)
            if (!interruttore.getName().equals(""))
                return true;
        return false;
    }

    /**
     * Same rule as presenzaInterruttore: non-null with a non-empty name; reachability is left to
     * gestioneLuce.
     */
    public boolean presenzaLuce(Luce luce) {
        if (luce != null) {
            if (!luce.getName().equals("")) {

                return true;
            }
        }

        return false;
    }

    /**
     * Returns false only for a present contact sensor whose getContatto() is true. Null, unnamed
     * or offline sensors return true, which sends eseguiLogica into temperature regulation.
     */
    public boolean controlloContatto(SensoreContatto sensoreContatto) {
        boolean contattoPresente = presenzaContatto(sensoreContatto);
        if (contattoPresente && sensoreContatto.getContatto()) {

            return false;
        }
        return true;
    }

    /**
     * Unlike the switch and light checks, this also requires reachability, so an offline contact
     * sensor counts as absent.
     */
    public boolean presenzaContatto(SensoreContatto sensoreContatto) {
        if (sensoreContatto != null)
            if (!sensoreContatto.getName().equals("") && sensoreContatto.getReachable())
                return true;
        return false;
    }

    public void controlloBatteriaSensTemp(SensoreTemperatura sensoreTemperatura)
            throws AddressException, MessagingException, NoSuchProviderException, IOException, ClassNotFoundException {
        // The threshold is inclusive: a battery of 10 triggers the mail and 11 does not. Every
        // temperature sensor shares dataMailBattery1, so one value limits notices for all of them.
        if (sensoreTemperatura.getBattery() <= 10) {
            String posizioneDisp = com.selectPosizioneDisp(sensoreTemperatura.getName());
            corpoMail = "La batteria del dispositivo: " + sensoreTemperatura.getName() + " è scarica ("
                    + sensoreTemperatura.getBattery() + "%)\nIl dispostivo si trova: " + posizioneDisp;
            oggettoMail = "BATTERY - " + nomeAmbiente;
            dataMailBattery1 = com.invioMail(dataMailBattery1, intervalloNotificaBattery1, oggettoMail, corpoMail,com.mail_warning);
        }

    }

    public void controlloBatteriaContatto(SensoreContatto sensoreContatto)
            throws AddressException, MessagingException, NoSuchProviderException, IOException, ClassNotFoundException {
        // Same inclusive threshold of 10, using dataMailBattery2 and its own interval, shared by
        // all contact sensors.
        if (sensoreContatto.getBattery() <= 10) {
            String posizioneDisp = com.selectPosizioneDisp(sensoreContatto.getName());
            corpoMail = "La batteria del dispositivo: " + sensoreContatto.getName() + " è scarica ("
                    + sensoreContatto.getBattery() + "%)\nIl dispostivo si trova: " + posizioneDisp;
            oggettoMail = "BATTERY - " + nomeAmbiente;
            dataMailBattery2 = com.invioMail(dataMailBattery2, intervalloNotificaBattery2, oggettoMail, corpoMail,
                    com.mail_warning);
        }

    }

    /**
     * Records a manual switch action in zigbee_configurazioneDispositivo by device id and type:
     * "true" writes stato 1 and "false" writes stato 0.
     */
    private void setStatoInterruttore(Interruttore interruttore, String statoManuale) throws SQLException, ClassNotFoundException{
        if (statoManuale.equals("true")) {
            com.dbInsertUpdateZigbee("UPDATE zigbee_configurazioneDispositivo SET stato = 1 WHERE id_dispositivo = " + interruttore.getId() + " AND tipo_dispositivo = '" + interruttore.getDeviceType() + "'");
        }
        if (statoManuale.equals("false")) {
            com.dbInsertUpdateZigbee("UPDATE zigbee_configurazioneDispositivo SET stato = 0 WHERE id_dispositivo = " + interruttore.getId() + " AND tipo_dispositivo = '" + interruttore.getDeviceType() + "'");
        }
        if (statoManuale == null) {
            com.dbInsertUpdateZigbee("UPDATE zigbee_configurazioneDispositivo SET stato_mauale = NULL WHERE id_dispositivo = " + interruttore.getId() + " AND tipo_dispositivo = '" + interruttore.getDeviceType() + "'");
        }
    }

    /**
     * Same as setStatoInterruttore for lights: the row is found by device id and type, and stato
     * is set to 1 for "true" and 0 for "false".
     */
    private void setStatoLuce(Luce luce, String statoManuale) throws SQLException, ClassNotFoundException{
        if (statoManuale.equals("true")) {
            com.dbInsertUpdateZigbee("UPDATE zigbee_configurazioneDispositivo SET stato = 1 WHERE id_dispositivo = " + luce.getId() + " AND tipo_dispositivo = '" + luce.getDeviceType() + "'");
        }
        if (statoManuale.equals("false")) {
            com.dbInsertUpdateZigbee("UPDATE zigbee_configurazioneDispositivo SET stato = 0 WHERE id_dispositivo = " + luce.getId() + " AND tipo_dispositivo = '" + luce.getDeviceType() + "'");
        }
        if (statoManuale == null) {
            com.dbInsertUpdateZigbee("UPDATE zigbee_configurazioneDispositivo SET stato = NULL WHERE id_dispositivo = " + luce.getId() + " AND tipo_dispositivo = '" + luce.getDeviceType() + "'");
        }
    }

}
