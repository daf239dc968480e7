/*
 * Maps a product family and a device type to Bluetooth LE GATT UUIDs. The constructor copies one
 * family's set of UUID string templates into instance fields and leaves every field it does not
 * set empty. getUUIDWelmevioPatternForType then picks one template by device type. The service,
 * read and write getters fill in that template's single format argument to build concrete UUIDs.
 * An empty template is how the getters detect an unsupported type: they return an empty list or a
 * UUID whose two halves are zero.
 */
package fr.welmevio.connectedpool.com.ble;

import java.util.ArrayList;
import java.util.UUID;

/**
 * The only per-instance state is the template fields, and only the constructor writes them, so an
 * instance's answers are fixed once it is built.
 */
public class BleUUID {

    /**
     * Each private template has a %d placeholder after four hex digits and three zeros, so
     * formatting it with a single digit completes the first group: A3EB000%d with 2 gives
     * A3EB0002. The getters pass 1 for the service, 2 for the read characteristic and 3 for the
     * write characteristic.
     */
    private static final String UUID_WELMEVIO_BL_NR = "A3EB000%d-8C8C-B87A-827D-9BF3DE08084A";
    private static final String UUID_WELMEVIO_BL_IS = "B34F000%d-FD88-CD28-B224-E7DCF862EDD4";
    private static final String UUID_WELMEVIO_BL_IP = "108B000%d-EAB5-BC09-D0EA-0B8F467CE8EE";
    private static final String UUID_WELMEVIO_BL_OL = "4960000%d-0A67-0A09-627E-42CD67E4CC34";
    private static final String UUID_WELMEVIO_BL_AG = "A0A0000%d-5972-4C71-9568-A1C4106DD37D";

    private static final String UUID_WELMEVIO_LR_IS_EU = "EDFA000%d-000B-4F38-8E9B-82235A34AEBA";
    private static final String UUID_WELMEVIO_LR_IS_US = "280E000%d-3CF8-42FB-8E7F-38207078BA7E";

    private static final String UUID_WELMEVIO_LR_MB_EU = "191F000%d-E0B2-43D3-A0D5-DD625A1D8BD8";
    private static final String UUID_WELMEVIO_LR_MB_US = "AF66000%d-A072-40D7-B9BE-3C0CB9096AEC";
    private static final String UUID_WELMEVIO_LR_MB_10_EU = "69FB000%d-0C3D-419A-B716-4FB13ACA00F4";
    private static final String UUID_WELMEVIO_LR_MB_10_US = "AD79000%d-A7ED-47C6-9889-E8E0DFA315BB";
    private static final String UUID_WELMEVIO_LR_MB_30_EU = "5E09000%d-3FD6-42D2-849B-19E7034DBD8E";
    private static final String UUID_WELMEVIO_LR_MB_30_US = "A787000%d-B8A9-4712-86A9-E8B7401CD90E";

    private static final String UUID_WELMEVIO_LR_IP_EU = "121F000%d-AF51-43DB-939E-B3B5C9033447";
    private static final String UUID_WELMEVIO_LR_IP_US = "7B02000%d-3BA7-484C-8F79-492CF90DA11A";
    private static final String UUID_WELMEVIO_LR_FL_EU = "8725000%d-5775-413D-BBDB-3BFA3D63FFD5";
    private static final String UUID_WELMEVIO_LR_FL_US = "001B000%d-6E86-48E6-B5B2-308A016F8E78";
    private static final String UUID_WELMEVIO_SMART_IS = "3A82000%d-BC88-4CD2-B128-8AE97A5A940D";
    private static final String UUID_WELMEVIO_LR_BST_25_EU = "35DD000%d-C795-475D-9CDF-58C763150684";
    private static final String UUID_WELMEVIO_LR_BST_25_US = "C85D000%d-588F-4AB9-B67F-4BD44DF5600F";
    private static final String UUID_WELMEVIO_LR_BST_AUTONOMOUS_EU = "6413000%d-A1C0-4375-8348-E7C7978E056E";
    private static final String UUID_WELMEVIO_LR_BST_AUTONOMOUS_US = "E4D5000%d-CE14-4A66-9D51-D347ED75DEF8";
    private static final String UUID_WELMEVIO_LR_MS_EU = "24A2000%d-F345-41B4-BDE5-ABF13862B68A";
    private static final String UUID_WELMEVIO_LR_MS_US = "E565000%d-68B9-468E-B911-FEF865476AA8";
    private static final String UUID_WELMEVIO_JORO = "2FC2000%d-A5EB-4A8F-8EE2-7075FFCE4F5F";

