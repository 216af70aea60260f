import org.json.simple.JSONObject;

//classe che estende dispositivo che rappresenta il sensore di umidità
public class SensoreUmidita extends Dispositivo {

    private Double umidita;
    protected Boolean reachable;

    //costruttore
    public SensoreUmidita(JSONObject obj, DeviceDiscover dd, String id) {
        super(obj, dd, "sensors", id);
        this.parseJson(obj);
    }

    //getter e setter

    public Double getUmidita() {
        return umidita;
    }

    public void setUmidita(Double umidita) {
        if (!umidita.equals(getUmidita())) {
            this.setChanged(true);
        }
        this.umidita = umidita;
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
        return "umidita";
    }

    //metodo che permette di parsare json: l'umidità arriva in centesimi di punto percentuale
    @Override
    public void parseJson(JSONObject sensor) {
        JSONObject stateObj = (JSONObject) sensor.get("state");
        JSONObject configObj = (JSONObject) sensor.get("config");
        this.setUmidita(((Number) stateObj.get("humidity")).doubleValue() / 100);
        this.setReachable((Boolean) configObj.get("reachable"));
    }

    @Override
    public String getLog() {
        return "Umidita=" + this.getUmidita() + " Reachable=" + this.getReachable();
    }

    @Override
    public String getStringNewjest() {
        return "Umidita=" + this.getUmidita() + ";Reachable=" + this.getReachable();
    }
}
