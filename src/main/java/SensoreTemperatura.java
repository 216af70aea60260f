import org.json.simple.JSONObject;

//classe che estende dispositivo che rappresenta il sensore di temperatura
public class SensoreTemperatura extends Dispositivo {

    private Double temperatura;
    private int battery;
    protected Boolean reachable;

    //costruttore
    public SensoreTemperatura(JSONObject obj, DeviceDiscover dd, String id) {
        super(obj, dd, "sensors", id);
        this.parseJson(obj);
    }

    //getter e setter

    public Double getTemperatura() {
        return temperatura;
    }

    public void setTemperatura(Double temperatura) {
        if (!temperatura.equals(getTemperatura())) {
            this.setChanged(true);
        }
        this.temperatura = temperatura;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        if (getBattery() != battery) {
            this.setChanged(true);
        }
        this.battery = battery;
    }

    public Boolean getReachable() {
        return reachable;
    }

    public void setReachable(Boolean reachable) {
        if (getReachable() != reachable) {
            this.setChanged(true);
        }
        if (getChanged() && reachable == false) {
            Commands.scriviLogDisp("Il dispositivo " + this.getName() + " è offline.");
        }
        this.reachable = reachable;
    }

    @Override
    public String getIotType() {
        return "temperatura";
    }

    //metodo che permette di parsare json: la temperatura arriva in centesimi di grado
    @Override
    public void parseJson(JSONObject sensor) {
        JSONObject stateObj = (JSONObject) sensor.get("state");
        JSONObject configObj = (JSONObject) sensor.get("config");
        this.setTemperatura(((Number) stateObj.get("temperature")).doubleValue() / 100);
        this.setBattery(((Number) configObj.get("battery")).intValue());
        this.setReachable((Boolean) configObj.get("reachable"));
    }

    @Override
    public String getLog() {
        return "Temperatura=" + this.getTemperatura() + " Batteria=" + this.getBattery() + " Reachable="
                + this.getReachable();
    }

    @Override
    public String getStringNewjest() {
        return "Temperatura=" + this.getTemperatura() + ";Batteria=" + this.getBattery() + ";Reachable="
                + this.getReachable();
    }
}
