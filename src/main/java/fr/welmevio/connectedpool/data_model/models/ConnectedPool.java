/*
 * Models a pool as a DeviceGroup: it holds pool settings as enums and numbers, the latest chlorine
 * reading and several JSON blocks, and finds its member products by role. Settings arrive through
 * jsonDecode, which reads the key constants, or jsonIJCDecode, which reads mostly literal keys and
 * accepts other shapes for chlorine rate and temperature. They leave through jsonEncode and
 * jsonIJCEncode, and each of the four runs the superclass version first. Each enum keeps a wire
 * string for JSON and a localized label from toString, and falls back to Undefined on unknown
 * input. The value 2147483647 marks an unset reading throughout.
 */
package fr.welmevio.connectedpool.data_model.models;

import android.graphics.Color;

import androidx.core.content.ContextCompat;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Role lookups such as getPoolSensor rescan getProducts on every call and return a match found in
 * that pass. Nothing is cached between calls, so methods that call a lookup several times, like
 * isDataAvailable, repeat the scan.
 */
public class ConnectedPool extends DeviceGroup{
    //region ENUMS
    public enum InstallationType {
        /**
         * The wire string passed to each constant, not name(), is what the encoders write and
         * fromStringValue matches. Renaming a constant therefore keeps the JSON format, but
         * changing its string breaks reading stored data.
         */
        Undefined("undefined"),
        Indoor("indoor"),
        Outdoor("outdoor");
        private String stringValue;
        InstallationType(String stringValue) {
            this.stringValue = stringValue;
        }

        /**
         * Labels come from the App singleton's string resources at call time, so the result
         * follows the current locale and needs App.getInstance() to be ready; that is why the
         * encoders use stringValue and never toString.
         */
        public String toString(){
            String str = "";
            if(this == Undefined){
                str = App.getInstance().getString(R.string.undefined);
            }else if(this == Indoor){
                str = App.getInstance().getString(R.string.indoor);
            }else if(this == Outdoor){
                str = App.getInstance().getString(R.string.outdoor);
            }
            return str;
        }

        /**
         * Matching is exact and case-sensitive: "outdoor" gives Outdoor, while "Outdoor", an
         * unknown word or null (equals(null) is false) all give Undefined. Decoding therefore
         * never fails on a bad value, but it loses the value.
         */
        public static InstallationType fromStringValue(String s) {
            for (InstallationType a : InstallationType.values()) {
                if (a.stringValue.equals(s)) {
                    return a;
                }
            }
            // return unknown if no value in enum
            return InstallationType.Undefined;
        }
    }
    /**
     * The cartridge sub-kinds from CartridgeFcs to CartridgeOther each keep their own wire string,
     * even where their labels coincide.
     */
    public enum FilteringType {
        Undefined("undefined"),
        Cartridge("cartridge"),
        Sand("sand"),
        FilterGlass("filterGlass"),
        Zeolite("zeolite"),
        Diatom("diatom"),
        Other("other"),
        CartridgeFcs("cartridgeFcs"),
        CartridgeFcsEcoR("cartridgeFcsEcoR"),
        CartridgeEscawat("cartridgeEscawat"),
        CartridgeEscatop("cartridgeEscatop"),
        CartridgeEscaform("cartridgeEscaform"),
        CartridgeOther("cartridgeOther");



        private String stringValue;
        FilteringType(String stringValue) {
            this.stringValue = stringValue;
        }

        public String toString(){
            String str = "";
            if(this == Undefined){
                str = App.getInstance().getString(R.string.undefined);
            }else if(this == Cartridge){
                str = App.getInstance().getString(R.string.cartridge);
            }else if(this == Sand){
                str = App.getInstance().getString(R.string.sand);
            }else if(this == FilterGlass){
                str = App.getInstance().getString(R.string.filterGlass);
            }else if(this == Zeolite){
                str = App.getInstance().getString(R.string.zeolite);
            }else if(this == Diatom){
                str = App.getInstance().getString(R.string.diatom);
            }else if(this == Other){
                str = App.getInstance().getString(R.string.other);
            }else if (this == CartridgeFcs){
                str = "Filwat";
            }else if (this == CartridgeFcsEcoR){
                str = "Filwat Eco•R";
            }else if (this == CartridgeEscawat){
                str= "Escawat";
            }else if (this == CartridgeEscatop){
                str= "Escatop";
            }else if (this == CartridgeEscaform){
                str= "Escaform";
            }else if(this == CartridgeOther){
                str = App.getInstance().getString(R.string.cartridge);
            }
            return str;
        }

        public static FilteringType fromStringValue(String s) {
            for (FilteringType a : FilteringType.values()) {
                if (a.stringValue.equals(s)) {
                    return a;
                }
            }
            // return unknown if no value in enum
            return FilteringType.Undefined;
        }
    }
    public enum CoverType {
        Undefined("undefined"),
        None("none"),
        BubbleCover("bubbleCover"),
        NetCover("netCover"),
        BarCover("barCover"),
        Shed("shed"),
        /**
         * The constant name differs from its wire string: RollingCover is stored as
         * "rollingShutter", so valueOf on the JSON text would not find it.
         */
        RollingCover("rollingShutter"),
        SafetyNet("safetyNet");
        private String stringValue;
        CoverType(String stringValue) {
            this.stringValue = stringValue;
        }

