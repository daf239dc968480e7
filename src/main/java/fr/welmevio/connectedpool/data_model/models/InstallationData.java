package fr.welmevio.connectedpool.data_model.models;

/** Installation block of a device; the app reads none of its contents yet. */
public class InstallationData {
}