    private static final String UUID_WELMEVIO_LR_IP_FL_EU = "FC2C000%d-A409-4698-9C8E-91AA5EC7F4F8";
    private static final String UUID_WELMEVIO_LR_IP_FL_US = "8200000%d-E75A-4BAF-9CF2-44BD4C716611";

    private static final String UUID_WELMEVIO_LR_IP_WAN = "849D000%d-FB9A-42B2-9F2A-0A91DFC5A42A";
    private static final String UUID_WELMEVIO_LR_PS_WAN = "EEF9000%d-9EB2-4E90-B2F3-BF1D014FAB8C";


    private static final String UUID_WELMEVIO_BST_COMPACT_EU = "060B000%d-4120-4BF2-9DCC-47CEDB4391C1";
    private static final String UUID_WELMEVIO_LR_MAS_EU = "6E76000%d-069C-4BB0-A75E-EA7D308AAC65";
    private static final String UUID_WELMEVIO_LR_MPC_EU = "A013000%d-1756-4FCA-ACC2-AD73003A1E69";
    private static final String UUID_WELMEVIO_LR_PC_EU = "3875000%d-D83B-4B88-94FE-6CFF305A0C34";
    private static final String UUID_WELMEVIO_LR_PG_EU = "735B000%d-04C6-41DB-8414-E32AAB1D6803";
    private static final String UUID_WELMEVIO_LR_PR_EU = "7C9A000%d-DF59-40CE-85A0-F479E9CB8715";
    private static final String UUID_WELMEVIO_LR_PR_US = "5A13000%d-4649-4F57-B80D-DE2DCCB64887";

    private static final String UUID_WELMEVIO_LR_AG_EU = "416E000%d-2719-4292-8E8A-539BF1CAF28B";
    private static final String UUID_WELMEVIO_LR_AG_US = "4291000%d-3B03-41A7-8762-91ACEE3665BB";
    private static final String UUID_WELMEVIO_LR_OL_EU = "4261000%d-9013-4E6A-A7B7-CD39A3ECEF7C";
    private static final String UUID_WELMEVIO_LR_OL_US = "58C8000%d-DF22-4CE2-ACFE-4CC7871109A5";

    private static final String UUID_WELMEVIO_LR_PC_VS_EU = "91D5000%d-2ACB-4CA4-996B-8EF2B90A221A";

    private static final String UUID_WELMEVIO_LR_PB_EU = "F0E8000%d-6B57-4966-9683-E369D7761DF6";

    private static final String UUID_WELMEVIO_LR_PG_V2_EU = "BC16000%d-83EF-4A65-9253-482D25F5FB64";


    /**
     * Only family 7 reads these templates. Each one fills the same field as its family 1
     * counterpart, so device-type lookups go through the same switch cases whatever the family.
     */
    private static final String UUID_WATERAIR_LR_MAS_EU = "96E9000%d-8515-4DA3-ACDB-0D1508E31345";
    private static final String UUID_WATERAIR_LR_MPC_EU = "D491000%d-FA73-4DAA-AD3A-B86BFF6F1203";
    private static final String UUID_WATERAIR_LR_PC_EU = "6498000%d-1C5F-4021-8FDF-C964D962054C";
    private static final String UUID_WATERAIR_LR_PR_EU = "8D47000%d-50FA-4509-874B-DDF1095705EA";
    private static final String UUID_WATERAIR_LR_PR_US = "7A6D000%d-0495-4A24-8CBA-E4B5DCD68AC1";
    private static final String UUID_WATERAIR_BST_COMPACT_EU = "3711000%d-2110-4C11-978A-27618CE83B0F";

    /**
     * Only family 12 reads these templates, and it pairs them with the MB_10 and MB_30 templates
     * it shares with family 1.
     */
    private static final String UUID_OCEDIS_LR_PB_EU = "029B000%d-5DBB-45BC-BEEB-75CDE735D842";
    private static final String UUID_OCEDIS_LR_MAS_EU = "6ACB000%d-CD4E-496C-8109-F89FFB6EA3C0";
    private static final String UUID_OCEDIS_LR_OL_EU = "CC91000%d-9205-4808-A750-2D864BA73249";


