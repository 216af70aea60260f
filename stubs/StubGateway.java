import java.io.FileReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;

import com.sun.net.httpserver.HttpServer;

//STAND-IN del gateway Zigbee (un dispositivo fisico, che qui non c'è): serve GET /api/<chiave>/lights,
//lights/<id>, sensors, sensors/<id> dal file JSON dei dispositivi dato all'avvio ({"lights": {...}, "sensors": {...}}),
//ne tiene lo stato in memoria e unisce il corpo di PUT /api/<chiave>/<lights|sensors>/<id>/state (o /config)
//allo stato del dispositivo, rispondendo come il gateway.
//Uso: StubGateway <file dei dispositivi> <porta>
public class StubGateway {

    public static HttpServer avvia(String fileDispositivi, int porta) throws Exception {
        JSONObject dispositivi = (JSONObject) new JSONParser().parse(new FileReader(fileDispositivi, StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
        server.createContext("/api/", scambio -> {
            //percorso: "", api, chiave, lights|sensors, id, state|config
            String[] parti = scambio.getRequestURI().getPath().split("/");
            Object risposta;
            int codice = 200;
            synchronized (dispositivi) {
                // The key in parti[2] is never read, so any key is accepted, unlike the real
                // gateway, which answers an unknown key with an "unauthorized user" error.
                JSONObject tipo = parti.length > 3 ? (JSONObject) dispositivi.get(parti[3]) : null;
                JSONObject disp = tipo != null && parti.length > 4 ? (JSONObject) tipo.get(parti[4]) : null;
                JSONObject parte = disp != null && parti.length == 6 ? (JSONObject) disp.get(parti[5]) : null;
                if (parti.length == 4 && tipo != null && scambio.getRequestMethod().equals("GET")) {
                    risposta = tipo;
                } else if (parti.length == 5 && disp != null && scambio.getRequestMethod().equals("GET")) {
                    risposta = disp;
                } else if (parte != null && scambio.getRequestMethod().equals("PUT")) {
                    try {
                        JSONObject corpo = (JSONObject) new JSONParser().parse(
                                new String(scambio.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                        JSONArray esiti = new JSONArray();
                        for (Object chiave : corpo.keySet()) {
                            // Every key in the body is stored as sent, with no check of name or
                            // value type, whereas the real gateway rejects attributes it does not
                            // know with a per-key error.
                            parte.put(chiave, corpo.get(chiave));
                            JSONObject valore = new JSONObject();
                            valore.put("/" + parti[3] + "/" + parti[4] + "/" + parti[5] + "/" + chiave, corpo.get(chiave));
                            JSONObject esito = new JSONObject();
                            esito.put("success", valore);
                            esiti.add(esito);
                        }
                        risposta = esiti;
                    } catch (Exception e) {
                        codice = 400;
                        risposta = errore(2, scambio.getRequestURI().getPath(), "body contains invalid JSON");
                    }
                } else {
                    codice = 404;
                    risposta = errore(3, scambio.getRequestURI().getPath(), "resource not available");
                }
            }
            byte[] corpoRisposta = JSONValue.toJSONString(risposta).getBytes(StandardCharsets.UTF_8);
            scambio.getResponseHeaders().set("Content-Type", "application/json");
            scambio.sendResponseHeaders(codice, corpoRisposta.length);
            scambio.getResponseBody().write(corpoRisposta);
            scambio.close();
        });
        server.start();
        return server;
    }

    private static JSONArray errore(int tipo, String indirizzo, String descrizione) {
        JSONObject dettaglio = new JSONObject();
        dettaglio.put("type", tipo);
        dettaglio.put("address", indirizzo);
        dettaglio.put("description", descrizione);
        JSONObject errore = new JSONObject();
        errore.put("error", dettaglio);
        JSONArray risposta = new JSONArray();
        risposta.add(errore);
        return risposta;
    }

    public static void main(String[] args) throws Exception {
        avvia(args[0], Integer.parseInt(args[1]));
    }
}
