/*
 * Integration tests that run SalaServer, DeviceDiscover and Commands against the database named in
 * config.properties, a GreenMail SMTP server and an HTTP gateway started by StubGateway from
 * stubs/dispositivi.json on the configured gateway port. Before each test the schema and room data
 * are reloaded from the SQL scripts, history rows and log files are removed and fresh servers
 * start; after each test both servers stop, so every test begins from the same state. Helpers
 * drive the gateway with PUT, read device state back with GET, run SQL and collect mail and log
 * text for assertions.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

//test dei lavori della SalaServer contro MariaDB, GreenMail e lo stand-in del gateway (stubs/dispositivi.json)
class SalaServerTest {

    private Config conf = new Config();
    private GreenMail smtp;
    private HttpServer gateway;

    @BeforeEach
    void prepara() throws Exception {
        // Binds on the configured smtp.porta, the same key Commands uses when sending, so sent
        // mail reaches this server.
        smtp = new GreenMail(new ServerSetup(Integer.parseInt(conf.get("smtp.porta")), "127.0.0.1", "smtp"));
        smtp.start();
        gateway = StubGateway.avvia("stubs/dispositivi.json", Integer.parseInt(conf.get("gateway.porta")));
        for (String file : new String[] { "schema.sql", "sala.sql" }) {
            // Statements are split on ";", so the scripts must not hold that character inside
            // literals or comments; chunks left blank once "--" comments are stripped are skipped.
            for (String query : Files.readString(Path.of("src/main/resources", file)).split(";")) {
                if (!query.replaceAll("--.*", "").isBlank()) {
                    sql(query);
                }
            }
        }
        // Clears the history table so rows checked later come only from the current test.
        sql("DELETE FROM zigbee_dati");
        File[] logs = new File(conf.get("cartella_log")).listFiles();
        // listFiles returns null when the log folder does not exist yet, so an empty array is
        // iterated instead.
        for (File log : logs == null ? new File[0] : logs) {
            log.delete();
        }
    }

    @AfterEach
    void chiudi() {
        // Stopping with no delay frees both ports before the next test starts servers on the same
        // ones.
        gateway.stop(0);
        smtp.stop();
    }

    private List<String> sql(String query, Object... valori) throws Exception {
        List<String> righe = new ArrayList<>();
        try (Connection conn = DriverManager.getConnection(conf.get("db.url"), conf.get("db.utente"),
                conf.get("db.password")); PreparedStatement ps = conn.prepareStatement(query)) {
            for (int i = 0; i < valori.length; i++) {
                ps.setObject(i + 1, valori[i]);
            }
            // Statements without a result set, such as updates and deletes, yield an empty list;
            // each row contributes its first column as text, so a boolean column reads back as
            // "1".
            if (ps.execute()) {
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    righe.add(rs.getString(1));
                }
            }
        }
        return righe;
    }

    private void put(String percorso, String corpo) throws Exception {
        // A new DeviceDiscover is used only for its address, port and key; its constructor runs no
        // discovery, so CommandLuce works at once.
        new DeviceDiscover().CommandLuce("PUT", percorso, corpo);
    }

    private JSONObject stato(String percorso) throws Exception {
        // Returns the state sub-object; json-simple parses whole numbers as Long, hence
        // expectations such as 400L.
        JSONObject disp = (JSONObject) new JSONParser().parse(new DeviceDiscover().CommandLuce("GET", percorso, null));
        return (JSONObject) disp.get("state");
    }

    private String log(String nome) throws Exception {
        Path file = Path.of(conf.get("cartella_log"), nome);
        // A log not yet written reads as empty instead of failing.
        return Files.exists(file) ? Files.readString(file) : "";
    }

    private String mail() throws Exception {
        String testo = "";
        for (MimeMessage mail : smtp.getReceivedMessages()) {
            // Carriage returns are dropped so bodies match "\n"-joined expected text, and messages
            // are appended in received order, which the ordering checks rely on.
            testo += mail.getSubject() + "\n" + mail.getContent().toString().replace("\r", "") + "\n";
        }
        return testo;
    }

    //la sala come la costruisce l'avvio, con le notifiche non limitate dagli invii dei test precedenti
    private SalaServer nuovaSala() throws Exception {
        SalaServer sala = new SalaServer(new Ambiente(conf.get("ambiente")));
        sala.setIntervalloNotificaOk(0);
        sala.setIntervalloNotificaAlert(0);
        sala.setIntervalloNotificaAlarm(0);
        sala.setIntervalloNotificaEnd(0);
        return sala;
    }

    @Test
    void avvioEsegueIlCicloEScriveIlDebug() throws Exception {
        // Avvio.main loops forever, so it runs on its own thread; the interrupt below ends it
        // through the InterruptedException from Thread.sleep, caught here.
        Thread avvio = new Thread(() -> {
            try {
                Avvio.main(new String[0]);
            } catch (Exception e) {
                // interrotto dal test
            }
        });
        avvio.start();
        // Polls up to 100 times at 100 ms, about ten seconds, for the debug line of a completed
        // cycle.
        for (int i = 0; i < 100 && !log("debug.log").contains("A eseguire la logica SalaServer ha impiegato: "); i++) {
            Thread.sleep(100);
        }
        avvio.interrupt();
        avvio.join();
        assertTrue(log("debug.log").contains("A eseguire la logica SalaServer ha impiegato: "));
    }

    @Test
    void scopertaTrovaOgniDispositivoSottoLaSuaChiave() throws Exception {
        DeviceDiscover dd = DeviceDiscover.getDeviceDiscover();
        assertTrue(dd.getDispositivoByName("luce-Luce Sala") instanceof Luce);
        assertTrue(dd.getDispositivoByName("interruttore-Condizionatore") instanceof Interruttore);
        assertTrue(dd.getDispositivoByName("sirena-Sirena") instanceof Sirena);
        assertTrue(dd.getDispositivoByName("temperatura-Temperatura Sala") instanceof SensoreTemperatura);
        assertTrue(dd.getDispositivoByName("umidita-Umidita dell'armadio") instanceof SensoreUmidita);
        assertTrue(dd.getDispositivoByName("contatto-Porta Sala") instanceof SensoreContatto);
        // Condizionatore is discovered as a switch, so its key starts with "interruttore-" and the
        // "luce-" key is absent.
        assertNull(dd.getDispositivoByName("luce-Condizionatore"));
        assertEquals(OffsetDateTime.of(2026, 12, 17, 10, 15, 0, 0, ZoneOffset.UTC),
                dd.getDispositivoByName("luce-Luce Sala").getLastSeen());
    }

    @Test
    void pollingScriveLogStoricoEInfo() throws Exception {
        DeviceDiscover dd = DeviceDiscover.getDeviceDiscover();
        // The first poll settles every device, then history is cleared so only the changes caused
        // by the PUTs below produce rows.
        dd.aggiornaDispositivi();
        sql("DELETE FROM zigbee_dati");
        put("/sensors/1/state", "{\"temperature\": 2650}");
        put("/lights/2/state", "{\"reachable\": false}");
        put("/sensors/2/state", "{\"humidity\": 5000}");
        dd.aggiornaDispositivi();
        // Rows come ordered by iot_type (interruttore, temperatura, umidita); 2650 hundredths give
        // 26.5 and 5000 give 50.0.
        assertEquals(List.of("Stato=false;Reachable=false", "Temperatura=26.5;Batteria=90;Reachable=true",
                "Umidita=50.0;Batteria=90;Reachable=true"),
                sql("SELECT device_data FROM zigbee_dati ORDER BY iot_type"));
        assertEquals(List.of("26.5"), sql("SELECT info FROM zigbee_configurazioneDispositivo WHERE tipo_iot = ?", "temperatura"));
        assertTrue(log("dispositivi.log").contains("Nome=Temperatura Sala Id=1 Temperatura=26.5"));
        assertTrue(log("dispositivi.log").contains("Il dispositivo Condizionatore è offline."));
    }

    @Test
    void refreshConfCaricaLaSalaDalDatabase() throws Exception {
        SalaServer sala = nuovaSala();
        sala.refreshConf();
        // The room data configure exactly one device of each listed kind.
        assertEquals(List.of(1, 1, 1, 1, 1), List.of(sala.getListaLuce().size(), sala.getListaInterruttore().size(),
                sala.getListaSirena().size(), sala.getListaSensoreTemperatura().size(), sala.getListaSensoreContatto().size()));
        assertNull(sala.getListaInterruttore().get(0).getAccesoManualmente());
        // Deleting a row and reloading shows the lists are rebuilt rather than appended, and that
        // stato_mauale comes back as text.
        sql("DELETE FROM zigbee_configurazioneDispositivo WHERE nome = ?", "Luce Sala");
        sql("UPDATE zigbee_configurazioneDispositivo SET stato_mauale = ? WHERE nome = ?", "false", "Condizionatore");
        sala.refreshConf();
        assertEquals(0, sala.getListaLuce().size());
        assertEquals("false", sala.getListaInterruttore().get(0).getAccesoManualmente());
    }

    @Test
    void orarioDiLavoroConEstremiInclusi() throws Exception {
        DeviceDiscover dd = DeviceDiscover.getDeviceDiscover();
        int ora = conf.getOrarioAttuale();
        // Both ends are inclusive, so a range of just the current hour passes, while ora+1..24 and
        // -1..ora-1 each exclude it, also at hour 0 or 23.
        assertTrue(dd.checkOrarioLavoro(ora, ora));
        assertFalse(dd.checkOrarioLavoro(ora + 1, 24));
        assertFalse(dd.checkOrarioLavoro(-1, ora - 1));
    }

    @Test
    void statoManualeComandaIlGatewaySenzaRegolazione() throws Exception {
        // 2900 hundredths is 29.0 degrees; with the light's manual state "true" the run must leave
        // the light on with hue 30000 and its stato column at 1, and the switch off.
        put("/sensors/1/state", "{\"temperature\": 2900}");
        sql("UPDATE zigbee_configurazioneDispositivo SET stato_mauale = ? WHERE nome = ?", "true", "Luce Sala");
        nuovaSala().eseguiLogica();
        assertEquals(true, stato("/lights/1").get("on"));
        assertEquals(List.of("1"), sql("SELECT stato FROM zigbee_configurazioneDispositivo WHERE nome = ?", "Luce Sala"));
        assertEquals(30000L, stato("/lights/1").get("hue"));
        assertEquals(false, stato("/lights/2").get("on"));
    }

    @Test
    void sopraTempMaxAccendeInterruttoreELuciRosse() throws Exception {
        // At 29.0 degrees the run turns on the switch and the light and sets hue 400.
        put("/sensors/1/state", "{\"temperature\": 2900}");
        nuovaSala().eseguiLogica();
        assertEquals(true, stato("/lights/2").get("on"));
        assertEquals(true, stato("/lights/1").get("on"));
        assertEquals(400L, stato("/lights/1").get("hue"));
        //una sala senza sensore di porta si regola come con la porta chiusa
        put("/lights/2/state", "{\"on\": false}");
        // The switch was forced off just before, so "on" afterwards proves the second run turned
        // it on again without any contact row.
        sql("DELETE FROM zigbee_configurazioneDispositivo WHERE tipo_iot = ?", "contatto");
        nuovaSala().eseguiLogica();
        assertEquals(true, stato("/lights/2").get("on"));
    }

    @Test
    void sottoTempMinEPortaApertaSpengonoInterruttore() throws Exception {
        put("/lights/2/state", "{\"on\": true}");
        put("/lights/1/state", "{\"hue\": 400}");
        // At 20.0 degrees the switch goes off and the hue returns to 30000.
        put("/sensors/1/state", "{\"temperature\": 2000}");
        SalaServer sala = nuovaSala();
        sala.eseguiLogica();
        assertEquals(false, stato("/lights/2").get("on"));
        assertEquals(30000L, stato("/lights/1").get("hue"));
        put("/lights/2/state", "{\"on\": true}");
        put("/sensors/1/state", "{\"temperature\": 2500}");
        put("/sensors/3/state", "{\"open\": true}");
        // The same sala is reused, so its device objects see the new PUT values only after
        // aggiornaDispositivi polls the gateway.
        sala.getDd().aggiornaDispositivi();
        sala.eseguiLogica();
        // At 25.0 degrees with the door open both the switch and the light end off.
        assertEquals(false, stato("/lights/2").get("on"));
        assertEquals(false, stato("/lights/1").get("on"));
    }

    @Test
    void notificheSecondoPortaEOrarioDiLavoro() throws Exception {
        put("/sensors/1/state", "{\"temperature\": 2900}");
        SalaServer sala = nuovaSala();
        // getHour never returns 24, so 24..24 puts the runs outside working hours, while 0..23
        // below covers every hour.
        sala.setOrarioInizioLavoro(24);
        sala.setOrarioFineLavoro(24);
        sala.eseguiLogica();
        put("/sensors/3/state", "{\"open\": true}");
        sala.getDd().aggiornaDispositivi();
        sala.eseguiLogica();
        sala.setOrarioInizioLavoro(0);
        sala.setOrarioFineLavoro(23);
        sala.eseguiLogica();
        String mail = mail();
        // The three runs must produce exactly three mails, in the order OK, END, ALERT.
        assertTrue(mail.indexOf("OK - SalaServer") < mail.indexOf("END - SalaServer"));
        assertTrue(mail.indexOf("END - SalaServer") < mail.indexOf("ALERT - SalaServer"));
        assertEquals(3, smtp.getReceivedMessages().length);
    }

    @Test
    void tempAltaMandaAlarmESuonaLaSirena() throws Exception {
        // 3000 hundredths is 30.0 degrees.
        put("/sensors/1/state", "{\"temperature\": 3000}");
        nuovaSala().eseguiLogica();
        assertTrue(mail().contains("ALARM - SalaServer"));
        assertEquals("lselect", stato("/lights/3").get("alert"));
        // With the siren silent and unreachable, the next run must report that it cannot set it,
        // and the alert stays "none".
        put("/lights/3/state", "{\"alert\": \"none\", \"reachable\": false}");
        nuovaSala().eseguiLogica();
        assertTrue(mail().contains("Ho provato a impostare la sirena ma non è online"));
        assertEquals("none", stato("/lights/3").get("alert"));
    }

    @Test
    void dispositiviOfflineMandanoAlert() throws Exception {
        put("/sensors/1/state", "{\"temperature\": 2900}");
        put("/lights/1/state", "{\"reachable\": false}");
        nuovaSala().eseguiLogica();
        assertTrue(mail().contains("non è online: Luce Sala"));
        put("/lights/2/state", "{\"reachable\": false}");
        nuovaSala().eseguiLogica();
        assertTrue(mail().contains("Ho provato ad accendere l'interruttore ma non è online: Condizionatore"));
    }

    @Test
    void sensoreDiTemperaturaMancanteMandaAlert() throws Exception {
        // Renaming the row makes the lookup key "temperatura-Sensore Rimosso" miss, so the room's
        // temperature entry is null.
        sql("UPDATE zigbee_configurazioneDispositivo SET nome = ? WHERE tipo_iot = ?", "Sensore Rimosso", "temperatura");
        nuovaSala().eseguiLogica();
        assertTrue(mail().contains("Non ho sensori di temperatura da monitorare"));
    }

    @Test
    void batteriaScaricaMandaBatteryConLaPosizione() throws Exception {
        // Battery levels of 10 and 5 percent; each mail must name the percentage and the posizione
        // stored for the device.
        put("/sensors/1/config", "{\"battery\": 10}");
        put("/sensors/3/config", "{\"battery\": 5}");
        nuovaSala().eseguiLogica();
        assertTrue(mail().contains("Temperatura Sala è scarica (10%)\nIl dispostivo si trova: rack centrale"));
        assertTrue(mail().contains("Porta Sala è scarica (5%)\nIl dispostivo si trova: porta d'ingresso"));
    }

    @Test
    void comandiDeiDispositiviArrivanoAlGateway() throws Exception {
        DeviceDiscover dd = DeviceDiscover.getDeviceDiscover();
        Luce luce = (Luce) dd.getDispositivoByName("luce-Luce Sala");
        // Each command is a PUT to the gateway, checked by reading /lights/1 back.
        luce.cambiaColore(400);
        luce.cambiaBrightness(100);
        luce.cambiaTemperatura(250);
        assertEquals(List.of(true, 400L, 100L, 250L), List.of(stato("/lights/1").get("on"), stato("/lights/1").get("hue"),
                stato("/lights/1").get("bri"), stato("/lights/1").get("ct")));
        luce.spegni();
        assertEquals(false, stato("/lights/1").get("on"));
        luce.startColorLoop();
        // Two seconds let the colour loop move the hue away from 400 before it is stopped.
        Thread.sleep(2000);
        luce.stopColorLoop();
        assertNotEquals(400L, stato("/lights/1").get("hue"));
        Interruttore interruttore = (Interruttore) dd.getDispositivoByName("interruttore-Condizionatore");
        interruttore.accendi();
        assertEquals(true, stato("/lights/2").get("on"));
        interruttore.spegni();
        assertEquals(false, stato("/lights/2").get("on"));
        ((Sirena) dd.getDispositivoByName("sirena-Sirena")).accendiSirena();
        assertEquals("lselect", stato("/lights/3").get("alert"));
    }

    @Test
    void invioMailUnaPerIntervallo() throws Exception {
        Commands com = new Commands();
        // 3600000 ms is one hour: the first call sends because time 0 is long past, the immediate
        // second call is throttled and returns the same date, so only one message arrives.
        long dataInvio = com.invioMail(0, 3600000, "ALERT - prova", "prima", com.mail_warning);
        assertEquals(dataInvio, com.invioMail(dataInvio, 3600000, "ALERT - prova", "seconda", com.mail_warning));
        assertEquals(1, smtp.getReceivedMessages().length);
        assertEquals(conf.get("mail_warning"), smtp.getReceivedMessages()[0].getAllRecipients()[0].toString());
    }
}