        public String toString(){
            String str = "";
            if(this == Undefined){
                str = App.getInstance().getString(R.string.undefined);
            }else if(this == None){
                str = App.getInstance().getString(R.string.none);
            }else if(this == BubbleCover){
                str = App.getInstance().getString(R.string.bubbleCover);
            }else if(this == NetCover){
                str = App.getInstance().getString(R.string.netCover);
            }else if(this == BarCover){
                str = App.getInstance().getString(R.string.barCover);
            }else if(this == Shed){
                str = App.getInstance().getString(R.string.shed);
            }else if(this == RollingCover){
                str = App.getInstance().getString(R.string.rollingCover);
            }else if (this == SafetyNet){
                str= App.getInstance().getString(R.string.safetyNet);
            }
            return str;
        }

        public static CoverType fromStringValue(String s) {
            for (CoverType a : CoverType.values()) {
                if (a.stringValue.equals(s)) {
                    return a;
                }
            }
            // return unknown if no value in enum
            return CoverType.Undefined;
        }
    }
    /**
     * The switch in toString has a case for each of the fifteen constants, so str is never left
     * empty for them; a new constant needs its own case, or its label will be the empty string.
     */
    public enum WaterTreatmentType {
        Undefined("undefined"),
        Manual("manual"),
        AutomaticDosing("automaticDosing"),
        Electrolysis("electrolysis"),
        Chlorine("chlorine"),
        ChlorineStabilizedTablet("chlorineStabilizedTablet"),
        ChlorineUnstabilizedTablet("chlorineUnstabilizedTablet"),
        ChlorineStabilizedLiquid("chlorineStabilizedLiquid"),
        ChlorineUnstabilizedLiquid("chlorineUnstabilizedLiquid"),
        Brome("brome"),
        Ultraviolet("ultraviolet"),
        ChlorineEasyPool2("chlorineEasyPool2"),
        ChlorineEasyQuattro("chlorineEasyQuattro"),
        Salt("salt"),
        Other("other");
        private String stringValue;
        WaterTreatmentType(String stringValue) {
            this.stringValue = stringValue;
        }

        public String toString(){
            String str = "";
            switch (this) {
                case Undefined:
                    str = App.getInstance().getString(R.string.undefined);
                    break;
                case Manual:
                    str = App.getInstance().getString(R.string.manual);
                    break;
                case AutomaticDosing:
                    str = App.getInstance().getString(R.string.automaticDosing);
                    break;
                case Electrolysis:
                    str = App.getInstance().getString(R.string.electrolysis);
                    break;
                case Chlorine:
                    str = App.getInstance().getString(R.string.chlorine);

                    break;
                case ChlorineStabilizedTablet:
                    str = App.getInstance().getString(R.string.stabilizedChlorineTablet);
                    break;
                case ChlorineUnstabilizedTablet:
                    str = App.getInstance().getString(R.string.unstabilizedChlorineTablet);
                    break;
                case ChlorineStabilizedLiquid:
                    str = App.getInstance().getString(R.string.stabilizedLiquidChlorine);
                    break;
                case ChlorineUnstabilizedLiquid:
                    str = App.getInstance().getString(R.string.unstabilizedLiquidChlorine);
                    break;
                case Brome:
                    str = App.getInstance().getString(R.string.brome);
                    break;
                case Ultraviolet:
                    str = App.getInstance().getString(R.string.ultraviolet);
                    break;
                case ChlorineEasyPool2:
                    str = App.getInstance().getString(R.string.easyPool2);
                    break;
                case ChlorineEasyQuattro:
                    str = App.getInstance().getString(R.string.easyQuattro);
                    break;
                case Salt:
                    str = App.getInstance().getString(R.string.salt);
                    break;
                case Other:
                    str = App.getInstance().getString(R.string.other);
                    break;
            }
            return str;
        }

        public static WaterTreatmentType fromStringValue(String s) {
            for (WaterTreatmentType a : WaterTreatmentType.values()) {
                if (a.stringValue.equals(s)) {
                    return a;
                }
            }
            // return unknown if no value in enum
            return WaterTreatmentType.Undefined;
        }
    }
    /**
     * PHRegulationMode and ChlorineRegulationMode share the same wire strings and labels but are
     * separate types, so each one decodes independently from its own key.
     */
    public enum PHRegulationMode {
        Undefined("undefined"),
        Manual("manual"),
        Automatic("automatic");
        private String stringValue;
        PHRegulationMode(String stringValue) {
            this.stringValue = stringValue;
        }

        public String toString(){
            String str = "";
            if(this == Undefined){
                str = App.getInstance().getString(R.string.undefined);
            }else if(this == Manual){
                str = App.getInstance().getString(R.string.manual);
            }else if(this == Automatic){
                str = App.getInstance().getString(R.string.automatic);
            }
            return str;
        }

        public static PHRegulationMode fromStringValue(String s) {
            for (PHRegulationMode a : PHRegulationMode.values()) {
                if (a.stringValue.equals(s)) {
                    return a;
                }
            }
            // return unknown if no value in enum
            return PHRegulationMode.Undefined;
        }
    }
    public enum ChlorineRegulationMode {
        Undefined("undefined"),
        Manual("manual"),
        Automatic("automatic");
        private String stringValue;
        ChlorineRegulationMode(String stringValue) {
            this.stringValue = stringValue;
        }

        public String toString(){
            String str = "";
            if(this == Undefined){
                str = App.getInstance().getString(R.string.undefined);
            }else if(this == Manual){
                str = App.getInstance().getString(R.string.manual);
            }else if(this == Automatic){
                str = App.getInstance().getString(R.string.automatic);
            }
            return str;
        }

