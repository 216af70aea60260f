/*
 * Base for battery-powered sensors: each subclass parses its own reading from the gateway's state
 * object and then calls parseConfig, which fills battery level and reachability from the config
 * object and marks the device changed when either value differs.
 */
import org.json.simple.JSONObject;

//Superclasse dei sensori: batteria e raggiungibilità arrivano nel config del gateway
public abstract class Sensore extends Dispositivo {

    private int battery;
    protected Boolean reachable;

    public Sensore(JSONObject obj, DeviceDiscover dd, String id) {
        super(obj, dd, "sensors", id);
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
        // The changed flag may already be set by setBattery in the same parseConfig call, so a
        // battery change on a sensor still unreachable writes the offline line again.
        if (getChanged() && reachable == false) {
            Commands.scriviLogDisp("Il dispositivo " + this.getName() + " è offline.");
        }
        this.reachable = reachable;
    }

    //legge batteria e raggiungibilità dal config del sensore
    public void parseConfig(JSONObject sensor) {
        JSONObject configObj = (JSONObject) sensor.get("config");
        this.setBattery(((Number) configObj.get("battery")).intValue());
        this.setReachable((Boolean) configObj.get("reachable"));
    }
}
