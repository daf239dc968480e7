/*
 * Holds one connected device's state as data blocks (manufacturer, general, communication, twelve
 * outputs, and optional inputs, irrigation, lighting, pool, agricultural and IPX blocks) and
 * answers capability questions from the manufacturer type code. The same object is serialized in
 * two ways: jsonEncode and jsonDecode for local storage and cloning, and the IJC encode and decode
 * methods for the web exchange, where outputs use a different key. Each CommunicationProtocol call
 * picks a Requester through getPrefferedRequester, sometimes swaps it for a BluetoothRequester,
 * stores it in the requester field and delegates to it. When no channel is available, the call
 * marks the product offline and posts a ProductEvent on the EventBus instead. Comparison and copy
 * methods pair two Product instances block by block, bounded by the shorter side and often by the
 * manufacturer's output or input count.
 */
package fr.welmevio.connectedpool.data_model.products;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.ble.FrameManager;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.http.HTTP_BaseLink;
import fr.welmevio.connectedpool.com.http.Hotspot;
import fr.welmevio.connectedpool.com.http.traitements.CommandeAssociation;
import fr.welmevio.connectedpool.com.http.traitements.CommandeDetection;
import fr.welmevio.connectedpool.com.http.traitements.InstalleWFEnAP;
import fr.welmevio.connectedpool.com.http.traitements.InstalleWFEnClient;
import fr.welmevio.connectedpool.com.http.traitements.URLStatus;
import fr.welmevio.connectedpool.com.requesters.BluetoothRequester;
import fr.welmevio.connectedpool.com.requesters.BluetoothSweelerRobotRequester;
import fr.welmevio.connectedpool.com.requesters.CommunicationProtocol;
import fr.welmevio.connectedpool.com.requesters.HttpRequester;
import fr.welmevio.connectedpool.com.requesters.Requester;
import fr.welmevio.connectedpool.com.tcp.XML_BaseLink;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.AgriculturalData;
import fr.welmevio.connectedpool.data_model.models.AgriculturalStatusData;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import fr.welmevio.connectedpool.data_model.models.InputsData;
import fr.welmevio.connectedpool.data_model.models.InstallationData;
import fr.welmevio.connectedpool.data_model.models.IpxData;
import fr.welmevio.connectedpool.data_model.models.IrrigationData;
import fr.welmevio.connectedpool.data_model.models.IrrigationStatusData;
import fr.welmevio.connectedpool.data_model.models.LightingData;
import fr.welmevio.connectedpool.data_model.models.LightingStatusData;
import fr.welmevio.connectedpool.data_model.models.LoRaWANData;
import fr.welmevio.connectedpool.data_model.models.ManufacturerData;
import fr.welmevio.connectedpool.data_model.models.MistingData;
import fr.welmevio.connectedpool.data_model.models.Output;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.models.RelayInventory;
import fr.welmevio.connectedpool.data_model.models.RelayScanStatusData;
import fr.welmevio.connectedpool.data_model.models.SweelerRobotData;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements CommunicationProtocol by delegation: Product holds no transport code of its own, and
 * each protocol method creates or picks a Requester bound to this instance.
 */
public class Product implements CommunicationProtocol {

    /**
     * Key of the outputs array in the local JSON that jsonEncode writes and jsonDecode reads; the
     * web format uses the lower-case JSON_CTES_WEB_OUTPUTS, so the two formats cannot read each
     * other's outputs.
     */
    public static final String JSON_CTES_OUTPUTS = "Outputs";
    public static final String JSON_CTES_WEB_OUTPUTS = "outputs";
    /**
     * Key of the optional object that jsonIJCDecode hands to URLStatus before it decodes the other
     * blocks.
     */
    private static final String JSON_CTES_WEB_STATUS = "status";

    /**
     * Ascending battery thresholds, one table per power source. getBatteryLevel counts how many
     * entries the raw voltage reaches, which gives a level from 0 to 5, and
     * batteryLevelToBatteryVoltage maps a level back to one below its entry. Each table must stay
     * sorted for that count to work. This 9 V table is the fallback when no other table applies.
     */
    private static final int[] BATTERY_LEVELS_9V = {60, 65, 70, 75, 80};
    /**
     * Used for cellular types 8, 12, 14 and 15, unless their power source is lithiumSaft3V65.
     */
    private static final int[] BATTERY_LEVELS_CELLULAR = {400, 405, 415, 420, 425};
    /**
     * Used only when the power source is tripleA and the type is neither 148, nor 55, nor
     * cellular.
     */
    private static final int[] BATTERY_LEVELS_AAA = {43, 47, 51, 53, 55};
    /**
     * Checked before any type-based table, so it wins whenever the power source is
     * lithiumSaft3V65, which is the default for type 12.
     */
    private static final int[] BATTERY_LEVELS_LITHIUM_SAFT_3V65 = {346, 359, 366, 379, 395};
    /**
     * Used for types 148 and 55 whatever their power source, unless that source is
     * lithiumSaft3V65.
     */
    private static final int[] BATTERY_LEVELS_MAS = {42, 45, 48, 51, 54};

    /**
     * Source of the type code that almost every predicate below switches on, and of the output and
     * input counts that bound most loops.
     */
    public ManufacturerData manufacturerData;
    public InstallationData installationData;
    public GeneralData generalData;
    /**
     * DansConstructeurs always fills this list with twelve Output entries. A product may use
     * fewer, so most loops also stop at manufacturerData.getNbOut().
     */
    public ArrayList<Output> outputs;
    /**
     * Holds the online flag and the reachability flags (Bluetooth, local network, web server) that
     * getPrefferedRequester reads to choose a transport.
     */
    public CommunicationData communicationData;
    public IrrigationData irrigationData;
    public InputsData inputsData;
    /**
     * Last requester chosen by a protocol call. It is transient and left out of jsonEncode, so a
     * clone starts without one. notifyError reads it to report the phase of the previous exchange.
     */
    private transient Requester requester;
    /**
     * Set by the constructors and restored by jsonDecode from the isDemo key; isIJCCompatible
     * returns false whenever it is true.
     */
    private boolean isDemo;
    //® Statut des plannings.
    public IrrigationStatusData irrigationStatusData;
    public AgriculturalData agriculturalData;
    public AgriculturalStatusData agriculturalStatusData;
    //® Relay.
    public RelayScanStatusData relayScanStatusData;
    public RelayInventory relayInventory;
    //® LoRáWAN.
    public LoRaWANData loRaWANData;
    /**
     * Created per instance with this product as owner; being transient and absent from jsonEncode,
     * it is not carried into a clone.
     */
    protected transient FrameManager mFrameManager = new FrameManager(this);
    /**
     * At most one of the two links is non-null after a call to SetXMLLink or SetHTTPLink, because
     * each setter clears the other link.
     */
    protected XML_BaseLink mXMLLink = null;
    protected HTTP_BaseLink mHTTPLink = null;
    //® Misting.
    public MistingData mistingData;
    //® Lighting.
    public LightingData lightingData;
    public LightingStatusData lightingStatusData;
    //!® Pool.
    public PoolProgramming poolProgramming;
    //!® IPX.
    public IpxData ipxData;

    /**
     * Builds a non-demo product with default blocks. Optional blocks start null, so data-presence
     * predicates such as isWateringProduct return false until a caller attaches or decodes the
     * block.
     */
    public Product() {
        DansConstructeurs();
        this.isDemo = false;
    }

    /**
     * Same construction as the no-argument constructor; the demo flag is assigned after the blocks
     * are built.
     */
    public Product(boolean isDemo) {
        DansConstructeurs();
        this.isDemo = isDemo;
    }

    /**
     * Returns true at the first difference it finds, checking in this order: name, shared outputs,
     * per-output robot-controller settings, irrigation characteristics and input configuration.
     * Programming blocks are compared separately by isProgrammingDifferent.
     */
    public boolean isConfigurationDifferent(Product p) {

        // equals is called on this side's name, so that name must be non-null.
        if (!generalData.getName().equals(p.generalData.getName())) {
            return true;
        }

        // Runs to the smallest of the two output list sizes and this product's output count: with
        // twelve outputs on each side and getNbOut() of 4, only indexes 0 to 3 are compared. The &
        // operator evaluates all three bounds but gives the same result as && here.
        for (int x = 0; x < outputs.size() & x < p.outputs.size() & x < manufacturerData.getNbOut(); x++) {
            if (outputs.get(x).isDifferent(p.outputs.get(x))) {
                return true;
            }
            // For type 253 with IPX type 2, each output carries its settings as JSON. Both sides
            // are decoded into fresh SweelerRobotData objects and compared with their isDifferent.
            // For type 253, ipxData must be non-null on this side.
            if (manufacturerData.getType() == 253) {
                if (ipxData.getmIpxType() == 2) {
                    SweelerRobotData confA = new SweelerRobotData();
                    confA.jsonDecode(outputs.get(x).getIpxDataJSON());
                    SweelerRobotData configB = new SweelerRobotData();
                    configB.jsonDecode(p.outputs.get(x).getIpxDataJSON());
                    if (confA.isDifferent(configB)) {
                        return true;
                    }
                }
            }
        }

        // Irrigation characteristics are compared only when this side holds an irrigation block;
        // p's block is passed as it is.
        if (irrigationData != null && irrigationData.areCharacteristicsDifferent(p.irrigationData)) {
            return true;
        }

        // Input configuration is the last check. Its comparison also receives this product as
        // context, and a null inputs block on this side gives false.
        return inputsData != null && inputsData.isConfigurationDifferent(p.inputsData, this);
    }

    /**
     * Flags a difference only in the master-valve and sensor flags of outputs at the same index,
     * over the shorter of the two lists. Names and other output settings are ignored, and the loop
     * breaks at the first mismatch.
     */
    public boolean areOutputsCharacteristicsDifferent(Product p) {
        boolean result = false;
        for (int x = 0; x < outputs.size() & x < p.outputs.size(); x++) {
            if (p.outputs.get(x).getUseMasterValve() != outputs.get(x).getUseMasterValve() ||
                    p.outputs.get(x).getUseSensor() != outputs.get(x).getUseSensor()) {
                result = true;
                break;
            }

        }
        return result;
    }

    /**
     * Compares only the remote-side input settings (unit, both functions, both thresholds) for
     * indexes below the shorter input array and getNbIn(). When this side has inputsData, p must
     * have it too.
     */
    public boolean isRemoteConfigurationDifferent(Product p) {
        if (inputsData != null) {
            for (int i = 0; i < inputsData.mInputs.length && i < p.inputsData.mInputs.length && i < manufacturerData.getNbIn(); i++) {
                // Unit types are compared with !=, functions with equals on p's values and
                // thresholds by value; any single mismatch returns true at once.
                if (p.inputsData.mInputs[i].getUnitType() != inputsData.mInputs[i].getUnitType()
                        || !p.inputsData.mInputs[i].getFunction().equals(inputsData.mInputs[i].getFunction())
                        || !p.inputsData.mInputs[i].getReverseFunction().equals(inputsData.mInputs[i].getReverseFunction())
                        || p.inputsData.mInputs[i].getLowThreshold() != inputsData.mInputs[i].getLowThreshold()
                        || p.inputsData.mInputs[i].getHighThreshold() != inputsData.mInputs[i].getHighThreshold())
                    return true;
            }
        }
        return false;
    }

    /**
     * Pulls from p the values the remote side owns: owner, power and winter settings, backwash
     * duration, input configuration, IPX identity, and the per-output IPX data and ids. Local
     * names and programming are left alone. Only indexes present on both sides and within the
     * manufacturer counts are copied.
     */
    public void setRemoteConfiguration(Product p) {
        manufacturerData.setOwner(p.manufacturerData.getOwner());

        generalData.setPowerSourceType(p.generalData.getPowerSourceType());
        generalData.setBatteryVoltage(p.generalData.getBatteryVoltage());
        generalData.setWintered(p.generalData.isWintered());
        generalData.setFrostFreeEnabled(p.generalData.isFrostFreeEnabled());
        generalData.setWaitingForStatusUpdate(p.generalData.isWaitingForStatusUpdate());
        generalData.setAgriculturalModuleGroupMasterValve(p.generalData.isAgriculturalModuleGroupMasterValve());
        generalData.backwashDuration = p.generalData.backwashDuration;
        // The settings copied here are the five compared by isRemoteConfigurationDifferent, plus
        // the pool pressure alert variables JSON.
        if (inputsData != null) {
            for (int i = 0; i < inputsData.mInputs.length && i < p.inputsData.mInputs.length && i < manufacturerData.getNbIn(); i++) {
                inputsData.mInputs[i].setUnitType(p.inputsData.mInputs[i].getUnitType());
                inputsData.mInputs[i].setFunction(p.inputsData.mInputs[i].getFunction());
                inputsData.mInputs[i].setReverseFunction(p.inputsData.mInputs[i].getReverseFunction());
                inputsData.mInputs[i].setLowThreshold(p.inputsData.mInputs[i].getLowThreshold());
                inputsData.mInputs[i].setHighThreshold(p.inputsData.mInputs[i].getHighThreshold());
                inputsData.mInputs[i].setPoolPressureAlertsVariablesJson(p.inputsData.mInputs[i].getPoolPressureAlertsVariablesJson());

            }
        }
        // When this side holds ipxData, p must hold ipxData too. Both sides also need inputsData,
        // because the second loop below reads their inputs without a null check.
        if (ipxData != null) {
            ipxData.setmIpxType(p.ipxData.getmIpxType());
            ipxData.setParentIpxIdentifier(p.ipxData.getParentIpxIdentifier());
            ipxData.setLastIPXCommunication(p.ipxData.getLastIPXCommunication());

            for (int i = 0; i < outputs.size() && i < p.outputs.size() && i < manufacturerData.getNbOut(); i++) {
                outputs.get(i).setIpxDataJSON(p.outputs.get(i).getIpxDataJSON());
                outputs.get(i).setPendingIpxData(p.outputs.get(i).getPendingIpxData());
                outputs.get(i).setmId(p.outputs.get(i).getmId());
            }
            // Each input's raw value and measure date are taken from p only on this IPX path, not
            // in the general input loop above.
            for (int i = 0; i < inputsData.mInputs.length && i < p.inputsData.mInputs.length && i < manufacturerData.getNbIn(); i++) {
                inputsData.mInputs[i].setCurrentRawValue(p.inputsData.mInputs[i].getCurrentRawValue());
                inputsData.mInputs[i].setLastMeasureDate(p.inputsData.mInputs[i].getLastMeasureDate());
            }
        }
    }