        public static ChlorineRegulationMode fromStringValue(String s) {
            for (ChlorineRegulationMode a : ChlorineRegulationMode.values()) {
                if (a.stringValue.equals(s)) {
                    return a;
                }
            }
            // return unknown if no value in enum
            return ChlorineRegulationMode.Undefined;
        }
    }
    public enum HeatingSystemType {
        Undefined("undefined"),
        None("none"),
        /**
         * Stored as "heatPump", not as the constant name.
         */
        Heat_Pump("heatPump"),
        Heater("heater"),
        Solae("solae"),
        /**
         * This Shed is a separate constant from CoverType.Shed, even though both use the wire
         * string "shed"; which enum applies depends only on the key being decoded.
         */
        Shed("shed"),
        Other("other");
        private String stringValue;
        HeatingSystemType(String stringValue) {
            this.stringValue = stringValue;
        }

        public String toString(){
            String str = "";
            if(this == Undefined){
                str = App.getInstance().getString(R.string.undefined);
            }else if(this == None){
                str = App.getInstance().getString(R.string.none);
            }else if(this == Heat_Pump){
                str = App.getInstance().getString(R.string.heatPump);
            }else if(this == Heater){
                str = App.getInstance().getString(R.string.heater);
            }else if(this == Solae){
                str = App.getInstance().getString(R.string.solae);
            }else if(this == Shed){
                str = App.getInstance().getString(R.string.shed);
            }else if(this == Other){
                str = App.getInstance().getString(R.string.other);
            }

            return str;
        }

        public static HeatingSystemType fromStringValue(String s) {
            for (HeatingSystemType a : HeatingSystemType.values()) {
                if (a.stringValue.equals(s)) {
                    return a;
                }
            }
            // return unknown if no value in enum
            return HeatingSystemType.Undefined;
        }
    }
    //endregion

    //region ENCODING & DECODING KEYS
    public static final String JSON_CTES_INSTALLATIONTYPE                       = "installationType";
    /**
     * jsonEncode and jsonDecode use these constants. The IJC methods spell most of the same keys
     * as literals and use only the notifications, customPhoto and chlorine assistant constants, so
     * changing a value here does not change the rest of the IJC format.
     */
    public static final String JSON_CTES_VOLUME                                 = "volume";
    public static final String JSON_CTES_CYANURIC_ACID_RATE                     = "cyanuricAcidRate";
    public static final String JSON_CTES_FILTERINGTYPE                          = "filteringType";
    /**
     * The constant's name says protection, but its value is "coverType", the same key the IJC
     * methods write for the cover.
     */
    public static final String JSON_CTES_PROTECTIONTYPE                         = "coverType";
    public static final String JSON_CTES_WATERTREATMENTTYPE                     = "waterTreatmentType";
    public static final String JSON_CTES_PHREGULATIONMODE                       = "phRegulationMode";
    public static final String JSON_CTES_CLREGULATIONMODE                       = "chlorineRegulationMode";
    public static final String JSON_CTES_HEATINGSYSTEMTYPE                      = "heatingSystemType";
    public static final String JSON_CTES_POOL_MODEL                             = "model";
    /**
     * Both decoders read this key, but neither encoder writes it, so the chlorine rate does not
     * survive an encode and decode round trip.
     */
    public static final String JSON_CTES_CHLORINERATE                           = "chlorineRate";
    /**
     * Read only by jsonIJCDecode.
     */
    public static final String JSON_CTES_NOTIFICATIONS                          = "notifications";
    public static final String JSON_CTES_CHLORINE_REGULAR_TREATMENT_ASSISTANT   = "chlorineRegularTreatmentAssistant";
    public static final String JSON_CTES_CUSTOM_PHOTO                           = "customPhoto";
    //endregion

    public static int UNDEFINED_CYANURIC_ACID_RATE = -1;
    /**
     * Both markers are -1 and are compared against float fields; -1 widens to -1.0f exactly, so
     * the equality test in jsonIJCEncode matches.
     */
    public static int UNDEFINED_VOLUME = -1;

    //region MEMBERS
    private InstallationType installationType                           = InstallationType.Undefined;
    /**
     * Volume and cyanuric acid rate stay at the -1 markers until a decoder or setter supplies a
     * value; jsonEncode writes -1 as it is.
     */
    private float volume                                                = ConnectedPool.UNDEFINED_VOLUME;
    private float cyanuricAcidRate                                      = ConnectedPool.UNDEFINED_CYANURIC_ACID_RATE;
    private String poolModel                                            = "";
    private FilteringType filteringType                                 = FilteringType.Undefined;
    private CoverType coverType                                         = CoverType.Undefined;
    private WaterTreatmentType waterTreatmentType                       = WaterTreatmentType.Undefined;
    private PHRegulationMode pHRegulationMode                           = PHRegulationMode.Undefined;
    /**
     * Unlike the other settings, chlorine regulation starts as Manual rather than Undefined, so a
     * pool whose JSON lacks this key reports Manual.
     */
    private ConnectedPool.ChlorineRegulationMode chlorineRegulationMode = ChlorineRegulationMode.Manual;
    private ConnectedPool.HeatingSystemType heatingSystemType           = HeatingSystemType.Undefined;
    /**
     * Set only through its setter in this class; showCorrectionProtocolAction treats any non-null
     * object here as a reason to offer the action.
     */
    private JSONObject waterChemistryCorrectionProtocol                 = null;
    // 2147483647 marks an undefined value
    private float chlorineRate                                          = 2147483647f;
    /**
     * Like the correction protocol, this is set only by its setter here, and
     * showCorrectionProtocolAction reads it as the last reason to offer the action.
     */
    private JSONObject waterState                                       = null;
    /**
     * Must stay non-null, because showCorrectionProtocolAction calls isEmpty on it; a non-empty
     * value alone is enough to offer the action.
     */
    private String protocolDelayDate                                    = "";
    /**
     * Filled by jsonIJCDecode, which sets it to null when the key is absent.
     */
    private JSONObject notifications                                    = null;
    /**
     * Null means no custom photo; both decoders map a JSON null to null here.
     */
    private String customPhotoUrl                                     = null;
    private JSONObject chlorineRegularTreatmentAssistantJson =  null;
    /**
     * Set only by jsonIJCDecode; copyFieldsTo does not copy it and neither encoder writes it. The
     * value 2147483647 means no temperature was given.
     */
    public double maxDailyTemperature                                   = 2147483647d;
    //endregion

