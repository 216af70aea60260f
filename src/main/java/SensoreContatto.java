import org.json.simple.JSONObject;

//classe che estende sensore che rappresenta il sensore di contatto della porta
public class SensoreContatto extends Sensore {

    private Boolean contatto;

    //costruttore
    public SensoreContatto(JSONObject obj, DeviceDiscover dd, String id) {
        super(obj, dd, id);
        this.parseJson(obj);
    }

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

    @Override
    public String getIotType() {
        return "contatto";
    }

    //metodo che permette di parsare json
    @Override
    public void parseJson(JSONObject sensor) {
        JSONObject stateObj = (JSONObject) sensor.get("state");
        this.setContatto((Boolean) stateObj.get("open"));
        this.parseConfig(sensor);
    }

    @Override
    public String getLog() {
        return "Aperto=" + this.getContatto() + " Batteria=" + this.getBattery() + " Reachable=" + this.getReachable();
    }

    @Override
    public String getStringNewest() {
        return "Aperto=" + this.getContatto() + ";Batteria=" + this.getBattery() + ";Reachable=" + this.getReachable();
    }
}
