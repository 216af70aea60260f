import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

//classe che scopre i dispositivi del gateway Zigbee, li aggiorna e invia loro i comandi
public class DeviceDiscover {

    private HashMap<String, Dispositivo> dispositivi = new HashMap<>();
    private Commands com = new Commands();
    private Config conf = new Config();
    private String ipAddress = conf.get("gateway.indirizzo");
    private long porta = Long.parseLong(conf.get("gateway.porta"));
    private String apiKey = conf.get("gateway.apikey");

    //restituisce un DeviceDiscover con le luci e i sensori trovati sul gateway
    public static DeviceDiscover getDeviceDiscover() throws Exception {
        DeviceDiscover dd = new DeviceDiscover();
        dd.discover("lights");
        dd.discover("sensors");
        return dd;
    }

    //crea un dispositivo per ogni luce o sensore del gateway, in base al suo tipo
    private void discover(String deviceType) throws Exception {
        JSONObject lista = (JSONObject) new JSONParser().parse(CommandLuce("GET", "/" + deviceType, null));
        for (Object id : lista.keySet()) {
            JSONObject obj = (JSONObject) lista.get(id);
            Dispositivo disp = null;
            switch ((String) obj.get("type")) {
                case "Extended color light":
                case "Color light":
                    disp = new Luce(obj, this, (String) id, com);
                    break;
                case "On/Off plug-in unit":
                case "Smart plug":
                    disp = new Interruttore(obj, this, (String) id, com);
                    break;
                case "Warning device":
                    disp = new Sirena(obj, this, (String) id);
                    break;
                case "ZHATemperature":
                    disp = new SensoreTemperatura(obj, this, (String) id);
                    break;
                case "ZHAHumidity":
                    disp = new SensoreUmidita(obj, this, (String) id);
                    break;
                case "ZHAOpenClose":
                    disp = new SensoreContatto(obj, this, (String) id);
                    break;
                default:
            }
            if (disp != null) {
                dispositivi.put(disp.getIotType() + "-" + disp.getName(), disp);
            }
        }
    }

    //rilegge dal gateway lo stato di ogni dispositivo
    public void aggiornaDispositivi() {
        for (Dispositivo disp : dispositivi.values()) {
            try {
                disp.refreshJson(ipAddress, porta, apiKey);
            } catch (Exception e) {
                Commands.scriviLogError("Errore refreshJson " + disp.getName() + " | " + e.getMessage()
                        + " | Method: aggiornaDispositivi | Class: DeviceDiscover");
            }
        }
    }

    //restituisce il dispositivo con chiave "<iotType>-<nome>", null se il gateway non lo ha
    public Dispositivo getDispositivoByName(String nome) {
        return dispositivi.get(nome);
    }

    //invia una richiesta alla REST API del gateway e restituisce la risposta
    public String CommandLuce(String mode, String url, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(
                "http://" + ipAddress + ":" + porta + "/api/" + apiKey + url).openConnection();
        conn.setRequestMethod(mode);
        if (body != null) {
            conn.setDoOutput(true);
            conn.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream risposta = conn.getInputStream()) {
            return new String(risposta.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    //true se l'ora attuale è compresa nell'orario di lavoro, estremi inclusi
    public boolean checkOrarioLavoro(int orarioInizioLavoro, int orarioFineLavoro) {
        int orarioAttuale = conf.getOrarioAttuale();
        return orarioAttuale >= orarioInizioLavoro && orarioAttuale <= orarioFineLavoro;
    }
}