    //region GETTERS and SETTERS
        public InstallationType getInstallationType() {return installationType;}
        /**
         * Setters store values as given, without checks. Callers must pass non-null enums, because
         * both encoders read stringValue from each of them.
         */
        public void setInstallationType(InstallationType installationType) {this.installationType = installationType;}

        public float getVolume() {return volume;}
        public void setVolume(float volume) {this.volume = volume;}

        public float getCyanuricAcidRate() {return cyanuricAcidRate;}
        public void setCyanuricAcidRate(float cyanuricAcidRate) {this.cyanuricAcidRate = cyanuricAcidRate;}

        public FilteringType getFilteringType() {return filteringType;}
        public void setFilteringType(FilteringType filteringType) {this.filteringType = filteringType;}

        public CoverType getCoverType() {return coverType;}
        public void setCoverType(CoverType coverType) {this.coverType = coverType;}

        public WaterTreatmentType getWaterTreatmentType() {
            return waterTreatmentType;
        }

        public void setWaterTreatmentType(WaterTreatmentType waterTreatmentType) {
            this.waterTreatmentType = waterTreatmentType;
        }

        public PHRegulationMode getpHRegulationMode() {
            return pHRegulationMode;
        }

        public void setpHRegulationMode(PHRegulationMode pHRegulationMode) {
            this.pHRegulationMode = pHRegulationMode;
        }

        public ChlorineRegulationMode getChlorineRegulationMode() {
            return chlorineRegulationMode;
        }

        public void setChlorineRegulationMode(ChlorineRegulationMode chlorineRegulationMode) {
            this.chlorineRegulationMode = chlorineRegulationMode;
        }

        public HeatingSystemType getHeatingSystemType() {
            return heatingSystemType;
        }

        public void setHeatingSystemType(HeatingSystemType heatingSystemType) {
            this.heatingSystemType = heatingSystemType;
        }

        public String getPoolModel() {
            return poolModel;
        }

        public void setPoolModel(String poolModel) {this.poolModel = poolModel;}

        /**
         * JSON getters return the stored object itself, so changes made through the result change
         * this pool's state.
         */
        public JSONObject getWaterChemistryCorrectionProtocol() {return this.waterChemistryCorrectionProtocol;}

        public void setWaterChemistryCorrectionProtocol(JSONObject waterChemistryCorrectionProtocol) {
            this.waterChemistryCorrectionProtocol = waterChemistryCorrectionProtocol;
        }

        public float getChlorineRate() {
            return chlorineRate;
        }

        public void setChlorineRate(float chlorineRate) {
            this.chlorineRate = chlorineRate;
        }

        /**
         * The sentinel check must come first. 2147483647f is the float form of that number (it
         * rounds to 2^31), and the decoders produce the same float by casting their double
         * default, so == matches an unset rate. That rate is then shown in item_grey instead of
         * being banded as too high.
         */
        public int getChlorineRateColor(){
            int color = ContextCompat.getColor(App.getInstance(), R.color.item_grey);
            if(this.chlorineRate == 2147483647f)
                return color;
            // The rate is rounded to one decimal and then cast to float, which shifts the band
            // edges. Rate 0.25 gives round(2.5)=3, so 0.3, which is the low band. A rounded 0.6
            // becomes 0.60000002 and counts as good. A rounded 1.2 becomes 1.20000005, which is
            // above 1.2 and counts as high. A rounded 1.8 becomes 1.79999995, which stays high,
            // not too high.
            double roundedChlorineRate = (float) (Math.round(chlorineRate * 10d) / 10d);
            if(roundedChlorineRate < 0.3){
                color = Color.BLUE; // Too low
            }else if(roundedChlorineRate < 0.6){
                color = 0xFF00AAFF; // Low
            }else if(roundedChlorineRate > 1.8){
                color = Color.RED; // Too high
            }else if(roundedChlorineRate > 1.2){
                color = 0xFFFFAA00; // High
            }else{
                color = Color.GREEN; // good
            }
            return color;
        }

