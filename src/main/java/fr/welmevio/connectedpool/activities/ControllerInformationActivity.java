/*
 * Shows a details screen for the product held in the inherited device field, with an information
 * section and a column of action rows, and drives its calibration, update check, remote-access
 * test, wintering, replacement and deletion. Row taps call private methods of the activity, and
 * longer operations send a command to a product and continue when a ProductEvent or BluetoothEvent
 * is delivered on the main thread through EventBus. Deletion works through the devicesToRemove
 * queue: each head is unpaired when reachable, then removed from the pool, the garden and the user
 * account in that order, and the next head follows until the queue is empty and the screen closes.
 * The installation guide URL is fetched on a background thread in onStart and enables a toolbar
 * menu item once it is known.
 */
package fr.welmevio.connectedpool.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.http.traitements.CommandeAssociation;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Uses state that the class does not declare and so takes from WFBLActivity: device,
 * connectedPool, connectedGarden, deviceToReplace, isResumed, hasBeenRead and mThisActivity. The
 * device must already be set when onCreate runs, otherwise the screen closes at once.
 */
public class ControllerInformationActivity extends WFBLActivity
{
    /**
     * Created in onCreate and null before then, which is why updateUI checks it. Its sections are
     * decided once, from the device kind, when it is constructed.
     */
    private ControllerInformationRecyclerViewAdapter recyclerViewAdapter;
    private RecyclerView recyclerView;
    private CurvesView curvesView;
    /**
     * Assigned only when the options menu is built. The background fetch callback can run before
     * that, so it checks for null and leaves enabling to onCreateOptionsMenu in that case.
     */
    private MenuItem installationGuideButton;

    /**
     * A null value means the URL is not known yet. onStart fetches only while it is null, and the
     * menu item is enabled only when it is non-null. An empty string would still enable the item,
     * but onClickInstallationGuide then opens nothing.
     */
    public String installationGuideURL;

    /**
     * Queue of products still to delete, with the head at index 0 always the one being processed.
     * removeDeviceFromUser pops the head and handleDeviceRemoved starts the next one.
     * showDeletePopup refills it from scratch each time the dialog is opened.
     */
    private ArrayList<Product> devicesToRemove = new ArrayList<>();

    // *********************************************************************************************
    // region Lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.controller_information_activity);

