/*
 * Temperature sensor that reads the gateway's state.temperature in hundredths of a degree, keeps
 * it in degrees, and reports it with battery and reachability in two text forms, space-separated
 * for getLog and semicolon-separated for getStringNewest.
 */
import org.json.simple.JSONObject;

//classe che estende sensore che rappresenta il sensore di temperatura
public class SensoreTemperatura extends Sensore {

    private Double temperatura;

    //costruttore
    public SensoreTemperatura(JSONObject obj, DeviceDiscover dd, String id) {
        super(obj, dd, id);
        // Parsing in the constructor means a sensor has its reading as soon as discovery creates
        // it.
        this.parseJson(obj);
    }

    public Double getTemperatura() {
        return temperatura;
    }

    public void setTemperatura(Double temperatura) {
        // equals is called on the new value, so the first reading, when the stored value is still
        // null, always marks the sensor changed.
        if (!temperatura.equals(getTemperatura())) {
            this.setChanged(true);
        }
        this.temperatura = temperatura;
    }

    @Override
    public String getIotType() {
        return "temperatura";
    }

    //metodo che permette di parsare json: la temperatura arriva in centesimi di grado
    @Override
    public void parseJson(JSONObject sensor) {
        JSONObject stateObj = (JSONObject) sensor.get("state");
        // Number accepts both integer and decimal JSON values; for example 2650 becomes 26.5
        // degrees.
        this.setTemperatura(((Number) stateObj.get("temperature")).doubleValue() / 100);
        this.parseConfig(sensor);
    }

    @Override
    public String getLog() {
        return "Temperatura=" + this.getTemperatura() + " Batteria=" + this.getBattery() + " Reachable="
                + this.getReachable();
    }

    @Override
    public String getStringNewest() {
        return "Temperatura=" + this.getTemperatura() + ";Batteria=" + this.getBattery() + ";Reachable="
                + this.getReachable();
    }
}
