package fr.welmevio.connectedpool.stubs.devices;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in of the pool controller (type 21) over Bluetooth LE: configuration (outputs, inputs),
 * temperature and shutter inputs, and the IPX modules hung on it. A module posted by name (50)
 * joins the inventory (51) once such a module is near (nearby); 52 removes one by position.
 */
public class PoolControllerStandIn extends BleDeviceStandIn {

    public final List<IpxModuleStandIn> nearby = new ArrayList<>();
    public final List<IpxModuleStandIn> ipx = new ArrayList<>();

    public PoolControllerStandIn(String address, String name) {
        super(21, "3875000%d-D83B-4B88-94FE-6CFF305A0C34", address, name, 2650, 0);
    }

    @Override
    protected JSONObject answer(int command, JSONObject request) throws JSONException {
        switch (command) {
            case 0x50:
                for (IpxModuleStandIn module : nearby) {
                    if (module.name.equals(request.optString("name")) && !ipx.contains(module)) {
                        ipx.add(module);
                    }
                }
                return new JSONObject();
            case 0x51: {
                JSONArray modules = new JSONArray();
                for (IpxModuleStandIn module : ipx) {
                    modules.put(new JSONObject().put("name", module.name).put("macAddress", module.mac).put("type", module.ipxType));
                }
                return new JSONObject().put("ipx", modules);
            }
            case 0x52: {
                int position = request.optInt("position", -1);
                if (position < 0 || position >= ipx.size()) {
                    return null;
                }
                ipx.remove(position);
                return new JSONObject();
            }
            default:
                return super.answer(command, request);
        }
    }

    @Override
    protected void factoryReset() {
        super.factoryReset();
        ipx.clear();
    }
}
