/*
 * Association (41) adds each listed serial not already held and always reports paired;
 * dissociation (42) clears first when forced, then removes listed serials and returns what
 * remains.
 */
package fr.welmevio.connectedpool.stubs.devices;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in of the radio relay (type 16) over Bluetooth LE: its inventory of associated radio
 * products (serial numbers), listed by the setup read (20), grown by association (41) and
 * shrunk by dissociation (42; forced empties it).
 */
public class RelayStandIn extends BleDeviceStandIn {

    public final List<String> inventory = new ArrayList<>();

    public RelayStandIn(String address, String name) {
        super(16, "69FB000%d-0C3D-419A-B716-4FB13ACA00F4", address, name);
    }

    @Override
    protected JSONObject answer(int command, JSONObject request) throws JSONException {
        JSONArray sns = request.optJSONArray("sn");
        switch (command) {
            case 0x41:
                for (int i = 0; sns != null && i < sns.length(); i++) {
                    if (!inventory.contains(sns.getString(i))) {
                        inventory.add(sns.getString(i));
                    }
                }
                return new JSONObject().put("paired", true);
            case 0x42:
                if (request.optBoolean("forced")) {
                    inventory.clear();
                }
                for (int i = 0; sns != null && i < sns.length(); i++) {
                    inventory.remove(sns.getString(i));
                }
                return new JSONObject().put("inventory", new JSONArray(inventory));
            default:
                return super.answer(command, request);
        }
    }

    @Override
    protected JSONObject configuration() throws JSONException {
        return super.configuration().put("inventory", new JSONArray(inventory));
    }

    @Override
    protected void factoryReset() {
        super.factoryReset();
        inventory.clear();
    }
}
