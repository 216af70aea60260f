/*
 * Models a colour light under the lights device type. parseJson copies on, reachable, hue, bri and
 * ct from the state object into fields, and accendi, spegni and the cambia methods push changes as
 * PUT requests through the shared DeviceDiscover. State, reachability, colour and brightness
 * setters raise the inherited changed flag so that refreshJson logs and stores a row; colour
 * temperature does not. A Timer held in t can drive a loop that sets a random hue every 1.5
 * seconds until it is stopped.
 */
import java.io.IOException;
import java.sql.SQLException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.mail.MessagingException;

import org.json.simple.JSONObject;

//classe che estende dispositivo che rappresenta la luce
public class Luce extends Dispositivo {

    /**
     * Non-null only while a colour loop runs; startColorLoop and stopColorLoop use it to allow at
     * most one loop.
     */
    private Timer t;

    protected Boolean stato;
    private int color, luceTemperature, brightness;
    protected Boolean reachable;
    private String iotType;
    private DeviceDiscover dd;
    private String statoToString;
    private String colorToString;
    private String accesoManualmente;
    /**
     * Hue values that setColorToString names rossa and blu.
     */
    private int coloreRosso = 400;
    private int coloreBlu = 42500;
    private Commands com;

    //costruttore
    public Luce(JSONObject obj, DeviceDiscover dd, String id, Commands cm) throws IOException {

        super(obj, dd, "lights", id);
        // Must precede parseJson, whose setStato calls updateStatoDispositivo on it; it shadows
        // the base class's Commands.
        com = cm;
        this.parseJson(obj);
        this.setIotType("luce");
        this.dd = dd;

    }

    //getter e setter 

    public Boolean getStato() {
        return stato;
    }

    public void setStato(Boolean stato) throws SQLException, ClassNotFoundException {
        // On the first parse the current value is null, so any value counts as a change.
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
        if (stato) {
            statoToString = "accesa";
        } else {
            statoToString = "spenta";
        }
    }

    public int getLuceTemperature() {
        return luceTemperature;
    }

    public void setLuceTemperature(int luceTemperature) {
        // Unlike the other setters, this never raises the changed flag, so a ct change alone is
        // neither logged nor stored.
        this.luceTemperature = luceTemperature;
    }

    public String getAccesoManualmente() {
        return accesoManualmente;
    }

    public void setAccesoManualmente(String accesoManualmente) {
        this.accesoManualmente = accesoManualmente;
    }

    public void setIotType(String iotType) {
        this.iotType = iotType;
    }

    @Override
    public String getIotType() {
        return this.iotType;
    }

    public Boolean getReachable() {
        return reachable;
    }

    public void setReachable(Boolean reachable) {
        // A first call marks a change, so a light first seen unreachable is logged offline. The
        // flag can also come from an earlier setter in the same parse.
        if (getReachable() == null) {
            this.reachable = true;
            this.setChanged(true);
        }
        if (getReachable() != reachable) {
            this.setChanged(true);
        }
        if (getChanged() && reachable == false) {
            this.ReachableError();
        }
        this.reachable = reachable;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int colore) {

        if (getColor() != colore) {
            this.setChanged(true);
        }
        this.color = colore;
        setColorToString();

    }

    public String getColorToString() {
        return colorToString;
    }

    public void setColorToString() {
        // Example: 42500 gives blu, 400 gives rossa, and 1000 stays 1000.
        colorToString = String.valueOf(color);
        if (color == coloreRosso) {
            colorToString = "rossa";
        }
        if (color == coloreBlu) {
            colorToString = "blu";
        }
    }

    public int getBrightness() {
        return brightness;
    }

    public void setBrightness(int bri) {
        if (getBrightness() != bri) {
            this.setChanged(true);
        }
        this.brightness = bri;
    }

    //metodo che permette di accendere la luce
    public void accendi() throws IOException, MessagingException, SQLException, ClassNotFoundException {
        String mode = "PUT";
        String url = "/lights/" + this.getId() + "/state";
        String body = "{ \"on\":  true}";

        // stato is set only if the command returns without throwing.
        this.getCmd().CommandLuce(mode, url, body);
        this.setStato(true);

    }

    //metodo per spegnere la luce
    public void spegni() throws IOException, MessagingException, SQLException, ClassNotFoundException {
        String mode = "PUT";
        String url = "/lights/" + this.getId() + "/state";
        String body = "{ \"on\":  false}";

        this.getCmd().CommandLuce(mode, url, body);
        this.setStato(false);

    }

