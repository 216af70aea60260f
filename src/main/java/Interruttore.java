/*
 * Models a switch under the lights device type. parseJson reads on and reachable from the state
 * object, and accendi and spegni send a PUT with the on flag through the shared DeviceDiscover,
 * then record the new state. Setters raise the inherited changed flag so that refreshJson logs and
 * stores only on change, and a state change is also passed to Commands.updateStatoDispositivo.
 */
import java.io.IOException;
import java.sql.SQLException;

import javax.mail.MessagingException;

import org.json.simple.JSONObject;

//classe che estende dispositivo che rappresenta l'interruttore
public class Interruttore extends Dispositivo {

    protected Boolean stato;
    protected Boolean reachable;
    private String iotType;
    private DeviceDiscover dd;
    private String statoToString;
    private String accesoManualmente;
    private Commands com;

    //costruttore
    public Interruttore(JSONObject obj, DeviceDiscover cmd, String id, Commands cm) throws IOException {
        super(obj, cmd, "lights", id);
        // Assigned before parseJson because setStato calls updateStatoDispositivo on it; this
        // field shadows the base class's own Commands.
        com = cm;
        this.parseJson(obj);
        // Set after parseJson, so the iot type is still null while the first parse runs.
        this.setIotType("interruttore");
        this.dd = cmd;

    }

    //getter e setter 

    public Boolean getStato() {
        return stato;
    }

    public void setStato(Boolean stato) throws SQLException, ClassNotFoundException {
        // On the first parse the current value is null, so any state counts as a change and is
        // reported.
        if (getStato() != stato) {

            this.setChanged(true);
            com.updateStatoDispositivo(getId(), getName(), stato);
        }
        this.stato = stato;
        setStatoToString();
    }

    public String getStatoToString() {
        return statoToString;
    }

    public void setStatoToString() {
        // Unboxes stato: a null on value throws here, which parseJson catches and logs.
        if (stato) {
            statoToString = "acceso";
        } else {
            statoToString = "spento";
        }
    }

    public Boolean getReachable() {
        return reachable;
    }

    public void setReachable(Boolean reachable) {
        // On the first call the null is replaced by true and counted as a change, so a device
        // first seen unreachable also differs and is logged as offline.
        if (getReachable() == null) {
            this.reachable = true;
            this.setChanged(true);
        }
        if (getReachable() != reachable) {
            this.setChanged(true);

        }
        // The flag may already be set by setStato in the same parse, so an unreachable device is
        // logged offline again whenever its state changes. reachable must not be null here.
        if (getChanged() && reachable == false) {
            this.ReachableControl();

        }
        this.reachable = reachable;
    }

    public void setIotType(String iotType) {
        this.iotType = iotType;
    }

    @Override
    public String getIotType() {
        return this.iotType;
    }

    public String getAccesoManualmente() {
        return accesoManualmente;
    }

    public void setAccesoManualmente(String accesoManualmente) {
        this.accesoManualmente = accesoManualmente;
    }

    //metodo per accendere l'interruttore
    public void accendi() throws IOException, MessagingException, SQLException, ClassNotFoundException {
        String mode = "PUT";
        String url = "/lights/" + this.getId() + "/state";
        String body = "{ \"on\":  true }";

        // The local state is updated only after CommandLuce returns without throwing.
        this.getCmd().CommandLuce(mode, url, body);
        this.setStato(true);
    }

    //metodo per spegnere l'interruttore
    public void spegni() throws IOException, MessagingException, SQLException, ClassNotFoundException {
        String mode = "PUT";
        String url = "/lights/" + this.getId() + "/state";
        String body = "{ \"on\":  false }";

        this.getCmd().CommandLuce(mode, url, body);
        this.setStato(false);
    }

    //metodo che permette di parsare json
    @Override
    public void parseJson(JSONObject light) {

        JSONObject stateObj = (JSONObject) light.get("state");
        Boolean stateOn = (Boolean) stateObj.get("on");

        Boolean stateReachable = (Boolean) stateObj.get("reachable");

        try {
            this.setStato(stateOn);
        } catch (Exception e) {
            Commands.scriviLogError(
                    "Errore setStato Interruttore | " + e.getMessage() + " | Method: parseJson | Class: Interruttore");
        }

        this.setReachable(stateReachable);
    }

    @Override
    public String getLog() {

        return "Stato=" + this.getStato() + " Reachable=" + this.getReachable();
    }

    @Override
    public String getStringNewest() {

        // Semicolon-separated for the database row, e.g. Stato=true;Reachable=true, while getLog
        // uses spaces.
        return "Stato=" + this.getStato() + ";Reachable=" + this.getReachable();
    }



    public void ReachableControl() {
        Commands.scriviLogDisp("Il dispositivo " + this.getName() + " è offline.");

    }
}
