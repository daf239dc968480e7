package fr.welmevio.connectedpool.data_model.models;

/** LoRaWAN block of a device; the app reads none of its contents yet. */
public class LoRaWANData {
}
