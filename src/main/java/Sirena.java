/*
 * Warning siren that the gateway exposes as a light: parsing derives its sounding state from the
 * alert field and its reachability from state, and accendiSirena sends a long alert through the
 * gateway REST API. Setters mark the device changed when a value differs, and an unreachable
 * reading writes an offline line.
 */
import java.io.IOException;

import org.json.simple.JSONObject;

//classe che estende dispositivo che rappresenta la sirena
public class Sirena extends Dispositivo {

    protected Boolean stato;
    protected Boolean reachable;

    //costruttore
    public Sirena(JSONObject obj, DeviceDiscover dd, String id) {
        // Registered under "lights" because the gateway lists sirens in that collection, which is
        // also the path accendiSirena uses.
        super(obj, dd, "lights", id);
        this.parseJson(obj);
    }

    //getter e setter

    public Boolean getStato() {
        return stato;
    }

    public void setStato(Boolean stato) {
        if (getStato() != stato) {
            this.setChanged(true);
        }
        this.stato = stato;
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
        return "sirena";
    }

    //metodo che fa suonare la sirena (allarme lungo)
    public void accendiSirena() throws IOException {
        String mode = "PUT";
        String url = "/lights/" + this.getId() + "/state";
        String body = "{ \"alert\":  \"lselect\" }";

        this.getCmd().CommandLuce(mode, url, body);
        // Set only after CommandLuce returns; if the request throws IOException the local state
        // stays as it was.
        this.setStato(true);
    }

    //metodo che permette di parsare json: la sirena suona quando alert non è "none"
    @Override
    public void parseJson(JSONObject light) {
        JSONObject stateObj = (JSONObject) light.get("state");
        // A missing alert also counts as sounding, since "none".equals(null) is false.
        this.setStato(!"none".equals(stateObj.get("alert")));
        // Unlike sensors, reachability is read from state rather than config.
        this.setReachable((Boolean) stateObj.get("reachable"));
    }

    @Override
    public String getLog() {
        return "Stato=" + this.getStato() + " Reachable=" + this.getReachable();
    }

    @Override
    public String getStringNewest() {
        return "Stato=" + this.getStato() + ";Reachable=" + this.getReachable();
    }
}