    /**
     * These are complete UUIDs rather than templates, so they need no formatting.
     */
    public static final UUID UUID_WELMEVIO_DFU = UUID.fromString("00001530-1212-EFDE-1523-785FEABCD123");
    public static final UUID UUID_SECURED_DFU = UUID.fromString("0000FE59-0000-1000-8000-00805F9B34FB");
    /**
     * This template uses %X rather than %d, so its argument is printed in upper-case hex: the
     * service value 0xF0 gives 0000FFF0-0000-1000-8000-00805F9B34FB. Unlike the other templates it
     * is public, and the constructor copies it into the instance only for family 1.
     */
    public static final String UUID_SWEELER_ROBOT = "0000FF%X-0000-1000-8000-00805F9B34FB";

    /**
     * Each field starts as an empty string and stays empty unless the chosen family assigns it,
     * and an empty field makes the device types mapped to it unsupported.
     */
    private String mUUID_BL_NR = "";
    private String mUUID_BL_IS = "";
    private String mUUID_BL_IP = "";
    private String mUUID_BL_IP_2 = "";
    private String mUUID_BL_OL = "";
    private String mUUID_BL_AG = "";

    private String mUUID_LR_MB_EU = "";
    private String mUUID_LR_MB_US = "";
    private String mUUID_LR_IP_EU = "";
    private String mUUID_LR_IP_US = "";
    private String mUUID_LR_FL_EU = "";
    private String mUUID_LR_FL_US = "";
    private String mUUID_SMART_IS = "";
    private String mUUID_LR_BST_25_EU = "";
    private String mUUID_LR_BST_25_US = "";
    private String mUUID_LR_BST_AUTONOMOUS_EU = "";
    private String mUUID_LR_BST_AUTONOMOUS_US = "";
    private String mUUID_LR_MS_EU = "";
    private String mUUID_LR_MS_US = "";
    private String mUUID_JORO = "";
    private String mUUID_LR_IP_FL_EU = "";
    private String mUUID_LR_IP_FL_US = "";

    private String mUUID_LR_IS_EU = "";
    private String mUUID_LR_IS_US = "";
    private String mUUID_LR_MB_10_EU = "";
    private String mUUID_LR_MB_10_US = "";
    private String mUUID_LR_MB_30_EU = "";
    private String mUUID_LR_MB_30_US = "";

    private String mUUID_LR_IP_WAN = "";



    private String mUUID_LR_BST_COMPACT_EU = "";
    private String mUUID_LR_MAS_EU = "";
    private String mUUID_LR_MPC_EU = "";
    private String mUUID_LR_PC_EU = "";
    private String mUUID_LR_PG_EU = "";
    private String mUUID_LR_PR_EU = "";
    private String mUUID_LR_PR_US = "";

    private String mUUID_LR_AG_EU = "";
    private String mUUID_LR_AG_US = "";
    private String mUUID_LR_OL_EU = "";
    private String mUUID_LR_OL_US = "";

    private String mUUID_LR_PC_VS_EU = "";

    private String mUUID_LR_PB_EU = "";

    private String mUUID_LR_PG_V2_EU = "";


    /**
     * Holds the %X template, and only device type 253 with variant 2 reads it.
     */
    private String mUUID_SWEELER_ROBOT = "";

    private String mUUID_LR_PS_WAN = "";


