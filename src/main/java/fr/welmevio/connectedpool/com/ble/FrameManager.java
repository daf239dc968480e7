/*
 * Builds the byte frames sent to a product and writes the decoded answers back into that product's
 * data. Static helpers lay out and read the [command][length][payload] frame. The request methods
 * put a command code around a JSON payload; some build that payload from an edited copy of the
 * product. The apply methods copy answer fields into the bound product: they skip absent keys and
 * stop at the end of the shorter of the answer's arrays and the product's own. Robot frames use a
 * separate byte layout ending in a checksum, built from the first output's IPX data.
 */
package fr.welmevio.connectedpool.com.ble;

import android.os.Bundle;

import fr.welmevio.connectedpool.com.http.traitements.CommandeAssociation;
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import fr.welmevio.connectedpool.data_model.models.SweelerRobotData;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Frames exchanged with a product over Bluetooth LE, and the reading of the answers into the
 * product's blocks.
 * <p>
 * Request and answer: [command][length high][length low][payload], the payload being UTF-8 JSON
 * text of `length` bytes. The answer carries the request's command, or ERROR with a one-byte code.
 * Outputs and inputs travel in their own local JSON form (Output/Input jsonEncode).
 * <p>
 * Robot (sweeler) frames: [0xA5][command][value bytes...][sum of the previous bytes & 0xFF].
 */
public class FrameManager {

    /**
     * Command byte plus two length bytes; the payload starts at index 3.
     */
    public static final int HEADER = 3;

    /**
     * Command codes; an answer repeats its request's code unless it is ERROR.
     */
    public static final int IDENTIFICATION = 0x01;
    public static final int AUTHENTICATION = 0x02;
    public static final int READ_CONFIGURATION = 0x10;
    public static final int WRITE_CONFIGURATION = 0x11;
    public static final int READ_STATE = 0x12;
    public static final int READ_VALUES = 0x13;
    public static final int PRE_FEED = 0x14;
    public static final int CALIBRATION = 0x15;
    public static final int SETUP_READ = 0x20;
    public static final int SETUP_WRITE = 0x21;
    public static final int MAINTENANCE_READ = 0x30;
    public static final int FACTORY_RESET = 0x31;
    public static final int ASSOCIATION = 0x41;
    public static final int DISSOCIATION = 0x42;
    public static final int IPX_POST = 0x50;
    public static final int IPX_GET = 0x51;
    public static final int IPX_DISSOCIATION = 0x52;
    public static final int INTERNET = 0x61;
    public static final int ERROR = 0xFF;

    /**
     * First byte of every robot frame, followed by one of the robot commands below.
     */
    public static final int ROBOT_START = 0xA5;
    public static final int ROBOT_PROGRAM = 0x01;
    public static final int ROBOT_DURATION = 0x02;
    public static final int ROBOT_POOL = 0x03;

    /**
     * Target of every apply method and source of the authentication key.
     */
    private final Product product;

    public FrameManager(Product product) {
        this.product = product;
    }

    // region Frame layout

    public static int frameLength(byte[] frame) {
        // The payload length in bytes 1 and 2 (high, then low) plus the header: a payload length
        // of 300 gives 303.
        return HEADER + WFBLUtils.Int2byte(frame[1], frame[2]);
    }

    public static int command(byte[] frame) {
        return WFBLUtils.ByteValue(frame[0]);
    }

    public static byte[] frame(int command, JSONObject payload) {
        // The length field holds 16 bits, so payloads must stay under 65536 bytes.
        byte[] data = payload.toString().getBytes(StandardCharsets.UTF_8);
        byte[] frame = new byte[HEADER + data.length];
        frame[0] = (byte) command;
        // Big-endian split of the length: a 300-byte payload gives frame[1] = 0x01 and frame[2] =
        // 0x2C.
        frame[1] = (byte) (data.length >> 8);
        frame[2] = (byte) data.length;
        System.arraycopy(data, 0, frame, HEADER, data.length);
        return frame;
    }