        // The toolbar and the curves view are configured before the device check, so they exist
        // even when the screen finishes straight away.
        final Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);

        this.setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
        {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        this.curvesView = (CurvesView) this.findViewById(R.id.blueCurves);
        this.curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);

        // The return after finish() is required. Everything below, including the adapter
        // constructor and its sections, dereferences device and would throw NullPointerException
        // on a null device.
        if (this.device == null)
        {
            this.finish();
            return;
        }

        this.mEnteteTextView = this.findViewById(R.id.enteteTextView);

        // The order of these tests matters. A product that is both a pool sensor and a pool
        // programming product must reach the combined test before either single test, because the
        // single tests would also match it and show the wrong title.
        if (this.device.isRelayProduct())
        {
            this.mEnteteTextView.setText(this.getString(R.string.myRelay));
        }
        else if (this.device.isPoolSensorProduct() && this.device.isPoolProgrammingProduct())
        {
            this.mEnteteTextView.setText(this.getString(R.string.myLRPBLT));
        }
        else if (this.device.isPoolProgrammingProduct())
        {
            this.mEnteteTextView.setText(this.getString(R.string.myPoolCommand));
        }
        else if (this.device.isPoolSensorProduct())
        {
            String titre = this.getString(R.string.myAnalyzer);
            this.mEnteteTextView.setText(titre);
        }
        else if (this.device.isPressureAnalyzer())
        {
            this.mEnteteTextView.setText(this.getString(R.string.myPressureAnalyzer));
        }
        else if (this.device.isPoolTechElectrolyzer())
        {
            this.mEnteteTextView.setText(this.getString(R.string.myElectrolyzer));
        }
        else if (this.device.manufacturerData.getType() == 79
                || this.device.manufacturerData.getType() == 71)
        {
            this.mEnteteTextView.setText(this.device.generalData.getName());
        }
        else
        {
            this.mEnteteTextView.setText(this.device.generalData.getName());
        }

        // The toolbar's navigation arrow behaves exactly like the system back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ControllerInformationActivity.this.onBackPressed();
            }
        });

        this.recyclerView = this.findViewById(R.id.recyclerView);
        // The adapter reads the device kind only here, so the set of sections is fixed for the
        // life of the screen. Later refreshes through update() only change the visibility and
        // footers of existing sections.
        this.recyclerViewAdapter = new ControllerInformationRecyclerViewAdapter((ControllerInformationActivity) this.mThisActivity);

        this.recyclerView.setAdapter(this.recyclerViewAdapter);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.mThisActivity));
        // RecyclerView resets outRect to zero before each call to getItemOffsets. Skipping the
        // super call for type 1 therefore reserves no divider space for those rows, while every
        // other row gets the standard divider inset.
        this.recyclerView.addItemDecoration(new DividerItemDecoration(this.mThisActivity, ((LinearLayoutManager) this.recyclerView.getLayoutManager()).getOrientation())
        {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
            {
                int position = parent.getChildAdapterPosition(view);
                int itemType = ControllerInformationActivity.this.recyclerViewAdapter.getSectionItemViewType(position);

                // Pas de séparateur pour le type d'élément 1
                if (itemType != 1)
                {
                    super.getItemOffsets(outRect, view, parent, state);
                }
            }
        });

        // Demander l'activation du BLE s'il ne l'est pas encore
        this.ensureBleIsAvailable();
    }

    @Override
    protected void onResume()
    {
        // The base class runs first, so any state it refreshes on resume is in place before the
        // rows are rebuilt.
        super.onResume();

        // The rows are refreshed on every return to the screen. The isResumed checks in both event
        // handlers drop events that arrive while the screen is paused, and this refresh is what
        // catches up afterwards.
        this.updateUI();
    }

    // endregion Lifecycle

    // *********************************************************************************************
    // region Installation guide

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Gets called each time the menu is built or rebuilt. That is the only place
        // installationGuideButton is assigned.
        this.getMenuInflater().inflate(R.menu.menu_installation_guide, menu);
        this.installationGuideButton = menu.findItem(R.id.installationGuide);

        Drawable icon = this.installationGuideButton.getIcon();
        // mutate() gives this icon its own drawable state. Without it, the colour filter and alpha
        // set next could spread to other places that load the same drawable resource.
        icon.mutate();
        icon.setColorFilter(ContextCompat.getColor(this.mThisActivity, R.color.toolbar_items_color), PorterDuff.Mode.SRC_ATOP);

        if (this.installationGuideURL == null)
        {
            // Alpha 80 out of 255 draws the icon at about 31% opacity, which marks the item as
            // unavailable until a URL is known.
            icon.setAlpha(80);
        }

        // The item is enabled once the fetch started in onStart has given the guide URL, here when
        // the menu is (re)built after it, else by the fetch's success callback.
        this.installationGuideButton.setEnabled(this.installationGuideURL != null);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean handled;

        // Only the installation guide item is consumed here. Any other item id goes to the base
        // class, and its return value is passed back unchanged.
        switch (id)
        {
            case R.id.installationGuide:
                this.onClickInstallationGuide();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private void onClickInstallationGuide()
    {
        // Both null and empty URLs are ignored, so a tap before the fetch completes, or with an
        // empty answer, does nothing.
        if (this.installationGuideURL != null && !this.installationGuideURL.isEmpty())
        {
            // ACTION_VIEW with the parsed URI lets the system choose an app, usually a browser, to
            // open the guide.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.installationGuideURL));
            this.startActivity(intent);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The fetch runs only while the URL is unknown, so returning to the screen after a
        // successful fetch sends no new request. Each onStart before that starts a new thread and
        // tries again.
        if (this.installationGuideURL == null)
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The request receives the activity, the product's manufacturer type code, a
                    // success runnable and a failure runnable. The success runnable reads
                    // installationGuideURL, so the URL has to be stored on the activity before
                    // that runnable runs.
                    Networking.getInstallationGuideURL((ControllerInformationActivity) mThisActivity,
                            ControllerInformationActivity.this.device.manufacturerData.getType(),
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Both values are required. Without the URL there is nothing
                                    // to open, and without the menu item (menu not built yet)
                                    // there is nothing to enable. In that second case
                                    // onCreateOptionsMenu later enables the item from the stored
                                    // URL.
                                    if (ControllerInformationActivity.this.installationGuideURL != null && ControllerInformationActivity.this.installationGuideButton != null)
                                    {
                                        Drawable icon = ControllerInformationActivity.this.installationGuideButton.getIcon();
                                        icon.mutate();
                                        icon.setColorFilter(ContextCompat.getColor(ControllerInformationActivity.this.mThisActivity, R.color.toolbar_items_color), PorterDuff.Mode.SRC_ATOP);
                                        // 255 is full opacity, which undoes the dimmed alpha of 80
                                        // set when the menu was built without a URL.
                                        icon.setAlpha(255);

                                        ControllerInformationActivity.this.installationGuideButton.setEnabled(true);
                                    }
                                }
                            },
                            new Runnable()
                            {
                                // On failure the item stays disabled and dimmed. The next onStart
                                // tries again because the URL is still null.
                                @Override
                                public void run()
                                {
                                    // Rien
                                }
                            });
                }
            }).start();
        }
    }

    // endregion Installation guide

    // *********************************************************************************************
    // region Réponses

    /**
     * Demander la vérification de la disponibilité de mise à jour pour le contrôleur
     */
    private void onClickCheckForUpdate(View v)
    {
        // In DFU mode the controller is not identified again, and the decision comes straight from
        // the data already held for the device. In every other mode a read is requested, and the
        // popups are shown later from onProductEvent.
        if (this.device.communicationData.bluetoothMode == CommunicationData.BluetoothMode.DFU)
        {
            if (this.isUpdateAvailable(this.device))
            {
                this.showControllerUpdateRequiredPopup(this.device);
            }
            else
            {
                this.showControllerAlreadyUpToDatePopup(this.device);
            }
        }
        else
        {
            // The busy indicator stays on until onProductEvent's type 4 branch for a non-relay
            // device sets hasBeenRead, clears the indicator and shows the same two popups as the
            // DFU branch.
            this.showBusy(true);

            // Lire le contrôleur
            this.device.identificationInstall();
        }
    }

    /**
     * Appelé pour supprimer un émetteur.
     *
     * @param _device Emetteur
     */
    private void onClickDelete(Product _device)
    {
        // The busy state is set before any branch runs, and is cleared only by later completion or
        // failure paths: event handlers, network callbacks, or handleDeviceRemoved when the queue
        // runs out.
        this.showBusy(true);

        // A relay is read locally over Bluetooth when a BluetoothDevice is available, or else
        // inventoried online. For a relay device, onProductEvent's type 4 branch then dissociates
        // any children found in the relay inventory, or removes or replaces the relay when none
        // are found.
        if (_device.isRelayProduct())
        {
            if (_device.communicationData.isByBluetooth() && _device.communicationData.getBluetoothDevice() != null)
            {
                _device.setupRead();
            }
            else if (_device.communicationData.isOnline())
            {
                _device.inventory();
            }
        }
        else if (_device.isPoolTechElectrolyzer())
        {
            // An electrolyzer is detached through the pool controller, using argument 0. This
            // needs connectedPool and its pool controller to be non-null.
            this.connectedPool.getPoolController().dissociateIpx(0);
        }
        else if (_device.isLoRaChild())
        {
            // Three routes are tried in order of preference: directly over Bluetooth, through the
            // garden's relay if it is online, and through the pool's gateway if it is online. If
            // none applies, no command is sent.
            if (_device.communicationData.isByBluetooth() && _device.communicationData.getBluetoothDevice() != null)
            {
                CommandeAssociation cmd = new CommandeAssociation();
                cmd.mbAssociation = false;
                // Only the direct command is forced, and it lists no serial number because it goes
                // to the device itself. The relayed commands instead name the child's serial
                // number in mTblAssocieDissocie, so the relay or gateway knows which child to
                // drop.
                cmd.mForced = true;
                _device.dissociation(cmd);
            }
            else if (this.connectedGarden != null && this.connectedGarden.getRelayProduct() != null && this.connectedGarden.getRelayProduct().communicationData.isOnline())
            {
                CommandeAssociation cmd = new CommandeAssociation();
                cmd.mbAssociation = false;
                cmd.mTblAssocieDissocie.add(_device.manufacturerData.getSN());
                this.connectedGarden.getRelayProduct().dissociation(cmd);
            }
            else if (this.connectedPool != null && this.connectedPool.getGateway() != null && this.connectedPool.getGateway().communicationData.isOnline())
            {
                CommandeAssociation cmd = new CommandeAssociation();
                cmd.mbAssociation = false;
                cmd.mTblAssocieDissocie.add(_device.manufacturerData.getSN());
                this.connectedPool.getGateway().dissociation(cmd);
            }
        }
        else
        {
            // Products of any other kind need no unpairing step and go straight into the pool,
            // garden and user removal chain.
            this.removeDevice(_device);
        }
    }

    // endregion Réponses

    // *********************************************************************************************
    // region UI

    @Override
    protected void updateUI()
    {
        // The base class refresh runs first, and then the adapter re-evaluates section visibility
        // and redraws every row.
        super.updateUI();

        if (this.recyclerViewAdapter != null)
        {
            this.recyclerViewAdapter.update();
        }
    }

    private void onClickWintering(View v)
    {
        // The same row either starts wintering or undoes it, depending on the device's current
        // wintered flag. OptionSection index 4 reads the same flag to choose its label.
        if (this.device.generalData.isWintered())
        {
            Intent intent = new Intent(this.mThisActivity, StepByStepBackIntoOperationActivity.class);
            this.startActivity(intent);
        }
        else
        {
            Intent intent = new Intent(this.mThisActivity, StepByStepWinteringActivity.class);
            this.startActivity(intent);
        }
    }

    private void showDeletePopup()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.mThisActivity);
        builder.setTitle(this.getString(R.string.deleteTheDevice));

        // The queue is rebuilt every time the dialog opens, so a cancelled dialog never leaves
        // stale entries behind. The device itself goes in first.
        this.devicesToRemove.clear();
        this.devicesToRemove.add(0, this.device);

        // For type codes 21 and 48, every module listed in ipxData is also removed, and each is
        // inserted at the front. Example: device D with modules A then B gives [D], then [A, D],
        // then [B, A, D]. B is processed first and D last.
        if (this.device.manufacturerData.getType() == 21 || this.device.manufacturerData.getType() == 48)
        {
            for (String ipxSN : this.device.ipxData.getIpxModules())
            {
                // Each module is looked up by serial number in DataManager, and that returned
                // Product is queued as it is.
                Product inventoriedDevice = DataManager.getInstance().getDevice(ipxSN);
                this.devicesToRemove.add(0, inventoriedDevice);
            }
        }

        // The dialog's reachability check and its button action both apply to the head of the
        // queue, which is not necessarily the device shown on screen when it has modules.
        final Product _device = this.devicesToRemove.get(0);

        boolean unpairingAvailable = false;

        // A relay is reachable over Bluetooth or online. Any other product is reachable if it is
        // an electrolyzer, is connected over Bluetooth, or has an online garden relay or online
        // pool gateway to go through. handleDeviceRemoved repeats the same rules for each later
        // head.
        if (_device.isRelayProduct())
        {
            if (_device.communicationData.isByBluetooth() && _device.communicationData.getBluetoothDevice() != null)
            {
                unpairingAvailable = true;
            }
            else if (_device.communicationData.isOnline())
            {
                unpairingAvailable = true;
            }
        }
        else
        {
            if (_device.isPoolTechElectrolyzer())
            {
                unpairingAvailable = true;
            }
            else if (_device.communicationData.isByBluetooth() && _device.communicationData.getBluetoothDevice() != null)
            {
                unpairingAvailable = true;
            }
            else if (this.connectedGarden != null && this.connectedGarden.getRelayProduct() != null && this.connectedGarden.getRelayProduct().communicationData.isOnline())
            {
                unpairingAvailable = true;
            }
            else if (this.connectedPool != null && this.connectedPool.getGateway() != null && this.connectedPool.getGateway().communicationData.isOnline())
            {
                unpairingAvailable = true;
            }
        }

        String description = this.getString(R.string.deleteTheDeviceDescription);

        // The default description is replaced only when unpairing is impossible, by a warning
        // chosen according to whether other products, or an intermediary, still depend on the
        // unreachable product.
        if (!unpairingAvailable)
        {
            if (_device.isRelayProduct())
            {
                // An unreachable relay gets the gateway warning when the garden holds more than
                // one product, or when the pool has a sensor, a controller or a pressure analyzer
                // that may still depend on it.
                if ((this.connectedGarden != null && this.connectedGarden.getProducts().size() > 1)
                        || (this.connectedPool != null && (this.connectedPool.getPoolSensor() != null || this.connectedPool.getPoolController() != null || this.connectedPool.getPressureAnalyzer() != null)))
                {
                    description = this.getString(R.string.deleteNotAccessibleGatewayDeviceDescription);
                }
            }
            else
            {
                if (this.connectedGarden != null && this.connectedGarden.getRelayProduct() != null)
                {
                    description = this.getString(R.string.deleteNotAccessibleDeviceDescription);
                }
                else if (this.connectedPool != null && this.connectedPool.getGateway() != null)
                {
                    description = this.getString(R.string.deleteNotAccessibleDeviceDescription);
                }
            }
        }

        builder.setMessage(description);

        // Add the buttons
        final boolean finalUnpairingAvailable = unpairingAvailable;
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // When the head is reachable, it is unpaired first and removal follows later. When
                // it is not, it is removed from the account without unpairing.
                if (finalUnpairingAvailable)
                {
                    ControllerInformationActivity.this.onClickDelete(_device);
                }
                else
                {
                    ControllerInformationActivity.this.removeDevice(_device);
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // Rien
            }
        });

        // Create the AlertDialog
        AlertDialog alertDialog = builder.show();

        // The dialog's buttons exist only after show() has created the dialog, so the colours are
        // applied after show() rather than on the builder.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this.mThisActivity, R.color.redcolor));
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this.mThisActivity, R.color.primary_dark));
    }

    private void showReplacePopup()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.mThisActivity);
        builder.setTitle(this.getString(R.string.replaceTheDevice));

        boolean unpairingAvailable = false;

        // A relay always counts as replaceable here, with no connectivity check. Any other product
        // needs an online garden relay or an online pool gateway.
        if (this.device.isRelayProduct())
        {
            unpairingAvailable = true;
        }
        else if (this.connectedGarden != null && this.connectedGarden.getRelayProduct() != null && this.connectedGarden.getRelayProduct().communicationData.isOnline())
        {
            unpairingAvailable = true;
        }
        else if (this.connectedPool != null && this.connectedPool.getGateway() != null && this.connectedPool.getGateway().communicationData.isOnline())
        {
            unpairingAvailable = true;
        }

        String description = this.getString(R.string.replaceTheDeviceDescription);

        builder.setMessage(description);

        // Add the buttons
        final boolean finalUnpairingAvailable = unpairingAvailable;
        builder.setPositiveButton(R.string.replace, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // The clone must be taken before replaceDevice runs, because replaceDevice sets
                // device to null and reads only deviceToReplace. It is also taken on the error
                // path, so deviceToReplace stays set even when replacement is refused.
                ControllerInformationActivity.this.deviceToReplace = ControllerInformationActivity.this.device.clone();

                if (finalUnpairingAvailable)
                {
                    ControllerInformationActivity.this.replaceDevice();
                }
                else
                {
                    // When no intermediary is online, no replacement starts, and only the
                    // no-internet popup is shown.
                    App.getInstance().getInfoManager().showPopupCross(ControllerInformationActivity.this.mThisActivity, ControllerInformationActivity.this.getString(R.string.errorInternetNotAvailable));
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // Rien
            }
        });

        // Create the AlertDialog
        AlertDialog alertDialog = builder.show();

        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this.mThisActivity, R.color.redcolor));
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this.mThisActivity, R.color.primary_dark));
    }

    /**
     * Démarrer l'activité de réglages réseau (passerelle) ou de calibration (sonde)
     *
     * @param v Vue
     */
    private void onActionClick(View v)
    {
        // A relay row opens its network setup: the Wi-Fi screen when the device reports it can be
        // configured over Wi-Fi, or the generic network settings otherwise. Any other product
        // opens its calibration flow.
        if (this.device.isRelayProduct())
        {
            Intent intent;

            if (this.device.isWifiConfigurable())
            {
                intent = new Intent(this.mThisActivity, WifiSetupActivity.class);
            }
            else
            {
                intent = new Intent(this.mThisActivity, NetworkSettingsActivity.class);
            }

            // fromInstallation=false tells the started screen that it was opened from an existing
            // device rather than from an install sequence.
            intent.putExtra("fromInstallation", false);
            this.startActivity(intent);
        }
        else
        {
            // Lancer l'activité correspondant à la sonde Piscino, à la sonde LRPBLT ou à l'analyseur de pression
            this.startSensorCalibrationActivity(this.device);
        }
    }

    /**
     * Lancer l'activité servant à la calibration d'une sonde
     *
     * @param product Sonde à calibrer
     */
    private void startSensorCalibrationActivity(Product product)
    {
        // The combined sensor and programming case must be tested before the single pool sensor
        // case, which would otherwise also match it. A product that matches no branch starts
        // nothing.
        if (product.isPoolSensorProduct() && product.isPoolProgrammingProduct())
        {
            // Sonde LRPBLT
            Intent intent = new Intent(this.mThisActivity, StepByStepPoolBoxSetupActivity.class);

            intent.putExtra("inputIndex", 1);
            intent.putExtra("fromInstallation", false);

            this.startActivity(intent);
        }
        else if (product.isPoolSensorProduct())
        {
            // Sonde Piscino
            Intent intent;

            // Sensors with type codes 148 or 55 use the single-screen calibration, and every other
            // pool sensor uses the step-by-step assistant. Both receive the same extras.
            if (product.manufacturerData.getType() == 148 || product.manufacturerData.getType() == 55)
            {
                // Types 148 et 55 : activité de calibration classique
                intent = new Intent(this.mThisActivity, SensorCalibrationActivity.class);
            }
            else
            {
                // Sinon, on utilise l'activité sous forme d'assistant
                intent = new Intent(this.mThisActivity, StepByStepPoolGuardSetupActivity.class);
            }

            intent.putExtra("inputIndex", 1);
            intent.putExtra("fromInstallation", false);

            this.startActivity(intent);
        }
        else if (product.isPressureAnalyzer())
        {
            // Analyseur de pression
            Intent intent = new Intent(this.mThisActivity, StepByStepPressureSensorSetupActivity.class);

            // The pressure analyzer is calibrated on input 0, while both sensor flows above use
            // input 1.
            intent.putExtra("inputIndex", 0);
            intent.putExtra("fromInstallation", false);

            this.startActivity(intent);
        }
    }

    /**
     * Appelé pour vérifier si accès distant par LoRa fonctionne.
     *
     * @param v Contrôle sur lequel l'action a été déclenchée
     */
    private void onClickRemoteAccess(View v)
    {
        if (this.device != null)
        {
            // The gateway's serial number is recorded as the device's parent before the signal
            // test starts. This requires connectedPool and its gateway to be non-null.
            this.device.generalData.setParentSN(this.connectedPool.getGateway().manufacturerData.getSN());

            Intent intent = new Intent(this.mThisActivity, LoraSignalStrengthTestActivity.class);
            this.startActivity(intent);

            // The slide animations replace the default transition for the screen just started.
            this.mThisActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
    }

    /**
     * Setup
     *
     * @param v Contrôle sur lequel l'action a été déclenchée
     */
    private void onSetupClick(View v)
    {
        // ControllerSetupActivity is launched with no extras, so it has to find the product on its
        // own.
        Intent intent = new Intent(this.mThisActivity, ControllerSetupActivity.class);
        this.startActivity(intent);
        this.mThisActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    // endregion UI

    // *********************************************************************************************
    // region Events

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(final ProductEvent productEvent)
    {
        // Events are handled only while resumed, and only for this device, the pool's gateway or
        // controller, or the garden relay. Events that arrive while paused are dropped and are not replayed on resume.
        if (this.isResumed && productEvent.product != null && (productEvent.product.equals(this.device) || (this.connectedGarden != null && productEvent.product.equals(this.connectedGarden.getRelayProduct())) || (this.connectedPool != null && (productEvent.product.equals(this.connectedPool.getGateway()) || productEvent.product.equals(this.connectedPool.getPoolController())))))
        {
            switch (productEvent.type)
            {
                // Type 4 is handled only for the displayed device. For a relay it starts the
                // dissociation or removal sequence, and for anything else it completes the update
                // check started by onClickCheckForUpdate.
                case 4:
                    if (productEvent.product.equals(this.device))
                    {
                        if (this.device.isRelayProduct())
                        {
                            // Collects the serial numbers of the garden's LoRa children and of the
                            // pool's sensor, controller and pressure analyzer that appear in the
                            // relay's inventory. Example: garden children X (listed in the
                            // inventory) and Y (not listed) give [X].
                            ArrayList<String> tblAssocie = new ArrayList<>();

                            if (this.connectedGarden != null)
                            {
                                for (Product product: this.connectedGarden.getProducts())
                                {
                                    if (product.isLoRaChild() && this.device.relayInventory.containsSN(product.manufacturerData.getSN()))
                                    {
                                        tblAssocie.add(product.manufacturerData.getSN());
                                    }
                                }
                            }

                            if (this.connectedPool != null)
                            {
                                if (this.connectedPool.getPoolSensor() != null && this.device.relayInventory.containsSN(this.connectedPool.getPoolSensor().manufacturerData.getSN()))
                                {
                                    tblAssocie.add(this.connectedPool.getPoolSensor().manufacturerData.getSN());
                                }

                                if (this.connectedPool.getPoolController() != null && this.device.relayInventory.containsSN(this.connectedPool.getPoolController().manufacturerData.getSN()))
                                {
                                    tblAssocie.add(this.connectedPool.getPoolController().manufacturerData.getSN());
                                }

                                if (this.connectedPool.getPressureAnalyzer() != null && this.device.relayInventory.containsSN(this.connectedPool.getPressureAnalyzer().manufacturerData.getSN()))
                                {
                                    tblAssocie.add(this.connectedPool.getPressureAnalyzer().manufacturerData.getSN());
                                }
                            }

                            // With no associated children left, the relay is removed, or replaced
                            // when a replacement was requested from the replace dialog.
                            if (tblAssocie.isEmpty())
                            {
                                // Aucun device associé dans l'inventaire de la passerelle
                                if (this.deviceToReplace == null)
                                {
                                     // Supprimer la passerelle
                                     this.removeDevice(this.device);
                                }
                                else
                                {
                                     this.replaceDevice();
                                }
                            }
                            else
                            {
                                // Dissocier les devices associés à la passerelle
                                CommandeAssociation commandeAssociation = new CommandeAssociation();
                                commandeAssociation.mbAssociation = false;
                                commandeAssociation.mTblAssocieDissocie.addAll(tblAssocie);

                                // After the dissociation command, the type 6 branch below is what
                                // continues the removal or the replacement.
                                this.device.dissociation(commandeAssociation);
                            }
                        }
                        else
                        {
                            // hasBeenRead is set before updateUI so the refresh sees the device as
                            // read. Busy is cleared before the popup so the indicator does not
                            // cover it.
                            this.hasBeenRead = true;
                            this.showBusy(false);
                            this.updateUI();

                            // Vérifier si une mise à jour est disponible
                            if (this.isUpdateAvailable(this.device))
                            {
                                // Une mise à jour est disponible, proposer l'installation
                                this.showControllerUpdateRequiredPopup(this.device);
                            }
                            else
                            {
                                // La carte est à jour
                                this.showControllerAlreadyUpToDatePopup(this.device);
                            }
                        }
                    }
                    break;

                case 3:
                {
                    if (productEvent.product.equals(this.device))
                    {
                        // The identification is passed to the base class handler, with this.device
                        // as the product rather than the event's object.
                        this.onProductIdentification(this.device);
                    }
                    break;
                }

                case 14:
                {
                    // Demander la clé bluetooth si elle n'est pas nulle
                    if (productEvent.product.equals(this.device))
                    {
                        // Values outside 0 to 9999999 are forced to 0. Example: -5 becomes 0, is
                        // stored as the key and reported as handled, while 12345 is left unchanged
                        // and makes askForKey prompt the user.
                        int bluetoothKey = productEvent.body.getInt("key");

                        if (bluetoothKey < 0 || bluetoothKey > 9999999)
                        {
                            bluetoothKey = 0;
                        }

                        if (bluetoothKey == 0)
                        {
                            this.device.generalData.setBluetoothKey(bluetoothKey);

                            // The requester is told that the key was dealt with only on the zero
                            // path. On the other path askForKey owns the exchange.
                            if (this.device.getRequester() != null)
                            {
                                this.device.getRequester().bluetoothKeyHasBeenHandled();
                            }
                        }
                        else
                        {
                            this.askForKey(bluetoothKey, this.device);
                        }
                    }
                    break;
                }

                case 6:
                {
                    // Unlike types 4, 3 and 14, this branch does not check that the event came
                    // from the displayed device, so it also reacts to the relay, gateway or
                    // controller that carried a dissociation. It continues with the head of the
                    // removal queue.
                    Product currentDevice = this.devicesToRemove.get(0);

                    if (this.deviceToReplace == null)
                    {
                        // Supprimer l'émetteur de la piscine
                        this.removeDevice(currentDevice);
                    }
                    else
                    {
                        this.replaceDevice();
                    }
                    break;
                }

                // Type 1 also applies to any of the accepted products. It plays the failure sound,
                // closes the BLE connection, reports the transmission failure, and asks the user
                // to turn Bluetooth on if BLE is not started.
                case 1:
                {
                    SoundPlayer.getInstance().playSound(false);
                    BleManager.getInstance().endConnection();

                    App.getInstance().getInfoManager().showPopupCross(this.mThisActivity, this.mThisActivity.getString(R.string.echectransmit));

                    if (!App.getInstance().isBluetoothLEStarted())
                    {
                        this.askBTActivation();
                    }
                    break;
                }

                default:
                    break;
            }
        }
    }

    // endregion Events

    // *********************************************************************************************
    // region Suppression de device

    private void removeDevice(Product product)
    {
        // The busy state is set again because this method is also reached directly from the dialog
        // and from handleDeviceRemoved without passing through onClickDelete.
        this.showBusy(true);

        this.removeDeviceFromPool(product);
    }

    private void replaceDevice()
    {
        // Clearing device makes every later ProductEvent or BluetoothEvent fail the
        // equals(this.device) test, so no further events are handled for the old product on this
        // screen.
        this.device = null;

        Intent intent = new Intent(this.mThisActivity, HelpBlActivity.class);
        intent.putExtra("replacingDevice", true);

        ArrayList<Integer> types = new ArrayList<>();
        // The list of accepted type codes is passed to the next screen under the types extra. The
        // combined sensor and programming test must precede the single tests. A product matching
        // none of these sends an empty list.
        if (this.deviceToReplace.isRelayProduct())
        {
            types.addAll(Arrays.asList(6, 16, 19));
        }
        else if (this.deviceToReplace.isPoolProgrammingProduct() && this.deviceToReplace.isPoolSensorProduct())
        {
            types.addAll(Arrays.asList(33));
        }
        else if (this.deviceToReplace.isPoolSensorProduct())
        {
            types.addAll(Arrays.asList(148, 25, 47, 55));
        }
        else if (this.deviceToReplace.isPoolProgrammingProduct())
        {
            types.addAll(Arrays.asList(21, 48));
        }
        else if (this.deviceToReplace.isPressureAnalyzer())
        {
            types.addAll(Arrays.asList(29, 30));
        }

        intent.putIntegerArrayListExtra("fr.welmevio.connectedpool.types", types);

        this.startActivityForResult(intent, 4846);
        this.mThisActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        finish();
    }

    /**
     * Enlever l'émetteur de la piscine.
     *
     * @param product Emetteur
     */
    private void removeDeviceFromPool(final Product product)
    {
        // Removal runs in three stages, pool then garden then user. Each stage either calls the
        // server and continues on success, or skips itself when it does not apply to the product.
        if (this.connectedPool != null)
        {
            // Only a product that can belong to a pool triggers the server call. Anything else
            // moves straight to the garden stage.
            if (product.canBeAddedToPool())
            {
                Networking.removeModuleFromPool(product, this.connectedPool, new Runnable() {
                    @Override
                    public void run() {
                        // Enlever physiquement le device localement
                        ControllerInformationActivity.this.connectedPool.removeDevice(product);
                        DataManager.getInstance().saveConnectedPool(ControllerInformationActivity.this.connectedPool);

                        ControllerInformationActivity.this.removeDeviceFromGarden(product);
                    }
                }, new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // A failure ends the whole chain. Busy is cleared, the queue keeps
                                // its head, and the screen stays open.
                                ControllerInformationActivity.this.showBusy(false);

                                App.getInstance().getInfoManager().showPopupCross(ControllerInformationActivity.this.mThisActivity, ControllerInformationActivity.this.mThisActivity.getString(R.string.errorInternetNotAvailable));
                            }
                        }
                );
            }
            else
            {
                this.removeDeviceFromGarden(product);
            }
        }
        else if (App.getInstance().isConnectedPoolBased() && product.canBeAddedToPool())
        {
            this.showBusy(false);

            App.getInstance().getInfoManager().showPopupCross(this.mThisActivity, this.mThisActivity.getString(R.string.errorInternetNotAvailable));
        }
        else
        {
            // With no pool involved at all, the pool stage is skipped entirely.
            this.removeDeviceFromGarden(product);
        }
    }

    private void removeDeviceFromGarden(final Product product)
    {
        // Mirrors the pool stage for the garden, using canBeAddedToGarden and the garden-based app
        // check. Success continues to the user stage.
        if (this.connectedGarden != null)
        {
            if (product.canBeAddedToGarden())
            {
                Networking.removeModuleFromGarden(product, this.connectedGarden,
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Enlever physiquement le device localement
                                ControllerInformationActivity.this.connectedGarden.getProductsSerialNumbers().remove(product.manufacturerData.getSN());
                                DataManager.getInstance().saveConnectedGarden(ControllerInformationActivity.this.connectedGarden);

                                ControllerInformationActivity.this.removeDeviceFromUser(product);
                            }
                        },
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                ControllerInformationActivity.this.showBusy(false);

                                App.getInstance().getInfoManager().showPopupCross(ControllerInformationActivity.this.mThisActivity, ControllerInformationActivity.this.mThisActivity.getString(R.string.errorInternetNotAvailable));
                            }
                        }
                );
            }
            else
            {
                this.removeDeviceFromUser(product);
            }
        }
        else if (App.getInstance().isConnectedGardenBased() && product.canBeAddedToGarden())
        {
            this.showBusy(false);

            App.getInstance().getInfoManager().showPopupCross(this.mThisActivity, this.mThisActivity.getString(R.string.errorInternetNotAvailable));
        }
        else
        {
            this.removeDeviceFromUser(product);
        }
    }

    /**
     * This is the last stage. Only a success callback is passed, so on failure the head is not
     * popped and handleDeviceRemoved is not called from here.
     */
    private void removeDeviceFromUser(final Product product)
    {
        // Supprimer l'émetteur de l'utilisateur
        Networking.removeProduct(product, true, new Runnable()
        {
            @Override
            public void run()
            {
                // Passer au device suivant à supprimer
                ControllerInformationActivity.this.devicesToRemove.remove(0);
                ControllerInformationActivity.this.handleDeviceRemoved();
            }
        });
    }

    private void handleDeviceRemoved()
    {
        // Each completed removal leads here. The queue shrinks by one each time until the empty
        // branch closes the screen.
        int nbDevicesToRemove = this.devicesToRemove.size();

        if (nbDevicesToRemove > 0)
        {
            Product currentDevice = this.devicesToRemove.get(0);

            boolean unpairingAvailable = false;

            // These are the same reachability rules as in showDeletePopup, evaluated again for the
            // new head, because connectivity may have changed since the dialog was shown.
            if (currentDevice.isRelayProduct())
            {
                if (currentDevice.communicationData.isByBluetooth() && currentDevice.communicationData.getBluetoothDevice() != null)
                {
                    unpairingAvailable = true;
                }
                else if (currentDevice.communicationData.isOnline())
                {
                    unpairingAvailable = true;
                }
            }
            else
            {
                if (currentDevice.isPoolTechElectrolyzer())
                {
                    unpairingAvailable = true;
                }
                else if (currentDevice.communicationData.isByBluetooth() && currentDevice.communicationData.getBluetoothDevice() != null)
                {
                    unpairingAvailable = true;
                }
                else if (this.connectedGarden != null && this.connectedGarden.getRelayProduct() != null && this.connectedGarden.getRelayProduct().communicationData.isOnline())
                {
                    unpairingAvailable = true;
                }
                else if (this.connectedPool != null && this.connectedPool.getGateway() != null && this.connectedPool.getGateway().communicationData.isOnline())
                {
                    unpairingAvailable = true;
                }
            }

            if (unpairingAvailable)
            {
                // Appeler la méthode correspondant au device à supprimer
                this.onClickDelete(currentDevice);
            }
            else
            {
                // Supprimer l'émetteur
                this.removeDevice(currentDevice);
            }
        }
        else
        {
            // An empty queue means every product was deleted. Busy is cleared and the screen
            // closes, since its device no longer exists.
            this.showBusy(false);

            this.finish();
        }
    }