    //metodo per cambiare il colore della luce
    public void cambiaColore(int colore) throws IOException, MessagingException, SQLException, ClassNotFoundException {

        // A light that is off is first switched on with its own PUT; the hue is then sent as a
        // second request.
        if (this.getStato() == false) {
            this.accendi();
        }

        // The local colour and changed flag are updated before the command is sent, so a failing
        // request still leaves the new value in the field.
        this.setColor(colore);
        String mode = "PUT";
        String url = "/lights/" + this.getId() + "/state";
        String body = "{ \"hue\":  " + this.getColor() + " }";
        this.getCmd().CommandLuce(mode, url, body);

    }

    //metodo per cambiare la luminosità della luce
    public void cambiaBrightness(int brightness)
            throws IOException, MessagingException, SQLException, ClassNotFoundException {

        if (this.getStato() == false) {
            this.accendi();
        }

        // Same order as cambiaColore: switch on if needed, store the value, then send bri.
        this.setBrightness(brightness);
        String mode = "PUT";
        String url = "/lights/" + this.getId() + "/state";
        String body = "{ \"bri\":  " + this.getBrightness() + " }";
        this.getCmd().CommandLuce(mode, url, body);

    }

    //metodo per cambiare la temperatura della luce
    public void cambiaTemperatura(int ct) throws IOException, MessagingException, SQLException, ClassNotFoundException {

        if (this.getStato() == false) {
            this.accendi();
        }

        this.setLuceTemperature(ct);
        String mode = "PUT";
        String url = "/lights/" + this.getId() + "/state";
        String body = "{ \"ct\":  " + this.getLuceTemperature() + " }";
        this.getCmd().CommandLuce(mode, url, body);

    }

    //metodo che avvia la successione dei colori
    public void startColorLoop() {

        // Guarded so that repeated calls do not start a second timer.
        if (this.t == null) {
            t = new Timer();
            // First run after 1500 ms, then every 1500 ms at a fixed rate.
            t.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Any hue from 0 to 65534. Each tick also switches the light on when its stato
                    // is false.
                    int colore = new Random().nextInt(65535);
                    try {
                        cambiaColore(colore);

                    } catch (Exception e) {
                        // Errors are only logged, so the loop keeps running after a failed
                        // request.
                        Commands.scriviLogError("Errore colorLoop Luce | " + e.getMessage() + " | Method: startColorLoop | Class: Luce");
                    }
                }

            }, 1500L, 1500L);
        }
    }

    //metodo che ferma la successione dei colori
    public void stopColorLoop() {
        if (this.t != null) {
            this.t.cancel();
        }
        // Cleared so that a later startColorLoop can create a new timer, since a cancelled Timer
        // cannot schedule again.
        this.t = null;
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
                    "Errore setStato Luce | " + e.getMessage() + " | Method: parseJson | Class: Luce");
        }

        this.setReachable(stateReachable);

        Object hue = stateObj.get("hue");

        // hue and ct are optional. Numbers are read through toString, so any numeric type the
        // parser returns is accepted.
        if (hue != null) {

            this.setColor(Integer.parseInt(hue.toString()));
        }

        Object bri = stateObj.get("bri");

        // bri is required: a missing key makes toString throw, outside the try above.
        this.setBrightness(Integer.parseInt(bri.toString()));

        Object objCt = stateObj.get("ct");
        if (objCt != null) {
            this.setLuceTemperature(Integer.parseInt(objCt.toString()));

        }

    }

    public void ReachableError() {
        Commands.scriviLogDisp("il dispositivo " + this.getName() + " è offline");

    }

    @Override
    public String getLog() {

        return "Stato=" + this.getStato() + " Colore=" + this.getColor() + " Luminosita=" + this.getBrightness()
                + " ColorTemperature=" + this.getLuceTemperature() + " Reachable=" + this.getReachable();
    }

    @Override
    public String getStringNewest() {

        // Example row value:
        // Stato=true;Colore=400;Luminosita=254;ColorTemperature=0;Reachable=true.
        return "Stato=" + this.getStato() + ";Colore=" + this.getColor() + ";Luminosita=" + this.getBrightness()
                + ";ColorTemperature=" + this.getLuceTemperature() + ";Reachable=" + this.getReachable();
    }
}
