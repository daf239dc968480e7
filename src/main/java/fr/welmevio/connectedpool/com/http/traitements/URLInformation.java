/*
 * Reads the product's identification with a GET of "information" and copies its name and software
 * version into the product. The number returned here goes to BaseGestionURL, which reports success
 * only for 200.
 */
package fr.welmevio.connectedpool.com.http.traitements;

import fr.welmevio.connectedpool.com.http.Utils;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.json.JSONObject;

/**
 * Lecture "information" (identification) : {"name": str, "version": "majeure.mineure.build"}
 * ou {"error": n}.
 */
public class URLInformation extends BaseGestionURL {

	public URLInformation(Product product, Boolean useServer) {
		super(product, useServer);
		mTAG = URLInformation.class.getSimpleName();
		mCodeURL = 11;
		endpoint = "information";
	}

	@Override
	public int litReponseGET(String reponse) {
		// Stays 19 when the text is not JSON or a value does not parse; a name already set before
		// a failing version is kept.
		int reponseCode = 19;
		try {
			JSONObject jObj = new JSONObject(reponse);
			String[] tabValeurs = new String[1];
			if (Utils.getJSONValue(jObj, "error", tabValeurs)) {
				return Integer.parseInt(tabValeurs[0]);
			}
			if (Utils.getJSONValue(jObj, "name", tabValeurs)) {
				mProduct.generalData.setName(tabValeurs[0]);
			}
			if (Utils.getJSONValue(jObj, "version", tabValeurs)) {
				// Missing parts count as zero, so "2.5" gives setVSoft(2, 5, 0) and "3" gives (3,
				// 0, 0); a non-numeric part throws and the result stays 19.
				String[] v = tabValeurs[0].split("\\.");
				mProduct.manufacturerData.setVSoft(Integer.parseInt(v[0]), (v.length > 1) ? Integer.parseInt(v[1]) : 0, (v.length > 2) ? Integer.parseInt(v[2]) : 0);
			}
			mProduct.communicationData.setOnline();
			reponseCode = 200;
		} catch (Exception e) {
		}
		return reponseCode;
	}
}