    /**
     * Adds an inputs array to json with one object per input up to getNbIn(); nothing is written
     * when inputsData is null. A JSONException is printed and swallowed, which can leave json
     * without the inputs key.
     */
    public void jsonIJCRemoteConfigurationEncode(JSONObject json) {
        try {
            //® Inputs
            if (inputsData != null) {
                JSONArray inputs = new JSONArray();
                // The loop trusts getNbIn() and does not check mInputs.length, so the input array
                // must be at least that long.
                for (int x = 0; x < manufacturerData.getNbIn(); x++) {
                    JSONObject input = new JSONObject();
                    input.put("id", inputsData.mInputs[x].getId());
                    input.put("unit", inputsData.mInputs[x].getUnitType().getIntValue());
                    input.put("expression", inputsData.mInputs[x].getFunction());
                    input.put("expressionInverse", inputsData.mInputs[x].getReverseFunction());
                    // Integer.MAX_VALUE (2147483647) marks an unset threshold and is sent as JSON
                    // null; any other value is sent as it is. The high threshold on the next line
                    // follows the same rule.
                    input.put("lowThreshold", (inputsData.mInputs[x].getLowThreshold() != 2147483647) ? inputsData.mInputs[x].getLowThreshold() : JSONObject.NULL);
                    input.put("highThreshold", (inputsData.mInputs[x].getHighThreshold() != 2147483647) ? inputsData.mInputs[x].getHighThreshold() : JSONObject.NULL);
                    // The index is 1-based: the input at array position 0 is sent with index 1.
                    input.put("index", x + 1);
                    inputs.put(input);
                }

                json.put("inputs", inputs);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks irrigation, lighting, pool and agricultural programming in that order and returns at
     * the first block that differs. A block that is null on this side is skipped, while p's block
     * is passed as it is.
     */
    public boolean isProgrammingDifferent(Product p) {
        if (irrigationData != null && irrigationData.isProgrammingDifferent(p.irrigationData)) {
            return true;
        }
        if (lightingData != null && lightingData.isProgrammingDifferent(p.lightingData)) {
            return true;
        }
        if (poolProgramming != null && poolProgramming.isProgrammingDifferent(p.poolProgramming)) {
            return true;
        }
        return agriculturalData != null && agriculturalData.isProgrammingDifferent(p.agriculturalData);
    }

    public boolean isDemo() {
        return isDemo;
    }

    public void setDemo(boolean demo) {
        isDemo = demo;
    }

    /**
     * True in three cases. A LoRaWAN product that is online and not reached over Bluetooth. A
     * cellular relay that is online and not reached over Bluetooth. A child whose parent serial
     * number maps to a cellular type, which is online, reached through its parent, and has no
     * known parent Bluetooth device.
     */
    public boolean isAsynchronouslyAccessed() {
        if (isLoRaWANProduct()) {
            if (communicationData.isOnline() && !communicationData.isByBluetooth())
                return true;
        } else if (isRelayProduct()) {
            if (isCellular() && communicationData.isOnline() && !communicationData.isByBluetooth())
                return true;
        } else if (!generalData.getParentSN().isEmpty()) {
            if (isCellular(WFBLUtils.getTypeFromSerialNumber(generalData.getParentSN()))) {
                if (communicationData.isOnline() && communicationData.isByParent() && communicationData.getParentBluetoothDevice() == null) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isRemoteAccessedThroughACellularParent() {
        return communicationData.isOnline() && communicationData.isByParent() && hasCellularParent();
    }

    public boolean hasCellularParent() {
        // An empty parent serial number means no parent, so the result is false before the type
        // lookup runs.
        return !generalData.getParentSN().isEmpty()
                && isCellular(WFBLUtils.getTypeFromSerialNumber(generalData.getParentSN()));
    }

    /**
     * Static. True only when the app holds no user token and the type is 26 or 254; once a token
     * exists, no type requires login.
     */
    public static boolean isLoginRequired(int type) {
        return App.getInstance().getUserToken().isEmpty() && (type == 26 || type == 254);
    }

    /**
     * Membership test on the manufacturer type. The list includes the cellular relay types 8, 12,
     * 14 and 15, so isBattery and isRelayProduct overlap.
     */
    public boolean isBattery() {
        return manufacturerData.getType() == 242 || manufacturerData.getType() == 250 || manufacturerData.getType() == 226
                || manufacturerData.getType() == 82 || manufacturerData.getType() == 98 || manufacturerData.getType() == 230
                || manufacturerData.getType() == 238 || manufacturerData.getType() == 117 || manufacturerData.getType() == 126
                || manufacturerData.getType() == 116 || manufacturerData.getType() == 124 || manufacturerData.getType() == 8
                || manufacturerData.getType() == 12 || manufacturerData.getType() == 15 || manufacturerData.getType() == 14
                || manufacturerData.getType() == 178 || manufacturerData.getType() == 214 || manufacturerData.getType() == 222
                || manufacturerData.getType() == 26 || manufacturerData.getType() == 148 || manufacturerData.getType() == 102
                || manufacturerData.getType() == 110 || manufacturerData.getType() == 29 || manufacturerData.getType() == 30
                || manufacturerData.getType() == 55;
    }

    /**
     * The thirteen relay types, the same set as the static isRelayProduct(int).
     * getPrefferedRequester always sends relays over HTTP.
     */
    public boolean isRelayProduct() {

        return (manufacturerData.getType() == 1 || manufacturerData.getType() == 9 || manufacturerData.getType() == 5
                || manufacturerData.getType() == 13 || manufacturerData.getType() == 8 || manufacturerData.getType() == 12
                || manufacturerData.getType() == 15 || manufacturerData.getType() == 14 || manufacturerData.getType() == 6
                || manufacturerData.getType() == 16 || manufacturerData.getType() == 17 || manufacturerData.getType() == 19
                || manufacturerData.getType() == 20);
    }

    /**
     * Decided by data presence, not by type: true once an irrigation block has been attached or
     * decoded.
     */
    public boolean isWateringProduct() {
        return irrigationData != null;
    }

    public boolean isIpxProduct() {
        return manufacturerData.getType() == 253;
    }

    /**
     * For type 253, ipxData must be non-null, since it is read without the check that
     * isSweelerRobotController makes.
     */
    public boolean isPoolTechElectrolyzer() {
        return manufacturerData.getType() == 253 && ipxData.getmIpxType() == 1;
    }

    /**
     * Returns a new list on each call, so callers may change it freely.
     */
    public static ArrayList<Integer> getWateringTypes() {
        ArrayList<Integer> res = new ArrayList<>();
        res.add(230);
        res.add(214);
        res.add(116);
        res.add(38);
        return res;
    }

    public static ArrayList<Integer> getLightingTypes() {
        ArrayList<Integer> res = new ArrayList<>();
        res.add(71);
        return res;
    }

    public static ArrayList<ProductCategory> getLightingCategories() {
        ArrayList<ProductCategory> res = new ArrayList<>();
        res.add(ProductCategory.lrol);
        return res;
    }

    /**
     * Same fresh-list rule as the type lists, but it returns categories instead of type codes.
     */
    public static ArrayList<ProductCategory> getWateringCategories() {
        ArrayList<ProductCategory> res = new ArrayList<>();
        res.add(ProductCategory.lrip);
        res.add(ProductCategory.lripfl);
        res.add(ProductCategory.lrms);
        res.add(ProductCategory.lris);
        return res;
    }

    public boolean isLightingProduct() {
        return lightingData != null;
    }

    /**
     * Type-based, unlike isLightingProduct, which tests for the presence of a lighting block.
     */
    public boolean isLightingV2Product() {
        return manufacturerData.getType() == 79 || manufacturerData.getType() == 71;
    }

    public boolean isMistingProduct() {
        return mistingData != null;
    }

    public boolean isSensorProduct() {
        return inputsData != null;
    }

    public boolean isAgriculturalProduct() {
        return agriculturalData != null;
    }

    public boolean isProgrammationTypeEditable() {
        return manufacturerData.getType() == 226 || manufacturerData.getType() == 34;
    }

    /**
     * The set equals isLoRaChild's set plus 242 and 250. isWifiAndHttp and its siblings use this
     * test to read the parent's firmware version instead of the product's own.
     */
    public boolean isRadioProduct() {
        return (manufacturerData.getType() == 242 || manufacturerData.getType() == 250 || manufacturerData.getType() == 230
                || manufacturerData.getType() == 238 || manufacturerData.getType() == 117 || manufacturerData.getType() == 126
                || manufacturerData.getType() == 116 || manufacturerData.getType() == 124 || manufacturerData.getType() == 214
                || manufacturerData.getType() == 222 || manufacturerData.getType() == 38 || manufacturerData.getType() == 46
                || manufacturerData.getType() == 148 || manufacturerData.getType() == 151 || manufacturerData.getType() == 21
                || manufacturerData.getType() == 25 || manufacturerData.getType() == 29 || manufacturerData.getType() == 30
                || manufacturerData.getType() == 110 || manufacturerData.getType() == 102 || manufacturerData.getType() == 79
                || manufacturerData.getType() == 71 || manufacturerData.getType() == 33 || manufacturerData.getType() == 48
                || manufacturerData.getType() == 33 || manufacturerData.getType() == 47);
    }

    /**
     * Types reported through a parent over radio; getLoraStatus grades these by their dialog
     * interval and, when the parent is cellular, uses the longer threshold.
     */
    public boolean isLoRaChild() {
        return manufacturerData.getType() == 230 || manufacturerData.getType() == 238 || manufacturerData.getType() == 117
                || manufacturerData.getType() == 126 || manufacturerData.getType() == 116 || manufacturerData.getType() == 124
                || manufacturerData.getType() == 214 || manufacturerData.getType() == 222 || manufacturerData.getType() == 38
                || manufacturerData.getType() == 46 || manufacturerData.getType() == 148 || manufacturerData.getType() == 151
                || manufacturerData.getType() == 21 || manufacturerData.getType() == 25 || manufacturerData.getType() == 29
                || manufacturerData.getType() == 30 || manufacturerData.getType() == 102 || manufacturerData.getType() == 110
                || manufacturerData.getType() == 79 || manufacturerData.getType() == 71 || manufacturerData.getType() == 33
                || manufacturerData.getType() == 48 || manufacturerData.getType() == 33 || manufacturerData.getType() == 47;
    }

    /**
     * Same two types as the static isLoRaWANProduct(int).
     */
    public boolean isLoRaWANProduct() {
        return manufacturerData.getType() == 26 || manufacturerData.getType() == 55;
    }

    /**
     * Same list as the static isHybridProduct(int); a type added to one must be added to the other
     * to keep the two in step.
     */
    public boolean isHybridProduct() {
        return (manufacturerData.getType() == 5 || manufacturerData.getType() == 13 || manufacturerData.getType() == 8
                || manufacturerData.getType() == 12 || manufacturerData.getType() == 15 || manufacturerData.getType() == 14
                || manufacturerData.getType() == 230 || manufacturerData.getType() == 238 || manufacturerData.getType() == 117
                || manufacturerData.getType() == 126 || manufacturerData.getType() == 116 || manufacturerData.getType() == 124
                || manufacturerData.getType() == 162 || manufacturerData.getType() == 214 || manufacturerData.getType() == 222
                || manufacturerData.getType() == 38 || manufacturerData.getType() == 46 || manufacturerData.getType() == 16
                || manufacturerData.getType() == 17 || manufacturerData.getType() == 19 || manufacturerData.getType() == 20
                || manufacturerData.getType() == 26 || manufacturerData.getType() == 6 || manufacturerData.getType() == 148
                || manufacturerData.getType() == 151 || manufacturerData.getType() == 21 || manufacturerData.getType() == 25
                || manufacturerData.getType() == 29 || manufacturerData.getType() == 30 || manufacturerData.getType() == 102
                || manufacturerData.getType() == 110 || manufacturerData.getType() == 79 || manufacturerData.getType() == 71
                || manufacturerData.getType() == 48 || manufacturerData.getType() == 33 || manufacturerData.getType() == 47
                || manufacturerData.getType() == 55);
    }

    public boolean isUSProduct() {
        return manufacturerData.getType() == 9 || manufacturerData.getType() == 12 || manufacturerData.getType() == 13
                || manufacturerData.getType() == 14 || manufacturerData.getType() == 46 || manufacturerData.getType() == 124
                || manufacturerData.getType() == 126 || manufacturerData.getType() == 222 || manufacturerData.getType() == 238
                || manufacturerData.getType() == 250 || manufacturerData.getType() == 17 || manufacturerData.getType() == 20
                || manufacturerData.getType() == 110 || manufacturerData.getType() == 79;
    }

    public boolean usesVariableSpeedPump() {
        return manufacturerData.getType() == 48;
    }

    /**
     * Returns one of two fixed speed sequences. setDefaultConfiguration writes the same two values
     * for types 21 and 48, so changing one place means changing the other.
     */
    public int pumpDefaultSpeedSequence() {
        return usesVariableSpeedPump() ? 29456 : 4368;
    }
    
    /**
     * Setting one link clears the other, so this product holds at most one link at a time.
     */
    public void SetXMLLink(XML_BaseLink aLink) {
        mXMLLink = aLink;
        mHTTPLink = null;
    }

    public void SetHTTPLink(HTTP_BaseLink aLink) {
        mXMLLink = null;
        mHTTPLink = aLink;
    }

    /**
     * The body is empty, so a call leaves this object's state unchanged.
     */
    public void initDataForDemo(String id) {

    }

    /**
     * A product can join a pool when any pool-related predicate holds, or when it is a relay or
     * carries lighting data.
     */
    public boolean canBeAddedToPool() {
        return isPoolProgrammingProduct() || isPoolSensorProduct() || isPressureAnalyzer() ||
                isRelayProduct() || isSweelerRobotController() || isLightingProduct();
    }

    /**
     * Garden products are those that cannot join a pool, plus relays and lighting products, which
     * can join both. A relay gives true for both methods; a type 148 pool sensor without lighting
     * data gives true only for the pool.
     */
    public boolean canBeAddedToGarden() {
        return !canBeAddedToPool() || isRelayProduct() || isLightingProduct();
    }

    public boolean isPoolProgrammingProduct() {
        return manufacturerData.getType() == 151 || manufacturerData.getType() == 21 || manufacturerData.getType() == 48
                || manufacturerData.getType() == 33;
    }

    /**
     * Type 48 always qualifies. Type 21 qualifies from firmware above 6.2.30 and type 33 from
     * above 6.2.3, comparing major, then minor, then build. For type 21, versions 6.2.31 and 6.3.0
     * give true, while 6.2.30 and 5.9.99 give false.
     */
    public boolean needsAllFiltrationFrames() {
        return manufacturerData.getType() == 48 ||
                ((manufacturerData.getType() == 21 && (manufacturerData.getMajorVSoft() > 6 ||
                        (manufacturerData.getMajorVSoft() == 6 && (manufacturerData.getMinorVSoft() > 2 ||
                                (manufacturerData.getMinorVSoft() == 2 && manufacturerData.getBuildVSoft() > 30))))) ||
                        ((manufacturerData.getType() == 33) && (manufacturerData.getMajorVSoft() > 6 ||
                                (manufacturerData.getMajorVSoft() == 6 && (manufacturerData.getMinorVSoft() > 2 ||
                                        (manufacturerData.getMinorVSoft() == 2 && manufacturerData.getBuildVSoft() > 3))))));
    }

    /**
     * Every type in this list also makes readSensorValue and readSensorsValue switch to Bluetooth.
     */
    public boolean isPoolSensorProduct() {
        return manufacturerData.getType() == 148 || manufacturerData.getType() == 25 || manufacturerData.getType() == 33
                || manufacturerData.getType() == 47 || manufacturerData.getType() == 55;
    }

    public boolean isPressureAnalyzer() {
        return manufacturerData.getType() == 29 || manufacturerData.getType() == 30;
    }

    /**
     * Checks ipxData for null, unlike getPrefferedRequester and isPoolTechElectrolyzer, which read
     * it directly for type 253.
     */
    public boolean isSweelerRobotController() {
        return manufacturerData.getType() == 253 && ipxData != null && ipxData.getmIpxType() == 2;
    }

    /**
     * Shared by both constructors. It creates the always-present blocks and twelve outputs
     * numbered 0 to 11, and leaves every other data block null.
     */
    private void DansConstructeurs() {
        manufacturerData = new ManufacturerData();
        installationData = new InstallationData();
        generalData = new GeneralData();
        communicationData = new CommunicationData();
        outputs = new ArrayList<Output>();
        // Twelve is the fixed capacity; the manufacturer's output count decides how many outputs
        // are used.
        for (int i = 0; i < 12; i++) {
            outputs.add(new Output(i));
        }
        irrigationStatusData = null;
        irrigationData = null;
        mistingData = null;
        lightingData = null;
        lightingStatusData = null;
        relayScanStatusData = null;
        relayInventory = null;
        agriculturalData = null;
        agriculturalStatusData = null;
        inputsData = null;
        loRaWANData = null;
    }

    /**
     * Compares output names pairwise over the shorter list. Names on p must be non-null, since
     * equals is called on them.
     */
    public boolean areStationsNameDifferent(Product p) {
        for (int x = 0; x < outputs.size() && x < p.outputs.size(); x++) {
            if (!p.outputs.get(x).getName().equals(outputs.get(x).getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resets all twelve outputs, not only those within getNbOut().
     */
    public void resetStationsName() {
        for (int x = 0; x < outputs.size(); x++)
            outputs.get(x).resetName();
    }

    /**
     * Copies the demo flag, name, frost-free flag, the outputs both lists share, and the inputs,
     * pool programs and lighting lines that both products hold. Always returns true.
     */
    public boolean copyFieldsTo(Product p) {
        p.isDemo = this.isDemo;

        //General data.
        p.generalData.setName(this.generalData.getName());
        p.generalData.setFrostFreeEnabled(this.generalData.isFrostFreeEnabled());

        //Outputs
        for (int x = 0; x < outputs.size() & (x < p.outputs.size()); x++) {
            outputs.get(x).copyFieldsTo(p.outputs.get(x));
        }

        //Blocks the screens edit on a copy.
        if (inputsData != null && p.inputsData != null)
            inputsData.copyFieldsTo(p.inputsData);
        if (poolProgramming != null && p.poolProgramming != null)
            poolProgramming.copyFieldsTo(p.poolProgramming);
        if (lightingData != null && p.lightingData != null)
            lightingData.copyFieldsTo(p.lightingData);

        return true;
    }

    /**
     * Copies only the pool programming block. Both this product and p must hold a non-null
     * poolProgramming. Always returns true.
     */
    public boolean copyProgrammingTo(Product p) {
        //Programming
        this.poolProgramming.copyFieldsTo(p.poolProgramming);
        return true;
    }

    /**
     * Copies battery voltage, signal strength and reachability flags to p. The online flag is only
     * ever set: when this product is offline, p keeps its own online state. p's Bluetooth flag
     * follows whether this side has a Bluetooth device, not this side's isByBluetooth flag.
     */
    public void copyStatusTo(Product p) {
        // Réglages
        p.generalData.setBatteryVoltage(this.generalData.getBatteryVoltage());
        p.generalData.setRssi(this.generalData.getRssi());
        // Infos communication
        if (this.communicationData.isOnline()) {
            p.communicationData.setOnline();
        }

        p.communicationData.setByNet(this.communicationData.isByNet());
        p.communicationData.setByWebSrv(this.communicationData.isByWebSrv());
        p.communicationData.setByBluetooth(this.communicationData.getBluetoothDevice() != null);
    }

    /**
     * Writes the local storage format: manufacturer and general fields at top level, all twelve
     * outputs under Outputs, communication fields, isDemo as 1 or 0, and each optional block that
     * is present. The two separate try blocks mean a failure while encoding outputs does not stop
     * the rest.
     */
    public void jsonEncode(JSONObject json) {
        manufacturerData.jsonEncode(json);
        generalData.jsonEncode(json); //  général

        try {
            JSONArray arrayOut = new JSONArray();
            // Every output is written here, while jsonDecode reads back at most getNbOut() of
            // them.
            for (int x = 0; x < outputs.size(); x++) {
                arrayOut.put(outputs.get(x).jsonEncode());
            }
            json.put(JSON_CTES_OUTPUTS, arrayOut);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // infos communication
        communicationData.jsonEncode(json);
        try {
            // A JSONException here skips the remaining block keys but keeps what has already been
            // written.
            json.put("isDemo", isDemo() ? 1 : 0);
            // Data blocks, so that a clone or a stored product keeps them.
            if (inputsData != null)
                json.put("inputsData", inputsData.jsonEncode());
            if (poolProgramming != null)
                json.put("poolProgramming", poolProgramming.jsonEncode());
            if (lightingData != null)
                json.put("lightingData", lightingData.jsonEncode());
            if (irrigationData != null)
                json.put("irrigationData", irrigationData.jsonEncode());
            if (agriculturalData != null)
                json.put("agriculturalData", agriculturalData.jsonEncode());
            if (ipxData != null)
                json.put("ipxData", ipxData.jsonEncode());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the web format: general fields, outputs limited to getNbOut() under the lower-case
     * outputs key, then communication fields. Manufacturer fields and the optional blocks are not
     * written here.
     */
    public void jsonIJCEncode(JSONObject json) {
        // général.
        generalData.jsonIJCEncode(json);

        try {
            // This local array shadows the field, hence the use of this.outputs below.
            JSONArray outputs = new JSONArray();
            for (int i = 0; i < this.outputs.size() && i < manufacturerData.getNbOut(); i++) {
                outputs.put(this.outputs.get(i).jsonIJCEncode(this));
            }
            json.put(Product.JSON_CTES_WEB_OUTPUTS, outputs);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //communication.
        communicationData.jsonIJCEncode(json);
    }

    /**
     * Reads the local format back. Manufacturer data is decoded first because the outputs loop is
     * bounded by its getNbOut(). A missing Outputs array throws inside the try, so the outputs
     * keep their current values while communication data, the demo flag and the blocks are still
     * decoded.
     */
    public void jsonDecode(JSONObject json) {
        manufacturerData.jsonDecode(json);
        generalData.jsonDecode(json);
        try {
            JSONArray array = json.getJSONArray(JSON_CTES_OUTPUTS);
            for (int i = 0; i < array.length() && i < this.outputs.size() && i < manufacturerData.getNbOut(); i++) {
                JSONObject current = array.getJSONObject(i);
                this.outputs.get(i).jsonDecode(current);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        communicationData.jsonDecode(json);
        // A missing isDemo key decodes as 0, so the product is treated as not demo.
        setDemo(json.optInt("isDemo", 0) == 1);
        // Data blocks: a block the JSON holds is created when missing.
        if (json.optJSONArray("inputsData") != null) {
            if (inputsData == null)
                inputsData = new InputsData();
            inputsData.jsonDecode(json.optJSONArray("inputsData"));
        }
        if (json.optJSONArray("poolProgramming") != null) {
            if (poolProgramming == null)
                poolProgramming = new PoolProgramming();
            poolProgramming.jsonDecode(json.optJSONArray("poolProgramming"));
        }
        if (json.optJSONArray("lightingData") != null) {
            if (lightingData == null)
                lightingData = new LightingData();
            lightingData.jsonDecode(json.optJSONArray("lightingData"));
        }
        if (json.optJSONObject("irrigationData") != null) {
            if (irrigationData == null)
                irrigationData = new IrrigationData();
            irrigationData.jsonDecode(json.optJSONObject("irrigationData"));
        }
        if (json.optJSONArray("agriculturalData") != null) {
            if (agriculturalData == null)
                agriculturalData = new AgriculturalData();
            agriculturalData.jsonDecode(json.optJSONArray("agriculturalData"));
        }
        if (json.optJSONObject("ipxData") != null) {
            if (ipxData == null)
                ipxData = new IpxData();
            ipxData.jsonDecode(json.optJSONObject("ipxData"));
        }
    }


    /**
     * Reads the web format. When a status object is present, it goes to URLStatus with this
     * product before the other blocks are decoded, so it runs against the values held before this
     * update.
     */
    public void jsonIJCDecode(JSONObject json) {
        JSONObject status = json.optJSONObject(JSON_CTES_WEB_STATUS);
        if (status != null) {
            URLStatus urlStatus = new URLStatus(this);
            urlStatus.handleState(status.toString());
        }
        manufacturerData.jsonIJCDecode(json);
        generalData.jsonIJCDecode(json);

        //Outputs.
        try {
            JSONArray outputs = json.getJSONArray(JSON_CTES_WEB_OUTPUTS);
            for (int index = 0; index < outputs.length(); index++) {
                JSONObject out = outputs.getJSONObject(index);
                // Outputs are placed by their index field rather than by array position. An entry
                // with no index, or with an index of 12 or more, is skipped. The bound here is the
                // list size, not getNbOut().
                int i = out.optInt("index", -1);
                if (i != -1 && i < this.outputs.size()) {
                    this.outputs.get(i).jsonIJCDecode(out, isWateringProduct());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        communicationData.jsonIJCDecode(json);
    }

    //region HTTP params.

    public boolean isBluetoothAndV6() {
        // Any Bluetooth type running firmware major 6 or above qualifies; there is no type
        // restriction.
        return isBluetooth() && manufacturerData.getMajorVSoft() >= 6;
    }

    public boolean isBluetoothAndV5() {
        // Requires firmware major 5 or above and one of four types; a type 226 on major 7 also
        // passes isBluetoothAndV6.
        return isBluetooth() && manufacturerData.getMajorVSoft() >= 5 &&
                (manufacturerData.getType() == 226 || manufacturerData.getType() == 34 || manufacturerData.getType() == 98 || manufacturerData.getType() == 178);
    }

    public boolean isBluetoothAndV3() {
        // Only type 34 on firmware major exactly 3.
        return isBluetooth() && manufacturerData.getMajorVSoft() == 3 && manufacturerData.getType() == 34;
    }

    public boolean isBluetoothAndV1() {
        // Any Bluetooth type whose firmware major is below 3.
        return isBluetooth() && manufacturerData.getMajorVSoft() < 3;
    }

    public boolean isIJCCompatible() {
        // Demo products never use the web exchange. Types 254 and 253 always do and types 82 and
        // 66 never do; the rest qualify through Bluetooth firmware 5 or 6, or Wi-Fi over HTTP.
        // isWifiAndHttp already covers isWifiAndHttpV2, since major 6 also meets the major 4 test.
        if (isDemo()) {
            return false;
        }
        if (manufacturerData.getType() == 254 || manufacturerData.getType() == 253) {
            return true;
        }
        if (manufacturerData.getType() == 82 || manufacturerData.getType() == 66) {
            return false;
        }
        return isBluetoothAndV6() || isWifiAndHttpV2() || isBluetoothAndV5() || isWifiAndHttp();
    }

    public boolean isBluetooth() {
        // Bluetooth capability by type; unknown types return false. The static isBluetooth(int)
        // holds the same set plus 3618, the type that ProductCategory.blipV2 lists.
        switch (manufacturerData.getType()) {
            case 1:
            case 9:
            case 18:
            case 67:
            case 242:
            case 250:
                return false;
            case 6:
            case 5:
            case 8:
            case 16:
            case 17:
            case 19:
            case 20:
            case 13:
            case 12:
            case 14:
            case 15:
            case 29:
            case 30:
            case 21:
            case 25:
            case 26:
            case 46:
            case 33:
            case 47:
            case 55:
            case 48:
            case 34:
            case 66:
            case 38:
            case 71:
            case 79:
            case 82: // blnr
            case 98:
            case 102://lr ag
            case 110:
            case 116://lr ms
            case 117:
            case 124://lr ms us
            case 126://lr fl us
            case 148:
            case 151:
            case 162: // smart is
            case 178: // woobee
            case 214:
            case 222:
            case 226://bl ip
            case 230://lr ip
            case 238://lr ip us
                return true;
            default:
                return false;
        }
    }

    public boolean isWifi() {
        // Case order does not matter in a switch: 16, 17, 19 and 20 come after default yet still
        // match and return true. Cellular types 8, 12, 14 and 15 return false here, while the
        // static isWifi(int) returns true for them.
        switch (manufacturerData.getType()) {
            case 1:
            case 5:
            case 6:
            case 9:
            case 13:
            case 18:
            case 25:
            case 29:
            case 30:
            case 33:
            case 47:
            case 48:
            case 67:
            case 71:
            case 79:
            case 238://lr ip us
            case 242:
            case 250:
            case 222:
            case 117:
            case 126:
            case 116://lr ms
            case 124://lr ms us
            case 214:
            case 230:
            case 102://lr ag
            case 110://lr ag us
            case 38://lris
            case 46://lris us
            case 21://pool command
            case 148: // pool sense
            case 151:
            case 162: // smart is
                return true;
            case 8:
            case 12:
            case 14:
            case 15:
            case 26:
            case 34:
            case 55:
            case 66:
            case 82://blnr
            case 98:
            case 178: // woobee
            case 226:
            default:
                return false;
            case 16:
            case 17:
            case 19:
            case 20:
                return true;
        }
    }

    public boolean isWifiConfigurable() {
        // Only types 16 and 19 return true; the explicit false cases give the same result as the
        // final return.
        switch (manufacturerData.getType()) {
            case 9:
                return false;
            case 5:
            case 8:
            case 13:
            case 1:
            case 17:
            case 20:
                return false;
            case 16:
            case 19:
                return true;
        }
        return false;
    }

    public boolean isNetworkSettingsConfigurable() {
        // True only for types 6, 16 and 19.
        switch (manufacturerData.getType()) {
            case 5:
            case 8:
            case 13:
            case 1:
            case 9:
            case 17:
            case 20:
                return false;
            case 6:
            case 16:
            case 19:
                return true;
        }
        return false;
    }

    public boolean isCellular() {
        // True only for types 8, 12, 14 and 15, the same set as the static isCellular(int).
        switch (manufacturerData.getType()) {
            case 5:
            case 6:
            case 13:
            case 1:
            case 9:
            case 16:
            case 17:
            case 19:
            case 20:
                return false;
            case 8:
            case 12:
            case 14:
            case 15:
                return true;
        }
        return false;
    }

    public boolean isPowerSourceTypeConfigurable() {
        return manufacturerData.getType() == 178;
    }

    public boolean isAccessRequestEnabled() {
        return manufacturerData.getType() == 254;
    }

    public boolean isWifiAndHttp() {
        // The Wi-Fi test uses the static isWifi(int), so types 8, 12, 14 and 15 pass here although
        // isWifi() is false for them. Radio products are judged by their parent's firmware major
        // and others by their own: a radio child whose parent runs major 5 passes even if its own
        // major is 2.
        return isWifi(manufacturerData.getType())
                && (isRadioProduct() ? generalData.getParentMajorVSoft() >= 4 : manufacturerData.getMajorVSoft() >= 4);
    }

    public boolean isWifiAndTcp() {
        // The exact complement of isWifiAndHttp among Wi-Fi types: firmware major below 4, read
        // from the parent for radio products.
        return isWifi(manufacturerData.getType())
                && !(isRadioProduct() ? generalData.getParentMajorVSoft() >= 4 : manufacturerData.getMajorVSoft() >= 4);
    }

    public boolean isWifiAndHttpV2() {
        // Same rule as isWifiAndHttp, with major 6 as the threshold.
        return isWifi(manufacturerData.getType())
                && (isRadioProduct() ? generalData.getParentMajorVSoft() >= 6 : manufacturerData.getMajorVSoft() >= 6);
    }

    //endregion

    //region Usefull methods.
    public String getMacAddressTail() {
        // Takes the characters from 10 before the end (12 for type 254) up to 4 before the end. A
        // 16-character serial gives characters 6 to 11, six in all; for type 254 the result is
        // eight characters. An empty serial returns an empty string; a non-empty serial must be at
        // least 10 (or 12) characters long.
        return manufacturerData.getSN().isEmpty() ? "" : manufacturerData.getSN()
                .substring(manufacturerData.getSN().length() - (manufacturerData.getType() == 254 ? 12 : 10),
                        manufacturerData.getSN().length() - 4);
    }

    /**
     * Builds the name from a type prefix plus getMacAddressTail(). Some prefixes embed the output
     * count: type 230 with getNbOut() of 4 and tail A1B2C3 gives LR4IP-A1B2C3. Any type without a
     * case, such as 3618, returns an empty string.
     */
    public String getDefaultName() {

        // Checked before the type switch, so a type 253 robot controller never gets the IPX
        // prefix.
        if (isSweelerRobotController()) {
            return "Sweeler Robot";
        }

        String result = "";
        String mac = getMacAddressTail();
        switch (manufacturerData.getType()) {
            case 1:
            case 9:
                result = "WFMB-" + mac;
                break;

            case 5:
            case 13:
                result = "LRMB-" + mac;
                break;
            case 6:
                // String.format("00%02X", 7) gives "0007" and with 12 gives "000C"; the client
                // code must match that string exactly, including the upper-case hex digit.
                if (manufacturerData.getClientCode().equals(String.format("00%02X", 7))) {
                    result = "WATBOX-" + mac;
                } else {
                    result = "LRMBETH-" + mac;
                }
                break;

            case 46:
            case 38:
                result = "LR" + manufacturerData.getNbOut() + "IS-" + mac;
                break;
            case 8:
            case 12:
                result = "LRBST25-" + mac;
                break;
            case 14:
            case 15:
                result = "LRBST-A-" + mac;
                break;
            case 16:
            case 17:
                result = "LRMB10-" + mac;
                break;
            case 19:
            case 20:
                result = "LRMB30-" + mac;
                break;
            case 26:
                result = "LR" + manufacturerData.getNbOut() + "IPWAN-" + mac;
                break;
            case 29:
            case 30:
                result = "LRPR-" + mac;
                break;
            case 18:
                result = "WF" + manufacturerData.getNbOut() + "IS-" + mac;
                break;
            case 67:
                result = "WF" + manufacturerData.getNbOut() + "OL-" + mac;
                break;
            case 71:
            case 79:
                result = "LR" + manufacturerData.getNbOut() + "OL-" + mac;
                break;
            case 82:
                result = "BLNR-" + mac;
                break;
            case 34:
                result = "BL" + manufacturerData.getNbOut() + "IS-" + mac;
                break;
            case 66:
                result = "BL" + manufacturerData.getNbOut() + "OL-" + mac;
                break;
            case 98:
                result = "BL" + manufacturerData.getNbOut() + "AG-" + mac;
                break;
            case 102:
            case 110:
                result = "LR" + manufacturerData.getNbOut() + "AG-" + mac;
                break;
            case 116:
            case 124:
                result = "LRMS-" + mac;
                break;
            case 117:
            case 126:
                result = "LRFL-" + mac;
                break;
            case 226:
                result = "BL" + manufacturerData.getNbOut() + "IP-" + mac;
                break;
            case 230:
            case 238:
                result = "LR" + manufacturerData.getNbOut() + "IP-" + mac;
                break;
            case 242:
            case 250:
                result = "WF" + manufacturerData.getNbOut() + "IP-" + mac;
                break;
            case 162:
                result = "SmartIS-" + mac;
                break;
            case 178:
                result = "WB-" + mac;
                break;
            case 214:
            case 222:
                result = "LR" + manufacturerData.getNbOut() + "IPFL-" + mac;
                break;
            case 151:
                if (manufacturerData.getClientCode().equals(String.format("00%02X", 7))) {
                    result = "BPC-" + mac;
                } else {
                    result = "MPC-" + mac;
                }
                break;
            case 21:
                if (manufacturerData.getClientCode().equals(String.format("00%02X", 7))) {
                    result = "BPC-" + mac;
                } else {
                    result = "LRPC-" + mac;
                }
                break;
            case 48:
                result = "LRPC-VS-" + mac;
                break;
            case 148:
                // Type 148 recognizes two client codes, 0007 and 000C; any other code falls back
                // to the generic prefix.
                if (manufacturerData.getClientCode().equals(String.format("00%02X", 7))) {
                    result = "AC1-" + mac;
                } else if (manufacturerData.getClientCode().equals(String.format("00%02X", 12))) {
                    result = "OASSIST-" + mac;
                } else {
                    result = "LRPS-" + mac;
                }
                break;
            case 25:
                result = "LRPG-" + mac;
                break;
            case 47:
                result = "LRPG2-" + mac;
                break;
            case 33:
                result = "LRPBLT-" + mac;
                break;
            case 254:
                result = "Taggy-" + mac;
                break;
            case 253:
                result = "IPX-" + mac;
                break;
            case 55:
                result = "LRPSWAN-" + mac;
                break;
        }
        return result;
    }

    /**
     * Static. Returns a localized name for the pool family types; every other type returns an
     * empty string. Type 55 reuses the type 148 string plus a fixed suffix.
     */
    public static String getDisplayName(int type) {
        String nameDisplay = "";
        switch (type) {
            case 25:
                nameDisplay = App.getInstance().getString(R.string.poolGuard);
                break;
            case 29:
            case 30:
                nameDisplay = App.getInstance().getString(R.string.pressureAnalyzer);
                break;
            case 148:
                nameDisplay = App.getInstance().getString(R.string.poolSense);
                break;
            case 33:
                nameDisplay = App.getInstance().getString(R.string.poolBoxLite);
                break;
            case 21:
            case 48:
                nameDisplay = App.getInstance().getString(R.string.poolCommand);
                break;
            case 55:
                nameDisplay = App.getInstance().getString(R.string.poolSense) + " WAN";
                break;
        }
        return nameDisplay;
    }

    public boolean dataHasBeenSent() {
        // Compares millisecond timestamps from WFBLUtils. With programming updated at 1000 and
        // sent at 2000, the data counts as sent; updated at 3000, it does not. Equal times count
        // as sent.
        return generalData.hasBeenSent() && getProgrammingLastUpdatedAt() <= getProgrammingLastSentAt();
    }

    public long getProgrammingLastUpdatedAt() {
        return WFBLUtils.getDateMillis(generalData.getProgrammingUpdatedAt());
    }

    public long getProgrammingLastSentAt() {
        return WFBLUtils.getDateMillis(generalData.getProgrammingSentAt());
    }

    public FrameManager getFrameManager() {
        return mFrameManager;
    }
    //endregion

    @Override
    public Product clone() {
        // The clone is rebuilt through jsonEncode and DataManager.initFromJSON rather than copied
        // field by field. It therefore starts from what jsonEncode writes: manufacturer, general,
        // outputs, communication data, the demo flag and the data blocks.
        JSONObject json = new JSONObject();
        jsonEncode(json);
        // The requester and the XML and HTTP links are not written by jsonEncode, so they are not
        // carried over to the clone.
        return DataManager.getInstance().initFromJSON(json);
    }

    //region CommunicationProtocol
    protected void notifyError() {
        // Marks the product offline before posting, so subscribers see the offline state when they
        // handle the event. The phase comes from the requester stored by an earlier call, because
        // a failing call does not replace it; with no earlier requester the bundle is empty. The
        // ProductEvent is posted with code 1.
        Bundle args = new Bundle();
        communicationData.setOffLine();
        if (getRequester() != null)
            args.putInt("phase", getRequester().getPhase());
        EventBus.getDefault().post(new ProductEvent(this, 1, args));
    }

    public Requester getRequester() {
        return requester;
    }

    @Override
    public void identification() {
        // Pattern shared by the protocol methods: pick a requester, store it in the field before
        // delegating so getRequester() already returns it while the call runs, and call
        // notifyError when no channel is available.
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            // The field is replaced only when a requester exists; on failure it keeps the earlier
            // one, which is the one notifyError reports.
            this.requester = requester;
            requester.identification();
        } else {
            notifyError();
        }
    }

    @Override
    public void identificationInstall() {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            // The preferred requester serves only as an availability check: when one exists, the
            // call always goes through a new BluetoothRequester, whatever channel was preferred.
            this.requester = new BluetoothRequester(this);
            this.requester.identificationInstall();
        } else {
            notifyError();
        }
    }

    @Override
    public void exitBleInstall(String ssid, int security) {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            this.requester = requester;
            requester.exitBleInstall(ssid, security);
        } else {
            notifyError();
        }
    }

    @Override
    public void exitBleInstall(String ssid, int security, boolean multiwan) {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            this.requester = requester;
            // The multiwan flag is passed straight through; requester selection is the same as in
            // the two-argument overload.
            requester.exitBleInstall(ssid, security, multiwan);
        } else {
            notifyError();
        }
    }

    @Override
    public void exitWiFiInstall() {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            this.requester = requester;
            requester.exitWiFiInstall();
        } else {
            notifyError();
        }
    }

    @Override
    public void exitWiFiInstall(InstalleWFEnAP aProcedure) {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            this.requester = requester;
            // The access-point and client overloads differ only in the procedure object handed to
            // the requester.
            requester.exitWiFiInstall(aProcedure);
        } else {
            notifyError();
        }
    }

    @Override
    public void exitWiFiInstall(InstalleWFEnClient aProcedure) {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            this.requester = requester;
            requester.exitWiFiInstall(aProcedure);
        } else {
            notifyError();
        }
    }

    @Override
    public void getHotspots() {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            // Types 5, 13, 6, 16 and 19 are relays, for which getPrefferedRequester returns HTTP;
            // for them, hotspot listing is forced over Bluetooth instead.
            if (manufacturerData.getType() == 5 || manufacturerData.getType() == 13
                    || manufacturerData.getType() == 6
                    || manufacturerData.getType() == 16 || manufacturerData.getType() == 19)
                requester = new BluetoothRequester(this);
            this.requester = requester;
            requester.getHotspots();
        } else {
            notifyError();
        }
    }

    @Override
    public void wifiConfig(String iin, Hotspot ssid, String password) {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            // Same five types as getHotspots; the network configuration methods repeat the list,
            // so all four must change together.
            if (manufacturerData.getType() == 5 || manufacturerData.getType() == 13
                    || manufacturerData.getType() == 6
                    || manufacturerData.getType() == 16 || manufacturerData.getType() == 19)
                requester = new BluetoothRequester(this);
            this.requester = requester;
            requester.wifiConfig(iin, ssid, password);
        } else {
            notifyError();
        }
    }

    @Override
    public void writeName(String aName) {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            this.requester = requester;
            requester.writeName(aName);
        } else {
            notifyError();
        }
    }

    @Override
    public void writeInternetParams(GeneralData internetParams, boolean reset) {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            this.requester = requester;
            // internetParams and the reset flag go to the requester unchanged; this product's own
            // generalData is not modified here.
            requester.writeInternetParams(internetParams, reset);
        } else {
            notifyError();
        }
    }

    @Override
    public void inventory() {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            this.requester = requester;
            requester.inventory();
        } else {
            notifyError();
        }
    }

    @Override
    public void readSecurityCode() {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            // Security code reads and writes always go over Bluetooth once any channel is
            // available.
            this.requester = new BluetoothRequester(this);
            this.requester.readSecurityCode();
        } else {
            notifyError();
        }
    }

    @Override
    public void writeSecurityCode(int security) {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            this.requester = new BluetoothRequester(this);
            this.requester.writeSecurityCode(security);
        } else {
            notifyError();
        }
    }

    @Override
    public void readConfiguration() {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            this.requester = requester;
            // This method returns nothing; any result is left to the requester that starts the
            // exchange.
            requester.readConfiguration();
        } else {
            notifyError();
        }
    }

    @Override
    public void writeConfiguration(Product POConfiguration) {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            this.requester = requester;
            // The configuration to write travels as a separate Product, passed unchanged to the
            // requester.
            requester.writeConfiguration(POConfiguration);
        } else {
            notifyError();
        }
    }

    @Override
    public void readState() {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            this.requester = requester;
            requester.readState();
        } else {
            notifyError();
        }
    }

    /**
     * Detection runs on a relay, over HTTP; for other products both calls only post an error and
     * so mark the product offline.
     */
    public void detectionControl(Object feasible) {
        // Both detection methods build an HttpRequester directly and bypass getPrefferedRequester,
        // so no reachability flag is checked. An argument that is not a CommandeDetection also
        // ends in notifyError, even on a relay.
        if (isRelayProduct() && feasible instanceof CommandeDetection) {
            HttpRequester requester = new HttpRequester(this);
            this.requester = requester;
            requester.detectionControl((CommandeDetection) feasible);
        } else
        notifyError();
    }

    public void detectionState() {
        if (isRelayProduct()) {
            HttpRequester requester = new HttpRequester(this);
            this.requester = requester;
            requester.detectionState();
        } else
        notifyError();
    }

    @Override
    public void association(CommandeAssociation aCmd) {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            // Association always goes over Bluetooth, relays included, unlike dissociation.
            this.requester = new BluetoothRequester(this);
            this.requester.association(aCmd);
        } else {
            notifyError();
        }
    }

    @Override
    public void dissociation(CommandeAssociation aCmd) {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            // Relays keep their preferred HTTP requester for dissociation; every other product
            // dissociates over Bluetooth.
            if (!isRelayProduct()) {
                requester = new BluetoothRequester(this);
            }
            this.requester = requester;
            this.requester.dissociation(aCmd);
        } else {
            notifyError();
        }
    }