    /**
     * Copies the template set for productFamily into the fields. Only families 1, 7 and 12 assign
     * anything. Any other value leaves every field empty, so every later lookup yields an empty
     * list or the zero UUID.
     */
    public BleUUID(int productFamily) {

        switch (productFamily) {

            // Family 1 sets the widest set of fields, including the only %X template and the
            // PS_WAN template.
            case 1:

                mUUID_BL_NR = UUID_WELMEVIO_BL_NR;
                mUUID_BL_IS = UUID_WELMEVIO_BL_IS;
                mUUID_BL_IP = UUID_WELMEVIO_BL_IP;
                mUUID_BL_OL = UUID_WELMEVIO_BL_OL;
                mUUID_BL_AG = UUID_WELMEVIO_BL_AG;

                mUUID_LR_MB_EU = UUID_WELMEVIO_LR_MB_EU;
                mUUID_LR_MB_US = UUID_WELMEVIO_LR_MB_US;
                mUUID_LR_IP_EU = UUID_WELMEVIO_LR_IP_EU;
                mUUID_LR_IP_US = UUID_WELMEVIO_LR_IP_US;
                mUUID_LR_FL_EU = UUID_WELMEVIO_LR_FL_EU;
                mUUID_LR_FL_US = UUID_WELMEVIO_LR_FL_US;
                mUUID_SMART_IS = UUID_WELMEVIO_SMART_IS;
                mUUID_LR_BST_25_EU = UUID_WELMEVIO_LR_BST_25_EU;
                mUUID_LR_BST_25_US = UUID_WELMEVIO_LR_BST_25_US;
                mUUID_LR_BST_AUTONOMOUS_EU = UUID_WELMEVIO_LR_BST_AUTONOMOUS_EU;
                mUUID_LR_BST_AUTONOMOUS_US = UUID_WELMEVIO_LR_BST_AUTONOMOUS_US;
                mUUID_LR_MS_EU = UUID_WELMEVIO_LR_MS_EU;
                mUUID_LR_MS_US = UUID_WELMEVIO_LR_MS_US;
                mUUID_JORO = UUID_WELMEVIO_JORO;
                mUUID_LR_IP_FL_EU = UUID_WELMEVIO_LR_IP_FL_EU;
                mUUID_LR_IP_FL_US = UUID_WELMEVIO_LR_IP_FL_US;

                mUUID_LR_IS_EU = UUID_WELMEVIO_LR_IS_EU;
                mUUID_LR_IS_US = UUID_WELMEVIO_LR_IS_US;
                mUUID_LR_MB_10_EU = UUID_WELMEVIO_LR_MB_10_EU;
                mUUID_LR_MB_10_US = UUID_WELMEVIO_LR_MB_10_US;
                mUUID_LR_MB_30_EU = UUID_WELMEVIO_LR_MB_30_EU;
                mUUID_LR_MB_30_US = UUID_WELMEVIO_LR_MB_30_US;

                mUUID_LR_IP_WAN = UUID_WELMEVIO_LR_IP_WAN;

                mUUID_LR_BST_COMPACT_EU = UUID_WELMEVIO_BST_COMPACT_EU;
                mUUID_LR_MAS_EU = UUID_WELMEVIO_LR_MAS_EU;
                mUUID_LR_MPC_EU = UUID_WELMEVIO_LR_MPC_EU;
                mUUID_LR_PC_EU = UUID_WELMEVIO_LR_PC_EU;
                mUUID_LR_PG_EU = UUID_WELMEVIO_LR_PG_EU;
                mUUID_LR_PR_EU = UUID_WELMEVIO_LR_PR_EU;
                mUUID_LR_PR_US = UUID_WELMEVIO_LR_PR_US;

                mUUID_LR_AG_EU = UUID_WELMEVIO_LR_AG_EU;
                mUUID_LR_AG_US = UUID_WELMEVIO_LR_AG_US;
                mUUID_LR_OL_EU = UUID_WELMEVIO_LR_OL_EU;
                mUUID_LR_OL_US = UUID_WELMEVIO_LR_OL_US;

                mUUID_LR_PC_VS_EU = UUID_WELMEVIO_LR_PC_VS_EU;

                mUUID_LR_PB_EU = UUID_WELMEVIO_LR_PB_EU;

                mUUID_LR_PG_V2_EU = UUID_WELMEVIO_LR_PG_V2_EU;

                mUUID_SWEELER_ROBOT = UUID_SWEELER_ROBOT;

                mUUID_LR_PS_WAN = UUID_WELMEVIO_LR_PS_WAN;

                break;

            // Family 7 sets just six fields, so types such as 5 or 34 resolve to an empty pattern
            // for this family.
            case 7:

                mUUID_LR_BST_COMPACT_EU = UUID_WATERAIR_BST_COMPACT_EU;
                mUUID_LR_MAS_EU = UUID_WATERAIR_LR_MAS_EU;
                mUUID_LR_MPC_EU = UUID_WATERAIR_LR_MPC_EU;
                mUUID_LR_PC_EU = UUID_WATERAIR_LR_PC_EU;
                mUUID_LR_PR_EU = UUID_WATERAIR_LR_PR_EU;
                mUUID_LR_PR_US = UUID_WATERAIR_LR_PR_US;

                break;

            // Family 12 mixes its own PB, MAS and OL_EU templates with family 1's MB_10 and MB_30
            // ones, so types 16, 17, 19 and 20 produce the same UUIDs here as under family 1.
            case 12:

                mUUID_LR_PB_EU = UUID_OCEDIS_LR_PB_EU;

                mUUID_LR_MB_10_EU = UUID_WELMEVIO_LR_MB_10_EU;
                mUUID_LR_MB_10_US = UUID_WELMEVIO_LR_MB_10_US;

                mUUID_LR_MB_30_EU = UUID_WELMEVIO_LR_MB_30_EU;
                mUUID_LR_MB_30_US = UUID_WELMEVIO_LR_MB_30_US;

                mUUID_LR_MAS_EU = UUID_OCEDIS_LR_MAS_EU;

                mUUID_LR_OL_EU = UUID_OCEDIS_LR_OL_EU;
                break;
        }
    }



