/*
 * Static helpers for device codes and formatting. They translate between device type codes and
 * text labels, recognize a type from the first two characters of a serial, package notification
 * values into Android Bundles, and check Wi-Fi state. They also convert between UTC timestamp
 * strings and epoch milliseconds, format durations, combine bytes, and reverse the bit order of a
 * weekday mask. No state is shared, so the methods can be called in any order.
 * getTypeFromSerialNumber uses getAvailableProductTypes as its allow-list, and getDateMillis
 * accepts the format that getTimeRepresentation produces.
 */
package fr.welmevio.connectedpool.data_model.models;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class WFBLUtils {


    /**
     * Compares the label case-sensitively against each known label and returns its code; any label
     * not listed returns 0. This is not an exact inverse of DonneLibelleManufacturerType: "LR-MAS"
     * gives 148, but 148 maps back to "LR-PS", and several codes share one label there.
     */
    public static int DonneTypeFromLibelle(String libelle) {
        int Type = 0;

        if (libelle.equals("WF-MB")) {
            Type = 1;
        } else if (libelle.equals("LR-MB")) {
            Type = 5;
        } else if (libelle.equals("LR-BST-25")) {
            Type = 8;
        } else if (libelle.equals("LR-BST-Autonome")) {
            Type = 15;
        } else if (libelle.equals("LR-FL")) {
            Type = 117;
        } else if (libelle.equals("LR-MS")) {
            Type = 116;
        } else if (libelle.equals("WF-IS")) {
            Type = 18;
        } else if (libelle.equals("WF-OL")) {
            Type = 67;
        } else if (libelle.equals("WF-IP")) {
            Type = 242;
        } else if (libelle.equals("LR-IP")) {
            Type = 230;
        } else if (libelle.equals("BL-NR")) {
            Type = 82;
        } else if (libelle.equals("BL-IP")) {
            Type = 226;
        } else if (libelle.equals("BL-IP2")) {
            Type = 3618;
        } else if (libelle.equals("BL-IS")) {
            Type = 34;
        } else if (libelle.equals("BL-OL")) {
            Type = 66;
        } else if (libelle.equals("BL-AG")) {
            Type = 98;
        } else if (libelle.equals("SMART-IS")) {
            Type = 162;
        } else if (libelle.equals("JORO")) {
            Type = 178;
        } else if (libelle.equals("LR-IP-FL")) {
            Type = 214;
        } else if (libelle.equals("LR-IS")) {
            Type = 38;
        } else if (libelle.equals("TAGGY")) {
            Type = 254;
        } else if (libelle.equals("LR-MB-10")) {
            Type = 16;
        } else if (libelle.equals("LR-MB-30")) {
            Type = 19;
        } else if (libelle.equals("LR-IP-WAN")) {
            Type = 26;
        } else if (libelle.equals("LR-BST-COMPACT")) {
            Type = 6;
        } else if (libelle.equals("LR-MAS")) {
            Type = 148;
        } else if (libelle.equals("LR-MPC")) {
            Type = 151;
        } else if (libelle.equals("LR-PC")) {
            Type = 21;
        } else if (libelle.equals("LR-PG")) {
            Type = 25;
        } else if (libelle.equals("LR-PR")) {
            Type = 29;
        } else if (libelle.equals("LR-AG")) {
            Type = 102;
        } else if (libelle.equals("LR-OL")) {
            Type = 71;
        } else if (libelle.equals("IPX")) {
            Type = 253;
        } else if (libelle.equals("LR-PC-VS")) {
            Type = 48;
        } else if (libelle.equals("LR-PB")) {
            Type = 33;
        } else if (libelle.equals("LR-PG2")) {
            Type = 47;
        } else if (libelle.equals("LR-PS-WAN")) {
            Type = 55;
        }

        return Type;
    }

    /**
     * Builds a fresh list on every call, so a caller may modify it. Where two codes are added
     * together, DonneLibelleManufacturerType gives both the same label; for example, 16 and 17 are
     * both "LR-MB-10".
     */
    public static ArrayList<Integer> getAvailableProductTypes() {
        ArrayList<Integer> availableTypes = new ArrayList<Integer>();
        availableTypes.addAll(Arrays.asList(16, 17));
        availableTypes.addAll(Arrays.asList(19, 20));
        availableTypes.add(6);
        availableTypes.addAll(Arrays.asList(230, 238));
        availableTypes.addAll(Arrays.asList(214, 222));
        availableTypes.addAll(Arrays.asList(38, 46));
        availableTypes.addAll(Arrays.asList(116, 124));
        availableTypes.addAll(Arrays.asList(71, 79));
        availableTypes.add(148);
        availableTypes.add(21);
        availableTypes.add(25);
        availableTypes.add(29);
        availableTypes.add(48);
        availableTypes.add(33);
        availableTypes.add(47);
        availableTypes.add(55);

        availableTypes.add(253);
        return availableTypes;
    }

    /**
     * The first two characters are read as a hexadecimal byte, so the candidate is at most 255.
     * "E6..." gives 230, which is in the allowed list and is returned, while "FF..." gives 255,
     * which is not, and yields 0. Null or empty serials also give 0. Otherwise the serial needs at
     * least two characters, both hex digits, or substring or parseInt throws.
     */
    public static int getTypeFromSerialNumber(String serial) {
        int Type = 0;

        if (serial != null && !serial.isEmpty()) {
            String startString = serial.substring(0, 2);
            int newType = Integer.parseInt(startString, 16);

            for (Integer productType : getAvailableProductTypes()) {
                // productType is unboxed to int here, so this is a numeric comparison, not a
                // reference comparison.
                if (productType == newType) {
                    Type = newType;
                    break;
                }
            }
        }
        return Type;
    }

    /**
     * Reads characters 2 and 3 as a decimal number, unlike the hexadecimal prefix read by
     * getTypeFromSerialNumber; for "E604..." the result is 4. The serial must be non-null, at
     * least four characters long, and hold decimal digits there, or an exception is thrown.
     */
    public static int getWFNbOutFromMSN(String serialNumber) {
        String nombreRelaisString = serialNumber.substring(2, 4);
        return Integer.parseInt(nombreRelaisString);
    }

    // construction de l'objet Bundle destiné à une notification contenant l'information et la fonction associée
    public static Bundle BundleNotification(int Message, boolean Fonction, int Resultat, int Parametre, String msn) {
        // The 4 is only an initial capacity; the bundle grows to hold its five entries.
        Bundle bundle = new Bundle(4);
        // construction du bundle contenant les information pour la notification
        bundle.putInt("fr.welmevio.wfblbases.cteswfbl.urlaction", Message);
        bundle.putBoolean("fr.welmevio.wfblbases.cteswfbl.fonction", Fonction);
        bundle.putInt("fr.welmevio.wfblbases.cteswfbl.resultat", Resultat);
        bundle.putInt("fr.welmevio.wfblbases.cteswfbl.parametre", Parametre);
        // A null serial is stored as an empty string, so a reader of the msn key in this bundle
        // always finds a string.
        if (msn != null) {
            bundle.putString("fr.welmevio.wfblbases.cteswfbl.msn", msn);
        } else {
            bundle.putString("fr.welmevio.wfblbases.cteswfbl.msn", "");
        }
        return bundle;
    }

    /**
     * Uses the same keys as the other overload, except that the Bluetooth device is stored as a
     * Parcelable under its own key in place of the msn string.
     */
    public static Bundle BundleNotification(int Message, boolean Fonction, int Resultat, int Parametre, BluetoothDevice pBLEDevice) {
        Bundle bundle = new Bundle(4);
        // construction du bundle contenant les information pour la notification
        bundle.putInt("fr.welmevio.wfblbases.cteswfbl.urlaction", Message);
        bundle.putBoolean("fr.welmevio.wfblbases.cteswfbl.fonction", Fonction);
        bundle.putInt("fr.welmevio.wfblbases.cteswfbl.resultat", Resultat);
        bundle.putInt("fr.welmevio.wfblbases.cteswfbl.parametre", Parametre);
        bundle.putParcelable("fr.welmevio.wfblbases.cteswfbl.bledevice", pBLEDevice);
        return bundle;
    }

    public static boolean isWifiConnected(Context context) {
        // Gets the Wi-Fi NetworkInfo from the system connectivity service and returns whether it
        // reports a connection.
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
    }


    /**
     * Tries three patterns in turn and returns the epoch milliseconds from the first one that
     * parses. A null input, or a string that none of them accepts, returns 0, so 0 is also the
     * failure value.
     */
    public static long getDateMillis(String dateString) {
        Date date;

        if (dateString == null) {
            return 0;
        }
        // expected format "2017-01-04T13:23:31.062Z"
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // The trailing Z in the first two patterns is quoted literal text and carries no zone.
        // Setting GMT makes the digits be read as UTC instead of device local time.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        date = new Date();
        try {
            date = sdf.parse(dateString);
            return date.getTime();
        } catch (ParseException e) {
        }
        // The second pattern is the same layout without fractional milliseconds. A string that
        // ends in seconds followed by Z fails the first pattern at the missing dot and is accepted
        // here.
        sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        date = new Date();
        try {
            date = sdf.parse(dateString);
            return date.getTime();
        } catch (ParseException e) {
        }
        // In the third pattern the zone letters are unquoted, so the string's own offset after the
        // seconds is parsed and applied, taking the place of the GMT default.
        sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        date = new Date();
        try {
            date = sdf.parse(dateString);
            return date.getTime();
        } catch (ParseException e) {
        }
        return 0;
    }

    /**
     * Formats the current instant in UTC with the same millisecond pattern that getDateMillis
     * tries first, so the result parses back to the same millisecond count.
     */
    public static String getTimeRepresentation() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        Calendar cal;

        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        cal = Calendar.getInstance();
        Date currentLocalTime = cal.getTime();

        return sdf.format(currentLocalTime);
    }

    /**
     * Same output as the no-argument version, but for a given epoch time instead of now.
     */
    public static String getTimeRepresentation(long millis) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        Calendar cal;

        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        Date currentLocalTime = cal.getTime();

        return sdf.format(currentLocalTime);
    }

    /**
     * The GMT zone on the calendar does not affect the instant that getTime returns. The text is
     * shown in the device's default zone and locale, with a medium date and a short time.
     */
    public static String getRepresentation(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        calendar.setTimeInMillis(millis);

        DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());
        formatter.setTimeZone(TimeZone.getDefault());
        return formatter.format(calendar.getTime());
    }

    public static String getTimeRepresentationInSeconds(long millis) {
        // Splits a duration rather than a clock time: hours are not wrapped at 24, and leftover
        // milliseconds are dropped. For 3,723,000 ms this gives 1 h, 2 min and 3 s, formatted as
        // "01 : 02 : 03"; 90,000,000 ms gives 25 hours.
        int mHours = (int) ((millis) / (1000 * 60 * 60));
        int mMinutes = (int) (((millis) % (1000 * 60 * 60)) / (1000 * 60));
        int mSeconds = (int) ((((millis) % (1000 * 60 * 60)) % (1000 * 60)) / 1000);

        return String.format(Locale.getDefault(), "%02d : %02d : %02d", mHours, mMinutes, mSeconds);
    }

    public static int ByteValue(byte value) {
        // Masks off the sign extension of a Java byte to give 0 to 255; for example, the byte
        // 0xF0, which is -16, returns 240.
        return (int) value & 0xFF;
    }

    /**
     * Conversion du type d'appareil en libellé de texte
     *
     * @param Type type de l'appareil
     * @return le libellé associé
     */
    public static String DonneLibelleManufacturerType(int Type) {
        // Several codes share a label (1 and 9 both give "WF-MB"). Any code not listed returns an
        // empty string rather than null.
        String Libelle = "";

        switch (Type) {
            case 1:
            case 9:
                Libelle = "WF-MB";
                break;
            case 6:
                Libelle = "LR-BST-COMPACT";
                break;
            case 5:
            case 13:
                Libelle = "LR-MB";
                break;
            case 8:
            case 12:
                Libelle = "LR-BST-25";
                break;
            case 15:
            case 14:
                Libelle = "LR-BST-Autonome";
                break;
            case 16:
            case 17:
                Libelle = "LR-MB-10";
                break;
            case 19:
            case 20:
                Libelle = "LR-MB-30";
                break;
            case 18:
                Libelle = "WF-IS";
                break;
            case 67:
                Libelle = "WF-OL";
                break;
            case 71:
            case 79:
                Libelle = "LR-OL";
                break;
            case 116:
            case 124:
                Libelle = "LR-MS";
                break;
            case 117:
            case 126:
                Libelle = "LR-FL";
                break;
            case 242:
            case 250:
                Libelle = "WF-IP";
                break;
            case 26:
                Libelle = "LR-IP-WAN";
                break;
            case 230:
            case 238:
                Libelle = "LR-IP";
                break;
            case 214:
            case 222:
                Libelle = "LR-IP-FL";
                break;
            case 226:
                Libelle = "BL-IP";
                break;
            case 3618:
                Libelle = "BL-IP2";
                break;
            case 82:
                Libelle = "BL-NR";
                break;
            case 34:
                Libelle = "BL-IS";
                break;
            case 66:
                Libelle = "BL-OL";
                break;
            case 38:
            case 46:
                Libelle = "LR-IS";
                break;
            case 98:
                Libelle = "BL-AG";
                break;
            case 102:
            case 110:
                Libelle = "LR-AG";
                break;
            case 148:
                Libelle = "LR-PS";
                break;
            case 151:
                Libelle = "LR-MPC";
                break;
            case 21:
                Libelle = "LR-PC";
                break;
            case 25:
                Libelle = "LR-PG";
                break;
            case 29:
            case 30:
                Libelle = "LR-PR";
                break;
            case 33:
                Libelle = "LR-PB";
                break;
            case 48:
                Libelle = "LR-PC-VS";
                break;
            case 47:
                Libelle = "LR-PG2";
                break;
            case 55:
                Libelle = "LR-PS-WAN";
                break;

            case 178:
                Libelle = "JORO";
                break;
            case 253:
                Libelle = "IPX";
                break;
            case 254:
                Libelle = "TAGGY";
                break;
            case 162:
                Libelle = "SMART-IS";
                break;
        }
        return Libelle;
    }

    //fonction donnant la valeur entiere d'un mot de 16 bits
    public static int Int2byte(byte Hb, byte Lb) {
        int Val;

        // Both bytes are masked with 0xff first; without that, a negative low byte would be
        // sign-extended and subtract from the result. High 0x12 and low 0xF4 give 0x12F4, which is
        // 4852, and the result always lies in 0 to 65535.
        Val = Hb & (0xff);
        Val = (Val << 8) + (Lb & (0xff));

        return Val;
    }

    /// Conversion du masque de jours de la semaine : inversion de l'ordre des bits 0..6 vers 7..1
    /// - parameter SemIOS : la valeur du masque de jour en entrée
    /// - returns : la valeur du masque de jour convertie
    public static byte week07to71(int SemIOS) {
        // Input bit 0 becomes output bit 7, and so on up to input bit 6, which becomes output bit
        // 1. Input bits above 6 are ignored, and output bit 0 is always 0. The compound += narrows
        // to byte, so a set bit 7 makes the result negative: input 0x03 gives 0xC0, returned as
        // -64, and ByteValue turns it into 192.
        byte day = 0;
        if ((SemIOS & 0x01) == 0x01) day += 0x80;
        if ((SemIOS & 0x02) == 0x02) day += 0x40;
        if ((SemIOS & 0x04) == 0x04) day += 0x20;
        if ((SemIOS & 0x08) == 0x08) day += 0x10;
        if ((SemIOS & 0x10) == 0x10) day += 0x08;
        if ((SemIOS & 0x20) == 0x20) day += 0x04;
        if ((SemIOS & 0x40) == 0x40) day += 0x02;

        return day;
    }

    /**
     * Conversion du masque de jours de la semaine : inversion de l'ordre des bits 7..1 vers 0..6
     *
     * @param SemAND la valeur du masque de jour en entrée
     * @return la valeur du masque de jour convertie
     */
    public static byte week71to07(int SemAND) {
        // Reverses week07to71 for the seven bits it uses: output bit 0 comes from input bit 7, and
        // output bit 6 from input bit 1. Input bit 0 is ignored and output bit 7 stays 0, so 0xC0
        // gives 0x03. A sign-extended negative byte works too, since only bits 7 to 1 are tested.
        byte day = 0;
        if ((SemAND & 0x80) == 0x80) day += 0x01;
        if ((SemAND & 0x40) == 0x40) day += 0x02;
        if ((SemAND & 0x20) == 0x20) day += 0x04;
        if ((SemAND & 0x10) == 0x10) day += 0x08;
        if ((SemAND & 0x08) == 0x08) day += 0x10;
        if ((SemAND & 0x04) == 0x04) day += 0x20;
        if ((SemAND & 0x02) == 0x02) day += 0x40;

        return day;
    }
}
