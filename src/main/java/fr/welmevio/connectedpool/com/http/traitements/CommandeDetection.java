package fr.welmevio.connectedpool.com.http.traitements;

/**
 * Commande de detection d'un nouveau produit radio par le relais : marche/arret et categorie cherchee.
 */
public class CommandeDetection {
	public boolean mbActiveDetection;
	public int mCategorie;
}