    /** The payload of a frame; an empty object when it is not JSON. */
    public static JSONObject payload(byte[] frame) {
        try {
            // Decodes only the declared length, so any bytes after it are ignored. Text that is
            // not JSON gives an empty object, and the apply methods then find no keys and change
            // nothing.
            return new JSONObject(new String(frame, HEADER, frameLength(frame) - HEADER, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static JSONObject object(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            // Alternating key/value pairs: a trailing key without a value is dropped, and
            // object("index", 2, "start", true) gives {"index":2,"start":true}.
            for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException ignored) {
        }
        return json;
    }

    // endregion

    // region Requests

    public byte[] identification() {
        // The payload "{}" is 2 bytes, so the frame is [0x01, 0x00, 0x02, '{', '}'].
        return frame(IDENTIFICATION, new JSONObject());
    }

    public byte[] authentication() {
        // The product's stored Bluetooth key goes in the payload as "key".
        return frame(AUTHENTICATION, object("key", product.generalData.getBluetoothKey()));
    }

    public byte[] readConfiguration() {
        return frame(READ_CONFIGURATION, new JSONObject());
    }

    /** Name, the outputs and inputs in use and the pool programs (or lighting lines) of the edited copy. */
    public byte[] writeConfiguration(Product cache) {
        return frame(WRITE_CONFIGURATION, configuration(cache));
    }

    public byte[] readState() {
        return frame(READ_STATE, new JSONObject());
    }

    /** index -1 asks every input. */
    public byte[] readValues(int index) {
        return frame(READ_VALUES, object("index", index));
    }

    public byte[] sensorPreFeed(int index, boolean start) {
        return frame(PRE_FEED, object("index", index, "start", start));
    }

    /** {"index": input, "raw": raw value of the calibration solution}: the input's reading becomes it. */
    public byte[] calibrate(JSONObject reference) {
        return frame(CALIBRATION, reference);
    }

    public byte[] setupRead() {
        return frame(SETUP_READ, new JSONObject());
    }

    public byte[] setupWrite(Product cache) {
        // Same payload as writeConfiguration under a different command code.
        return frame(SETUP_WRITE, configuration(cache));
    }

    public byte[] maintenanceRead() {
        return frame(MAINTENANCE_READ, new JSONObject());
    }

    public byte[] factoryReset() {
        return frame(FACTORY_RESET, new JSONObject());
    }

    public byte[] association(CommandeAssociation command) {
        // The command's flag picks ASSOCIATION or DISSOCIATION. Both send the listed serials and
        // the forced flag.
        return frame(command.mbAssociation ? ASSOCIATION : DISSOCIATION,
                object("sn", new JSONArray(command.mTblAssocieDissocie), "forced", command.mForced));
    }

    public byte[] postIpxInventory(String name, int count) {
        return frame(IPX_POST, object("name", name, "count", count));
    }

    public byte[] getIpxInventory() {
        return frame(IPX_GET, new JSONObject());
    }

    public byte[] dissociateIpx(int position) {
        return frame(IPX_DISSOCIATION, object("position", position));
    }

    public byte[] writeInternetParams(GeneralData generalData, boolean internet) {
        // Sends the web flag together with the product's web URL.
        return frame(INTERNET, object("web", internet, "url", generalData.getWebURL()));
    }

    private JSONObject configuration(Product cache) {
        JSONArray outputs = new JSONArray();
        // Stops at the end of the list or at the manufacturer's output count, whichever comes
        // first: with 4 outputs and a count of 2, only 2 are sent.
        for (int i = 0; i < cache.outputs.size() && i < cache.manufacturerData.getNbOut(); i++) {
            outputs.put(cache.outputs.get(i).jsonEncode());
        }
        JSONArray inputs = new JSONArray();
        // With no input block, an empty inputs array is sent.
        if (cache.inputsData != null) {
            for (int i = 0; i < cache.inputsData.mInputs.length && i < cache.manufacturerData.getNbIn(); i++) {
                inputs.put(cache.inputsData.mInputs[i].jsonEncode());
            }
        }
        JSONObject configuration = object("name", cache.generalData.getName(), "outputs", outputs, "inputs", inputs);
        try {
            // Pool programs take precedence over lighting lines. With neither, the payload has no
            // "programs" key.
            if (cache.poolProgramming != null) {
                configuration.put("programs", cache.poolProgramming.jsonEncode());
            } else if (cache.lightingData != null) {
                configuration.put("programs", cache.lightingData.jsonEncode());
            }
        } catch (JSONException ignored) {
        }
        return configuration;
    }

    // endregion

    // region Answers

    /**
     * Identity of the device: serial, version, name, input count, battery, Bluetooth key. The serial and the name
     * are taken only when the product has none yet. Returns the key, 0 when there is none.
     */
    public int applyIdentification(JSONObject answer) {
        // Serial and name are filled only when empty, so values already set are kept.
        if (product.manufacturerData.getSN().isEmpty()) {
            product.manufacturerData.setSN(answer.optString("sn"));
        }
        if (product.generalData.getName().isEmpty()) {
            product.generalData.setName(answer.optString("name"));
        }
        JSONArray version = answer.optJSONArray("version");
        // The version is applied only when it has exactly three numbers.
        if (version != null && version.length() == 3) {
            product.manufacturerData.setVSoft(version.optInt(0), version.optInt(1), version.optInt(2));
        }
        // The has checks leave fields unchanged when the answer omits them.
        if (answer.has("nbIn")) {
            product.manufacturerData.setNbIn(answer.optInt("nbIn"));
        }
        if (answer.has("battery")) {
            product.generalData.setBatteryVoltage(answer.optInt("battery"));
        }
        return answer.optInt("key", 0);
    }

    public void applyConfiguration(JSONObject answer) {
        if (answer.has("name")) {
            product.generalData.setName(answer.optString("name"));
        }
        JSONArray outputs = answer.optJSONArray("outputs");
        // Stops at the end of the shorter of the answer and the product's outputs. A null entry is
        // skipped, so later entries stay matched to their index.
        for (int i = 0; outputs != null && i < outputs.length() && i < product.outputs.size(); i++) {
            JSONObject output = outputs.optJSONObject(i);
            if (output != null) {
                product.outputs.get(i).jsonDecode(output);
            }
        }
        JSONArray inputs = answer.optJSONArray("inputs");
        // Same rule for inputs; nothing is decoded when the product has no input block.
        for (int i = 0; product.inputsData != null && inputs != null && i < inputs.length() && i < product.inputsData.mInputs.length; i++) {
            JSONObject input = inputs.optJSONObject(i);
            if (input != null) {
                product.inputsData.mInputs[i].jsonDecode(input);
            }
        }
        JSONArray programs = answer.optJSONArray("programs");
        // The same programs array goes to pool programming when present, otherwise to the lighting
        // data.
        if (programs != null && product.poolProgramming != null) {
            product.poolProgramming.jsonDecode(programs);
        } else if (programs != null && product.lightingData != null) {
            product.lightingData.jsonDecode(programs);
        }
        // A configuration answer may also carry the relay inventory.
        applyInventory(answer);
    }

    /** Battery and the raw value of each input, {"battery": n, "values": [{"index", "raw"}]}. */
    public void applyState(JSONObject answer) {
        if (answer.has("battery")) {
            product.generalData.setBatteryVoltage(answer.optInt("battery"));
        }
        JSONArray values = answer.optJSONArray("values");
        // One timestamp is shared by every input updated from this answer.
        String now = WFBLUtils.getTimeRepresentation();
        for (int i = 0; product.inputsData != null && values != null && i < values.length(); i++) {
            JSONObject value = values.optJSONObject(i);
            // An entry that is not an object, or has no index, gets -1; it is skipped, as is any
            // index outside the product's inputs.
            int index = value == null ? -1 : value.optInt("index", -1);
            if (index >= 0 && index < product.inputsData.mInputs.length) {
                product.inputsData.mInputs[index].setCurrentRawValue(value.optInt("raw"));
                product.inputsData.mInputs[index].setLastMeasureDate(now);
            }
        }
    }

    /** Serial numbers of the radio products the relay holds, {"inventory": [sn...]}; each a known device. */
    public void applyInventory(JSONObject answer) {
        JSONArray inventory = answer.optJSONArray("inventory");
        if (inventory != null && product.relayInventory != null) {
            // Clear-then-fill makes the list mirror the answer: an empty array empties it, and an
            // absent key leaves it unchanged.
            product.relayInventory.associatedDevices.clear();
            for (int i = 0; i < inventory.length(); i++) {
                product.relayInventory.addAssociatedDevice(inventory.optString(i));
            }
        }
    }

    /** Modules the controller has seen, {"ipx": [{"name", "macAddress", "type"}]}. */
    public void applyIpxInventory(JSONObject answer) {
        JSONArray modules = answer.optJSONArray("ipx");
        if (modules == null || product.ipxData == null) {
            return;
        }
        // Cleared only when an "ipx" array is present; entries that are not objects are skipped.
        product.ipxData.getIpxInventory().clear();
        for (int i = 0; i < modules.length(); i++) {
            JSONObject module = modules.optJSONObject(i);
            if (module != null) {
                Bundle bundle = new Bundle();
                bundle.putString("name", module.optString("name"));
                // A module without an address gets a default value.
                bundle.putString("macAddress", module.optString("macAddress", "000000000000"));
                bundle.putInt("type", module.optInt("type"));
                product.ipxData.getIpxInventory().add(bundle);
            }
        }
    }

    // endregion

    // region Robot

    /**
     * Robot configuration from the first output's IPX JSON of the edited copy: program, duration
     * (minutes, two bytes) and pool (shape, floor shape, length, width, diameter in cm, two bytes
     * each, 0xFFFF when unknown).
     */
    public ArrayList<byte[]> writeSweelerRobotConfiguration(Product cache) {
        SweelerRobotData data = new SweelerRobotData();
        // With no outputs or no IPX JSON, a default SweelerRobotData is encoded.
        if (!cache.outputs.isEmpty() && cache.outputs.get(0).getIpxDataJSON() != null) {
            data.jsonDecode(cache.outputs.get(0).getIpxDataJSON());
        }
        ArrayList<byte[]> frames = new ArrayList<>();
        // Always three frames, in this order: program, duration, pool.
        frames.add(robotFrame(ROBOT_PROGRAM, data.program.intValue));
        // The duration is split high, then low: 300 minutes sends 0x01 and 0x2C.
        frames.add(robotFrame(ROBOT_DURATION, data.duration >> 8, data.duration));
        SweelerRobotData.PoolCharacteristics pool = data.poolCharacteristics;
        int length = centimeters(pool.length);
        int width = centimeters(pool.width);
        int diameter = centimeters(pool.diameter);
        // An unknown shape or floor shape is sent as 0xFF.
        frames.add(robotFrame(ROBOT_POOL, pool.shape == null ? 0xFF : pool.shape.intValue,
                pool.floorShape == null ? 0xFF : pool.floorShape.intValue,
                length >> 8, length, width >> 8, width, diameter >> 8, diameter));
        return frames;
    }

    private static int centimeters(double meters) {
        // A negative value means unknown and becomes 0xFFFF; otherwise meters are rounded to
        // centimeters, so 12.5 m gives 1250, sent as 0x04 and 0xE2.
        return meters < 0 ? 0xFFFF : (int) Math.round(meters * 100);
    }

    private static byte[] robotFrame(int command, int... values) {
        // Start byte, command byte, the values, then one checksum byte.
        byte[] frame = new byte[values.length + 3];
        frame[0] = (byte) ROBOT_START;
        frame[1] = (byte) command;
        int sum = ROBOT_START + command;
        for (int i = 0; i < values.length; i++) {
            frame[i + 2] = (byte) values[i];
            // The mask makes the sum use the byte actually sent. For the duration 300: A5 02 01
            // 2C, sum 165 + 2 + 1 + 44 = 212, so the checksum is 0xD4.
            sum += values[i] & 0xFF;
        }
        // The cast keeps only the low 8 bits of the running sum.
        frame[frame.length - 1] = (byte) sum;
        return frame;
    }

    // endregion
}
