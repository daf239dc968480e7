package fr.welmevio.connectedpool.com.http.traitements;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import fr.welmevio.connectedpool.com.events.HTTPEvent;
import fr.welmevio.connectedpool.com.http.HTTP_BaseLink;
import fr.welmevio.connectedpool.com.requesters.HttpRequester;
import fr.welmevio.connectedpool.com.web.WebConstants;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

/**
 * Base des echanges HTTP JSON avec un produit Wi-Fi : GET (lecture) ou POST (ecriture) de
 * "endpoint", sur le produit en direct (mbUseServeur faux, adresse : HTTP_BaseLink.adresseRelais) ou
 * par le serveur (mURLServeurStr + "/modules/<id plateforme>/", avec le jeton de session).
 * La reponse est lue par litReponseGET / litReponsePOST (200 = correcte) sur le fil principal, puis
 * remise en HTTPEvent (resultat 1 = succes) au requester en cours du produit.
 */
public abstract class BaseGestionURL {
	protected String mTAG = BaseGestionURL.class.getSimpleName();
	protected int mCodeURL;
	protected String endpoint;
	protected Product mProduct;
	protected String mPostRequest = "";
	protected String mURLServeurStr;
	protected Boolean mbUseServeur;
	protected boolean mbIsGET = true;

	public BaseGestionURL(Product product, Boolean useServer) {
		mProduct = product;
		mbUseServeur = useServer;
	}

	/** Prepare la lecture ; faux = pas de requete. Par defaut, la lecture de endpoint. */
	protected boolean get() {
		return true;
	}

	/** Prepare mPostRequest depuis param ; faux = pas de requete. Par defaut, pas d'ecriture. */
	protected boolean post(Object param) {
		return false;
	}

	public abstract int litReponseGET(String reponse);

	/** Par defaut, la reponse a une ecriture se lit comme celle a une lecture. */
	public int litReponsePOST(String reponse) {
		return litReponseGET(reponse);
	}

	public void lecture(boolean useServer) {
		mbUseServeur = useServer;
		mbIsGET = true;
		if (get()) {
			demandeDemarrage();
		}
	}

	public void ecriture(boolean useServer, Object param) {
		mbUseServeur = useServer;
		mbIsGET = false;
		if (post(param)) {
			demandeDemarrage();
		}
	}

	/** Lance la requete decrite par les champs courants, hors du fil principal. */
	protected void demandeDemarrage() {
		final String base;
		final String jeton = mbUseServeur ? App.getInstance().getUserToken() : null;
		if (mbUseServeur) {
			if (mURLServeurStr == null) {
				mURLServeurStr = WebConstants.getDomain(App.getInstance());
			}
			base = mURLServeurStr + "/modules/" + mProduct.manufacturerData.getIdIJC();
		} else {
			base = HTTP_BaseLink.adresseRelais(mProduct.communicationData.getIPAddress());
		}
		final String chemin = endpoint;
		final boolean estGET = mbIsGET;
		final String corps = mbIsGET ? null : mPostRequest;
		final Handler principal = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				String reponse = null;
				try {
					if (base != null) {
						reponse = new HTTP_BaseLink(base, jeton).echange(chemin, corps);
					}
				} catch (Exception e) {
					// relais absent : reponse null, echec remis au requester
				}
				final String recu = reponse;
				principal.post(new Runnable() {
					@Override
					public void run() {
						mbIsGET = estGET;
						termine(recu);
					}
				});
			}
		}, mTAG).start();
	}

	private void termine(String reponse) {
		int code = 0;
		if (reponse != null) {
			code = mbIsGET ? litReponseGET(reponse) : litReponsePOST(reponse);
		}
		Bundle body = WFBLUtils.BundleNotification(mCodeURL, !mbIsGET, (code == 200) ? 1 : 0, code, mProduct.manufacturerData.getSN());
		if (mProduct.getRequester() instanceof HttpRequester) {
			((HttpRequester) mProduct.getRequester()).onHTTPEvent(new HTTPEvent(mProduct, body));
		}
	}
}
