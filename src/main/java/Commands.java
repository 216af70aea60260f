/*
 * Gathers the shared helpers the other classes call: timestamped append-only log files under the
 * configured log folder, JDBC access to the zigbee_configurazioneDispositivo table, and throttled
 * SMTP mail. Settings come from one static Config read when the class loads, so every instance and
 * every static method sees the same values. Each database helper opens and closes its own
 * connection per call, so no connection state survives between calls.
 * getDbValueDispAmbienteSalaServer links both sides: it looks up each configured row in a
 * DeviceDiscover by the key "<tipo_iot>-<nome>" and fills the SalaServer lists from the result.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

//classe con i comandi comuni: log su file, database MariaDB e invio delle mail
public class Commands {

    /**
     * Static, so config.properties is read once when the class loads; a missing file surfaces as
     * the UncheckedIOException thrown by Config during class initialisation.
     */
    private static Config conf = new Config();
    /**
     * Recipient list read per instance from the shared config; callers pass it as the destinatari
     * argument of invioMail.
     */
    public String mail_warning = conf.get("mail_warning");

    //converte il lastseen del gateway (es. 2026-12-17T10:15Z)
    public OffsetDateTime ConvertDateShort(String data) {
        // Expects ISO-8601 text that carries an offset, such as a trailing Z for UTC; text without
        // an offset throws DateTimeParseException.
        return OffsetDateTime.parse(data);
    }

    /**
     * Every log writer funnels here, so all files share one folder and one line format: current
     * local timestamp, a space, the text, then the platform line separator.
     */
    private static void scriviLog(String nomeFile, String testo) {
        try {
            // createDirectories does nothing when the folder exists, so calling it on each write
            // keeps logging working even if the folder is removed while running.
            Path cartella = Files.createDirectories(Path.of(conf.get("cartella_log")));
            // CREATE plus APPEND creates the file on first use and otherwise adds to its end, so
            // earlier lines are never overwritten.
            Files.writeString(cartella.resolve(nomeFile), LocalDateTime.now() + " " + testo + System.lineSeparator(),
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            // A failed write prints only the bare text to standard error, without timestamp, and
            // never throws, so logging cannot interrupt the caller.
            System.err.println(testo);
        }
    }

    public static void scriviLogDisp(String testo) {
        scriviLog("dispositivi.log", testo);
    }

    public static void scriviLogError(String testo) {
        scriviLog("errori.log", testo);
    }

    public static void scriviLogDebug(String testo) {
        scriviLog("debug.log", testo);
    }

    /**
     * Unlike the other writers this is an instance method, so callers need a Commands object to
     * use it.
     */
    public void scriviLogLogica(String testo) {
        scriviLog("logica.log", testo);
    }

    /**
     * Opens a fresh connection from the configured URL and credentials on every call; each caller
     * closes it with try-with-resources.
     */
    private static Connection getConnessione() throws SQLException {
        return DriverManager.getConnection(conf.get("db.url"), conf.get("db.utente"), conf.get("db.password"));
    }

    //esegue la query con i valori dei suoi parametri e restituisce se è riuscita
    public static boolean dbInsertUpdateZigbee(String query, String... valori) {
        try (Connection conn = getConnessione(); PreparedStatement ps = conn.prepareStatement(query)) {
            // Values are bound in order as strings from index 1, so their count must match the
            // placeholders in the query.
            for (int i = 0; i < valori.length; i++) {
                ps.setString(i + 1, valori[i]);
            }
            ps.executeUpdate();
            return true;
        } catch (SQLException e) {
            // Errors are logged and turned into false instead of being thrown, so callers must
            // check the result to notice a failed write.
            scriviLogError("Errore query | " + e.getMessage() + " | Method: dbInsertUpdateZigbee | Class: Commands");
            return false;
        }
    }

    //restituisce la prima colonna della prima riga della query, null se non ci sono righe
    private static String selectValore(String query, String... valori) throws SQLException {
        // Unlike dbInsertUpdateZigbee this lets SQLException escape, leaving each caller to decide
        // how a failed lookup is reported.
        try (Connection conn = getConnessione(); PreparedStatement ps = conn.prepareStatement(query)) {
            for (int i = 0; i < valori.length; i++) {
                ps.setString(i + 1, valori[i]);
            }
            ResultSet rs = ps.executeQuery();
            // Only the first row is read and extra matches are ignored; a null column value also
            // comes back as null, so it cannot be told apart from no row.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    public void updateStatoDispositivo(String id, String name, Boolean stato) throws SQLException {
        // Rows are matched on both id and name, so a mismatch updates nothing and raises no error;
        // stato goes through setObject and the driver's type mapping.
        try (Connection conn = getConnessione(); PreparedStatement ps = conn.prepareStatement(
                "UPDATE zigbee_configurazioneDispositivo SET stato = ? WHERE id_dispositivo = ? AND nome = ?")) {
            ps.setObject(1, stato);
            ps.setString(2, id);
            ps.setString(3, name);
            ps.executeUpdate();
        }
    }

    //carica nelle liste della SalaServer dell'ambiente i dispositivi che il database gli assegna
    public static void getDbValueDispAmbienteSalaServer(Ambiente ambiente, DeviceDiscover dd) throws SQLException {
        // The cast requires the environment's logic to be a SalaServer; any other Logica raises
        // ClassCastException before the query runs.
        SalaServer sala = (SalaServer) ambiente.getLogica();
        try (Connection conn = getConnessione(); PreparedStatement ps = conn.prepareStatement(
                "SELECT tipo_iot, nome FROM zigbee_configurazioneDispositivo WHERE ambiente = ?")) {
            ps.setString(1, ambiente.getNome());
            ResultSet rs = ps.executeQuery();
            // Lists are emptied only after the query has run, so a failed connection or query
            // leaves the previous lists intact, while a successful call rebuilds them from the
            // current rows.
            sala.resetArray();
            while (rs.next()) {
                String tipoIot = rs.getString("tipo_iot");
                // The key mirrors the one DeviceDiscover stores: tipo_iot "luce" and nome "Luce
                // Sala" look up "luce-Luce Sala".
                Dispositivo disp = dd.getDispositivoByName(tipoIot + "-" + rs.getString("nome"));
                //un sensore di temperatura che il gateway non ha resta null nella lista
                if (tipoIot.equals("temperatura")) {
                    sala.setListaSensoreTemperatura((SensoreTemperatura) disp);
                } else if (disp instanceof Luce) {
                    sala.setListaLuce((Luce) disp);
                } else if (disp instanceof Interruttore) {
                    sala.setListaInterruttore((Interruttore) disp);
                } else if (disp instanceof SensoreContatto) {
                    sala.setListaSensoreContatto((SensoreContatto) disp);
                } else if (disp instanceof Sirena) {
                    sala.setListaSirena((Sirena) disp);
                }
            }
        }
    }

    private static String selectStatoManuale(Dispositivo disp) throws SQLException {
        // Matches on id, device type and iot type together; with no matching row the result is
        // null and is passed on as is.
        return selectValore("SELECT stato_mauale FROM zigbee_configurazioneDispositivo WHERE id_dispositivo = ?"
                + " AND tipo_dispositivo = ? AND tipo_iot = ?", disp.getId(), disp.getDeviceType(), disp.getIotType());
    }

    public static void selectControlloInterruttoreManuale(Interruttore interruttore) throws SQLException {
        // Stores the raw column text, for example "false", or null when the column is empty or the
        // row is missing.
        interruttore.setAccesoManualmente(selectStatoManuale(interruttore));
    }

    public static void selectControlloLuceManuale(Luce luce) throws SQLException {
        luce.setAccesoManualmente(selectStatoManuale(luce));
    }

    //restituisce dove si trova il dispositivo
    public String selectPosizioneDisp(String nome) {
        try {
            // Looks up by name alone, so with duplicate names the first returned row wins; no row
            // gives null, while a query failure is logged and gives an empty string.
            return selectValore("SELECT posizione FROM zigbee_configurazioneDispositivo WHERE nome = ?", nome);
        } catch (SQLException e) {
            scriviLogError("Errore query | " + e.getMessage() + " | Method: selectPosizioneDisp | Class: Commands");
            return "";
        }
    }

    //invia la mail ai destinatari se dall'ultimo invio è passato l'intervallo; restituisce la data dell'ultimo invio
    public long invioMail(long dataUltimoInvio, int intervallo, String oggetto, String corpo, String destinatari)
            throws MessagingException {
        // Throttle check in milliseconds: with dataUltimoInvio 0 and intervallo 3600000 the first
        // call sends, while a call ten minutes after it sees 600000 < 3600000 and returns the
        // earlier time without sending; with intervallo 0 the check passes whenever the last time
        // is not later than now.
        long adesso = System.currentTimeMillis();
        if (adesso - dataUltimoInvio < intervallo) {
            return dataUltimoInvio;
        }
        // Only host and port are set on the session, so no authentication or TLS properties are
        // supplied here.
        Properties prop = new Properties();
        prop.put("mail.smtp.host", conf.get("smtp.host"));
        prop.put("mail.smtp.port", conf.get("smtp.porta"));
        MimeMessage mail = new MimeMessage(Session.getInstance(prop));
        mail.setFrom(new InternetAddress(conf.get("smtp.mittente")));
        // InternetAddress.parse accepts a comma-separated list, so destinatari may name several
        // recipients; a malformed list throws AddressException, a MessagingException.
        mail.setRecipients(Message.RecipientType.TO, InternetAddress.parse(destinatari));
        mail.setSubject(oggetto);
        mail.setText(corpo);
        // If sending fails the exception propagates before the new time is returned, so a failed
        // attempt does not start a new throttle interval.
        Transport.send(mail);
        // The returned send time is meant to be passed back as dataUltimoInvio on the next call.
        return adesso;
    }
}
