package fr.welmevio.connectedpool.data_model;

import android.content.Context;

import java.io.IOException;

import fr.welmevio.connectedpool.data_model.products.Product;

/**
 * Firmware updates over Bluetooth. The firmwares the app ships sit in the assets folder
 * "firmwares", one file a product type, named "<type>_<major>.<minor>.<build>.zip" (type in
 * decimal). An update is available when the shipped firmware of the product's type is newer than
 * the product's own.
 */
public class VersionManager {

    private static final String FIRMWARES_FOLDER = "firmwares";

    /** A product is asked for an update only once its type and firmware version are known. */
    public static boolean mustAskForUpdate(Context context, Product product, String packageName) {
        return product.manufacturerData.getType() != 0 && compare(versionOf(product), new int[]{0, 0, 0}) > 0;
    }

    public static boolean isBleUpdateAvailable(Context context, Product product, String packageName) {
        int[] shipped = shippedVersion(context, product.manufacturerData.getType());
        return shipped != null && compare(shipped, versionOf(product)) > 0;
    }

    private static int[] versionOf(Product product) {
        return new int[]{product.manufacturerData.getMajorVSoft(), product.manufacturerData.getMinorVSoft(), product.manufacturerData.getBuildVSoft()};
    }

    /** Version of the firmware shipped for the type, or null when the app ships none. */
    private static int[] shippedVersion(Context context, int type) {
        String[] files;
        try {
            files = context.getAssets().list(FIRMWARES_FOLDER);
        } catch (IOException e) {
            return null;
        }
        if (files == null) {
            return null;
        }
        String prefix = type + "_";
        for (String file : files) {
            if (file.startsWith(prefix) && file.endsWith(".zip")) {
                String[] parts = file.substring(prefix.length(), file.length() - 4).split("\\.");
                if (parts.length == 3) {
                    try {
                        return new int[]{Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])};
                    } catch (NumberFormatException e) {
                        Log.e("VersionManager", "bad firmware name " + file);
                    }
                }
            }
        }
        return null;
    }

    private static int compare(int[] a, int[] b) {
        for (int i = 0; i < 3; i++) {
            if (a[i] != b[i]) {
                return Integer.compare(a[i], b[i]);
            }
        }
        return 0;
    }
}