        /**
         * Uses the same bands and rounding as getChlorineRateColor, so both must change together
         * to keep the text and the color matching; an unset rate gives an empty string.
         */
        public String getChlorineRateStatusText(){
            String  statusText = "";
            if(this.chlorineRate == 2147483647f)
                return statusText;
            double roundedChlorineRate = (float) (Math.round(chlorineRate * 10d) / 10d);
            if(roundedChlorineRate < 0.3){
                statusText = App.getInstance().getString(R.string.tooLow);
            }else if(roundedChlorineRate < 0.6){
                statusText = App.getInstance().getString(R.string.low);
            }else if(roundedChlorineRate > 1.8){
                statusText = App.getInstance().getString(R.string.tooHigh);
            }else if(roundedChlorineRate > 1.2){
                statusText = App.getInstance().getString(R.string.high);
            }else{
                statusText = App.getInstance().getString(R.string.good);
            }
            return statusText;
        }

        public JSONObject getWaterState(){
            return waterState;
        }

        public void setWaterState(JSONObject waterState) {this.waterState = waterState;}

        public String getProtocolDelayDate() { return protocolDelayDate;}

        public void setProtocolDelayDate(String protocolDelayDate) { this.protocolDelayDate = protocolDelayDate; }

        public JSONObject getNotifications() { return notifications; }

        public void setNotifications(JSONObject notifications) { this.notifications = notifications; }

        public String getCustomPhotoUrl() {
            return customPhotoUrl;
        }

        public void setCustomPhotoUrl(String customPhotoUrl) {
            this.customPhotoUrl = customPhotoUrl;
        }

    public JSONObject getChlorineRegularTreatmentAssistantJson() {
        return chlorineRegularTreatmentAssistantJson;
    }

    public void setChlorineRegularTreatmentAssistantJson(JSONObject chlorineRegularTreatmentAssistantJson) { this.chlorineRegularTreatmentAssistantJson = chlorineRegularTreatmentAssistantJson; }
    //endregion

    //region METHODS
    @Override
    public ConnectedPool clone() {
        // Returns a new pool built through JSON rather than Object.clone.
        return clone_2();
    }
    /**
     * Copies the superclass fields, then every setting and reading of this class except
     * protocolDelayDate and maxDailyTemperature, which keep the destination's values. The JSON
     * objects are passed by reference, so both pools then see the same objects.
     */
    public void copyFieldsTo(ConnectedPool destConnectedPool){
        super.copyFieldsTo(destConnectedPool);
        destConnectedPool.setInstallationType(this.installationType);
        destConnectedPool.setVolume(this.volume);
        destConnectedPool.setCyanuricAcidRate(this.cyanuricAcidRate);

        destConnectedPool.setPoolModel(this.poolModel);
        destConnectedPool.setFilteringType(this.filteringType);
        destConnectedPool.setCoverType(this.coverType);
        destConnectedPool.setWaterTreatmentType(this.waterTreatmentType);
        destConnectedPool.setpHRegulationMode(this.pHRegulationMode);
        destConnectedPool.setChlorineRegulationMode(this.chlorineRegulationMode);
        destConnectedPool.setHeatingSystemType(this.heatingSystemType);
        destConnectedPool.setWaterChemistryCorrectionProtocol(this.waterChemistryCorrectionProtocol);
        destConnectedPool.setChlorineRate(this.chlorineRate);
        destConnectedPool.setWaterState(this.waterState);
        destConnectedPool.setNotifications(this.notifications);
        destConnectedPool.setCustomPhotoUrl(this.customPhotoUrl);
        destConnectedPool.setChlorineRegularTreatmentAssistantJson(this.chlorineRegularTreatmentAssistantJson);
    }

    //  check if every device has been added
    public boolean isFullyConfigured(){
        // Needs a non-empty remote identifier plus a gateway, a pool sensor, a pool controller and
        // a pressure analyzer among the products; any missing one gives false.
        boolean isFullyConfigured = false;
            isFullyConfigured = !getRemoteIdentifier().isEmpty() && getGateway() != null && getPoolSensor() != null && getPoolController() != null
                    && getPressureAnalyzer() != null ;
        return isFullyConfigured;
    }

    /**
     * Returns the first relay product in getProducts order, or null if there is none; a later
     * relay product is never returned.
     */
    public Product getGateway(){
        Product pressuGateway = null;
        for(Product p : getProducts()){
            if(p.isRelayProduct()){
                pressuGateway = p;
                break;
            }
        }
        return pressuGateway;
    }

    public Product getPoolSensor(){
        Product pressuSensor = null;
        for(Product p : getProducts()){
            if(p.isPoolSensorProduct()){
                pressuSensor = p;
                break;
            }
        }
        return pressuSensor;
    }

    /**
     * Builds a new list on every call, in product order, of the products whose manufacturer mType
     * is in Product.getLightingTypes(); an empty list means there are none.
     */
    public ArrayList<Product> getLightingProducts(){
        ArrayList<Product> lightingProducts = new ArrayList<>();
        for(Product item : getProducts()){
           if(Product.getLightingTypes().contains(item.manufacturerData.mType)){
               lightingProducts.add(item);
           }
        }
        return lightingProducts;
    }

    /**
     * Removes from the serial-number list the serial of every product currently identified as a
     * pool sensor.
     */
    public void setPoolSensor(Product poolSensor){
        for(Product p : getProducts()){
            if(p.isPoolSensorProduct()){
                getProductsSerialNumbers().remove(p.manufacturerData.getSN());
            }
        }
    }