    /**
     * Builds the service UUIDs to look for on a device. Each supported type other than 253 yields
     * one UUID formatted with 1. Type 253 with variant 2 yields three, formatted from 0xF0, 0xE5
     * and 0xE0 in that order. An unknown type, or a variant with no template, gives an empty list
     * rather than null.
     */
    public ArrayList<UUID> getServiceUUIDs(int deviceType, int productVariant) {
        // A new list is created on every call, so callers can modify the result without affecting
        // later calls.
        ArrayList<UUID> mDeviceUUIDService = new ArrayList<>();
        String uuidServiceString = getUUIDWelmevioPatternForType(deviceType, productVariant);

        // Without this check an unsupported type would pass an empty string to UUID.fromString,
        // which throws IllegalArgumentException.
        if (!uuidServiceString.isEmpty()){
            // For type 253 the pattern is non-empty only when the variant is 2, so this test holds
            // exactly when the pattern is the %X template. That template takes hex values instead
            // of the 1/2/3 used by the %d templates.
            if (deviceType == 253 && productVariant == 2){

                mDeviceUUIDService.add(UUID.fromString(String.format(uuidServiceString, 0x0F0)));
                mDeviceUUIDService.add(UUID.fromString(String.format(uuidServiceString, 0x0E5)));
                mDeviceUUIDService.add(UUID.fromString(String.format(uuidServiceString, 0x0E0)));
            }
            else{
                // For example, B34F000%d formatted with 1 becomes B34F0001 in the first group.
                mDeviceUUIDService.add(UUID.fromString(String.format(uuidServiceString, 1)));
            }
        }

        return mDeviceUUIDService;
    }

    /**
     * Passes -1 as the variant, so type 253 finds no template through this overload and gets the
     * zero UUID.
     */
    public UUID getReadCharacteristicUUID(int deviceType) {
        return getReadCharacteristicUUID(deviceType, -1);
    }

    /**
     * Formats the type's template with 2, or with 0xE9 for type 253 variant 2, which gives
     * 0000FFE9-.... With no template it returns new UUID(0, 0) instead of null, so a null check
     * will not catch an unsupported type.
     */
    public UUID getReadCharacteristicUUID(int deviceType, int productVariant) {
        String uuidReadCaractString = getUUIDWelmevioPatternForType(deviceType, productVariant);

        if (!uuidReadCaractString.isEmpty()){
            if (deviceType == 253 && productVariant == 2){
                return UUID.fromString(String.format(uuidReadCaractString, 0xE9));
            }
            else {
                return UUID.fromString(String.format(uuidReadCaractString, 2));
            }
        }

        return new UUID(0, 0);
    }

    /**
     * Passes -1 as the variant, with the same effect for type 253 as the read overload.
     */
    public UUID getWriteCharacteristicUUID(int deviceType) {
        return getWriteCharacteristicUUID(deviceType, -1);
    }

    /**
     * Formats the type's template with 3, or with 0xE4 for type 253 variant 2, which gives
     * 0000FFE4-.... An unsupported type yields new UUID(0, 0), the same as the read getter.
     */
    public UUID getWriteCharacteristicUUID(int deviceType, int productVariant) {
        String uuidWriteCharacteristicString = getUUIDWelmevioPatternForType(deviceType, productVariant);

        if (!uuidWriteCharacteristicString.isEmpty()){
            if (deviceType == 253 && productVariant == 2){
                return UUID.fromString(String.format(uuidWriteCharacteristicString, 0xE4));
            }
            else {
                return UUID.fromString(String.format(uuidWriteCharacteristicString, 3));
            }
        }

        return new UUID(0, 0);
    }

    /**
     * Passes -1 as the variant, so type 253 resolves to the empty string here.
     */
    public String getUUIDWelmevioPatternForType(int deviceType) {
        return getUUIDWelmevioPatternForType(deviceType, -1);
    }

