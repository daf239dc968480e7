package fr.welmevio.connectedpool.com.tcp.bases;

import fr.welmevio.connectedpool.data_model.products.Product;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

/**
 * Base d'un traitement XML (une commande "wfbe" et sa reponse), execute par XML_BaseMaitreActions :
 * etape 1 emet la trame, etape 2 decode la reponse et fixe mResultatCode (1 = termine et ok).
 */
public abstract class BaseTraitements {
	protected final XML_BaseMaitreActions mParent;
	/** Code du traitement */
	protected int mCode;
	/** Temps de reponse attendu (s) */
	protected int mVHrsTps;
	/** Resultat : 0 sans reponse, 1 ok, autre = erreur */
	protected int mResultatCode;

	public BaseTraitements(XML_BaseMaitreActions parent) {
		mParent = parent;
	}

	protected abstract void etape1InitialiseTraitement();

	protected abstract void etape2AttendFinTraitement();

	/** Attributs date et heure du telephone pour la balise wfbe : date="jj/mm/aaaa" heure="hh:mm:ss". */
	protected String donneDateHeure() {
		Date maintenant = new Date();
		return String.format("date=\"%s\" heure=\"%s\"", new SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE).format(maintenant),
				new SimpleDateFormat("HH:mm:ss", Locale.FRANCE).format(maintenant));
	}

	/** Balise wfbe de la reponse : numero de serie du produit (msn). */
	protected void decodeElementWFBE(XmlPullParser parser) {
		String msn = parser.getAttributeValue(null, "msn");
		if (msn != null && !msn.isEmpty()) {
			mParent.mProduct.manufacturerData.setSN(msn);
		}
	}

	/** Balise informations : nom et version logicielle "majeure.mineure.build" du produit. */
	protected void decodeElementInformations(XmlPullParser parser) {
		Product produit = mParent.mProduct;
		String nom = parser.getAttributeValue(null, "nom");
		if (nom != null) {
			produit.generalData.setName(nom);
		}
		String version = parser.getAttributeValue(null, "version");
		if (version != null) {
			String[] v = version.split("\\.");
			produit.manufacturerData.setVSoft(Integer.parseInt(v[0]), v.length > 1 ? Integer.parseInt(v[1]) : 0, v.length > 2 ? Integer.parseInt(v[2]) : 0);
		}
	}
}
