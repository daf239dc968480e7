/*
 * Reads or changes the relay's list of associated products through "inventory". The GET answer and
 * the POST answer both carry the full inventory, and both are read by litReponseGET, which
 * replaces the product's relayInventory.
 */
package fr.welmevio.connectedpool.com.http.traitements;

import fr.welmevio.connectedpool.com.http.Utils;
import fr.welmevio.connectedpool.data_model.models.RelayInventory;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Inventaire du relais, "inventory" : lu (GET) ou modifie par une CommandeAssociation (POST
 * {"association": bool, "forced": bool, "devices": [sn]}). Reponse : l'inventaire
 * {"devices": [sn des produits associes]} ou {"error": n}.
 */
public class URLInventory extends BaseGestionURL {

	public URLInventory(Product product, Boolean useServer) {
		super(product, useServer);
		mTAG = URLInventory.class.getSimpleName();
		mCodeURL = 15;
		endpoint = "inventory";
	}

	@Override
	protected boolean post(Object param) {
		try {
			// A param that is not a CommandeAssociation throws here, so post returns false and
			// ecriture sends nothing.
			CommandeAssociation cmd = (CommandeAssociation) param;
			JSONObject result = new JSONObject();
			result.put("association", cmd.mbAssociation);
			result.put("forced", cmd.mForced);
			result.put("devices", new JSONArray(cmd.mTblAssocieDissocie));
			mPostRequest = result.toString();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public int litReponseGET(String reponse) {
		try {
			JSONObject jObj = new JSONObject(reponse);
			String[] tabValeurs = new String[1];
			if (Utils.getJSONValue(jObj, "error", tabValeurs)) {
				return Integer.parseInt(tabValeurs[0]);
			}
			JSONArray devices = jObj.getJSONArray("devices");
			// The inventory is built on its own and assigned only after every entry is read. A
			// missing "devices" array or a non-text entry returns 19 and leaves the product's
			// previous inventory in place.
			RelayInventory inventaire = new RelayInventory();
			for (int i = 0; i < devices.length(); i++) {
				inventaire.addAssociatedDevice(devices.getString(i));
			}
			mProduct.relayInventory = inventaire;
			return 200;
		} catch (Exception e) {
			return 19;
		}
	}
}
