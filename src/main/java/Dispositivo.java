/*
 * Base for devices read from an HTTP JSON API: each subclass fills its own fields in parseJson,
 * and this class fetches the device's JSON, logs it and stores snapshots in a database.
 * refreshJson drives the cycle. getJsonObject fetches the object, and parseJson updates the
 * subclass, whose setters raise the changed flag. Only when that flag is set does writeLog write
 * the log line and clear it, and getNewest then inserts a row built from getStringNewest. The
 * DeviceDiscover passed in is shared and serves lookups by name and device commands.
 */
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.sql.SQLException;
import java.time.OffsetDateTime;
import java.util.Scanner;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

//Superclasse dalla quale ereditano i dispositivi
public abstract class Dispositivo {

    private String id, type, deviceType, name;
    /**
     * Raised by subclass setters when a value differs and cleared only by writeLog; refreshJson
     * reads it to decide whether to log and store.
     */
    private boolean isChanged;
    private OffsetDateTime dataLastSeen;
    private DeviceDiscover dd;
    private boolean eseguito;
    /**
     * Initialized at declaration, so it already exists when the constructor calls setLastSeen.
     */
    Commands com = new Commands();

    /**
     * The changed flag starts false, but subclass constructors then call parseJson, whose setters
     * may raise it again.
     */
    public Dispositivo(JSONObject obj, DeviceDiscover dd, String deviceType, String id) {

        this.dd = dd;
        this.id = id;
        this.deviceType = deviceType;
        this.isChanged = false;
        this.setName((String) obj.get("name"));
        this.setType((String) obj.get("type"));
        this.setLastSeen((String) obj.get("lastseen"));
    }

    public void setLastSeen(String lastSeen) {
        // A missing or empty lastseen clears the date instead of being converted.
        if (lastSeen == null || lastSeen.isEmpty()) {
            this.dataLastSeen = null;

        } else

        {
            dataLastSeen = com.ConvertDateShort(lastSeen);

        }

    }

    public OffsetDateTime getLastSeen() {
        return dataLastSeen;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDeviceType() {
        return this.deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public DeviceDiscover getCmd() {
        return this.dd;
    }

    public void setChanged(boolean changed) {
        this.isChanged = changed;
    }

    public boolean getChanged() {
        return this.isChanged;
    }

    public JSONObject getJsonObject(String ipAddress, long port, String apiKey)
            throws MalformedURLException, ProtocolException, IOException, ParseException {

        String mode = "GET";
        String resp = "";
        String strCommand = "http://" + ipAddress + ":" + port + "/api/" + apiKey + "/" + this.getDeviceType() + "/" + this.getId();

        URL url = new URL(strCommand);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(mode);
        conn.connect();
        int responsecode = conn.getResponseCode();

        // Only a 200 response is read; otherwise resp stays empty and that empty string reaches
        // the parser. Lines are joined without separators.
        if (responsecode == HttpURLConnection.HTTP_OK) {
            try (Scanner scan = new Scanner(conn.getInputStream())) {
                while (scan.hasNext()) {
                    resp += scan.nextLine();
                }
            }
        }
        conn.disconnect();
        JSONParser parse = new JSONParser();
        return (JSONObject) parse.parse(resp);
    }

    public void refreshJson(String ipAddress, long port, String apiKey) throws Exception {

        JSONObject o = getJsonObject(ipAddress, port, apiKey);

        // The date is refreshed on every call, whether or not anything else changed.
        this.setLastSeen((String) o.get("lastseen"));

        this.parseJson(o);

        // writeLog clears the flag first; getNewest does not read it.
        if (getChanged()) {
            this.writeLog();
            this.getNewest();

        }
    }


    public abstract void parseJson(JSONObject json);

    public abstract String getLog();

    public abstract String getStringNewest();

    public abstract String getIotType();


    public void writeLog() {

        Commands.scriviLogDisp(getStringLog());
        setChanged(false);

    }

    public String getNewestSensorData() {

        // Five placeholders, filled by getNewest in order: device type, iot type, name, id,
        // getStringNewest.
        return "INSERT INTO zigbee_dati (device_type, iot_type, device_name, device_id, device_data) VALUES(?, ?, ?, ?, ?)";
    }

    public void refreshValueDispositivoTemperatura()
            throws IOException, MalformedURLException, ParseException, SQLException, ClassNotFoundException {

        // Runs only for the iot type temperatura. The sensor is found through DeviceDiscover as
        // temperatura-<name>, and its reading goes into the configuration row matching this id,
        // device type and iot type.
        if (getIotType().equals("temperatura")) {

            SensoreTemperatura st = (SensoreTemperatura) dd.getDispositivoByName("temperatura-" + this.name);
            Double temp = st.getTemperatura();
            String queryUpdateInfoTemperatura = "UPDATE zigbee_configurazioneDispositivo SET info = '"
                    + temp.toString() + "' WHERE id_dispositivo = " + getId() + " AND tipo_dispositivo = '" + getDeviceType()
                    + "' AND tipo_iot = '" + getIotType() + "'";

            Commands.dbInsertUpdateZigbee(queryUpdateInfoTemperatura);
        }

    }

    public void refreshValueDispositivoUmidita()
            throws IOException, MalformedURLException, ParseException, SQLException, ClassNotFoundException {

        // Same as the temperature method, for iot type umidita and the name umidita-<name>.
        if (getIotType().equals("umidita")) {
            SensoreUmidita su = (SensoreUmidita) dd.getDispositivoByName("umidita-" + this.name);
            Double umi = su.getUmidita();

            String queryUpdateInfoUmidita = "UPDATE zigbee_configurazioneDispositivo SET info = '"
                    + umi.toString() + "' WHERE id_dispositivo = " + getId() + " AND tipo_dispositivo = '" + getDeviceType()
                    + "' AND tipo_iot = '" + getIotType() + "'";

            Commands.dbInsertUpdateZigbee(queryUpdateInfoUmidita);
        }

    }

    public String getStringLog() {

        // Example for a switch: Dispositivo=lights Nome=Desk Id=3 Stato=true Reachable=true.
        return "Dispositivo=" + getDeviceType() + " Nome=" + getName() + " Id=" + getId()
                + " " + getLog();
    }

    public void getNewest()
            throws IOException, MalformedURLException, ParseException, SQLException, ClassNotFoundException {
        String strLogNewest = getNewestSensorData();
        String[] valori = { getDeviceType(), getIotType(), getName(), getId(), getStringNewest() };
        // Both methods check the iot type themselves, so for a light or switch they do nothing
        // before the insert.
        refreshValueDispositivoTemperatura();
        refreshValueDispositivoUmidita();
        eseguito = Commands.dbInsertUpdateZigbee(strLogNewest, valori);
        // secondo tentativo se l'inserimento non è riuscito
        if (!eseguito) {
            Commands.dbInsertUpdateZigbee(strLogNewest, valori);
        }

    }


}
