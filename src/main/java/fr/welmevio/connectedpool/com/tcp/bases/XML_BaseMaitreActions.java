package fr.welmevio.connectedpool.com.tcp.bases;

import fr.welmevio.connectedpool.com.tcp.XML_BaseLink;
import fr.welmevio.connectedpool.data_model.products.Product;

/**
 * Maitre des traitements XML d'un produit : execute les etapes d'un traitement, emet ses trames
 * sur le lien TCP et garde la derniere trame recue (mRecu).
 */
public class XML_BaseMaitreActions {

	/** Derniere trame recue ; donneDatas() est null quand rien n'a ete recu. */
	public static class Reception {
		private String mDatas;

		public String donneDatas() {
			return mDatas;
		}
	}

	public final Product mProduct;
	public final Reception mRecu = new Reception();
	private final XML_BaseLink mLien;

	public XML_BaseMaitreActions(Product product, XML_BaseLink lien) {
		mProduct = product;
		mLien = lien;
	}

	/** Emet la trame et attend la reponse au plus delaiSecondes ; la reponse va dans mRecu. */
	public void emissionReseau(String trame, int delaiSecondes) {
		mRecu.mDatas = mLien.echange(trame, delaiSecondes);
	}

	/**
	 * Execute le traitement (etape 1 : emission, etape 2 : decodage de la reponse) et retourne son
	 * code resultat (0 = sans reponse). Bloquant : a appeler hors du fil principal.
	 */
	public int execute(BaseTraitements traitement) {
		traitement.mResultatCode = 0;
		mRecu.mDatas = null;
		traitement.etape1InitialiseTraitement();
		if (mRecu.mDatas != null) {
			traitement.etape2AttendFinTraitement();
		}
		return traitement.mResultatCode;
	}
}