    @Override
    public void maintenanceDissociation(CommandeAssociation aCmd) {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            // Unlike dissociation, relays get no exemption here: this path always uses Bluetooth
            // and calls the requester's dissociation method.
            this.requester = new BluetoothRequester(this);
            this.requester.dissociation(aCmd);
        } else {
            notifyError();
        }
    }

    @Override
    public void testLora(String devEUI) {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            // LoRa tests always go over Bluetooth; devEUI is passed through unchanged.
            this.requester = new BluetoothRequester(this);
            this.requester.testLora(devEUI);
        } else {
            notifyError();
        }
    }

    @Override
    public void readSensorValue(int probeIndex) {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            // For these ten pool-family types the probe is read over Bluetooth; every other type
            // uses the preferred requester.
            if (manufacturerData.getType() == 148
                    || manufacturerData.getType() == 151
                    || manufacturerData.getType() == 21
                    || manufacturerData.getType() == 25
                    || manufacturerData.getType() == 29
                    || manufacturerData.getType() == 30
                    || manufacturerData.getType() == 48
                    || manufacturerData.getType() == 33
                    || manufacturerData.getType() == 47
                    || manufacturerData.getType() == 55)
            {
                requester = new BluetoothRequester(this);
            }
            this.requester = requester;
            this.requester.readSensorValue(probeIndex);
        } else {
            notifyError();
        }
    }

    @Override
    public void readSensorsValue() {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            // Same ten types as readSensorValue, so a single-probe read and an all-probe read use
            // the same channel.
            if (manufacturerData.getType() == 148
                    || manufacturerData.getType() == 151
                    || manufacturerData.getType() == 21
                    || manufacturerData.getType() == 25
                    || manufacturerData.getType() == 29
                    || manufacturerData.getType() == 30
                    || manufacturerData.getType() == 48
                    || manufacturerData.getType() == 33
                    || manufacturerData.getType() == 47
                    || manufacturerData.getType() == 55)
                requester = new BluetoothRequester(this);
            this.requester = requester;
            this.requester.readSensorsValue();
        } else {
            notifyError();
        }
    }

    @Override
    public void sensorPreFeed(int measuredValue, boolean mode) {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            // A narrower list than the sensor reads: types 151, 21 and 48 are not in it, so they
            // keep the preferred requester for pre-feed.
            if (manufacturerData.getType() == 148
                    || manufacturerData.getType() == 25
                    || manufacturerData.getType() == 29
                    || manufacturerData.getType() == 30
                    || manufacturerData.getType() == 33
                    || manufacturerData.getType() == 47
                    || manufacturerData.getType() == 55)
                requester = new BluetoothRequester(this);
            this.requester = requester;
            this.requester.sensorPreFeed(measuredValue, mode);
        } else {
            notifyError();
        }
    }

    @Override
    public void resetSensorData(int resetCode) {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            // Resetting sensor data always goes over Bluetooth, whatever the type.
            this.requester = new BluetoothRequester(this);
            this.requester.resetSensorData(resetCode);
        } else {
            notifyError();
        }
    }

    @Override
    public void ackOutputsAlerts() {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            this.requester = requester;
            this.requester.ackOutputsAlerts();
        } else {
            notifyError();
        }
    }

    @Override
    public void ackInputsAlerts() {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            this.requester = requester;
            this.requester.ackInputsAlerts();
        } else {
            notifyError();
        }
    }

    @Override
    public void writeCellularConfiguration(Product p) {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            // Cellular configuration is always written over Bluetooth, even for a relay that would
            // otherwise use HTTP.
            this.requester = new BluetoothRequester(this);
            this.requester.writeCellularConfiguration(p);
        } else {
            notifyError();
        }
    }

    @Override
    public void calibrate(JSONObject calibrationsParams) {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            // Only the five types 148, 25, 33, 47 and 55 calibrate over Bluetooth;
            // eraseSensorCalibration uses the same five.
            if (manufacturerData.getType() == 148
                    || manufacturerData.getType() == 25
                    || manufacturerData.getType() == 33
                    || manufacturerData.getType() == 47
                    || manufacturerData.getType() == 55)
                requester = new BluetoothRequester(this);
            this.requester = requester;
            this.requester.calibrate(calibrationsParams);
        } else {
            notifyError();
        }
    }

    @Override
    public void eraseSensorCalibration(JSONObject eraseCalibrationsParams) {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            if (manufacturerData.getType() == 148
                    || manufacturerData.getType() == 25
                    || manufacturerData.getType() == 33
                    || manufacturerData.getType() == 47
                    || manufacturerData.getType() == 55)
                requester = new BluetoothRequester(this);
            this.requester = requester;
            this.requester.eraseSensorCalibration(eraseCalibrationsParams);
        } else {
            notifyError();
        }
    }

    @Override
    public void setupRead() {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            // A preferred HttpRequester is swapped for a BluetoothRequester; other requester kinds
            // are kept. setupWrite follows the same rule.
            if (requester instanceof HttpRequester)
                requester = new BluetoothRequester(this);
            this.requester = requester;
            this.requester.setupRead();
        } else {
            notifyError();
        }
    }

    @Override
    public void setupWrite() {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            if (requester instanceof HttpRequester)
                requester = new BluetoothRequester(this);
            this.requester = requester;
            this.requester.setupWrite();
        } else {
            notifyError();
        }
    }

    @Override
    public void readNetworkConfiguration() {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            // Same relay list as getHotspots, applied to reading the network configuration.
            if (manufacturerData.getType() == 5 || manufacturerData.getType() == 13
                    || manufacturerData.getType() == 6
                    || manufacturerData.getType() == 16 || manufacturerData.getType() == 19)
                requester = new BluetoothRequester(this);
            this.requester = requester;
            this.requester.readNetworkConfiguration();
        } else {
            notifyError();
        }
    }

    @Override
    public void writeNetworkConfiguration(Product POConfiguration) {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            if (manufacturerData.getType() == 5 || manufacturerData.getType() == 13
                    || manufacturerData.getType() == 6
                    || manufacturerData.getType() == 16 || manufacturerData.getType() == 19)
                requester = new BluetoothRequester(this);
            this.requester = requester;
            this.requester.writeNetworkConfiguration(POConfiguration);
        } else {
            notifyError();
        }
    }

    @Override
    public void sendManualCommand(JSONObject manualCommand) {
        // Manual commands use the preferred requester unchanged, so relays send them over HTTP.
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            this.requester = requester;
            this.requester.sendManualCommand(manualCommand);
        } else {
            notifyError();
        }
    }

    @Override
    public void postIpxInventory(String url, int timeOut) {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            // The IPX inventory post, the inventory read and the IPX dissociation always go over
            // Bluetooth.
            this.requester = new BluetoothRequester(this);
            this.requester.postIpxInventory(url, timeOut);
        } else {
            notifyError();
        }
    }

    @Override
    public void getIpxInventory() {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            this.requester = new BluetoothRequester(this);
            this.requester.getIpxInventory();
        } else {
            notifyError();
        }
    }

    @Override
    public void dissociateIpx(int groupID) {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            this.requester = new BluetoothRequester(this);
            this.requester.dissociateIpx(groupID);
        } else {
            notifyError();
        }
    }

    @Override
    public void cellularMaintenance(int code) {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            // A cellular relay goes over Bluetooth for maintenance; other products, non-cellular
            // relays included, use the preferred requester.
            if (isRelayProduct() && isCellular())
                requester = new BluetoothRequester(this);
            this.requester = requester;
            this.requester.cellularMaintenance(code);
        } else {
            notifyError();
        }
    }

    @Override
    public void writeLoRaWANConfiguration(Product p) {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            // LoRaWAN configuration is always written over Bluetooth.
            this.requester = new BluetoothRequester(this);
            this.requester.writeLoRaWANConfiguration(p);
        } else {
            notifyError();
        }
    }

    @Override
    public void writePowerSourceType(Product p) {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            this.requester = requester;
            this.requester.writePowerSourceType(p);
        } else {
            notifyError();
        }
    }

    @Override
    public void changeMode(Boolean sleep) {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            this.requester = requester;
            this.requester.changeMode(sleep);
        } else {
            notifyError();
        }
    }

    @Override
    public void factoryReset() {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            // Factory reset and maintenance reads always go over Bluetooth.
            this.requester = new BluetoothRequester(this);
            this.requester.factoryReset();
        } else {
            notifyError();
        }
    }

    @Override
    public void maintenanceRead() {
        Requester requester = getPrefferedRequester();
        if (requester != null) {
            this.requester = new BluetoothRequester(this);
            this.requester.maintenanceRead();
        } else {
            notifyError();
        }
    }
    //endregion

    private Requester getPrefferedRequester() {
        // The order of checks decides the channel: a type 253 product with IPX type 2 first, then
        // relays always over HTTP, then a Bluetooth link with an RSSI value of at least 2, then
        // the local network or web server, and a weaker Bluetooth link only as a last resort. A
        // Bluetooth product with RSSI 1 that is also reachable by network therefore goes over
        // HTTP. For type 253, ipxData must be non-null.
        if (manufacturerData.getType() == 253 && ipxData.getmIpxType() == 2) {
            return new BluetoothSweelerRobotRequester(this);
        } else if (isRelayProduct()) {
            return new HttpRequester(this);

        } else if (communicationData.isByBluetooth()
                && generalData.getRssi() >= 2
        ) {
            return new BluetoothRequester(this);

        } else if (communicationData.isByNet()
                || communicationData.isByWebSrv()
        ) {
            return new HttpRequester(this);

        } else if (communicationData.isByBluetooth()) {
            return new BluetoothRequester(this);

        } else {
            // null tells each caller that no channel is available, and the caller turns that into
            // notifyError.
            return null;
        }
    }

    /**
     * Returns 0 to 5 by counting the table entries the voltage reaches, and 0 when no voltage is
     * known. An undefined power source is first replaced in generalData by
     * defaultPowerSourceType(), a side effect that lasts beyond the call.
     */
    public int getBatteryLevel() {
        Integer batteryVoltage = this.generalData.getBatteryVoltage();
        if (batteryVoltage == null)
            return 0;
        int batteryVoltageInt = this.generalData.getBatteryVoltage();
        int result = 0;
        if (this.generalData.getPowerSourceType() == GeneralData.PowerSourceType.undefined) {
            this.generalData.setPowerSourceType(this.defaultPowerSourceType());
        }
        // Tables are chosen in this order: lithiumSaft3V65, then types 148 and 55, then cellular
        // types, then tripleA, otherwise 9 V. Type 12 defaults to lithiumSaft3V65, so it never
        // reaches the cellular table unless its power source was changed.
        if (this.generalData.getPowerSourceType() == GeneralData.PowerSourceType.lithiumSaft3V65) {
            // With the lithium table, 370 reaches 346, 359 and 366 but not 379, which gives level
            // 3.
            while (result < BATTERY_LEVELS_LITHIUM_SAFT_3V65.length && batteryVoltageInt >= BATTERY_LEVELS_LITHIUM_SAFT_3V65[result]) {
                result++;
            }
        } else {
            if (this.manufacturerData.getType() == 148 || this.manufacturerData.getType() == 55) {
                // Type 148 at voltage 49 reaches 42, 45 and 48, which gives level 3.
                while (result < BATTERY_LEVELS_MAS.length && batteryVoltageInt >= BATTERY_LEVELS_MAS[result]) {
                    result++;
                }
            } else {
                if (this.isCellular()) {
                    // Type 8, whose default source is lead4V2, lands here: 418 reaches 400, 405
                    // and 415, which gives level 3.
                    while (result < BATTERY_LEVELS_CELLULAR.length && batteryVoltageInt >= BATTERY_LEVELS_CELLULAR[result]) {
                        result++;
                    }
                } else {
                    if (this.generalData.getPowerSourceType() == GeneralData.PowerSourceType.tripleA) {
                        // 3xAAA
                        while (result < BATTERY_LEVELS_AAA.length && batteryVoltageInt >= BATTERY_LEVELS_AAA[result]) {
                            result++;
                        }
                    } else {
                        // 9 volts
                        while (result < BATTERY_LEVELS_9V.length && batteryVoltageInt >= BATTERY_LEVELS_9V[result]) {
                            result++;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Inverse of getBatteryLevel: returns one below the level's threshold, so feeding the result
     * back yields the same level; level 5 and above returns the top entry. The level must not be
     * negative. Unlike getBatteryLevel, an undefined power source is not replaced first, so for
     * most types it falls to the 9 V branch.
     */
    public int batteryLevelToBatteryVoltage(int batteryLevel, boolean isAAA) {
        if (this.generalData.getPowerSourceType() == GeneralData.PowerSourceType.lithiumSaft3V65) {
            if (batteryLevel >= BATTERY_LEVELS_LITHIUM_SAFT_3V65.length) {
                return BATTERY_LEVELS_LITHIUM_SAFT_3V65[BATTERY_LEVELS_LITHIUM_SAFT_3V65.length - 1];
            }
            // Level 2 gives 366 - 1 = 365, which getBatteryLevel maps back to 2, since it reaches
            // only 346 and 359.
            return (BATTERY_LEVELS_LITHIUM_SAFT_3V65[batteryLevel] - 1);
        }
        if (this.manufacturerData.getType() == 148 || this.manufacturerData.getType() == 55) {
            // With isAAA set, types 148 and 55 return a fixed value regardless of the level; the
            // lithium branch above ignores isAAA.
            if (isAAA) {
                return 38;
            } else {
                if (batteryLevel >= BATTERY_LEVELS_MAS.length) {
                    return BATTERY_LEVELS_MAS[BATTERY_LEVELS_MAS.length - 1];
                }
                return (BATTERY_LEVELS_MAS[batteryLevel] - 1);
            }
        } else {
            if (this.isCellular()) {
                // Cellular types ignore isAAA and always use their own table.
                if (batteryLevel >= BATTERY_LEVELS_CELLULAR.length) {
                    return BATTERY_LEVELS_CELLULAR[BATTERY_LEVELS_CELLULAR.length - 1];
                }
                return (BATTERY_LEVELS_CELLULAR[batteryLevel] - 1);
            } else {
                if (this.generalData.getPowerSourceType() == GeneralData.PowerSourceType.tripleA) {
                    if (isAAA) {
                        return 39;
                    } else {
                        if (batteryLevel >= BATTERY_LEVELS_AAA.length) {
                            return BATTERY_LEVELS_AAA[BATTERY_LEVELS_AAA.length - 1];
                        }
                        return (BATTERY_LEVELS_AAA[batteryLevel] - 1);
                    }
                } else {
                    if (isAAA) {
                        return 49;
                    } else {
                        if (batteryLevel >= BATTERY_LEVELS_9V.length) {
                            return BATTERY_LEVELS_9V[BATTERY_LEVELS_9V.length - 1];
                        }
                        // Level 3 gives 75 - 1 = 74, which reaches only 60, 65 and 70, so
                        // getBatteryLevel returns 3 for it.
                        return (BATTERY_LEVELS_9V[batteryLevel] - 1);
                    }
                }
            }
        }
    }

    public boolean isBatteryAlert() {
        // Alerts below 40 for a tripleA source and below 50 for any other source, undefined
        // included; no voltage gives false. Unlike getBatteryLevel, the power source is read as
        // stored, not defaulted.
        boolean result = false;
        Integer batteryVoltage = this.generalData.getBatteryVoltage();
        if (batteryVoltage != null) {
            int batteryVoltageInt = this.generalData.getBatteryVoltage();
            if (this.generalData.getPowerSourceType() == GeneralData.PowerSourceType.tripleA) {
                if (batteryVoltageInt < 40) {
                    result = true;
                }
            } else {
                if (batteryVoltageInt < 50) {
                    result = true;
                }
            }
        }
        return result;
    }

    public boolean typeIsNewDFU() {
        return manufacturerData.getType() == 116 ||
                manufacturerData.getType() == 124 ||
                manufacturerData.getType() == 214 ||
                manufacturerData.getType() == 222 ||
                manufacturerData.getType() == 38 ||
                manufacturerData.getType() == 46 ||
                manufacturerData.getType() == 178 ||
                manufacturerData.getType() == 26 ||
                manufacturerData.getType() == 148 ||
                manufacturerData.getType() == 151 ||
                manufacturerData.getType() == 21 ||
                manufacturerData.getType() == 25 ||
                manufacturerData.getType() == 29 ||
                manufacturerData.getType() == 30 ||
                manufacturerData.getType() == 102 ||
                manufacturerData.getType() == 110 ||
                manufacturerData.getType() == 71 ||
                manufacturerData.getType() == 79 ||
                manufacturerData.getType() == 48 ||
                manufacturerData.getType() == 33 ||
                manufacturerData.getType() == 47 ||
                manufacturerData.getType() == 55;
    }

    /**
     * Maps the type to a default power source; unlisted types such as 151 and 3618 stay undefined.
     * getBatteryLevel writes this value into generalData when the stored source is undefined.
     */
    public GeneralData.PowerSourceType defaultPowerSourceType() {
        GeneralData.PowerSourceType type = GeneralData.PowerSourceType.undefined;
        switch (this.manufacturerData.getType()) {
            case 1:
            case 6:// lrmb eth
            case 9:
            case 13:
            case 17:
            case 20:
            case 46:
            case 38:
            case 34:
            case 162:
            case 19:
            case 16:
            case 79:
            case 71:
            case 67://ol
            case 33:
            case 47:
            case 25://poolGuard
            case 66:
                type = GeneralData.PowerSourceType.alternativeCurrent24V;
                break;
            case 5:
            case 18:
                type = GeneralData.PowerSourceType.alternativeCurrent24V;
                break;
            case 8:
                type = GeneralData.PowerSourceType.lead4V2;
                break;
            case 12:
                type = GeneralData.PowerSourceType.lithiumSaft3V65;
                break;
            case 14:
            case 15:
                type = GeneralData.PowerSourceType.lithium7V2;
                break;
            case 178:
            case 148://mas
            case 55:
                type = GeneralData.PowerSourceType.tripleA;
                break;
            case 26:
            case 82:
            case 226:
            case 230:
            case 238:
            case 242:
            case 250:
            case 110:
            case 102:
            case 98:
            case 214:
            case 222:
            case 29:
            case 30:
            case 116://lr ms
            case 124://lr ms us
            case 117://lr fl
            case 126://lr fl us
                type = GeneralData.PowerSourceType.nineVolts;
                break;
            case 21:
            case 48:
            case 253://IPX
                type = GeneralData.PowerSourceType.alternativeCurrent220V;
                break;

            case 254:
                type = GeneralData.PowerSourceType.lithium3V6;
                break;
        }
        return type;
    }

    /**
     * Works in two passes. First, each device the relay lists as associated inherits the relay's
     * web identity, network reachability, and parent serial and firmware version. Then, for types
     * 1 and 9 only, radio devices that claim this relay as parent but are missing from the
     * inventory are removed.
     */
    public void handleInventoryUpdate() {
        if (relayInventory == null)  // Pas de réception de l'inventaire du relay.
            return;
        // Produits associés.
        for (String ident : relayInventory.associatedDevices) {
            // Each listed identifier must resolve to a known device, because the result is used
            // without a null check.
            Product p1 = DataManager.getInstance().getDevice(ident);
            p1.manufacturerData.setIDWeb(manufacturerData.getIDWeb());
            // Bluetooth children get a BLE address derived from their own serial number.
            if (p1.isBluetooth())
                p1.manufacturerData.setBleAddress(p1.manufacturerData.getBleAddressFromSN());

            p1.generalData.setWebSrv(this.generalData.getWebSrv());
            p1.generalData.setWebGID(this.generalData.getWebGID());
            p1.generalData.setWebURL(this.generalData.getWebURL());
            p1.generalData.setWebSite(this.generalData.getWebSite());
            p1.generalData.setSsidInstall(this.generalData.getSsidInstall());
            // Setting the parent serial and major version is what later makes isWifiAndHttp and
            // hasCellularParent judge the child by this relay.
            p1.generalData.setParentSN(manufacturerData.getSN());
            p1.generalData.setParentMajorVSoft(manufacturerData.getMajorVSoft());
            p1.communicationData.setIPAddress(communicationData.getIPAddress());
            p1.communicationData.setByNet(communicationData.isByNet());
            p1.communicationData.setByWebSrv(communicationData.isByWebSrv());
        }

        //Produits qui sont chez lui
        if (manufacturerData.getType() == 1 || manufacturerData.getType() == 9) {
            // Iterates a shallow copy of the device list, so dropProduct can remove entries from
            // the original list without a ConcurrentModificationException.
            ArrayList<Product> allDevices = (ArrayList<Product>) DataManager.getInstance().getDevicesList().clone();
            for (Product device : allDevices) {
                if (device.isRadioProduct() && device.generalData.getParentSN().equals(this.manufacturerData.getSN()) && !relayInventory.containsSN(device.manufacturerData.getSN())) {
                    // A web-compatible relay removes the device through the server, and only when
                    // the user is logged in; otherwise the device is dropped from the local lists
                    // directly.
                    if (this.isIJCCompatible()) {
                        if (!App.getInstance().getUserToken().isEmpty())
                            Networking.removeProduct(device, true, null);
                    } else {
                        DataManager.getInstance().dropProduct(device);
                        DataManager.getInstance().dropCurrent(device);
                    }
                }
            }
        }

    }

    public LoraStatus getLoraStatus() {
        // Grades radio health by the dialog interval in minutes. A LoRa child with a recorded
        // radio exchange is good under 1440 when its parent is cellular; otherwise it is good
        // under 5 and average under 10. A child with no exchange falls through to never. LoRaWAN
        // products are good under 1440 with no date check, and others follow the 5 and 10 rule
        // when a date exists. An interval of 7 on a child with a non-cellular parent gives
        // average.
        int parentType = WFBLUtils.getTypeFromSerialNumber(generalData.getParentSN());
        long dialogInterval = communicationData.getDialogTimeIntervalInMin();
        if (isLoRaChild()) {
            // A date that WFBLUtils converts to 0 or less counts as no exchange.
            if (WFBLUtils.getDateMillis(communicationData.getLastRadioCommunication()) > 0) {
                // A cellular parent only dialogs once a day.
                if (isCellular(parentType)) {
                    return dialogInterval < 1440 ? LoraStatus.good : LoraStatus.bad;
                }
                if (dialogInterval < 5) {
                    return LoraStatus.good;
                }
                if (dialogInterval < 10) {
                    return LoraStatus.average;
                }
                return LoraStatus.bad;
            }
        } else if (isLoRaWANProduct()) {
            return dialogInterval < 1440 ? LoraStatus.good : LoraStatus.bad;
        } else if (WFBLUtils.getDateMillis(communicationData.getLastRadioCommunication()) > 0) {
            if (dialogInterval < 5) {
                return LoraStatus.good;
            }
            if (dialogInterval < 10) {
                return LoraStatus.average;
            }
            return LoraStatus.bad;
        }
        return LoraStatus.never;
    }

    public Drawable getPhoto(boolean mini) {
        // Picks the small or full picture by type. Types without a case, such as 6, 21, 148 and
        // 253, return null, so callers must handle null.
        Drawable result = null;
        switch (manufacturerData.getType()) {
            case 1:
            case 9:
                result = ContextCompat.getDrawable(App.getInstance(), mini ? R.drawable.wf_mb_small : R.drawable.wf_mb_photo);
                break;
            case 5:
            case 13:
            case 16:
            case 17:
            case 19:
            case 20:
                result = ContextCompat.getDrawable(App.getInstance(), mini ? R.drawable.lr_mb_small : R.drawable.lr_mb_photo);
                break;
            case 8:
            case 12:
            case 14:
            case 15:
                result = ContextCompat.getDrawable(App.getInstance(), mini ? R.drawable.lr_bst_25_small : R.drawable.lr_bst_25_photo);
                break;
            case 18:
                result = ContextCompat.getDrawable(App.getInstance(), mini ? R.drawable.wf_is_small : R.drawable.wf_is_photo);
                break;
            case 26:
                result = ContextCompat.getDrawable(App.getInstance(), mini ? R.drawable.lr_ip_wan_small : R.drawable.lr_ip_wan_photo);
                break;
            case 34:
                result = ContextCompat.getDrawable(App.getInstance(), mini ? R.drawable.bl_is_small : R.drawable.bl_is_photo);
                break;
            case 38:
            case 46:
                result = ContextCompat.getDrawable(App.getInstance(), mini ? R.drawable.lr_is_small : R.drawable.lr_is_photo);
                break;
            case 66:
                result = ContextCompat.getDrawable(App.getInstance(), mini ? R.drawable.bl_ol_small : R.drawable.bl_ol_photo);
                break;
            case 67:
                result = ContextCompat.getDrawable(App.getInstance(), mini ? R.drawable.wf_ol_small : R.drawable.wf_ol_photo);
                break;
            case 71:
            case 79:
                result = ContextCompat.getDrawable(App.getInstance(), mini ? R.drawable.lr_ol_small : R.drawable.lr_ol_photo);
                break;
            case 82:
                result = ContextCompat.getDrawable(App.getInstance(), mini ? R.drawable.bl_nr_small : R.drawable.bl_nr_photo);
                break;
            case 98:
                result = ContextCompat.getDrawable(App.getInstance(), mini ? R.drawable.bl_ag_small : R.drawable.bl_ag_photo);
                break;
            case 102:
            case 110:
                result = ContextCompat.getDrawable(App.getInstance(), mini ? R.drawable.lr_ag_small : R.drawable.lr_ag_photo);
                break;
            case 116:
            case 124:
                result = ContextCompat.getDrawable(App.getInstance(), mini ? R.drawable.lr_ms_small : R.drawable.lr_ms_photo);
                break;
            case 117:
            case 126:
                result = ContextCompat.getDrawable(App.getInstance(), mini ? R.drawable.lr_fl_small : R.drawable.lr_fl_photo);
                break;
            case 162:
                result = ContextCompat.getDrawable(App.getInstance(), mini ? R.drawable.smart_is_small : R.drawable.smart_is_photo);
                break;
            case 178:
                result = ContextCompat.getDrawable(App.getInstance(), mini ? R.drawable.joro_small : R.drawable.joro_photo);
                break;
            case 214:
            case 222:
                result = ContextCompat.getDrawable(App.getInstance(), mini ? R.drawable.lr_ip_fl_small : R.drawable.lr_ip_fl_photo);
                break;
            case 226:
                result = ContextCompat.getDrawable(App.getInstance(), mini ? R.drawable.bl_ip_small : R.drawable.bl_ip_photo);
                break;
            case 230:
            case 238:
                result = ContextCompat.getDrawable(App.getInstance(), mini ? R.drawable.lr_ip_small : R.drawable.lr_ip_photo);
                break;
            case 242:
            case 250:
                result = ContextCompat.getDrawable(App.getInstance(), mini ? R.drawable.wf_ip_small : R.drawable.wf_ip_photo);
                break;
            case 254:
                result = ContextCompat.getDrawable(App.getInstance(), mini ? R.drawable.taggy_small : R.drawable.taggy_photo);
                break;
        }
        return result;
    }

    /**
     * Applies defaults for types 21, 33 and 48 only; other types are left untouched.
     * poolProgramming must be non-null for these types, and inputsData too for 21 and 48. Each
     * case looks up one temperature-schedule preset by a fixed id and copies it into the first
     * schedule of program 0; with no presets or no match, that schedule keeps its reset value.
     */
    public void setDefaultConfiguration() {
        switch (manufacturerData.getType()) {
            case 21: {
                poolProgramming.resetAll();
                inputsData.resetAll();
                // Default temperature schedule preset.
                ArrayList<JSONObject> presets = DataManager.getInstance().getTemperatureSchedulePresets();
                if (presets.size() > 0) {
                    PoolProgramming.PoolProgram.TemperatureSchedule schedule = new PoolProgramming.PoolProgram.TemperatureSchedule();
                    for (JSONObject preset : presets) {
                        // opt("id") must be non-null for every preset scanned, since equals is
                        // called on it; the loop stops at the first match.
                        if (preset.opt("id").equals("5acdb2a9d52645645f3e470e")) {
                            schedule.jsonIJCDecode(preset);
                            schedule.copyFieldsTo(poolProgramming.mPrograms[0].temperatureSchedules[0]);
                            break;
                        }
                    }
                }
                // The same value that pumpDefaultSpeedSequence() returns for a pump that is not
                // variable-speed.
                poolProgramming.mPrograms[0].speedSequence = 4368;
                break;
            }
            case 33: {
                poolProgramming.resetAll();
                // Type 33 sets the program type but leaves the speed sequence at its reset value.
                poolProgramming.mPrograms[0].programType = PoolProgramming.PoolProgram.PoolProgramType.poolPump;
                // Default temperature schedule preset.
                ArrayList<JSONObject> presets = DataManager.getInstance().getTemperatureSchedulePresets();
                if (presets.size() > 0) {
                    PoolProgramming.PoolProgram.TemperatureSchedule schedule = new PoolProgramming.PoolProgram.TemperatureSchedule();
                    for (JSONObject preset : presets) {
                        if (preset.opt("id").equals("5acdb2a9d52645645f3e470e")) {
                            schedule.jsonIJCDecode(preset);
                            schedule.copyFieldsTo(poolProgramming.mPrograms[0].temperatureSchedules[0]);
                            break;
                        }
                    }
                }
                break;
            }
            case 48: {
                poolProgramming.resetAll();
                inputsData.resetAll();
                poolProgramming.mPrograms[0].programType = PoolProgramming.PoolProgram.PoolProgramType.poolPump;
                poolProgramming.mPrograms[0].rule = PoolProgramming.PoolProgram.PoolProgramRule.variableSpeed;
                // A single variable-speed window is added to program 0 after the reset, with its
                // start, end, on and off values written as raw numbers.
                PoolProgramming.PoolProgram.PoolWindow window = new PoolProgramming.PoolProgram.PoolWindow();
                window.start = 60;
                window.end = 0;
                window.setSpeed(1);
                window.on = 82800;
                window.off = 0;
                window.setDays(127);
                poolProgramming.mPrograms[0].mVariableSpeedWindows.add(window);
                poolProgramming.mPrograms[0].defaultProgramSpeed = 1;
                poolProgramming.mPrograms[0].onSpeed = 1;
                poolProgramming.mPrograms[0].microFilteringSpeed = 1;
                poolProgramming.mPrograms[0].frostFreeSpeed = 1;
                // The same value that pumpDefaultSpeedSequence() returns for type 48, the only
                // type usesVariableSpeedPump accepts.
                poolProgramming.mPrograms[0].speedSequence = 29456;
                // Default temperature schedule preset.
                ArrayList<JSONObject> presets = DataManager.getInstance().getTemperatureSchedulePresets();
                if (presets.size() > 0) {
                    PoolProgramming.PoolProgram.TemperatureSchedule schedule = new PoolProgramming.PoolProgram.TemperatureSchedule();
                    for (JSONObject preset : presets) {
                        if (preset.opt("id").equals("5acdb2a9d52645645f3e470e")) {
                            schedule.jsonIJCDecode(preset);
                            schedule.copyFieldsTo(poolProgramming.mPrograms[0].temperatureSchedules[0]);
                            break;
                        }
                    }
                }
                break;
            }
        }
    }

    public static boolean isHybridProduct(int type) {
        return (type == 5 || type == 13 || type == 8
                || type == 12 || type == 15 || type == 14
                || type == 230 || type == 238 || type == 117
                || type == 126 || type == 116 || type == 124
                || type == 162 || type == 214 || type == 222
                || type == 38 || type == 46 || type == 16
                || type == 17 || type == 19 || type == 20
                || type == 26 || type == 6 || type == 148
                || type == 151 || type == 21 || type == 25
                || type == 29 || type == 30 || type == 102
                || type == 110 || type == 79 || type == 71
                || type == 48 || type == 33 || type == 47
                || type == 55);
    }

    /**
     * getPlatformType uses this for the pool family; among those types only 30 is listed, so only
     * 30 gets the -us suffix.
     */
    public static boolean isUSProductType(int type) {
        switch (type) {
            case 9:
            case 13:
            case 17:
            case 20:
            case 46:
            case 79:
            case 110:
            case 124:
            case 126:
            case 222:
            case 14:
            case 238:
            case 250:
            case 12:
            case 30:
                return true;
            default:
                return false;
        }
    }

    public static boolean isPoolSensorProduct(int type) {
        return type == 148 || type == 25 || type == 33 || type == 55;
    }

    /**
     * Returns true for every product, whatever its type.
     */
    public boolean isMultiPointCalibrationCapable() {
        return true;
    }

    public static boolean isPoolProgrammingProduct(int type) {
        return type == 151 || type == 21 || type == 48 || type == 33;
    }

    public static boolean isLoRaWANProduct(int type) {
        return type == 26 || type == 55;
    }

    public static boolean isCellular(int type) {
        return type == 8 || type == 12 || type == 14 || type == 15;
    }

    public static boolean isQRCodeSetup(int type) {
        return type == 254;
    }

    public static boolean isRelayProduct(int type) {
        return type == 1 || type == 9 || type == 5 || type == 13 || type == 8 || type == 12 || type == 15
                || type == 14 || type == 6 || type == 16 || type == 17 || type == 19 || type == 20;
    }

    /**
     * Same set as isBluetooth() plus 3618.
     */
    public static boolean isBluetooth(int type) {
        switch (type) {
            case 1:
            case 9:
            case 18:
            case 67:
            case 242:
            case 250:
                return false;
            case 6:
            case 5:
            case 8:
            case 16:
            case 17:
            case 48:
            case 19:
            case 20:
            case 13:
            case 12:
            case 14:
            case 15:
            case 29:
            case 30:
            case 21:
            case 25:
            case 26:
            case 46:
            case 33:
            case 47:
            case 55:
            case 34:
            case 66:
            case 38:
            case 71:
            case 79:
            case 82:
            case 98:
            case 162:
            case 102://lr ag
            case 110://lr ag us
            case 116://lr ms
            case 117:
            case 124://lr ms us
            case 126:
            case 148:
            case 151:
            case 214:
            case 222:
            case 178:
            case 230:
            case 226:
            case 238://lr ip us
            case 3618://bl kr 2
                return true;
            default:
                return false;
        }
    }

    /**
     * Private, used by the isWifiAndHttp family. Unlike isWifi(), it returns true for the cellular
     * relay types 8, 12, 14 and 15. As in the instance version, 16, 17, 19 and 20 still match even
     * though they follow default.
     */
    private static boolean isWifi(int type) {
        switch (type) {
            case 1:
            case 5:
            case 6:
            case 8:
            case 9:
            case 12:
            case 13:
            case 14:
            case 15:
            case 18:
            case 25:
            case 29:
            case 30:
            case 33:
            case 47:
            case 48:
            case 67:
            case 71:
            case 79:
            case 222:
            case 117:
            case 126:
            case 214:
            case 238://lr ip us
            case 230:
            case 116://lr ms
            case 124://lr ms us
            case 102://lr ag
            case 110://lr ag us
            case 38:
            case 46:
            case 21:
            case 148:
            case 162:
            case 151:
            case 242:
            case 250:
                return true;
            case 55:
            case 26:
            case 34:
            case 66:
            case 82:
            case 98://blag
            case 178:
            case 226:
            default:
                return false;
            case 16:
            case 17:
            case 19:
            case 20:
                return true;
        }
    }

    /**
     * This method tell if the product with type is capable to receive sms
     *
     * @param type Product type
     * @return true if product is capable to receive sms
     */
    public static boolean typeCanReceiveSMS(int type) {
        return type == 8 || type == 12;
    }


    public static boolean isPressureAnalyzer(int type) {
        return type == 29 || type == 30;
    }

    public boolean needsToWriteDefaultConfigurationWhenPairing() {
        // Always false: the 253 case and default share the same return.
        switch (manufacturerData.getType()) {
            case 253:
            default:
                return false;

        }
    }

    /**
     * Copies server-side identifiers from this product to p: first the remote id, then, for each
     * block both products hold, the input, pool program, irrigation program, lighting line and
     * agricultural program ids, pairwise up to the shorter array. Other fields of p are untouched.
     */
    public void copyRemoteIdentifiersTo(Product p) {
        p.manufacturerData.setIdIJC(manufacturerData.getIdIJC());
        if (inputsData != null && p.inputsData != null) {
            for (int i = 0; i < inputsData.mInputs.length && i < p.inputsData.mInputs.length; i++) {
                p.inputsData.mInputs[i].setId(inputsData.mInputs[i].getId());
            }
        }
        if (poolProgramming != null && p.poolProgramming != null) {
            for (int i = 0; i < poolProgramming.mPrograms.length && i < p.poolProgramming.mPrograms.length; i++) {
                p.poolProgramming.mPrograms[i].mId = poolProgramming.mPrograms[i].mId;
            }
        }
        if (irrigationData != null && p.irrigationData != null) {
            for (int i = 0; i < irrigationData.mPrograms.length && i < p.irrigationData.mPrograms.length; i++) {
                p.irrigationData.mPrograms[i].setId(irrigationData.mPrograms[i].getId());
            }
        }
        if (lightingData != null && p.lightingData != null) {
            for (int i = 0; i < lightingData.mLines.length && i < p.lightingData.mLines.length; i++) {
                p.lightingData.mLines[i].setId(lightingData.mLines[i].getId());
            }
        }
        if (agriculturalData != null && p.agriculturalData != null) {
            for (int i = 0; i < agriculturalData.mPrograms.length && i < p.agriculturalData.mPrograms.length; i++) {
                p.agriculturalData.mPrograms[i].setId(agriculturalData.mPrograms[i].getId());
            }
        }
    }

    public static String getPlatformType(int manufacturerType) {
        // Static mapping from type to platform string, empty for unknown types. Pool family cases
        // add -us through isUSProductType, so 29 gives lr-pr and 30 gives lr-pr-us, while 21, 25,
        // 33, 47, 48 and 55 get no suffix.
        switch (manufacturerType) {
            case 1:
                return "wf-mb";
            case 5:
                return "lr-mb";
            case 6:
                return "lr-bst-compact";
            case 8:
                return "lr-bst-outdoor";
            case 9:
                return "wf-mb-us";
            case 16:
                return "lr-mb-10";
            case 17:
                return "lr-mb-10-us";
            case 19:
                return "lr-mb-30";
            case 20:
                return "lr-mb-30-us";
            case 13:
                return "lr-mb-us";
            case 12:
                return "lr-bst-outdoor-us";
            case 18:
                return "wf-is";
            case 14:
                return "lr-bst-autonomous-us";
            case 15:
                return "lr-bst-autonomous";
            case 29:
            case 30:
                return "lr-pr" + (isUSProductType(manufacturerType) ? "-us" : "");
            case 21:
                return "lr-pc" + (isUSProductType(manufacturerType) ? "-us" : "");
            case 48:
                return "lr-pc-vs" + (isUSProductType(manufacturerType) ? "-us" : "");
            case 47:
                return "lr-pg2" + (isUSProductType(manufacturerType) ? "-us" : "");
            case 25:
                return "lr-pg" + (isUSProductType(manufacturerType) ? "-us" : "");
            case 33:
                return "lr-pb-lt" + (isUSProductType(manufacturerType) ? "-us" : "");
            case 55:
                return "lr-ps-wan" + (isUSProductType(manufacturerType) ? "-us" : "");
            case 34:
                return "bl-is";
            case 66:
                return "bl-ol";
            case 67:
                return "wf-ol";
            case 82:
                return "bl-nr";
            case 98:
                return "bl-ag";
            case 38:
                return "lr-is";
            case 46:
                return "lr-is-us";
            case 71:
                return "lr-ol";
            case 79:
                return "lr-ol-us";
            case 26:
                return "lr-ip-wan";
            case 116:
                return "lr-ms";
            case 124:
                return "lr-ms-us";
            case 117:
                return "lr-fl";
            case 126:
                return "lr-fl-us";
            case 148:
                return "lr-mas";
            case 102:
                return "lr-ag";
            case 110:
                return "lr-ag-us";
            case 242:
                return "wf-ip";
            case 250:
                return "wf-ip-us";
            case 214:
                return "lr-ip-fl";
            case 222:
                return "lr-ip-fl-us";
            case 226:
                return "bl-ip";
            case 230:
                return "lr-ip";
            case 238:
                return "lr-ip-us";
            case 162:
                return "smart-is";
            case 178:
                return "joro";
            case 253:
                return "ipx";
            case 151:
                return "lr-mpc";
            default:
                return "";
        }
    }

    /**
     * Radio link grade returned by getLoraStatus; never means that no radio exchange has been
     * recorded.
     */
    public enum LoraStatus {
        never,
        good,
        average,
        bad;

        public Drawable getImage() {
            // Each of the four constants has its own drawable, so the result is non-null for any
            // constant the resources provide.
            Drawable result = null;
            switch (this) {
                case never:
                    result = ContextCompat.getDrawable(App.getInstance(), R.drawable.lora_status_none);
                    break;
                case good:
                    result = ContextCompat.getDrawable(App.getInstance(), R.drawable.lora_status_good);
                    break;
                case average:
                    result = ContextCompat.getDrawable(App.getInstance(), R.drawable.lora_status_average);
                    break;
                case bad:
                    result = ContextCompat.getDrawable(App.getInstance(), R.drawable.lora_status_bad);
                    break;
            }
            return result;
        }
    }

    /**
     * Catalogue groups used for product selection. getTypes lists each group's type codes, often a
     * pair in which isUSProductType marks one member.
     */
    public enum ProductCategory {
        wfmb,
        lrmb,
        lrmb10,
        bst,
        bstAutonomous,
        wfis,
        lrmb30,
        lripwan,
        blis,
        lris,
        blol,
        lrol,
        blnr,
        blag,
        lrag,
        lrms,
        lrfl,
        smartis,
        joro,
        lripfl,
        blip,
        blipV2,
        lrip,
        wfip,
        wfol,
        taggy,
        lrmas,
        lrpc,
        lrpr,
        lrpg,
        lrpblt,
        lrpswan,
        sweelerRobot;

        public String getDisplayName() {
            // Fixed labels for most constants; the pool family and robot categories read localized
            // strings from the app resources. Every constant has a case, so none returns the empty
            // default.
            String result = "";
            switch (this) {
                case wfmb:
                    result = "WF-MB";
                    break;
                case lrmb:
                    result = "LR-MB";
                    break;
                case lrmb10:
                    result = "LR-MB-10";
                    break;
                case lrmb30:
                    result = "LR-MB-30";
                    break;
                case bst:
                    result = "LR-BST";
                    break;
                case bstAutonomous:
                    result = "LR-BST-Autonome";
                    break;
                case wfis:
                    result = "WF-IS";
                    break;
                case lris:
                    result = "LR-IS";
                    break;
                case blis:
                    result = "BL-IS";
                    break;
                case blnr:
                    result = "BL-NR";
                    break;
                case smartis:
                    result = "SMART-IS";
                    break;
                case joro:
                    result = "WooBee";
                    break;
                case blol:
                    result = "BL-OL";
                    break;
                case wfol:
                    result = "WF-OL";
                    break;
                case lrol:
                    result = "LR-OL";
                    break;
                case lripwan:
                    result = "LR-IP-WAN";
                    break;
                case lrip:
                    result = "LR-IP";
                    break;
                case blip:
                    result = "BL-IP";
                    break;
                case blag:
                    result = "BL-AG";
                    break;
                case lrag:
                    result = "LR-AG";
                    break;
                case wfip:
                    result = "WF-IP";
                    break;
                case lripfl:
                    result = "LR-IP-FL";
                    break;
                case lrms:
                    result = "LR-MS";
                    break;
                case lrfl:
                    result = "LR-FL";
                    break;
                case blipV2:
                    result = "BL-KR V2.0";
                    break;
                case lrmas:
                    result = App.getInstance().getString(R.string.poolSense);
                    break;
                case lrpc:
                    result = App.getInstance().getString(R.string.poolCommand);
                    break;
                case lrpr:
                    result = App.getInstance().getString(R.string.pressureAnalyzer);
                    break;
                case lrpg:
                    result = App.getInstance().getString(R.string.poolGuard);
                    break;
                case lrpblt:
                    result = App.getInstance().getString(R.string.poolBoxLite);
                    break;
                case lrpswan:
                    result = App.getInstance().getString(R.string.poolSense) + " WAN";
                    break;
                case taggy:
                    result = "TAGGY";
                    break;
                case sweelerRobot:
                    result = App.getInstance().getString(R.string.sweelerRobot);
                    break;
            }
            return result;
        }

        public ArrayList<Integer> getTypes() {
            // Returns a new list on each call. blipV2 maps to 3618, which among the type
            // predicates only the static isBluetooth(int) lists. lrpg groups 25 with 47, and lrpc
            // groups 21 with 48.
            ArrayList<Integer> result = new ArrayList<Integer>();
            switch (this) {
                case wfmb:
                    result.add(1);
                    result.add(9);
                    break;
                case lrmb:
                    result.add(5);
                    result.add(13);
                    break;
                case lrmb10:
                    result.add(16);
                    result.add(17);
                    break;
                case lrmb30:
                    result.add(19);
                    result.add(20);
                    break;
                case bst:
                    result.add(8);
                    result.add(12);
                    break;
                case bstAutonomous:
                    result.add(15);
                    result.add(14);
                    break;
                case wfis:
                    result.add(18);
                    break;
                case lris:
                    result.add(38);
                    result.add(46);
                    break;
                case lripwan:
                    result.add(26);
                    break;
                case blis:
                    result.add(34);
                    break;
                case blnr:
                    result.add(82);
                    break;
                case blol:
                    result.add(66);
                    break;
                case wfol:
                    result.add(67);
                    break;
                case joro:
                    result.add(178);
                    break;
                case smartis:
                    result.add(162);
                    break;
                case lrol:
                    result.add(71);
                    result.add(79);
                    break;
                case lrip:
                    result.add(230);
                    result.add(238);
                    break;
                case wfip:
                    result.add(242);
                    result.add(250);
                    break;
                case blip:
                    result.add(226);
                    break;
                case blag:
                    result.add(98);
                    break;
                case lrag:
                    result.add(102);
                    result.add(110);
                    break;
                case lrms:
                    result.add(116);
                    result.add(124);
                    break;
                case lrfl:
                    result.add(117);
                    result.add(126);
                    break;
                case lripfl:
                    result.add(214);
                    result.add(222);
                    break;
                case lrpc:
                    result.add(21);
                    result.add(48);
                    break;
                case lrmas:
                    result.add(148);
                    break;
                case lrpr:
                    result.add(29);
                    result.add(30);
                    break;
                case lrpg:
                    result.add(25);
                    result.add(47);
                    break;
                case lrpblt:
                    result.add(33);
                    break;
                case lrpswan:
                    result.add(55);
                    break;
                case taggy:
                    result.add(254);
                    break;
                case sweelerRobot:
                    result.add(253);
                    break;
                case blipV2:
                    result.add(3618);
                    break;
            }
            return result;
        }

        public Drawable getPicture(boolean mini) {
            // Returns null for lrmas, lrpc, lrpr, lrpg, lrpblt, lrpswan and sweelerRobot, which
            // have no case. blipV2 has its own picture, while lrmb, lrmb10 and lrmb30 share one.
            Drawable result = null;
            switch (this) {
                case wfmb:
                    result = ContextCompat.getDrawable(App.getInstance(), mini ? R.drawable.wf_mb_small : R.drawable.wf_mb_photo);
                    break;
                case lrmb:
                    result = ContextCompat.getDrawable(App.getInstance(), mini ? R.drawable.lr_mb_small : R.drawable.lr_mb_photo);
                    break;
                case lrmb10:
                    result = ContextCompat.getDrawable(App.getInstance(), mini ? R.drawable.lr_mb_small : R.drawable.lr_mb_photo);
                    break;
                case bst:
                    result = ContextCompat.getDrawable(App.getInstance(), mini ? R.drawable.lr_bst_25_small : R.drawable.lr_bst_25_photo);
                    break;
                case bstAutonomous:
                    result = ContextCompat.getDrawable(App.getInstance(), mini ? R.drawable.lr_bst_25_small : R.drawable.lr_bst_25_photo);
                    break;
                case wfis:
                    result = ContextCompat.getDrawable(App.getInstance(), mini ? R.drawable.wf_is_small : R.drawable.wf_is_photo);
                    break;
                case lrmb30:
                    result = ContextCompat.getDrawable(App.getInstance(), mini ? R.drawable.lr_mb_small : R.drawable.lr_mb_photo);
                    break;
                case lripwan:
                    result = ContextCompat.getDrawable(App.getInstance(), mini ? R.drawable.lr_ip_wan_small : R.drawable.lr_ip_wan_photo);
                    break;
                case blis:
                    result = ContextCompat.getDrawable(App.getInstance(), mini ? R.drawable.bl_is_small : R.drawable.bl_is_photo);
                    break;
                case lris:
                    result = ContextCompat.getDrawable(App.getInstance(), mini ? R.drawable.lr_is_small : R.drawable.lr_is_photo);
                    break;
                case blnr:
                    result = ContextCompat.getDrawable(App.getInstance(), mini ? R.drawable.bl_nr_small : R.drawable.bl_nr_photo);
                    break;
                case blol:
                    result = ContextCompat.getDrawable(App.getInstance(), mini ? R.drawable.bl_ol_small : R.drawable.bl_ol_photo);
                    break;
                case wfol:
                    result = ContextCompat.getDrawable(App.getInstance(), mini ? R.drawable.wf_ol_small : R.drawable.wf_ol_photo);
                    break;
                case smartis:
                    result = ContextCompat.getDrawable(App.getInstance(), mini ? R.drawable.smart_is_small : R.drawable.smart_is_photo);
                    break;
                case joro:
                    result = ContextCompat.getDrawable(App.getInstance(), mini ? R.drawable.joro_small : R.drawable.joro_photo);
                    break;
                case lrol:
                    result = ContextCompat.getDrawable(App.getInstance(), mini ? R.drawable.lr_ol_small : R.drawable.lr_ol_photo);
                    break;
                case lrip:
                    result = ContextCompat.getDrawable(App.getInstance(), mini ? R.drawable.lr_ip_small : R.drawable.lr_ip_photo);
                    break;
                case blip:
                    result = ContextCompat.getDrawable(App.getInstance(), mini ? R.drawable.bl_ip_small : R.drawable.bl_ip_photo);
                    break;
                case blipV2:
                    result = ContextCompat.getDrawable(App.getInstance(), mini ? R.drawable.bl_ip_2_small : R.drawable.bl_ip_2_photo);
                    break;
                case wfip:
                    result = ContextCompat.getDrawable(App.getInstance(), mini ? R.drawable.wf_ip_small : R.drawable.wf_ip_photo);
                    break;
                case blag:
                    result = ContextCompat.getDrawable(App.getInstance(), mini ? R.drawable.bl_ag_small : R.drawable.bl_ag_photo);
                    break;
                case lrag:
                    result = ContextCompat.getDrawable(App.getInstance(), mini ? R.drawable.lr_ag_small : R.drawable.lr_ag_photo);
                    break;
                case lripfl:
                    result = ContextCompat.getDrawable(App.getInstance(), mini ? R.drawable.lr_ip_fl_small : R.drawable.lr_ip_fl_photo);
                    break;
                case lrms:
                    result = ContextCompat.getDrawable(App.getInstance(), mini ? R.drawable.lr_ms_small : R.drawable.lr_ms_photo);
                    break;
                case lrfl:
                    result = ContextCompat.getDrawable(App.getInstance(), mini ? R.drawable.lr_fl_small : R.drawable.lr_fl_photo);
                    break;
                case taggy:
                    result = ContextCompat.getDrawable(App.getInstance(), mini ? R.drawable.taggy_small : R.drawable.taggy_photo);
                    break;
            }
            return result;
        }
    }
}
