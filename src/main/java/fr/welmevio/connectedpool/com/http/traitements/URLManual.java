/*
 * Sends manual commands to the product, by POST of "manual" only. The answer carries no state, so
 * success is simply a JSON object without an "error" key.
 */
package fr.welmevio.connectedpool.com.http.traitements;

import fr.welmevio.connectedpool.com.http.Utils;
import fr.welmevio.connectedpool.data_model.models.LightingStatusData;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Commande manuelle, POST "manual" : la commande JSON telle quelle, ou l'etat voulu des lignes
 * d'eclairage {"lines": [{"index": i, "state": n}], "timeLeft": n}. Reponse {} ou {"error": n}.
 */
public class URLManual extends BaseGestionURL {

	public URLManual(Product product) {
		super(product, true);
		mTAG = URLManual.class.getSimpleName();
		mCodeURL = 8;
		endpoint = "manual";
	}

	@Override
	protected boolean get() {
		// Reading is not supported, so lecture sends no request.
		return false;
	}

	@Override
	protected boolean post(Object param) {
		try {
			if (param instanceof LightingStatusData) {
				LightingStatusData lsd = (LightingStatusData) param;
				JSONArray lignes = new JSONArray();
				// There is one entry per line of the product's lightingData, not of lsd: with two
				// lines the body is {"lines":[{"index":0,...},{"index":1,...}],"timeLeft":...}.
				for (int i = 0; i < mProduct.lightingData.mLines.length; i++) {
					lignes.put(new JSONObject().put("index", i).put("state", lsd.getState(i)));
				}
				mPostRequest = new JSONObject().put("lines", lignes).put("timeLeft", lsd.mTimeLeft).toString();
			} else {
				// Any param that is neither LightingStatusData nor JSONObject throws here, so
				// nothing is sent.
				mPostRequest = ((JSONObject) param).toString();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public int litReponseGET(String reponse) {
		return litReponsePOST(reponse);
	}

	@Override
	public int litReponsePOST(String reponse) {
		try {
			JSONObject jObj = new JSONObject(reponse);
			String[] tabValeurs = new String[1];
			if (Utils.getJSONValue(jObj, "error", tabValeurs)) {
				return Integer.parseInt(tabValeurs[0]);
			}
			// An empty object {} counts as success; text that is not JSON gives 19.
			return 200;
		} catch (Exception e) {
			return 19;
		}
	}
}