// endregion Suppression de device

    // *********************************************************************************************
    // region BluetoothEvents

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(final BluetoothEvent bluetoothEvent)
    {
        // The base handler sees every Bluetooth event before the filter below, including events
        // for other products and events that arrive while paused.
        super.onBluetoothEvent(bluetoothEvent);

        if (this.isResumed && bluetoothEvent.product != null && bluetoothEvent.product.equals(this.device))
        {
            switch (bluetoothEvent.type)
            {
                // For Bluetooth event type 1 on the displayed device, the rows are redrawn so that
                // rows gated on a live Bluetooth link become active or greyed.
                case 1:
                {
                    this.updateUI();
                    break;
                }

                default:
                    break;
            }
        }
    }

    // endregion BluetoothEvents

    // *********************************************************************************************
    // region RecyclerView

    private class ControllerInformationRecyclerViewAdapter extends SectionedRecyclerViewAdapter
    {
        /**
         * The string keys "0" to "5" are names that update() uses to find sections. The last int
         * argument picks which action row an OptionSection shows: 0 settings or calibration, 1
         * update, 2 remote access, 3 delete, 4 wintering, 5 replace.
         */
        public ControllerInformationRecyclerViewAdapter(ControllerInformationActivity activity)
        {
            super();

            // Every device gets the information section under key "0", whatever its kind.
            this.addSection(String.valueOf(0), new ControllerInformationSection(activity, ControllerInformationActivity.this.getString(R.string.information), 0));

            if (ControllerInformationActivity.this.device.isRelayProduct())
            {
                // A relay shows only its settings row, with the keep-close footer, and the delete
                // row.
                this.addSection(String.valueOf(1), new OptionSection(activity, "", ControllerInformationActivity.this.getString(R.string.keepYourSmartphoneOrTabletCloseToYourDeviceToBeAbleToUseTheFeaturesAbove), 0));
                this.addSection(String.valueOf(2), new OptionSection(activity, "", "", 3));
            }
            else
            {
                if (ControllerInformationActivity.this.device.isPoolProgrammingProduct() && ControllerInformationActivity.this.device.isPoolSensorProduct())
                {
                    this.addSection(String.valueOf(1), new OptionSection(activity, "", "", 0));
                    this.addSection(String.valueOf(2), new OptionSection(activity, "", ControllerInformationActivity.this.getString(R.string.keepYourSmartphoneOrTabletCloseToYourDeviceToBeAbleToUseTheFeaturesAbove), 1));
                    // The footer set by the constructor from the non-empty text is turned off
                    // here. update() then switches it on or off depending on whether remote access
                    // (key "3") is visible.
                    this.getSection(String.valueOf(2)).setHasFooter(false);
                    this.addSection(String.valueOf(3), new OptionSection(activity, "", ControllerInformationActivity.this.getString(R.string.keepYourSmartphoneOrTabletCloseToYourDeviceToBeAbleToUseTheFeaturesAbove), 2));
                    // In this branch, key "5" holds the wintering row and key "4" holds the delete
                    // row. The keys do not match the indexes, so look a section up by key before
                    // changing it.
                    this.addSection(String.valueOf(5), new OptionSection(activity, "", "", 4));
                    this.addSection(String.valueOf(4), new OptionSection(activity, "", "", 3));
                }
                else if (ControllerInformationActivity.this.device.isPoolProgrammingProduct())
                {
                    // Programming-only controllers get the setup row under key "1" instead of
                    // calibration, and the replace row (index 5) under key "4".
                    this.addSection(String.valueOf(1), new ConfigurationSection(activity, "", "", 0));
                    this.addSection(String.valueOf(2), new OptionSection(activity, "", ControllerInformationActivity.this.getString(R.string.keepYourSmartphoneOrTabletCloseToYourDeviceToBeAbleToUseTheFeaturesAbove), 1));
                    this.getSection(String.valueOf(2)).setHasFooter(false);
                    this.addSection(String.valueOf(3), new OptionSection(activity, "", ControllerInformationActivity.this.getString(R.string.keepYourSmartphoneOrTabletCloseToYourDeviceToBeAbleToUseTheFeaturesAbove), 2));
                    this.addSection(String.valueOf(4), new OptionSection(activity, "", "", 5));
                    this.addSection(String.valueOf(5), new OptionSection(activity, "", "", 3));
                }
                else if (ControllerInformationActivity.this.device.isPoolSensorProduct())
                {
                    this.addSection(String.valueOf(1), new OptionSection(activity, "", "", 0));
                    this.addSection(String.valueOf(2), new OptionSection(activity, "", ControllerInformationActivity.this.getString(R.string.keepYourSmartphoneOrTabletCloseToYourDeviceToBeAbleToUseTheFeaturesAbove), 1));
                    this.getSection(String.valueOf(2)).setHasFooter(false);
                    this.addSection(String.valueOf(3), new OptionSection(activity, "", ControllerInformationActivity.this.getString(R.string.keepYourSmartphoneOrTabletCloseToYourDeviceToBeAbleToUseTheFeaturesAbove), 2));
                    this.addSection(String.valueOf(4), new OptionSection(activity, "", "", 4));
                    this.addSection(String.valueOf(5), new OptionSection(activity, "", "", 3));
                }
                else if (ControllerInformationActivity.this.device.isPressureAnalyzer())
                {
                    this.addSection(String.valueOf(1), new OptionSection(activity, "", "", 0));
                    this.addSection(String.valueOf(2), new OptionSection(activity, "", ControllerInformationActivity.this.getString(R.string.keepYourSmartphoneOrTabletCloseToYourDeviceToBeAbleToUseTheFeaturesAbove), 1));
                    this.getSection(String.valueOf(2)).setHasFooter(false);
                    this.addSection(String.valueOf(3), new OptionSection(activity, "", ControllerInformationActivity.this.getString(R.string.keepYourSmartphoneOrTabletCloseToYourDeviceToBeAbleToUseTheFeaturesAbove), 2));
                    this.addSection(String.valueOf(5), new OptionSection(activity, "", "", 3));
                }
                else if (ControllerInformationActivity.this.device.isIpxProduct())
                {
                    // IPX products show only the delete row.
                    this.addSection(String.valueOf(5), new OptionSection(activity, "", "", 3));
                }
                else
                {
                    // Products of any other kind get the update row. LoRa children also get the
                    // remote access row under key "3", and the footer then moves from key "2" to
                    // that section.
                    this.addSection(String.valueOf(2), new OptionSection(activity, "", ControllerInformationActivity.this.getString(R.string.keepYourSmartphoneOrTabletCloseToYourDeviceToBeAbleToUseTheFeaturesAbove), 1));

                    // Afficher le bouton accès distant pour les émetteurs LoRa
                    if (ControllerInformationActivity.this.device.isLoRaChild())
                    {
                        this.getSection(String.valueOf(2)).setHasFooter(false);
                        this.addSection(String.valueOf(3), new OptionSection(activity, "", ControllerInformationActivity.this.getString(R.string.keepYourSmartphoneOrTabletCloseToYourDeviceToBeAbleToUseTheFeaturesAbove), 2));
                    }

                    this.addSection(String.valueOf(5), new OptionSection(activity, "", "", 3));
                }
            }
        }

        /**
         * Sections "2" and "3" are read in both branches below. The constructor adds them for the
         * pool kinds and for LoRa children in its fallback branch, so a change to the
         * constructor's keys must keep them for these kinds.
         */
        public void update()
        {
            // Afficher l'option accès distant s'il y a une passerelle lié au produit
            if (ControllerInformationActivity.this.device.isPoolProgrammingProduct() && ControllerInformationActivity.this.device.isPoolSensorProduct() ||
                ControllerInformationActivity.this.device.isPoolProgrammingProduct() ||
                ControllerInformationActivity.this.device.isPoolSensorProduct() ||
                ControllerInformationActivity.this.device.isPressureAnalyzer())
            {
                // Pour les piscines, afficher l'accès distant s'il y a une box dans la piscine
                if (ControllerInformationActivity.this.connectedPool != null && ControllerInformationActivity.this.connectedPool.getGateway() != null)
                {
                    ((ControllerInformationRecyclerViewAdapter) this).getSection(String.valueOf(3)).setVisible(true);
                    ((ControllerInformationRecyclerViewAdapter) this).getSection(String.valueOf(2)).setHasFooter(false);
                }
                else
                {
                    ((ControllerInformationRecyclerViewAdapter) this).getSection(String.valueOf(3)).setVisible(false);
                    ((ControllerInformationRecyclerViewAdapter) this).getSection(String.valueOf(2)).setHasFooter(true);
                }
            }
            else if (ControllerInformationActivity.this.device.isLoRaChild())
            {
                // Garden-based apps check for the garden's relay, and any other app checks for the
                // pool's gateway. Both then show or hide remote access in the same way.
                if (App.getInstance().isConnectedGardenBased())
                {
                    if (ControllerInformationActivity.this.connectedGarden != null && ControllerInformationActivity.this.connectedGarden.getRelayProduct() != null)
                    {
                        ((ControllerInformationRecyclerViewAdapter) this).getSection(String.valueOf(3)).setVisible(true);
                        ((ControllerInformationRecyclerViewAdapter) this).getSection(String.valueOf(2)).setHasFooter(false);
                    }
                    else
                    {
                        ((ControllerInformationRecyclerViewAdapter) this).getSection(String.valueOf(3)).setVisible(false);
                        ((ControllerInformationRecyclerViewAdapter) this).getSection(String.valueOf(2)).setHasFooter(true);
                    }
                }
                else
                {
                    if (ControllerInformationActivity.this.connectedPool != null && ControllerInformationActivity.this.connectedPool.getGateway() != null)
                    {
                        ((ControllerInformationRecyclerViewAdapter) this).getSection(String.valueOf(3)).setVisible(true);
                        ((ControllerInformationRecyclerViewAdapter) this).getSection(String.valueOf(2)).setHasFooter(false);
                    }
                    else
                    {
                        ((ControllerInformationRecyclerViewAdapter) this).getSection(String.valueOf(3)).setVisible(false);
                        ((ControllerInformationRecyclerViewAdapter) this).getSection(String.valueOf(2)).setHasFooter(true);
                    }
                }
            }

            // The whole list is redrawn because visibility and footers may change the number of
            // rows, and no finer change notification is computed.
            ControllerInformationActivity.this.recyclerViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Holds one action row chosen by index, with an optional header and footer. Its item count is
     * always 1, so position is always 0 when binding.
     */
    static class OptionSection extends Section
    {
        ControllerInformationActivity activity;
        String title;
        String footer;
        int index;

        public OptionSection(ControllerInformationActivity activity, String title, String footer, int index)
        {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.home_listitem);
            this.activity = activity;

            this.title = title;
            this.footer = footer;
            this.index = index;

            // An empty footer text means no footer row at all, rather than a blank one. The
            // adapter and update() may override this later.
            if (footer.isEmpty())
            {
                this.setHasFooter(false);
            }
            else
            {
                this.setHasFooter(true);
            }
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view)
        {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder)
        {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

            headerHolder.tvTitle.setText(this.title);
            // The header is drawn in upper case whatever case the title string has. The titles
            // passed in this file are all empty.
            headerHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view)
        {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder)
        {
            FooterViewHolder footerHolder = (FooterViewHolder)holder;

            footerHolder.tvTitle.setText(this.footer);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType)
        {
            return new OptionViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            OptionViewHolder itemViewHolder = (OptionViewHolder) holder;

            // Rows 0, 1 and 2 are active only while the device is connected over Bluetooth with a
            // known BluetoothDevice. Otherwise they are greyed and given no listener.
            switch (this.index)
            {
                case 0:
                {
                    if (position == 0)
                    {
                        itemViewHolder.ivProduct.setVisibility(View.GONE);

                        if (((ControllerInformationActivity) this.activity).device.isRelayProduct())
                        {
                            itemViewHolder.tvTitle.setText(activity.getString(R.string.networkSettings));
                        }
                        else
                        {
                            itemViewHolder.tvTitle.setText(activity.getString(R.string.calibrate));
                        }

                        // The same Bluetooth test decides the tap target and the colour, so a
                        // greyed row never reacts to a tap.
                        if (((ControllerInformationActivity) this.activity).device.communicationData.isByBluetooth() && ((ControllerInformationActivity) this.activity).device.communicationData.getBluetoothDevice() != null)
                        {
                            itemViewHolder.itemView.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    OptionSection.this.activity.onActionClick(v);
                                }
                            });

                            itemViewHolder.tvTitle.setTextColor(ContextCompat.getColor(this.activity, R.color.primary_dark));
                        }
                        else
                        {
                            // The listener is cleared explicitly because a view holder can be
                            // rebound, and a listener from an earlier binding would otherwise stay
                            // active.
                            itemViewHolder.itemView.setOnClickListener(null);
                            itemViewHolder.tvTitle.setTextColor(ContextCompat.getColor(this.activity, android.R.color.darker_gray));
                        }

                        itemViewHolder.tvTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    }
                    break;
                }

                case 1:
                {
                    if (position == 0)
                    {
                        itemViewHolder.ivProduct.setVisibility(View.GONE);
                        itemViewHolder.tvTitle.setText(this.activity.getString(R.string.softwareUpdate));

                        if (((ControllerInformationActivity) this.activity).device.communicationData.isByBluetooth() && ((ControllerInformationActivity) this.activity).device.communicationData.getBluetoothDevice() != null)
                        {
                            itemViewHolder.itemView.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    OptionSection.this.activity.onClickCheckForUpdate(v);
                                }
                            });

                            itemViewHolder.tvTitle.setTextColor(ContextCompat.getColor(this.activity, R.color.primary_dark));
                        }
                        else
                        {
                            itemViewHolder.itemView.setOnClickListener(null);
                            itemViewHolder.tvTitle.setTextColor(ContextCompat.getColor(this.activity, android.R.color.darker_gray));
                        }

                        itemViewHolder.tvTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    }
                    break;
                }

                case 2:
                {
                    if (position == 0)
                    {
                        itemViewHolder.ivProduct.setVisibility(View.GONE);
                        itemViewHolder.tvTitle.setText(this.activity.getString(R.string.remoteAccess));

                        if (((ControllerInformationActivity) this.activity).device.communicationData.isByBluetooth() && ((ControllerInformationActivity) this.activity).device.communicationData.getBluetoothDevice() != null)
                        {
                            itemViewHolder.itemView.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    OptionSection.this.activity.onClickRemoteAccess(v);
                                }
                            });

                            itemViewHolder.tvTitle.setTextColor(ContextCompat.getColor(this.activity, R.color.primary_dark));
                        }
                        else
                        {
                             itemViewHolder.itemView.setOnClickListener(null);
                             itemViewHolder.tvTitle.setTextColor(ContextCompat.getColor(this.activity, android.R.color.darker_gray));
                        }

                        itemViewHolder.tvTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    }
                    break;
                }

                case 3:
                {
                    if (position == 0)
                    {
                        itemViewHolder.ivProduct.setVisibility(View.GONE);
                        itemViewHolder.tvTitle.setText(this.activity.getString(R.string.deleteTheDevice));

                        // The delete row is disabled only for an electrolyzer whose pool
                        // controller is not reachable over Bluetooth, which matches onClickDelete
                        // sending the detach through that controller. This dereferences
                        // connectedPool and its controller.
                        if (((ControllerInformationActivity) this.activity).device.isPoolTechElectrolyzer() &&
                            (!this.activity.connectedPool.getPoolController().communicationData.isByBluetooth() ||
                            this.activity.connectedPool.getPoolController().communicationData.getBluetoothDevice() == null))
                        {
                            itemViewHolder.tvTitle.setTextColor(ContextCompat.getColor(this.activity, R.color.dark_grey));
                            itemViewHolder.itemView.setOnClickListener(null);
                        }
                        else
                        {
                            itemViewHolder.tvTitle.setTextColor(ContextCompat.getColor(this.activity, R.color.redcolor));

                            itemViewHolder.itemView.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    OptionSection.this.activity.showDeletePopup();
                                }
                            });
                        }

                        itemViewHolder.tvTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    }
                    break;
                }

                case 4:
                {
                    if (position == 0)
                    {
                        itemViewHolder.ivProduct.setVisibility(View.GONE);

                        // The label follows the current wintered flag, and onClickWintering picks
                        // the matching screen from the same flag.
                        if (((ControllerInformationActivity) this.activity).device.generalData.isWintered())
                        {
                            itemViewHolder.tvTitle.setText(activity.getString(R.string.putBackIntoOperation));
                        }
                        else
                        {
                            itemViewHolder.tvTitle.setText(activity.getString(R.string.wintering));
                        }

                        itemViewHolder.itemView.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                OptionSection.this.activity.onClickWintering(v);
                            }
                        });

                        itemViewHolder.tvTitle.setTextColor(ContextCompat.getColor(this.activity, R.color.primary_dark));
                        itemViewHolder.tvTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    }
                    break;
                }

                // The replace row is always active. Whether replacement can go ahead is checked
                // only after the user confirms in showReplacePopup.
                case 5:
                {
                    if (position == 0)
                    {
                        itemViewHolder.ivProduct.setVisibility(View.GONE);

                        itemViewHolder.tvTitle.setText(this.activity.getString(R.string.replaceTheDevice));
                        itemViewHolder.tvTitle.setTextColor(ContextCompat.getColor(this.activity, R.color.redcolor));

                        itemViewHolder.itemView.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                OptionSection.this.activity.showReplacePopup();
                            }
                        });

                        itemViewHolder.tvTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    }
                    break;
                }
            }
        }

        // ------------------------------------------------------------------------------------
        // region Composants

        class HeaderViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView tvTitle;

            public HeaderViewHolder(View itemView)
            {
                super(itemView);

                this.tvTitle = itemView.findViewById(R.id.tvTitle);
            }
        }

        class OptionViewHolder extends RecyclerView.ViewHolder
        {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;

            public OptionViewHolder(View view)
            {
                super(view);

                this.ivProduct = view.findViewById(R.id.productImageView);
                this.ivAlert = view.findViewById(R.id.alertImageView);
                this.tvTitle = view.findViewById(R.id.titleTextView);

                // The alert icon is never used by option rows, so it is hidden once when the
                // holder is created.
                this.ivAlert.setVisibility(View.GONE);
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView tvTitle;

            public FooterViewHolder(View itemView)
            {
                super(itemView);

                this.tvTitle = itemView.findViewById(R.id.tvTitle);
                // The footer's text view is made visible in code, presumably because the footer
                // layout can hide it by default.
                this.tvTitle.setVisibility(View.VISIBLE);
            }
        }

        // endregion Composants

        // ------------------------------------------------------------------------------------
        // region Accesseurs

        @Override
        public int getItemViewTypeForPosition(int position)
        {
            // All rows share a single view type, so one holder class serves every row.
            return 0;
        }

        @Override
        public int getContentItemsTotal()
        {
            // Exactly one row per section. That is why the bind code handles position 0 only.
            return 1;
        }

        // endregion Accesseurs
    }

    /**
     * Identical in structure to OptionSection, but its only row, index 0, opens
     * ControllerSetupActivity and is active only while the device is connected over Bluetooth.
     */
    static class ConfigurationSection extends Section
    {
        ControllerInformationActivity activity;
        String title;
        String footer;
        int index;

        public ConfigurationSection(ControllerInformationActivity activity, String title, String footer, int index)
        {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.home_listitem);

            this.activity = activity;

            this.title = title;
            this.footer = footer;
            this.index = index;

            // The same rule as OptionSection's constructor, written as one expression: a non-empty
            // footer text gives the section a footer.
            this.setHasFooter(!footer.isEmpty());
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view)
        {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder)
        {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

            headerHolder.tvTitle.setText(this.title);
            headerHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view)
        {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder)
        {
            FooterViewHolder footerHolder = (FooterViewHolder)holder;

            footerHolder.tvTitle.setText(this.footer);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType)
        {
            return new ConfigurationViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            ConfigurationViewHolder itemViewHolder = (ConfigurationViewHolder) holder;

            switch (this.index)
            {
                case 0:
                {
                    if (position == 0)
                    {
                        itemViewHolder.ivProduct.setVisibility(View.GONE);
                        itemViewHolder.tvTitle.setText(activity.getString(R.string.setup));

                        if (((ControllerInformationActivity) this.activity).device.communicationData.isByBluetooth() && ((ControllerInformationActivity) this.activity).device.communicationData.getBluetoothDevice() != null)
                        {
                            itemViewHolder.itemView.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    ConfigurationSection.this.activity.onSetupClick(v);
                                }
                            });

                            itemViewHolder.tvTitle.setTextColor(ContextCompat.getColor(this.activity, R.color.primary_dark));
                        }
                        else
                        {
                            itemViewHolder.itemView.setOnClickListener(null);
                            itemViewHolder.tvTitle.setTextColor(ContextCompat.getColor(this.activity, android.R.color.darker_gray));
                        }

                        itemViewHolder.tvTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    }
                    break;
                }
            }
        }

        // ------------------------------------------------------------------------------------
        // region Composants

        class HeaderViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView tvTitle;

            public HeaderViewHolder(View itemView)
            {
                super(itemView);

                this.tvTitle = itemView.findViewById(R.id.tvTitle);
            }
        }

        class ConfigurationViewHolder extends RecyclerView.ViewHolder
        {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;

            public ConfigurationViewHolder(View view)
            {
                super(view);

                this.ivProduct = view.findViewById(R.id.productImageView);
                this.ivAlert = view.findViewById(R.id.alertImageView);
                this.tvTitle = view.findViewById(R.id.titleTextView);

                this.ivAlert.setVisibility(View.GONE);
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView tvTitle;

            public FooterViewHolder(View itemView)
            {
                super(itemView);

                this.tvTitle = itemView.findViewById(R.id.tvTitle);
                this.tvTitle.setVisibility(View.VISIBLE);
            }
        }

        // endregion Composants

        // ------------------------------------------------------------------------------------
        // region Accesseurs

        @Override
        public int getItemViewTypeForPosition(int position)
        {
            return 0;
        }

        @Override
        public int getContentItemsTotal()
        {
            return 1;
        }

        // endregion Accesseurs
    }

    /**
     * A read-only list of device facts: default name, battery, and maximal pressure. It is built
     * with header and item layouts only, so it has no footer.
     */
    static class ControllerInformationSection extends Section
    {
        ControllerInformationActivity activity;
        String title;
        int index;

        public ControllerInformationSection(ControllerInformationActivity activity, String title, int index)
        {
            super(R.layout.custom_header, R.layout.custom_listitem);

            this.activity = activity;

            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal()
        {
            // The row count decides which facts appear. 1 for a device without a battery, 2 for a
            // battery device, and 3 for a battery pressure analyzer whose pool is not using one of
            // the listed cartridge filters.
            if (((ControllerInformationActivity) this.activity).device != null)
            {
                if (((ControllerInformationActivity) this.activity).device.isBattery())
                {
                    if (((ControllerInformationActivity) this.activity).device.isPressureAnalyzer())
                    {
                        // For the five cartridge filter types, the break leaves the switch and
                        // falls through to return 2, so the maximal pressure row is hidden. This
                        // dereferences connectedPool.
                        switch (this.activity.connectedPool.getFilteringType())
                        {
                            case CartridgeFcs:
                            case CartridgeFcsEcoR:
                            case CartridgeEscawat:
                            case CartridgeEscatop:
                            case CartridgeEscaform:
                            {
                                break;
                            }

                            default:
                                return 3; // Type, Batterie, Max pression
                        }
                    }

                    return 2; // Type, Batterie
                }
            }

            return 1; // Type
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view)
        {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder)
        {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

            headerHolder.tvTitle.setText(this.title);
            headerHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType)
        {
            return new ControllerInformationViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            ControllerInformationViewHolder itemViewHolder = (ControllerInformationViewHolder) holder;

            switch (this.index)
            {
                case 0:
                {
                    switch (position)
                    {
                        case 0:
                        {
                            itemViewHolder.tvTitle.setText(this.activity.getString(R.string.defaultName));
                            itemViewHolder.tvInfo.setText(((ControllerInformationActivity) this.activity).device.getDefaultName());

                            itemViewHolder.itemView.setOnClickListener(null);
                            itemViewHolder.tvInfo.setVisibility(View.VISIBLE);
                            break;
                        }

                        case 1:
                        {
                            itemViewHolder.tvTitle.setText(this.activity.getString(R.string.battery));

                            if (((ControllerInformationActivity) this.activity).device.generalData.getBatteryVoltage() != null)
                            {
                                // The level is multiplied by 20 to get a percentage. Example:
                                // level 3 shows "60%". A missing battery voltage shows "--"
                                // instead.
                                itemViewHolder.tvInfo.setText(String.format("%d%%", ((ControllerInformationActivity) this.activity).device.getBatteryLevel() * 20));
                            }
                            else
                            {
                                itemViewHolder.tvInfo.setText("--");
                            }

                            itemViewHolder.itemView.setOnClickListener(null);
                            itemViewHolder.tvInfo.setVisibility(View.VISIBLE);
                            break;
                        }

                        case 2:
                        {
                            itemViewHolder.tvTitle.setText(this.activity.getString(R.string.maximalPressure));

                            try
                            {
                                // The value shown is the maximal pressure minus the static
                                // pressure, both read from the first input's alert variables.
                                // Example: 2.5 and 1.2 give "1.300" followed by the compact bar
                                // unit.
                                Double maximalPressure = ((ControllerInformationActivity) this.activity).device.inputsData.mInputs[0].getPoolPressureAlertsVariablesJson().getDouble("maximalPressure");
                                Double staticPressure = ((ControllerInformationActivity) this.activity).device.inputsData.mInputs[0].getPoolPressureAlertsVariablesJson().getDouble("staticPressure");

                                itemViewHolder.tvInfo.setText(String.format("%.3f %s", maximalPressure - staticPressure, this.activity.getString(R.string.compactBar)));
                            }
                            catch (Exception e)
                            {
                                itemViewHolder.tvInfo.setText("--");
                            }

                            itemViewHolder.itemView.setOnClickListener(null);
                            itemViewHolder.tvInfo.setVisibility(View.VISIBLE);
                            break;
                        }
                    }
                    break;
                }
            }
        }

        // ------------------------------------------------------------------------------------
        // region Composants

        class HeaderViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView tvTitle;

            public HeaderViewHolder(View itemView)
            {
                super(itemView);

                this.tvTitle = itemView.findViewById(R.id.tvTitle);
            }
        }

        class ControllerInformationViewHolder extends RecyclerView.ViewHolder
        {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvInfo;
            private final View container;

            public ControllerInformationViewHolder(View view)
            {
                super(view);

                this.ivProduct = view.findViewById(R.id.productImageView);
                this.ivAlert = view.findViewById(R.id.alertImageView);
                this.tvTitle = view.findViewById(R.id.titleTextView);
                this.tvInfo = view.findViewById(R.id.infoTextView);
                this.container = view.getRootView();

                // Information rows have no icons, so both image views are hidden once when the
                // holder is created.
                this.ivProduct.setVisibility(View.GONE);
                this.ivAlert.setVisibility(View.GONE);
            }
        }

        // endregion Composants

        // ------------------------------------------------------------------------------------
        // region Accesseurs

        @Override
        public int getItemViewTypeForPosition(int position)
        {
            return 0;
        }

        // endregion Accesseurs
    }

    // endregion RecyclerView
}
