package fr.welmevio.connectedpool.com.http.traitements;

import java.util.ArrayList;

/**
 * Commande d'association (mbAssociation vrai) ou de dissociation des produits dont les numeros de
 * serie sont dans mTblAssocieDissocie. mForced : commande envoyee au produit lui-meme, sans liste.
 */
public class CommandeAssociation {
	public boolean mbAssociation;
	public boolean mForced;
	public ArrayList<String> mTblAssocieDissocie = new ArrayList<String>();
}
