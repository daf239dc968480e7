package fr.welmevio.connectedpool.activities;

/**
 * Network settings of a Wi-Fi relay (types 16 and 19): the same settings screen as
 * NetworkSettingsActivity; the relay's link carries its server connection and address.
 */
public class WifiSetupActivity extends NetworkSettingsActivity {
}
