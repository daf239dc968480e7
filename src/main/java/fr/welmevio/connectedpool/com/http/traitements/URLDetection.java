/*
 * Drives a device's detection endpoint. post builds a body that switches detection on or off for a
 * category taken from a CommandeDetection, and the two reply readers copy results into
 * mProduct.relayScanStatusData. A GET reply carries the detected type, name and msn; a POST reply
 * carries the detection state and category. Both return the reply's error code when one is
 * present, 19 when parsing throws and 200 otherwise.
 */
package fr.welmevio.connectedpool.com.http.traitements;

import fr.welmevio.connectedpool.com.http.Utils;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.json.JSONObject;

public class URLDetection extends BaseGestionURL {

	/**
	 * Unlike a fixed flag, whether the server is used comes from the caller.
	 */
	public URLDetection(Product product, Boolean useServer) {
		super(product, useServer);
		mTAG = URLDetection.class.getSimpleName();
		mCodeURL = 31;
		endpoint = "detection";
	}

	@Override
	protected boolean get() {
		return true;
	}

	@Override
	protected boolean post(Object param) {
		boolean bSuccess = false;
		try {
			JSONObject result = new JSONObject();
			CommandeDetection cd = (CommandeDetection)param;
			
			// The boolean is sent as 1 or 0, and litReponsePOST treats only 1 as detection in
			// progress.
			if(cd.mbActiveDetection){
				result.put("detection", 1);
			} else {
				result.put("detection", 0);	
			}
			result.put("categorie", cd.mCategorie);
			mPostRequest = result.toString();
			
			bSuccess = true;
		} catch (Exception e) { 
		}
		return bSuccess;
	}
	
	@Override
	public int litReponseGET(String reponse) {
		int reponseCode = 19;
		try {
			JSONObject jObj = new JSONObject(reponse);
			// With relayScanStatusData null, nothing is read, not even error, and 200 is returned
			// as long as the reply is valid JSON.
			if (mProduct.relayScanStatusData != null) {
				String[] tabValeurs = new String[1];

				if (Utils.getJSONValue(jObj, "error", tabValeurs)) {
					// Returns at once so the reply's code replaces 200; a non-numeric error value
					// throws and yields 19.
					return Integer.parseInt(tabValeurs[0]);
				} else {
					if (Utils.getJSONValue(jObj, "type", tabValeurs)) {
						mProduct.relayScanStatusData.setDetectedType(tabValeurs[0]);
					}
					if (Utils.getJSONValue(jObj, "name", tabValeurs)) {
						mProduct.relayScanStatusData.setDetectedNom(tabValeurs[0]);
					}
					if (Utils.getJSONValue(jObj, "msn", tabValeurs)) {
						mProduct.relayScanStatusData.setDetectedMSN(tabValeurs[0]);
					}
				}
			}
			reponseCode = 200;
		} catch (Exception e) {
		}
		return reponseCode;
	}

	@Override
	public int litReponsePOST(String reponse) {
		int reponseCode = 19;
		try {
			JSONObject jObj = new JSONObject(reponse);
			if (mProduct.relayScanStatusData != null) {
				String[] tabValeurs = new String[1];

				if (Utils.getJSONValue(jObj, "error", tabValeurs)) {
					return Integer.parseInt(tabValeurs[0]);
				} else {
					if (Utils.getJSONValue(jObj, "detection", tabValeurs)) {
						// Any value other than 1 clears the in-progress flag; a non-numeric value
						// throws and yields 19.
						if (Integer.parseInt(tabValeurs[0]) == 1) {
							mProduct.relayScanStatusData.setDetectionEnCours(true);
						} else {
							mProduct.relayScanStatusData.setDetectionEnCours(false);
						}
					}
					if (Utils.getJSONValue(jObj, "categorie", tabValeurs)) {
						mProduct.relayScanStatusData.setCategorieDetectee(Integer.parseInt(tabValeurs[0]));
					}
				}
			}
			reponseCode = 200;
		} catch (Exception e) {
		}
		return reponseCode;
	}

}