    // controllers of type 21, 48 or 151 take precedence over any other pool programming product
    public Product getPoolController(){
        // Worked example: with pool programming products of types 5, 48 and 9 in that order, type
        // 5 is kept first, then type 48 breaks the loop and is returned. With only types 5 and 9,
        // no break happens, and the last match, type 9, is returned.
        Product poolController = null;
        for(Product p : getProducts()){
            if(p.isPoolProgrammingProduct()){
                if(p.manufacturerData.getType() == 21 || p.manufacturerData.getType() == 48 ||p.manufacturerData.getType() == 151){
                    poolController = p;
                    break;
                }else{
                    poolController = p;
                }
            }
        }
        return poolController;
    }

    /**
     * Same first-match scan as getGateway, using isPressureAnalyzer; returns null when no product
     * matches.
     */
    public Product getPressureAnalyzer(){
        Product pressureAnalyser = null;
        for(Product p : getProducts()){
            if(p.isPressureAnalyzer()){
                pressureAnalyser = p;
                break;
            }
        }
        return pressureAnalyser;
    }

    /**
     * Same first-match scan, using isSweelerRobotController.
     */
    public Product getSweelerRobotController(){
        Product sweelerRobotController = null;
        for(Product p : getProducts()){
            if(p.isSweelerRobotController()){
                sweelerRobotController = p;
                break;
            }
        }
        return sweelerRobotController;
    }

    /**
     * A null item is ignored. The serial is appended only if it is non-null and not already
     * listed, so adding the same product twice leaves one entry. The product is still handed to
     * DataManager each time, even when its serial is null.
     */
    public void addDevice(Product item){
        if(item != null) {
            if (item.manufacturerData.getSN() != null && !getProductsSerialNumbers().contains(item.manufacturerData.getSN())) {
                getProductsSerialNumbers().add(item.manufacturerData.getSN());
            }
            DataManager.getInstance().addProductToDevicesList(item);
        }
    }

    /**
     * Only removes the serial from this group's list; the product stays in the DataManager devices
     * list that addDevice fills.
     */
    public void removeDevice(Product item){
        if(item.manufacturerData.getSN() != null && getProductsSerialNumbers().contains(item.manufacturerData.getSN())){
            getProductsSerialNumbers().remove(item.manufacturerData.getSN());
        }
    }

    /**
     * Needs a pool sensor whose inputs 0 and 1 both hold values other than 2147483647, plus a set
     * chlorine rate. The sensor's mInputs must have at least two entries, and getPoolSensor
     * rescans the products on each of its three calls.
     */
    public boolean isDataAvailable(){
        if(getPoolSensor() != null){
            if(getPoolSensor().inputsData.mInputs[0].getCalculatedCurrentValue() == 2147483647d){
                return false;
            }
            if(getPoolSensor().inputsData.mInputs[1].getCalculatedCurrentValue() == 2147483647d){
                return false;
            }

            if(getChlorineRate() != 2147483647f){
                return true;
            }else{
                return false;
            }
        }else{
            return false;
        }
    }

    /**
     * Only the listed types can be allowed; types 71 and 79, and any type not listed, give false.
     * Types 29 and 30 need a gateway, types 25, 33, 47 and 148 need a gateway and no pool sensor,
     * type 55 needs only no pool sensor, and type 253 is always allowed.
     */
    public boolean canAddDeviceOfType(int type){
        boolean result = false;
        switch (type) {
            case 29:
            case 30:
                result = getGateway() != null;
                break;
            case 25:
            case 33:
            case 47:
            case 148:
                result = getGateway() != null && getPoolSensor() == null;
                break;
            case 55:
                result = getPoolSensor() == null;
                break;
            case 253:
                result = true;
                break;
            case 71:
            case 79:
                result =  false;
                break;
            // These three types are allowed when there is no controller or when the current one is
            // of another type. With a type 48 controller present, type 21 gives false. With only a
            // type 5 controller, it gives true, and getPoolController would then prefer the new
            // product.
            case 21:
            case 48:
            case 151:
                result =  getPoolController() == null || (getPoolController().manufacturerData.getType() != 21 && getPoolController().manufacturerData.getType() != 151 && getPoolController().manufacturerData.getType() != 48);
                break;
            default:
                result =  false;
                break;
        }
        return result;
    }