    /**
     * Returns whatever template the constructor stored in the field mapped to deviceType. Device
     * types do not depend on the family, so the same type can give a template under one family and
     * an empty string under another. Types with no case fall to default and return the empty
     * string.
     */
    public String getUUIDWelmevioPatternForType(int deviceType, int productVariant) {
        String uuidString = "";

        // Type codes are sparse and unordered by family. Regional pairs map to sibling fields, for
        // example 8 and 12 to the BST_25 EU and US templates, and 5 and 13 to the MB EU and US
        // templates.
        switch (deviceType) {
            case 5:
                uuidString = mUUID_LR_MB_EU;
                break;

            case 6:
                uuidString = mUUID_LR_BST_COMPACT_EU;
                break;

            case 8:
                uuidString = mUUID_LR_BST_25_EU;
                break;

            case 12:
                uuidString = mUUID_LR_BST_25_US;
                break;

            case 13:
                uuidString = mUUID_LR_MB_US;
                break;

            case 14:
                uuidString = mUUID_LR_BST_AUTONOMOUS_US;
                break;

            case 15:
                uuidString = mUUID_LR_BST_AUTONOMOUS_EU;
                break;

            case 16:
                uuidString = mUUID_LR_MB_10_EU;
                break;

            case 17:
                uuidString = mUUID_LR_MB_10_US;
                break;

            case 19:
                uuidString = mUUID_LR_MB_30_EU;
                break;

            case 20:
                uuidString = mUUID_LR_MB_30_US;
                break;

            case 21:
                uuidString = mUUID_LR_PC_EU;
                break;

            case 25:
                uuidString = mUUID_LR_PG_EU;
                break;

            case 26:
                uuidString = mUUID_LR_IP_WAN;
                break;

            case 29:
                uuidString = mUUID_LR_PR_EU;
                break;

            case 30:
                uuidString = mUUID_LR_PR_US;
                break;

            case 33:
                uuidString = mUUID_LR_PB_EU;
                break;

            case 34:
                uuidString = mUUID_BL_IS;
                break;

            case 38:
                uuidString = mUUID_LR_IS_EU;
                break;

            case 46:
                uuidString = mUUID_LR_IS_US;
                break;

            case 47:
                uuidString = mUUID_LR_PG_V2_EU;
                break;

            case 48:
                uuidString = mUUID_LR_PC_VS_EU;
                break;

            case 55:
                uuidString = mUUID_LR_PS_WAN;
                break;

            case 66:
                uuidString = mUUID_BL_OL;
                break;

            case 71:
                uuidString = mUUID_LR_OL_EU;
                break;

            case 79:
                uuidString = mUUID_LR_OL_US;
                break;

            case 82:
                uuidString = mUUID_BL_NR;
                break;

            case 98:
                uuidString = mUUID_BL_AG;
                break;

            case 102:
                uuidString = mUUID_LR_AG_EU;
                break;

            case 110:
                uuidString = mUUID_LR_AG_US;
                break;

            case 116:
                uuidString = mUUID_LR_MS_EU;
                break;

            case 117:
                uuidString = mUUID_LR_FL_EU;
                break;

            case 124:
                uuidString = mUUID_LR_MS_US;
                break;

            case 126:
                uuidString = mUUID_LR_FL_US;
                break;

            case 148:
                uuidString = mUUID_LR_MAS_EU;
                break;

            case 151:
                uuidString = mUUID_LR_MPC_EU;
                break;

            case 162:
                uuidString = mUUID_SMART_IS;
                break;

            case 178:
                uuidString = mUUID_JORO;
                break;

            case 214:
                uuidString = mUUID_LR_IP_FL_EU;
                break;

            case 222:
                uuidString = mUUID_LR_IP_FL_US;
                break;

            case 226:
                uuidString = mUUID_BL_IP;
                break;

            case 230:
                uuidString = mUUID_LR_IP_EU;
                break;

            case 238:
                uuidString = mUUID_LR_IP_US;
                break;

            // Only type 253 reads productVariant. The value -1, or any variant other than 2,
            // leaves the result empty.
            case 253:
                if (productVariant != -1) {
                    switch (productVariant) {
                        case 2:
                            uuidString = mUUID_SWEELER_ROBOT;
                            break;

                    }
                }
                break;

            case 3618:
                uuidString = mUUID_BL_IP_2;
                break;

            default:
                break;
        }

        return uuidString;
    }


}
