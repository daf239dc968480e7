/*
 * Sends an identification request to the server as an XML frame and judges the XML reply.
 * etape1InitialiseTraitement builds the frame from a fixed command plus the attributes returned by
 * donneDateHeure, then sends it through the parent's emissionReseau. etape2AttendFinTraitement
 * reads the data held in the parent's mRecu and checks it through decodeTrameInformations and
 * decodeInformations. It then sets mResultatCode to 1 when the reply is valid and to 13 otherwise.
 * Step 2 depends on a reply having already been received into mParent.mRecu.
 */
package fr.welmevio.connectedpool.com.tcp.traitements;

import fr.welmevio.connectedpool.com.tcp.bases.BaseTraitements;
import fr.welmevio.connectedpool.com.tcp.bases.XML_BaseMaitreActions;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Traitement d'identification au serveur
 */
public class Trt_Identification extends BaseTraitements
{
    // Debug
    @SuppressWarnings("unused")
    private String TAG = Trt_Identification.class.getSimpleName();

    /**
     * Constructeur
     *
     * @param parent Interface de communication
     */
    public Trt_Identification(XML_BaseMaitreActions parent)
    {
        // Parent
        super(parent);
        // Code du traitement d'identification
        mCode = 1;
        // Temps de reponse
        mVHrsTps = 5;
    }

    // Etape 1
    @Override
    protected void etape1InitialiseTraitement()
    {
        // Any exception while formatting or sending is swallowed, so a failed send leaves no trace
        // here and mResultatCode is not touched by this step.
        try
        {
            // Formattage de la trame
            String mResultat = String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?><wfbe commande=\"identification\" %s></wfbe>", donneDateHeure());
            // Envoyer
            mParent.emissionReseau(mResultat, 5);
        }
        catch(Exception ignored)
        {
        }
    }

    // Etape 2
    @Override
    protected void etape2AttendFinTraitement()
    {
        // If reading or decoding throws anything other than the parser exceptions already caught
        // below, mResultatCode keeps its previous value instead of becoming 1 or 13.
        try
        {
            // Ok?
            if(decodeTrameInformations(mParent.mRecu.donneDatas()))
            {
                // Termine et OK
                mResultatCode = 1;
            }
            else
            {
                // Termine erreur
                mResultatCode = 13;
            }
        }
        catch(Exception ignored)
        {
        }
    }

    // Decode Trame informations
    private boolean decodeTrameInformations(String mResultat)
    {
        // Starts at false so that a parser or I/O exception reports the reply as invalid, giving
        // result code 13.
        boolean mReturn = false;
        try
        {
            // Decode
            mReturn=decodeInformations(mResultat);
        }
        catch(XmlPullParserException | IOException ignored)
        {
        }
        // Ok?
        return mReturn;
    }

    // Decode Informations
    private boolean decodeInformations(String mValeur) throws XmlPullParserException, IOException
    {
        // Generation du constructeur
        XmlPullParserFactory mFactory = XmlPullParserFactory.newInstance();
        // Proprete
        mFactory.setNamespaceAware(true);
        // Recuperation de la base & de l'analyseur
        XmlPullParser mParser = mFactory.newPullParser();
        //
        mParser.setInput(new StringReader(mValeur));
        // Decoupage
        int eventType = mParser.getEventType();
        // Pas d'erreur de decodage
        boolean mError = true;
        // Premier bloc?
        boolean mValide = true;
        // Document a traiter
        while (eventType != XmlPullParser.END_DOCUMENT)
        {
            // Only document start, start tags and end tags are checked; text, whitespace and other
            // events fall through untouched, so element content never changes the result.
            switch (eventType)
            {
                // Re-arms the first-element check, so the first start tag of the document must be
                // wfbe.
                case XmlPullParser.START_DOCUMENT:
                    // Debut d'un nouveau Document
                    mValide = true;
                    break;
                // Only wfbe and informations tags are accepted, and the first of them must be
                // wfbe. For example, a reply whose root is informations sets the result to false,
                // as does any other tag name such as status.
                case XmlPullParser.START_TAG:
                    // Element d'ouverture
                    // Recuperations
                    mParser.getName();
                    // Detection d'un WFBE?
                    if(mParser.getName().equals("wfbe") || mParser.getName().equals("informations"))
                    {
                        // Premier Bloc?
                        if(mValide)
                        {
                            // Bloc WFBE?
                            if(!mParser.getName().equals("wfbe"))
                            {
                                // Erreur
                                mError = false;
                                // This leaves the switch only; the loop keeps reading events, but
                                // the false result already set cannot become true again.
                                break;
                            }
                            // Non
                            mValide = false;
                        }
                        // Element WFBE?
                        if(mParser.getName().equals("wfbe"))
                        {
                            // Decode WFBE
                            decodeElementWFBE(mParser);
                        }
                        // Element Informations?
                        if(mParser.getName().equals("informations"))
                        {
                            // Decode Informations
                            decodeElementInformations(mParser);
                        }
                    }
                    else
                    {
                        // Erreur
                        mError = false;
                    }
                    break;
                // A closing tag other than wfbe or informations also marks the reply invalid, in
                // the same way as an unknown opening tag.
                case XmlPullParser.END_TAG:
                    // Cloture d'element inconnu?
                    if(!mParser.getName().equals("wfbe") && !mParser.getName().equals("informations"))
                    {
                        // Erreur
                        mError = false;
                    }
                    break;
            }
            // Advances to the next event; a malformed document makes next() throw, and
            // decodeTrameInformations turns that into false.
            eventType = mParser.next();
        }
        // Ok?
        return mError;
    }
}