    /**
     * Returns true as soon as one type is allowed, so the order of the list does not change the
     * result; an empty list gives false.
     */
    public boolean canAddDeviceOfTypes(ArrayList<Integer> types){
        boolean result = false;
        for (Integer type : types) {
            if(canAddDeviceOfType(type)){
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Writes the superclass fields first, then the settings under the key constants. chlorineRate,
     * notifications, waterState, the correction protocol, protocolDelayDate and
     * maxDailyTemperature are not written. A null customPhotoUrl removes that key, since
     * org.json's put with a null value removes the mapping.
     */
    @Override
    public void jsonEncode(JSONObject dest) {
        super.jsonEncode(dest);

        // One try covers every put. If one put fails, for example on a NaN volume, which org.json
        // rejects, the later keys are skipped and only a stack trace is printed.
        try {
        dest.put(JSON_CTES_INSTALLATIONTYPE,installationType.stringValue);
        dest.put(JSON_CTES_VOLUME,volume);
        dest.put(JSON_CTES_CYANURIC_ACID_RATE,cyanuricAcidRate);
        dest.put(JSON_CTES_FILTERINGTYPE,filteringType.stringValue);
        dest.put(JSON_CTES_PROTECTIONTYPE,coverType.stringValue);
        dest.put(JSON_CTES_WATERTREATMENTTYPE, waterTreatmentType.stringValue);
        dest.put(JSON_CTES_PHREGULATIONMODE, pHRegulationMode.stringValue);
        dest.put(JSON_CTES_CLREGULATIONMODE, chlorineRegulationMode.stringValue);
        dest.put(JSON_CTES_HEATINGSYSTEMTYPE,heatingSystemType.stringValue);
        dest.put(JSON_CTES_POOL_MODEL,poolModel);
        dest.put(JSON_CTES_CUSTOM_PHOTO,customPhotoUrl);
        if(chlorineRegularTreatmentAssistantJson != null){
            dest.put(JSON_CTES_CHLORINE_REGULAR_TREATMENT_ASSISTANT,chlorineRegularTreatmentAssistantJson);
        }

        } catch (JSONException e) {
        e.printStackTrace();
    }
    }

    /**
     * IJC form of the encoding: the -1 cyanuric acid marker is sent as JSON null instead of -1,
     * and customPhotoUrl is not sent.
     */
    @Override
    public void jsonIJCEncode(JSONObject destJson) {
        super.jsonIJCEncode(destJson);

        try {
            destJson.put("installationType",installationType.stringValue);
            destJson.put("volume",volume);
            if(cyanuricAcidRate != UNDEFINED_CYANURIC_ACID_RATE){
                destJson.put("cyanuricAcidRate",cyanuricAcidRate);
            }else{
                destJson.put("cyanuricAcidRate",JSONObject.NULL);
            }
            destJson.put("filteringType",filteringType.stringValue);
            destJson.put("coverType",coverType.stringValue);
            destJson.put("waterTreatmentType",waterTreatmentType.stringValue);
            destJson.put("phRegulationMode", pHRegulationMode.stringValue);
            destJson.put("chlorineRegulationMode", chlorineRegulationMode.stringValue);
            destJson.put("heatingSystemType",heatingSystemType.stringValue);
            destJson.put("model",poolModel);
            if(chlorineRegularTreatmentAssistantJson != null){
                destJson.put(JSON_CTES_CHLORINE_REGULAR_TREATMENT_ASSISTANT,chlorineRegularTreatmentAssistantJson);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes superclass fields first. Each key then has its own try, so a missing key leaves that
     * field's current value and the other keys are still read; a present but unknown enum string
     * becomes Undefined.
     */
    @Override
    public void jsonDecode(JSONObject sourceJson) {
        super.jsonDecode(sourceJson);
        try {
            this.installationType   = InstallationType.fromStringValue(sourceJson.getString(JSON_CTES_INSTALLATIONTYPE));
        }catch (JSONException e) {
        }
        try {
            this.volume             = ((float) sourceJson.getDouble(JSON_CTES_VOLUME));
        }catch (JSONException e) {
        }
        try {
            this.cyanuricAcidRate             = ((float) sourceJson.getDouble(JSON_CTES_CYANURIC_ACID_RATE));
        }catch (JSONException e) {
        }
        try {
            this.filteringType      = FilteringType.fromStringValue(sourceJson.getString(JSON_CTES_FILTERINGTYPE));
        }catch (JSONException e) {
        }
        try {
            this.coverType          =  CoverType.fromStringValue(sourceJson.getString(JSON_CTES_PROTECTIONTYPE));
        }catch (JSONException e) {
        }
        try {
            this.waterTreatmentType = WaterTreatmentType.fromStringValue(sourceJson.getString(JSON_CTES_WATERTREATMENTTYPE));
        }catch (JSONException e) {
        }
        try {
            this.pHRegulationMode   = PHRegulationMode.fromStringValue(sourceJson.getString(JSON_CTES_PHREGULATIONMODE));
        }catch (JSONException e) {
        }
        try {
            this.chlorineRegulationMode   = ChlorineRegulationMode.fromStringValue(sourceJson.getString(JSON_CTES_CLREGULATIONMODE));
        }catch (JSONException e) {
        }
        try {
            this.heatingSystemType  = HeatingSystemType.fromStringValue(sourceJson.getString(JSON_CTES_HEATINGSYSTEMTYPE));
        }catch (JSONException e) {
        }
        try {
            this.poolModel  = sourceJson.getString(JSON_CTES_POOL_MODEL);
        }catch (JSONException e) {
        }
        // chlorineRate uses optDouble instead, so an absent or non-numeric value resets the rate
        // to the sentinel rather than keeping the old one.
        this.chlorineRate = (float) sourceJson.optDouble(JSON_CTES_CHLORINERATE, 2147483647);
        try {
            // getString turns a JSON null into the text "null", so comparing with
            // JSONObject.NULL.toString() maps it back to a null URL; a real string equal to "null"
            // is treated the same way.
            if(sourceJson.getString(JSON_CTES_CUSTOM_PHOTO).equals(JSONObject.NULL.toString())){
                this.customPhotoUrl = null;
            }else{
                this.customPhotoUrl  = sourceJson.getString(JSON_CTES_CUSTOM_PHOTO);
            }
        }catch (JSONException e) {
        }
        try {
            // getString returns the nested object's JSON text, which is parsed into a new
            // JSONObject, so this pool does not share the object with the source JSON.
            this.chlorineRegularTreatmentAssistantJson  = new JSONObject(sourceJson.getString(JSON_CTES_CHLORINE_REGULAR_TREATMENT_ASSISTANT));
        }catch (JSONException e) {
        }
    }

    /**
     * Same per-key pattern as jsonDecode, with these differences: chlorineRate may be an object
     * holding "value" or a plain number, and notifications and the chlorine assistant keep the
     * source's own objects and become null when absent. The daily temperature is also set.
     */
    @Override
    public void jsonIJCDecode(JSONObject json) {
        super.jsonIJCDecode(json);
        try {
            this.installationType   = InstallationType.fromStringValue(json.getString("installationType"));
        }catch (JSONException e) {
        }
        try {
            this.volume             = ((float) json.getDouble("volume"));
        }catch (JSONException e) {
        }
        try {
            this.cyanuricAcidRate             = ((float) json.getDouble("cyanuricAcidRate"));
        }catch (JSONException e) {
        }
        try {
            this.filteringType      = FilteringType.fromStringValue(json.getString("filteringType"));
        }catch (JSONException e) {
        }
        try {
            this.coverType          =  CoverType.fromStringValue(json.getString("coverType"));
        }catch (JSONException e) {
        }
        try {
            this.waterTreatmentType = WaterTreatmentType.fromStringValue(json.getString("waterTreatmentType"));
        }catch (JSONException e) {
        }
        try {
            this.pHRegulationMode   = PHRegulationMode.fromStringValue(json.getString("phRegulationMode"));
        }catch (JSONException e) {
        }
        try {
            this.chlorineRegulationMode   = ChlorineRegulationMode.fromStringValue(json.getString("chlorineRegulationMode"));
        }catch (JSONException e) {
        }
        try {
            this.heatingSystemType  = HeatingSystemType.fromStringValue(json.getString("heatingSystemType"));
        }catch (JSONException e) {
        }
        try {
            this.poolModel  = json.getString("model");
        }catch (JSONException e) {
        }
        // Example: {"chlorineRate": {"value": 1.1}} and {"chlorineRate": 1.1} both give 1.1; an
        // object without "value", or no key at all, gives the sentinel.
        if(json.optJSONObject("chlorineRate") != null){
            this.chlorineRate = (float) ( json.optJSONObject("chlorineRate").optDouble("value", 2147483647));
        }else{
            this.chlorineRate = (float) ( json.optDouble("chlorineRate", 2147483647));
        }
        this.notifications = json.optJSONObject(JSON_CTES_NOTIFICATIONS);

        try {
            if(json.getString(JSON_CTES_CUSTOM_PHOTO).equals(JSONObject.NULL.toString())){
                this.customPhotoUrl = null;
            }else{
                this.customPhotoUrl  = json.getString(JSON_CTES_CUSTOM_PHOTO);
            }
        }catch (JSONException e) {
        }
        this.chlorineRegularTreatmentAssistantJson = json.optJSONObject(JSON_CTES_CHLORINE_REGULAR_TREATMENT_ASSISTANT);
        //max water temperature of the day
        double currentTemperature = 2147483647;
        // filtrationTemperature wins whenever the key is present, because has() is true even for a
        // JSON null. In that case optDouble falls back to 2147483647 without trying
        // maxTemperatureTheDayBefore. Example: JSON holding only {"maxTemperatureTheDayBefore":
        // 27.5} gives 27.5.
        if(json.has("filtrationTemperature")){
            currentTemperature = json.optDouble("filtrationTemperature", 2147483647);
        }else if(json.has("maxTemperatureTheDayBefore")){
            currentTemperature = json.optDouble("maxTemperatureTheDayBefore", 2147483647);
        }
        maxDailyTemperature = currentTemperature;
    }

    /**
     * Encodes this pool into a fresh JSONObject and lets DataManager build a new pool from it, so
     * only what jsonEncode writes reaches the copy; chlorineRate, notifications, waterState and
     * the correction protocol are not in that JSON.
     */
    public ConnectedPool clone_2(){
        JSONObject jsonSettings = new JSONObject();
        this.jsonEncode(jsonSettings);
        return DataManager.getInstance().initConnectedPoolFromJSON(jsonSettings);
    }

    /**
     * Checks in order: a pool sensor whose generalData.isWintered() is true, or missing data,
     * hides the action; otherwise a pending protocol delay date, a correction protocol or a water
     * state each show it. Without a pool sensor, isDataAvailable is false, so the result is false.
     */
    public boolean showCorrectionProtocolAction(){

        if(getPoolSensor() != null && getPoolSensor().generalData.isWintered()){
            return false;
        }

        if(!isDataAvailable()){
            return false;
        }

        if(!getProtocolDelayDate().isEmpty()){
            return true;
        }else{
            if(getWaterChemistryCorrectionProtocol() != null){
                return true;
            }else{
                return getWaterState() != null;
            }
        }
    }

    /**
     * Prefers the pool controller's input 0 unless that input is of type
     * thermometer_PT100_external or holds 2147483647. Otherwise it falls back to input 0 of a pool
     * sensor that is not wintered, whose value may itself be 2147483647, and otherwise returns
     * 2147483647. Both sources need at least one input.
     */
    public double getCurrentWaterTemperature(){

        if(getPoolController() != null && getPoolController().inputsData.mInputs[0].getType() != Input.SensorType.thermometer_PT100_external && getPoolController().inputsData.mInputs[0].getCalculatedCurrentValue() != 2147483647d){
                return getPoolController().inputsData.mInputs[0].getCalculatedCurrentValue();
        }else if(getPoolSensor() != null && !getPoolSensor().generalData.isWintered()){
            return getPoolSensor().inputsData.mInputs[0].getCalculatedCurrentValue();
        }else {
            return 2147483647d;
        }
    }
    //endregion
}
