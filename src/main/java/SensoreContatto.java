import org.json.simple.JSONObject;

//classe che estende dispositivo che rappresenta il sensore di contatto della porta
public class SensoreContatto extends Dispositivo {

    private Boolean contatto;
    private int battery;
    protected Boolean reachable;

    //costruttore
    public SensoreContatto(JSONObject obj, DeviceDiscover dd, String id) {
        super(obj, dd, "sensors", id);
        this.parseJson(obj);
    }

    //getter e setter

    //true se la porta è aperta
    public Boolean getContatto() {
        return contatto;
    }

    public void setContatto(Boolean contatto) {
        if (getContatto() != contatto) {
            this.setChanged(true);
        }
        this.contatto = contatto;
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
        return "contatto";
    }

    //metodo che permette di parsare json
    @Override
    public void parseJson(JSONObject sensor) {
        JSONObject stateObj = (JSONObject) sensor.get("state");
        JSONObject configObj = (JSONObject) sensor.get("config");
        this.setContatto((Boolean) stateObj.get("open"));
        this.setBattery(((Number) configObj.get("battery")).intValue());
        this.setReachable((Boolean) configObj.get("reachable"));
    }

    @Override
    public String getLog() {
        return "Aperto=" + this.getContatto() + " Batteria=" + this.getBattery() + " Reachable="
                + this.getReachable();
    }

    @Override
    public String getStringNewjest() {
        return "Aperto=" + this.getContatto() + ";Batteria=" + this.getBattery() + ";Reachable="
                + this.getReachable();
    }
}
