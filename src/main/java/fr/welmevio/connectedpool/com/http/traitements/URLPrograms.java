package fr.welmevio.connectedpool.com.http.traitements;

import fr.welmevio.connectedpool.com.http.Utils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Un programme du produit, "programs/n" : lu (GET) ou ecrit depuis la copie (POST). Le corps et la
 * reponse sont le programme n sous sa forme JSON (celle des jsonEncode de PoolProgramming, LightingData
 * ou IrrigationData), ou {"error": n}.
 */
public class URLPrograms extends BaseGestionURL {
	private final int mIndex;

	public URLPrograms(Product product, int index) {
		super(product, true);
		mTAG = URLPrograms.class.getSimpleName();
		mCodeURL = 50;
		mIndex = index;
		endpoint = "programs/" + index;
	}

	/** Une requete par programme du produit. */
	public static List<URLPrograms> getProgramsRequests(Product product) {
		List<URLPrograms> requetes = new ArrayList<URLPrograms>();
		for (int i = 0; i < nombreProgrammes(product); i++) {
			requetes.add(new URLPrograms(product, i));
		}
		return requetes;
	}

	private static int nombreProgrammes(Product product) {
		if (product.isPoolProgrammingProduct() && product.poolProgramming != null) {
			return product.poolProgramming.mPrograms.length;
		} else if (product.isLightingProduct()) {
			return product.lightingData.mLines.length;
		} else if (product.isWateringProduct()) {
			return product.irrigationData.mPrograms.length;
		}
		return 0;
	}

	/** Les programmes du produit p sous leur forme JSON. */
	private static JSONArray programmes(Product p) throws Exception {
		if (p.isPoolProgrammingProduct() && p.poolProgramming != null) {
			return p.poolProgramming.jsonEncode();
		} else if (p.isLightingProduct()) {
			return p.lightingData.jsonEncode();
		}
		return p.irrigationData.jsonEncode().getJSONArray("programs");
	}

	@Override
	protected boolean post(Object param) {
		try {
			mPostRequest = programmes((Product) param).getJSONObject(mIndex).toString();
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
			// seul le programme mIndex est present dans le tableau decode
			JSONArray lu = new JSONArray().put(mIndex, jObj.put("index", mIndex));
			if (mProduct.isPoolProgrammingProduct() && mProduct.poolProgramming != null) {
				mProduct.poolProgramming.jsonDecode(lu);
			} else if (mProduct.isLightingProduct()) {
				mProduct.lightingData.jsonDecode(lu);
			} else {
				mProduct.irrigationData.jsonDecode(new JSONObject().put("programs", lu));
			}
			return 200;
		} catch (Exception e) {
			return 19;
		}
	}
}
