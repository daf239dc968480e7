package fr.welmevio.connectedpool.data_model.models;

/** Misting block; its presence makes a product a misting product. */
public class MistingData {
}
