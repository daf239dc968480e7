/*
 * Runs a product's operations over HTTP as a small state machine. Each operation stores a numeric
 * phase in mPhase, may queue follow-up requests as Runnables in mURLRequests, and then sends its
 * first request, passing whether the product is reached directly rather than over the network.
 * Answers come back through onHTTPEvent, which on success calls manageHttpAnswer. That method
 * sends the next queued request if there is one; only when the queue is empty does it finish the
 * operation by phase, updating the product and the DataManager device cache and posting a
 * ProductEvent. Phase and queue are instance state shared by every operation, so a new call
 * overwrites the phase of one still running, and operations this transport does not carry either
 * call notifyError or do nothing.
 */
package fr.welmevio.connectedpool.com.requesters;

import android.os.Handler;
import android.os.Looper;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.HTTPEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.http.Hotspot;
import fr.welmevio.connectedpool.com.http.traitements.CommandeAssociation;
import fr.welmevio.connectedpool.com.http.traitements.CommandeDetection;
import fr.welmevio.connectedpool.com.http.traitements.InstalleWFEnAP;
import fr.welmevio.connectedpool.com.http.traitements.InstalleWFEnClient;
import fr.welmevio.connectedpool.com.http.traitements.URLConfiguration;
import fr.welmevio.connectedpool.com.http.traitements.URLDetection;
import fr.welmevio.connectedpool.com.http.traitements.URLInformation;
import fr.welmevio.connectedpool.com.http.traitements.URLInventory;
import fr.welmevio.connectedpool.com.http.traitements.URLManual;
import fr.welmevio.connectedpool.com.http.traitements.URLPrograms;
import fr.welmevio.connectedpool.com.http.traitements.URLStatus;
import fr.welmevio.connectedpool.com.http.traitements.URLValues;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import fr.welmevio.connectedpool.data_model.models.Output;
import fr.welmevio.connectedpool.data_model.models.RelayLine;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class HttpRequester extends Requester {
    /* Constantes de phase de la différenciation des requetes http */
    static final int HTTP_PHASE_NONE = 0;
    /**
     * Phases are plain ints; besides these named ones, the methods below set literal phases such
     * as 4, 5, 7, 8, 14 to 20, 26, 27, 28 and 35, which manageHttpAnswer matches in its switch.
     */
    static private final int HTTP_PHASE_IDENTIFICATION = 2;
    static private final int HTTP_PHASE_WFBL_READ = 3;
    /**
     * Phase 1 marks a configuration read; its ending calls readState, which switches the same
     * operation on to phase 3.
     */
    static private final int HTTP_PHASE_WFBL_READ_PRGM_SUBPRG = 1;

    public HttpRequester(Product product) {
        super(product);
    }

    @Override
    public void readConfiguration() {
        // Phase 1 is set before queuing so that, once the configuration read and every queued
        // program read have answered, manageHttpAnswer ends through the phase-1 case.
        mPhase = HTTP_PHASE_WFBL_READ_PRGM_SUBPRG;
        if (product.isPoolProgrammingProduct()) {
            // For pool, lighting and watering products, each program request is queued as a read,
            // and one is sent per answer in list order. Other products queue nothing and go
            // straight from the configuration answer to the phase-1 case.
            for (final URLPrograms request : URLPrograms.getProgramsRequests(product)) {
                mURLRequests.add(new Runnable() {
                    public void run() {
                        // The direct flag is read when the Runnable runs, not when it is queued.
                        request.lecture(!product.communicationData.isByNet());
                    }
                });
            }
        } else if (product.isLightingProduct()) {
            for (final URLPrograms request : URLPrograms.getProgramsRequests(product)) {
                mURLRequests.add(new Runnable() {
                    public void run() {
                        request.lecture(!product.communicationData.isByNet());
                    }
                });
            }
        } else if (product.isWateringProduct()) {
            for (final URLPrograms request : URLPrograms.getProgramsRequests(product)) {
                mURLRequests.add(new Runnable() {
                    public void run() {
                        request.lecture(!product.communicationData.isByNet());
                    }
                });
            }
        }

        // Only the configuration read is sent right away; its answer starts draining the queue.
        new URLConfiguration(product).lecture(!product.communicationData.isByNet());
    }

    /**
     * Does nothing and posts no ProductEvent.
     */
    @Override
    public void writePowerSourceType(Product product) {

    }

    @Override
    public void writeConfiguration(final Product cache) {
        // Phase 4's ending reads the DataManager device cache, not this cache argument; the
        // phase-7 case passes that same device cache here.
        mPhase = 4;

        if (product.isPoolProgrammingProduct()) {
            // Program writes are queued in list order, and each sends the cache's values for one
            // program request.
            for (final URLPrograms request : URLPrograms.getProgramsRequests(product)) {
                mURLRequests.add(new Runnable() {
                    public void run() {
                        request.ecriture(!product.communicationData.isByNet(), cache);
                    }
                });
            }

            // The last queued step sends nothing itself. It only schedules a status read 10 s
            // later on the main thread, so the answer that reaches phase 4 is that status read's,
            // about 10 s after the last program write has answered.
            mURLRequests.add(new Runnable() {
                public void run() {
                    //Après la mise à jour des programmes et avant la mise à jour de état, temporisation de 10 s.
                    final Handler handler = new Handler( Looper.getMainLooper() );
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new URLStatus(product).lecture(!product.communicationData.isByNet());
                        }
                    }, 10000);
                }
            });
        } else if (product.isLightingProduct()) {
            for (final URLPrograms request : URLPrograms.getProgramsRequests(product)) {
                mURLRequests.add(new Runnable() {
                    public void run() {
                        request.ecriture(!product.communicationData.isByNet(), cache);
                    }
                });
            }

            // The manual write and the status read are built now but sent from the queue; the
            // manual write carries the cache's lighting status.
            final URLManual POST = new URLManual(product);
            mURLRequests.add(new Runnable() {
                public void run() {
                    POST.ecriture(!product.communicationData.isByNet(), cache.lightingStatusData);
                }
            });

            final URLStatus GET = new URLStatus(product);
            mURLRequests.add(new Runnable() {
                public void run() {
                    //Après la mise à jour des programmes et avant la mise à jour de état, temporisation de 10 s.
                    final Handler handler = new Handler( Looper.getMainLooper() );
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            GET.lecture(!product.communicationData.isByNet());
                        }
                    }, 10000);
                }
            });
        } else if (product.isWateringProduct()) {
            // Watering products queue only program writes, with no delayed status read, so phase 4
            // ends on the last program write's answer.
            for (final URLPrograms request : URLPrograms.getProgramsRequests(product)) {
                mURLRequests.add(new Runnable() {
                    public void run() {
                        request.ecriture(!product.communicationData.isByNet(), cache);
                    }
                });
            }
        }

        // When the configuration differs, it is written first and its answer starts the queue.
        // Otherwise manageHttpAnswer is called here to start the queue at once; if nothing was
        // queued, phase 4 ends inside this call.
        if (product.isConfigurationDifferent(cache)) {
            new URLConfiguration(product).ecriture(!product.communicationData.isByNet(), cache);
        } else {
            manageHttpAnswer();
        }
    }

    @Override
    public void readState() {
        // Phase 3 ends by copying the freshly read status into the device cache, saving and
        // posting event 4.
        mPhase = HTTP_PHASE_WFBL_READ;
        new URLStatus(product).lecture(!product.communicationData.isByNet());
    }

    @Override
    public void readSensorValue(int input) {
        mPhase = 26;
        // mCurrentInput is kept so the phase-26 case copies the raw value of this same input,
        // using it as an index into mInputs.
        mCurrentInput = input;
        new URLValues(product).getInputInstantValue(!product.communicationData.isByNet(), mCurrentInput);
    }

    @Override
    public void readSensorsValue() {
        // The phase-35 ending only plays a sound and posts event 4; unlike phase 26, it copies
        // nothing into the cache.
        mPhase = 35;
        new URLValues(product).getInputsInstantValue(!product.communicationData.isByNet());
    }

    @Override
    public void writeName(String newName) {
        // The new name reaches product and cache only after the device confirms, in the phase-7
        // case.
        mPhase = 7;
        mNewName = newName;
        new URLConfiguration(product).postName(!product.communicationData.isByNet(), newName);
    }

    @Override
    public void writeInternetParams(GeneralData generalData, boolean blacklistOperation) {
        // Phase 14 ends by posting event 11, whether or not this is a blacklist operation.
        mPhase = 14;
        mInternetChange = true; // Pour pouvoir ajouter une temporisation lors de la récéption de la réponse
        mBlacklistOperation = blacklistOperation;
        new URLConfiguration(product).postInternetParams(!product.communicationData.isByNet(), generalData);
    }

    @Override
    public void resetSensorData(int inputId) {
        // Phase 27 ends with a sound and event 12; nothing is copied to the cache.
        mPhase = 27;
        mCurrentInput = inputId;
        new URLConfiguration(product).resetSensorData(!product.communicationData.isByNet(), mCurrentInput);
    }

    @Override
    public void ackOutputsAlerts() {
        // Acknowledging output alerts (phase 5) or input alerts (phase 28) ends the same way as a
        // status read: status copied to the cache, product saved, event 4.
        mPhase = 5;
        new URLStatus(product).ackOutputsAlerts(!product.communicationData.isByNet());
    }

    @Override
    public void ackInputsAlerts() {
        mPhase = 28;
        new URLStatus(product).ackInputsAlerts(!product.communicationData.isByNet());
    }

    @Override
    public void sendManualCommand(JSONObject command) {
        // Phase 8 ends on the last answer. For pool products that is the answer of the delayed
        // status read queued below; other products end on the command's own answer.
        mPhase = 8;
        if (product.isPoolProgrammingProduct()) {
            //Avant la mise à jour de état, temporisation de 10 s.
            mURLRequests.add(new Runnable() {
                public void run() {
                    final Handler handler = new Handler( Looper.getMainLooper() );
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new URLStatus(product).lecture(!product.communicationData.isByNet());
                        }
                    }, 10000);
                }
            });
        }

        // A missing command key gives an empty string and so goes through the manual request. Only
        // an exact, case-sensitive ON or OFF goes through the status request.
        String manualCommand = command.optString("command", "");
        if (manualCommand.equals("ON") || manualCommand.equals("OFF")) {
            new URLStatus(product).ecriture(!product.communicationData.isByNet(), command);
        } else {
            new URLManual(product).ecriture(!product.communicationData.isByNet(), command);
        }
    }

    @Override
    public void identificationInstall() {
        // Installation, security-code, hotspot and Wi-Fi operations are not carried over HTTP here
        // and report failure through notifyError straight away.
        notifyError();
    }

    @Override
    public void readSecurityCode() {
        notifyError();
    }

    @Override
    public void writeSecurityCode(int securityCode) {
        notifyError();
    }

    @Override
    public void exitBleInstall(String networkSSID, int networkSecurity) {
        notifyError();
    }

    @Override
    public void exitBleInstall(String networkSSID, int networkSecurity, boolean forceConnection) {
        notifyError();
    }

    @Override
    public void getHotspots() {
        notifyError();
    }

    @Override
    public void wifiConfig(final String ssid, Hotspot hotspot, String psk) {
        notifyError();
    }

    /**
     * Answers for other products are ignored. A result flag of 1 moves the operation on; any other
     * value, including a missing flag read as 0, goes to notifyError. This method itself leaves
     * mPhase and mURLRequests as they are.
     */
    public void onHTTPEvent(HTTPEvent resultats) {
        if (resultats.product.equals(product)) {
            if (resultats.body.getInt("fr.welmevio.wfblbases.cteswfbl.resultat", 0) == 1) {
                if(mInternetChange) {
                    //Dans ce cas temporisation de 8sec
                    final Handler handler = new Handler();
                    // The 8 s wait applies to the answer of an internet-parameter write;
                    // manageHttpAnswer then clears mInternetChange, so only that one answer is
                    // delayed.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            manageHttpAnswer();
                        }
                    }, 8000);
                }else
                    manageHttpAnswer();

            } else {
                notifyError();
            }
        }
    }

    @Override
    public void writeNetworkConfiguration(Product cache) {
        notifyError();
    }

    @Override
    public void exitWiFiInstall(InstalleWFEnAP requeteEcranInstallationWiFi) {
        notifyError();
    }

    @Override
    public void exitWiFiInstall(InstalleWFEnClient requeteEcranInstallationWiFi) {
        notifyError();
    }

    @Override
    public void exitWiFiInstall(){
        notifyError();
    }

    @Override
    public void identification() {
        mPhase = HTTP_PHASE_IDENTIFICATION;
        new URLInformation(product, true).lecture(!product.communicationData.isByNet());
    }

    @Override
    public void readNetworkConfiguration() {
        notifyError();
    }

    /**
     * Called once per successful answer, and once directly from writeConfiguration. Each call
     * either sends one queued request or ends the operation, never both.
     */
    protected void manageHttpAnswer() {
        if(mInternetChange) mInternetChange=false;

        if (mURLRequests.size() != 0) {  //Symbole de lecture des commandes en cours ...
            // The head is removed before it runs, so that when its answer comes back this method
            // sees the next step. A Runnable that only schedules a delayed request still counts as
            // one step.
            Runnable runnable = mURLRequests.get(0);
            mURLRequests.remove(0);
            runnable.run();
        }
        else { //Gestion du resultat obtenu ...
            // A phase with no case here, including 0, leaves state untouched and posts nothing.
            switch (mPhase) {
                case HTTP_PHASE_IDENTIFICATION: {
                    EventBus.getDefault().post(new ProductEvent(product, 3));
                    break;
                }
                case HTTP_PHASE_WFBL_READ_PRGM_SUBPRG: {
                    if (product.isLightingProduct()) {
                        // Unnamed lighting lines get the localised line word and their 1-based
                        // number; for example, i = 2 gives the word followed by 3. The bound is
                        // the manufacturer's output count, so mLines must hold at least that many
                        // entries.
                        for (int i = 0; i < product.manufacturerData.getNbOut(); i++) {
                            RelayLine relayLine = product.lightingData.mLines[i];
                            if (relayLine.getName().length() == 0) {
                                relayLine.setName(String.format(Locale.FRANCE, "%s %d", App.getInstance().getString(R.string.ligne), i + 1));
                            }
                        }
                    } else if (product.isWateringProduct()) {
                        // Watering outputs with an empty name go through Output.resetName, indexed
                        // up to the same output count.
                        for (int i = 0; i < product.manufacturerData.getNbOut(); i++) {
                            Output output = product.outputs.get(i);
                            if (output.getName().length() == 0) {
                                output.resetName();
                            }
                        }
                    }
                    // The product is saved before readState, so the names are stored before the
                    // state read is sent. readState moves to phase 3, and its answer ends through
                    // the case below.
                    DataManager.getInstance().saveProduct(product);
                    readState();
                    break;
                }
                case HTTP_PHASE_WFBL_READ:
                case 5:
                case 28: {
                    // The status read and both alert acks share this ending: the product's freshly
                    // read status is copied into the device cache so that both agree.
                    product.copyStatusTo(DataManager.getInstance().getDeviceCache(product));

                    mPhase = HTTP_PHASE_NONE;
                    DataManager.getInstance().saveProduct(product);
                    EventBus.getDefault().post(new ProductEvent(product, 4));
                    break;
                }
                case 4: {
                    mPhase = HTTP_PHASE_NONE;
                    if (product.isLightingProduct()) {
                        // The cache holds the values that were written and is copied back onto the
                        // product next. The product's freshly read mTimeLeft is first put into the
                        // cache so that copy carries it over.
                        DataManager.getInstance().getDeviceCache(product).lightingStatusData.mTimeLeft = product.lightingStatusData.mTimeLeft;
                        DataManager.getInstance().getDeviceCache(product).copyFieldsTo(product);

                        // Remise à zéro des temps d'allumage des lignes qui ne sont pas allumées
                        for (int i = 0; i < DataManager.getInstance().getDeviceCache(product).lightingData.mLines.length; i++) {
                            // Any line whose cached state is not 1 gets its ON time set to 0 on
                            // both product and cache; for example, a line in state 0 with a stale
                            // ON time of 120 ends at 0.
                            if (DataManager.getInstance().getDeviceCache(product).lightingStatusData.getState(i) != 1) {
                                product.lightingStatusData.setONTime(i, 0);
                                DataManager.getInstance().getDeviceCache(product).lightingStatusData.setONTime(i, 0);
                            }
                        }
                        DataManager.getInstance().saveProduct(product);
                    }
                    if (product.irrigationData != null) {
                        // resetEnCoursSansAlarme runs on the product's irrigation status before
                        // the cached irrigation settings are copied onto the product.
                        product.irrigationStatusData.resetEnCoursSansAlarme();
                        DataManager.getInstance().getDeviceCache(product).irrigationData.copyFieldsTo(product.irrigationData);
                    }

                    if (product.outputs != null) {
                        // The copy goes index by index over the product's outputs, so the cache
                        // must hold at least as many outputs.
                        for (int i = 0; i < product.outputs.size(); i++) {
                            DataManager.getInstance().getDeviceCache(product).outputs.get(i).copyFieldsTo(product.outputs.get(i));
                        }
                    }

                    if (product.inputsData != null) {
                        DataManager.getInstance().getDeviceCache(product).inputsData.copyFieldsTo(product.inputsData);
                        // Input ids are copied separately after copyFieldsTo, keeping each product
                        // input's id equal to the cached input at the same index.
                        for (int i = 0; i < product.inputsData.mInputs.length; i++) {
                            product.inputsData.mInputs[i].setId(DataManager.getInstance().getDeviceCache(product).inputsData.mInputs[i].getId());
                        }
                    }
                    if (product.poolProgramming != null) {
                        DataManager.getInstance().getDeviceCache(product).poolProgramming.copyFieldsTo(product.poolProgramming);
                    }

                    // A sound confirms the completed write before the cache is dropped.
                    SoundPlayer.getInstance().playSound(true);

                    // For a hybrid radio product with a non-empty parent serial, a pgm radio
                    // action is added to its communication data.
                    if(!product.generalData.getParentSN().isEmpty() && product.isHybridProduct() && product.isRadioProduct()) {
                        product.communicationData.addRadioAction("pgm");
                    }

                    // The product's current cache is dropped before event 6 is posted.
                    DataManager.getInstance().dropCurrent(product);
                    EventBus.getDefault().post(new ProductEvent(product, 6));

                    break;
                }
                case 7: {
                    mPhase = HTTP_PHASE_NONE;
                    // The name is set on product and cache only now that the device has accepted
                    // it, and the product takes the cache's updatedAt so both carry the same
                    // timestamp.
                    product.generalData.setName(mNewName);
                    DataManager.getInstance().getDeviceCache(product).generalData.setName(mNewName);
                    product.generalData.setUpdatedAt(DataManager.getInstance().getDeviceCache(product).generalData.getUpdatedAt());

                    // Types de produits pour lesquels la configuration n'est pas réécrite après le nom
                    if (product.manufacturerData.getType() == 1 || product.manufacturerData.getType() == 9 || product.manufacturerData.getType() == 5 ||
                            product.manufacturerData.getType() == 13 || product.manufacturerData.getType() == 8 || product.manufacturerData.getType() == 12 ||
                            product.manufacturerData.getType() == 15 || product.manufacturerData.getType() == 14
                            || product.manufacturerData.getType() == 117 || product.manufacturerData.getType() == 126
                            || product.manufacturerData.getType() == 16 || product.manufacturerData.getType() == 17
                            || product.manufacturerData.getType() == 19 || product.manufacturerData.getType() == 20) {

                        // These types end here without rewriting the configuration: they drop the
                        // cache, add the optional pgm radio action and post event 6.
                        DataManager.getInstance().dropCurrent(product);
                        if (!product.generalData.getParentSN().isEmpty() && product.isHybridProduct() && product.isRadioProduct()) {
                            product.communicationData.addRadioAction("pgm");
                        }
                        EventBus.getDefault().post(new ProductEvent(product, 6));
                    } else {
                        // Other types rewrite the configuration from the device cache and enter
                        // phase 4, whose ending also drops the cache and posts event 6.
                        writeConfiguration(DataManager.getInstance().getDeviceCache(product));
                    }
                    break;
                }
                case 8: {
                    mPhase = HTTP_PHASE_NONE;

                    // Lighting products take the cached state back onto the product, zero the ON
                    // times of lines not in state 1, save, drop the cache and post event 6. Other
                    // products only save and post event 4.
                    if (product.isLightingProduct()) {
                        DataManager.getInstance().getDeviceCache(product).copyFieldsTo(product);
                        for (int i = 0; i < DataManager.getInstance().getDeviceCache(product).lightingData.mLines.length; i++) {
                            if (DataManager.getInstance().getDeviceCache(product).lightingStatusData.getState(i) != 1) {
                                product.lightingStatusData.setONTime(i, 0);
                                DataManager.getInstance().getDeviceCache(product).lightingStatusData.setONTime(i, 0);
                            }
                        }
                        DataManager.getInstance().saveProduct(product);
                        DataManager.getInstance().dropCurrent(product);
                        EventBus.getDefault().post(new ProductEvent(product, 6));
                    } else {
                        DataManager.getInstance().saveProduct(product);
                        EventBus.getDefault().post(new ProductEvent(product, 4));
                    }

                    break;
                }
                case 14:{
                    mPhase = HTTP_PHASE_NONE;
                    // Event 11 is posted in both branches; the blacklist branch also clears the
                    // flag.
                    if (mBlacklistOperation) {
                        mBlacklistOperation = false;
                        EventBus.getDefault().post(new ProductEvent(product, 11));
                    }else {
                        EventBus.getDefault().post(new ProductEvent(product, 11));
                    }
                    break;
                }
                case 15: {
                    mPhase = HTTP_PHASE_NONE;

                    // Phase 15 serves both inventory and inventoryList.
                    product.handleInventoryUpdate();

                    EventBus.getDefault().post(new ProductEvent(product, 4));
                    break;
                }
                case 16:{
                    mPhase = HTTP_PHASE_NONE;

                    EventBus.getDefault().post(new ProductEvent(product, 9));
                    break;
                }
                case 17:{
                    mPhase = HTTP_PHASE_NONE;

                    EventBus.getDefault().post(new ProductEvent(product, 10));
                    break;
                }
                case 18:{
                    mPhase = HTTP_PHASE_NONE;

                    // A detection-state read ends with a sound and event 10 when a product was
                    // detected, otherwise with event 9. These are the same events that end
                    // starting and stopping detection.
                    if (product.relayScanStatusData.estProduitDetecte()) {
                        SoundPlayer.getInstance().playSound(true);
                        EventBus.getDefault().post(new ProductEvent(product, 10));
                    } else {
                        EventBus.getDefault().post(new ProductEvent(product, 9));
                    }
                    break;
                }
                // Association (phase 19) ends with a sound and event 4; dissociation (phase 20)
                // ends with a sound and event 6.
                case 19: {
                    mPhase = HTTP_PHASE_NONE;
                    SoundPlayer.getInstance().playSound(true);
                    EventBus.getDefault().post(new ProductEvent(product, 4));

                    break;
                }
                case 20: {
                    mPhase = HTTP_PHASE_NONE;
                    SoundPlayer.getInstance().playSound(true);
                    EventBus.getDefault().post(new ProductEvent(product, 6));

                    break;
                }
                // Phase 21 posts event 3 like the identification case but, unlike it, resets the
                // phase to none.
                case 21: {
                    mPhase = HTTP_PHASE_NONE;

                    EventBus.getDefault().post(new ProductEvent(product, 3));
                    break;
                }
                // Phase 22 ends with a sound and event 4.
                case 22: {
                    mPhase = HTTP_PHASE_NONE;

                    SoundPlayer.getInstance().playSound(true);
                    EventBus.getDefault().post(new ProductEvent(product, 4));

                    break;
                }
                case 26: {
                    mPhase = HTTP_PHASE_NONE;
                    // Only the raw value of the input chosen in readSensorValue is copied into the
                    // cache, so mCurrentInput must still hold that index.
                    DataManager.getInstance().getDeviceCache(product).inputsData.mInputs[mCurrentInput].setCurrentRawValue(product.inputsData.mInputs[mCurrentInput].getCurrentRawValue());

                    SoundPlayer.getInstance().playSound(true);

                    EventBus.getDefault().post(new ProductEvent(product, 4));
                    break;
                }
                case 27: {
                    mPhase = HTTP_PHASE_NONE;
                    SoundPlayer.getInstance().playSound(true);
                    EventBus.getDefault().post(new ProductEvent(product, 12));

                    break;
                }
                case 35: {
                    mPhase = HTTP_PHASE_NONE;

                    SoundPlayer.getInstance().playSound(true);
                    EventBus.getDefault().post(new ProductEvent(product, 4));
                    break;
                }
            }
        }
    }

    /**
     * Empty: no request is sent and no event follows, unlike the operations that call notifyError.
     */
    @Override
    public void factoryReset() {
    }

    @Override
    public void association(CommandeAssociation commande) {
        mPhase = 19;
        // The command is kept in mCommandeAssociationDissociation; dissociation below does not
        // store its command.
        mCommandeAssociationDissociation = commande;

        // Association and dissociation both write through URLInventory, and only the phase tells
        // their endings apart.
        new URLInventory(product, true).ecriture(!product.communicationData.isByNet(), commande);
    }

    @Override
    public void dissociation(CommandeAssociation commandeAssociationDissociation) {
        mPhase = 20;

        new URLInventory(product, true).ecriture(!product.communicationData.isByNet(), commandeAssociationDissociation);
    }

    @Override
    public void inventory() {
        mPhase = 15;
        // inventory and inventoryList send the same read under the same phase 15.
        new URLInventory(product, true).lecture(!product.communicationData.isByNet());
    }

    /**
     * Starts (phase 17, ends with event 10) or stops (phase 16, event 9) the relay's detection.
     */
    public void detectionControl(CommandeDetection commande) {
        mPhase = commande.mbActiveDetection ? 17 : 16;
        new URLDetection(product, true).ecriture(!product.communicationData.isByNet(), commande);
    }

    public void detectionState() {
        // After this read answers, phase 18 picks its event from the product's relay scan status.
        mPhase = 18;
        new URLDetection(product, true).lecture(!product.communicationData.isByNet());
    }

    public void inventoryList(){
        mPhase = 15;
        new URLInventory(product, true).lecture(!product.communicationData.isByNet());
    }

    @Override
    public void maintenanceDissociation(CommandeAssociation commandeAssociationDissociation) {
        // Maintenance dissociation, LoRa test, sensor pre-feed, cellular configuration,
        // calibration and setup report failure through notifyError.
        notifyError();
    }

    @Override
    public void testLora(String mode) {
        notifyError();
    }

    /**
     * Empty like factoryReset: no request and no event.
     */
    @Override
    public void getIpxInventory() {

    }

    @Override
    public void sensorPreFeed(int relayid, boolean state) {
        notifyError();
    }

    @Override
    public void writeCellularConfiguration(Product cache) {
        notifyError();
    }

    @Override
    public void calibrate(JSONObject calibration) {
        notifyError();
    }

    @Override
    public void eraseSensorCalibration(JSONObject calibration) {
        notifyError();
    }

    @Override
    public void setupRead() {
        notifyError();
    }

    @Override
    public void setupWrite() {
        notifyError();
    }

    /**
     * cellularMaintenance, changeMode and the IPX and maintenance methods below are likewise empty
     * and post no event.
     */
    @Override
    public void cellularMaintenance(int state) { }

    @Override
    public void changeMode(Boolean clientMode) {

    }

    @Override
    public void postIpxInventory(String serial, int checked) {
    }

    @Override
    public void dissociateIpx(int short_addr) {
    }

    @Override
    public void maintenanceRead() {

    }

    /**
     * Empty: the LoRaWAN configuration is not written and no event follows.
     */
    @Override
    public void writeLoRaWANConfiguration(Product cache) {
    }
}
