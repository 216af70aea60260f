/*
 * Humidity sensor that reads the gateway's state.humidity in hundredths of a percentage point,
 * stores it as a percentage and reports it with battery and reachability, space-separated in
 * getLog and semicolon-separated in getStringNewest.
 */
import org.json.simple.JSONObject;

//classe che estende sensore che rappresenta il sensore di umidità
public class SensoreUmidita extends Sensore {

    private Double umidita;

    //costruttore
    public SensoreUmidita(JSONObject obj, DeviceDiscover dd, String id) {
        super(obj, dd, id);
        this.parseJson(obj);
    }

    public Double getUmidita() {
        return umidita;
    }

    public void setUmidita(Double umidita) {
        // With no earlier value stored, equals against null is false, so the first reading always
        // marks the sensor changed.
        if (!umidita.equals(getUmidita())) {
            this.setChanged(true);
        }
        this.umidita = umidita;
    }

    @Override
    public String getIotType() {
        // Used as the prefix of the DeviceDiscover key, as in "umidita-<name>".
        return "umidita";
    }

    //metodo che permette di parsare json: l'umidità arriva in centesimi di punto percentuale
    @Override
    public void parseJson(JSONObject sensor) {
        JSONObject stateObj = (JSONObject) sensor.get("state");
        // Example: a gateway value of 5000 becomes 50.0 percent.
        this.setUmidita(((Number) stateObj.get("humidity")).doubleValue() / 100);
        this.parseConfig(sensor);
    }

    @Override
    public String getLog() {
        return "Umidita=" + this.getUmidita() + " Batteria=" + this.getBattery() + " Reachable=" + this.getReachable();
    }

    @Override
    public String getStringNewest() {
        return "Umidita=" + this.getUmidita() + ";Batteria=" + this.getBattery() + ";Reachable=" + this.getReachable();
    }
}
