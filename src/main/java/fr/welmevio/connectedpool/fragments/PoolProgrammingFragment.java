/*
 * Shows the pool controller's programs as a single-section list, with extra electrolyzer and
 * pH-regulation rows when a type 1 module and a gateway are present, and lets the user open each
 * entry or send edited settings back to the controller. On resume the fragment takes one of three
 * paths: it reconciles edits after a return from the program screen, re-reads a status it has
 * already read, or identifies the controller and then reads its status. Each status-read or
 * configuration-written event schedules the next read after 10 s while communicating, or 30 s
 * otherwise. Three copies of the product are in play: the live device; a cache copy, seeded on the
 * first status read, which is what gets written back; and the last saved device, whose presence
 * decides whether the send button shows. Product, connection and Bluetooth events arrive on the
 * main thread through the event bus, and most of their handling is skipped unless the fragment is
 * resumed.
 */
package fr.welmevio.connectedpool.fragments;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.ElectrolyzerActivity;
import fr.welmevio.connectedpool.activities.PhManagementActivity;
import fr.welmevio.connectedpool.activities.PoolProgramActivity;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ConnectedPoolEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming.PoolProgram;
import fr.welmevio.connectedpool.data_model.products.LRPC_EU;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PoolProgrammingFragment extends WFBLFragment {
    /**
     * Process-wide single instance. getInstance creates it lazily and clearInstance drops it, so
     * the next call builds a new fragment.
     */
    private static PoolProgrammingFragment instance;

    private CurvesView curvesView;

    private FloatingActionButton mSendButton;
    private View appBarBackground;

    /**
     * Module whose outputs drive the extra rows: output 0 feeds the electrolyzer icon and output 1
     * the pH icon. It is recomputed on each resume.
     */
    private Product ipxDevice;

    /**
     * Pull-to-refresh wrapper. Its spinner is stopped by showBusy(false) and by requestStatus when
     * the controller is offline.
     */
    protected SwipeRefreshLayout swipeLayout;

    private RecyclerView recyclerView;
    private PoolProgrammingRecyclerViewAdapter recyclerViewAdapter;


    public static PoolProgrammingFragment getInstance() {
        if (instance == null)
            instance = new PoolProgrammingFragment();
        return instance;
    }

    public static void clearInstance() {
        if (instance != null) {
            instance = null;
        }
    }

    /**
     * Values for mLaunched. Any value other than LAUNCHED_NONE makes the next onResume treat the
     * resume as a return from the program screen.
     */
    private static final int LAUNCHED_NONE = 0;
    private static final int LAUNCHED_PROGRAM = 3;

    /**
     * Set to LAUNCHED_PROGRAM only when a program row opens PoolProgramActivity. The electrolyzer
     * and pH screens leave it unchanged, so returning from them takes another onResume path.
     */
    private int mLaunched;

    /**
     * Becomes true after the first status-read event. It switches later resumes from
     * identification to a plain status read, and the send button needs it to appear.
     */
    private boolean hasBeenRead = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.pool_programming_fragment, container, false);

        recyclerView = rootView.findViewById(R.id.recyclerView);

        //Curves
        curvesView = rootView.findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue);

        // buttons
        mSendButton = rootView.findViewById(R.id.sendButton);
        // The send button writes the cached configuration through onClickTransmit.
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickTransmit(v);
            }
        });

        // app bar
        appBarBackground = rootView.findViewById(R.id.appBarBackground);

        // swiperefreshlayout

        swipeLayout = rootView.findViewById(R.id.swipe_container);


        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Grows the app bar background by the status bar height so that it extends under the
        // status bar.
        ViewGroup.LayoutParams params = appBarBackground.getLayoutParams();
        params.height += Utilitaires.getStatusBarHeight(mActivity);
        appBarBackground.setLayoutParams(params);

        // recycler view
        recyclerViewAdapter = new PoolProgrammingRecyclerViewAdapter(this);

        // The adapter is only created here, so any updateUI call before this point skips the list
        // refresh through its null check.
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));

        // Takes its orientation from the LinearLayoutManager set just above. setLayoutManager must
        // run first, or getLayoutManager returns null here.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mActivity, ((LinearLayoutManager) recyclerView.getLayoutManager()).getOrientation()) {

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // no divider offset for item view type 1
                if (recyclerViewAdapter.getSectionItemViewType(parent.getChildAdapterPosition(view)) == 1) {
                    return;
                }
                super.getItemOffsets(outRect, view, parent, state);
            }
        };

        recyclerView.addItemDecoration(dividerItemDecoration);

        // Copies the gateway's serial number (as parent), its network and web-server flags and its
        // online state onto the controller. A pool-programming product with a bound Bluetooth
        // device is also marked online. The same steps run again on connected-pool event type 2
        // and Bluetooth event type 1. With no connected pool, device keeps whatever value it had.
        if (mActivity.connectedPool != null) {
            device = mActivity.connectedPool.getPoolController();
            if (mActivity.connectedPool.getGateway() != null) {
                device.generalData.setParentSN(mActivity.connectedPool.getGateway().manufacturerData.getSN());

                device.communicationData.setByNet(mActivity.connectedPool.getGateway().communicationData.isByNet());
                device.communicationData.setByWebSrv(mActivity.connectedPool.getGateway().communicationData.isByWebSrv());

                if (mActivity.connectedPool.getGateway().communicationData.isOnline()) {
                    device.communicationData.setOnline();
                }

            }

            if (device.isPoolProgrammingProduct()) {
                if (device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null) {
                    device.communicationData.setOnline();
                }
            }
        }

        // Pull-to-refresh goes through onClickRefresh with no view, which does nothing unless the
        // fragment is resumed.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onClickRefresh(null);
            }
        });
        swipeLayout.setColorSchemeResources(R.color.primary, R.color.primary_dark);


    }

    @Override
    public void onResume() {
        super.onResume();
        // The list and send button are redrawn first; the branch below may redraw them again.
        ensureBleIsAvailable();
        updateUI();

        if (mLaunched != LAUNCHED_NONE) {// le resume est appelé après être revenu d'une autre activité (dont paramétrage / programmation)
            mLaunched = LAUNCHED_NONE;
            // Return from the program screen: the cache copy is compared and, if it changed, saved
            // and pushed to the web service. Status reads then resume after 10000 ms when
            // communicating, or 30000 ms otherwise.
            checkDifferences();
            mStatusDetectHandler.postDelayed(mStatusDetectRunnable, (device != null && device.communicationData.isCommunicating()) ? 10000 : 30000);
            updateUI();
        } else if (hasBeenRead) {
            // A status was read during an earlier resume, so only the status is read again,
            // without identification.
            onClickRefresh(null);
        } else {
            // First display: identification is attempted either way. DataManager.dropCurrent is
            // called for the device first when no last saved device exists.
            if (DataManager.getInstance().getLastDevice(device) != null) {
                initialChoice(true);
            } else {
                DataManager.getInstance().dropCurrent(device);
                initialChoice(false);
            }
        }

        // Only type 1 modules are kept in poolTechDevices. ipxDevice ends up as the first of them,
        // else the lookup result for the last module id in the list, whatever its type, or null.
        ipxDevice = null;
        // A new list on each resume keeps modules from earlier resumes from piling up.
        poolTechDevices = new ArrayList<>();

        if (device.ipxData != null && device.ipxData.getIpxModules().size() != 0) {
            for (String deviceId : device.ipxData.getIpxModules()) {
                ipxDevice = DataManager.getInstance().getDevice(deviceId);
                if (ipxDevice != null && ipxDevice.ipxData.getmIpxType() == 1) {
                    poolTechDevices.add(ipxDevice);
                }
            }
        }
        if (!poolTechDevices.isEmpty()) ipxDevice = poolTechDevices.get(0);
        // Fetches the module over the network. On success the list is redrawn so the electrolyzer
        // and pH icons use the new output data; on failure a no-internet popup shows. Both
        // callbacks clear the busy state.
        if (ipxDevice != null) {
            showBusy(true);
            Networking.getModule(ipxDevice, new Runnable() {
                @Override
                public void run() {
                    showBusy(false);
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    showBusy(false);
                    App.getInstance().getInfoManager().showPopupCross(mActivity, mActivity.getString(R.string.errorInternetNotAvailable));
                }
            });
            // pumpProgram ends as the last poolPump program in the array. It is only assigned when
            // a module was found, so otherwise it keeps its earlier value (null at first).
            for (PoolProgramming.PoolProgram program : device.poolProgramming.mPrograms) {
                if (program.programType == PoolProgramming.PoolProgram.PoolProgramType.poolPump)
                    pumpProgram = program;
            }
        }
    }

    /**
     * Type 1 modules of the controller, rebuilt on each resume. A non-empty list plus a gateway
     * adds the electrolyzer and pH rows, and both launch methods pass the serial number of the
     * first entry.
     */
    private ArrayList<Product> poolTechDevices = new ArrayList<>();

    private PoolProgramming.PoolProgram pumpProgram;

    /**
     * Identifies only when the controller is online and not accessed asynchronously. Before that
     * it stops the scheduled status read, ends the BLE connection and cancels queued
     * "devicesRequests" work. In every other case the UI is just redrawn.
     */
    protected void initialChoice(boolean real) {
        boolean connect = device.communicationData.isOnline() && !device.isAsynchronouslyAccessed();
        if (connect) {
            mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
            BleManager.getInstance().endConnection();
            App.getInstance().cancelPendingRequests("devicesRequests");
            requestInfo();
        } else
            updateUI();
    }

    /**
     * Appelé si l'utilisateur décide de rafraichir les informations sur les programmes
     *
     * @param view
     */
    public void onClickRefresh(View view) {
        // Ignored unless resumed. It clears the same pending work as initialChoice, then issues a
        // status read whose result arrives as product event type 4.
        if (!isResumed)
            return;
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
        BleManager.getInstance().endConnection();
        App.getInstance().cancelPendingRequests("devicesRequests");
        requestStatus();
    }

    @Override
    protected void fonctionRunnableStatusDetect() {
        // Hook for the periodic status check; each run is a plain status read.
        requestStatus();
    }

    /**
     * Configuration du produit
     */
    protected void configRequest() {
        // Writes the cache copy, not the live device. Completion arrives as product event type 6.
        showBusy(true);
        device.writeConfiguration(DataManager.getInstance().getDeviceCache(device));
    }

    /**
     * Identification du produit
     */
    protected void requestInfo() {
        // Identification completes as product event type 3, which hands the device to
        // onProductIdentification.
        showBusy(true);
        device.identification();
    }

    /**
     * Lancement de la requête de status du produit
     */
    protected void requestStatus() {
        // Online, the result comes back as product event type 4. Offline, no read is sent, so the
        // refresh spinner must be stopped here and the list redrawn, or the spinner would keep
        // turning.
        if (device.communicationData.isOnline())
            device.readState();
        else {
            swipeLayout.setRefreshing(false);
            updateUI();
        }
    }

    /**
     * Gestion des clics sur les listes des sections
     *
     * @param which
     */
    private void handleSection1ListClick(int which) {
        // which is the tapped list position. Positions below the set-program count open
        // PoolProgramActivity with that position as "programIndex", and the next two open the
        // electrolyzer and pH screens. With 3 set programs, positions 0 to 2 are programs, 3 is
        // the electrolyzer, 4 is pH, and any higher position does nothing.
        if (which >= device.poolProgramming.numberOfSettedPrograms()) {
            if (which == device.poolProgramming.numberOfSettedPrograms()) {
                launchElectrolyzerManagement();
            } else if (which == device.poolProgramming.numberOfSettedPrograms() + 1) {
                launchPhManagement();
            }
        } else {
            // programs
            mLaunched = LAUNCHED_PROGRAM;

            Intent intent = new Intent(mActivity, PoolProgramActivity.class);
            intent.putExtra("programIndex", which);
            startActivity(intent);
            mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }

    }

    /**
     * Opens the electrolyzer screen for the first type 1 module and also passes the controller's
     * serial number. poolTechDevices must hold at least one entry when this is called.
     */
    public void launchElectrolyzerManagement(){

        Intent intent = new Intent(mActivity, ElectrolyzerActivity.class);
        intent.putExtra("deviceSerialNumber", poolTechDevices.get(0).manufacturerData.getSN());
        intent.putExtra("pumpDeviceSerialNumber", device.manufacturerData.getSN());

        startActivity(intent);
        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

    }

    /**
     * Same as the electrolyzer launch, but for the pH management screen, with the same two serial
     * numbers.
     */
    public void launchPhManagement(){

        Intent intent = new Intent(mActivity, PhManagementActivity.class);
        intent.putExtra("deviceSerialNumber", poolTechDevices.get(0).manufacturerData.getSN());
        intent.putExtra("pumpDeviceSerialNumber", device.manufacturerData.getSN());

        startActivity(intent);
        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

    }


    /* Gestion des notifications de connexion au produit */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectedPoolEvent(ConnectedPoolEvent evt) {
        // The base handler always runs. After it, only event type 2 is handled, and only while
        // resumed: the controller is reloaded from the connected pool and the gateway and
        // Bluetooth online steps from onActivityCreated are repeated.
        super.onConnectedPoolEvent(evt);

        if (isResumed) {
            if (evt.type == 2) {
                if (mActivity.connectedPool != null) {
                    device = mActivity.connectedPool.getPoolController();
                    if (mActivity.connectedPool.getGateway() != null) {
                        device.generalData.setParentSN(mActivity.connectedPool.getGateway().manufacturerData.getSN());

                        device.communicationData.setByNet(mActivity.connectedPool.getGateway().communicationData.isByNet());
                        device.communicationData.setByWebSrv(mActivity.connectedPool.getGateway().communicationData.isByWebSrv());

                        if (mActivity.connectedPool.getGateway().communicationData.isOnline()) {
                            device.communicationData.setOnline();
                        }

                    }
                    if (device.isPoolProgrammingProduct()) {
                        if (device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null) {
                            device.communicationData.setOnline();
                        }
                    }
                }
            }
        }
    }

    /**
     * Redraws the list (switching the sync footer) and the send button. The adapter is null until
     * onActivityCreated.
     */
    @Override
    public void updateUI() {
        super.updateUI();
        if (recyclerViewAdapter != null) {
            recyclerViewAdapter.update();
        }
        updateSendButton();
    }

    /* Gestion des notifications des actions sur les produits */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent evt) {
        // Events that arrive while not resumed, or that concern another product, are dropped.
        if (!isResumed)
            return;

        if ((evt.product == null) || !evt.product.equals(device))
            return;

        switch (evt.type) {
            case 1: { // product updated
                showBusy(false);
                updateUI();
                break;
            }

            // After a write, the product is saved, module and program data are reported through
            // Networking, and the status polling stopped by onClickTransmit restarts.
            case 6: { // configuration written
                DataManager.getInstance().saveProduct(device);
                Networking.IJCReportModuleDatasSent(device);
                Networking.IJCReportProgramsDatasSent(device);
                updateUI();
                showBusy(false);

                mStatusDetectHandler.postDelayed(mStatusDetectRunnable, (device != null && device.communicationData.isCommunicating()) ? 10000 : 30000);
                break;
            }

            case 3: { // product identified
                onProductIdentification(device);
                break;
            }

            case 4: { // status read
                // On the first status only, the cache copy is seeded: fields come from the last
                // saved device if there is one, otherwise from the live device, and then the live
                // status is copied on top. Later reads leave the cache fields as they are.
                if (isFirstStatus) {
                    if (DataManager.getInstance().getLastDevice(device) != null)
                        DataManager.getInstance().getLastDevice(device).copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                    else device.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));

                    device.copyStatusTo(DataManager.getInstance().getDeviceCache(device));
                }
                isFirstStatus = false;

                // hasBeenRead lets the send button appear and makes later resumes read the status
                // instead of identifying.
                hasBeenRead = true;
                statusHasBeenDone = true;

                updateUI();
                showBusy(false);

                // Reposting keeps the polling loop going: 10000 ms while communicating, 30000 ms
                // otherwise.
                mStatusDetectHandler.postDelayed(mStatusDetectRunnable, (device != null && device.communicationData.isCommunicating()) ? 10000 : 30000);
                break;
            }
        }
    }

    @Override
    public void onClickTransmit(View view) {
        // The button stays disabled until updateSendButton enables it again. With polling stopped,
        // no status read is scheduled until the configuration-written event restarts it.
        enableView(mSendButton, false);

        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);

        configRequest();
    }

    protected void updateSendButton() {
        // Visible only after a status read and when a last saved device exists; INVISIBLE keeps
        // its layout space. While visible it is enabled only when the controller is online.
        mSendButton.setVisibility((hasBeenRead && (device != null) && (DataManager.getInstance().getLastDevice(device) != null)) ? View.VISIBLE : View.INVISIBLE);
        if (mSendButton.getVisibility() == View.VISIBLE) {
            if ((device != null) && device.communicationData.isOnline()) {
                enableView(mSendButton, true);
            } else {
                enableView(mSendButton, false);
            }
        }
    }

    @Override
    public String getTitle() {
        return App.getInstance().getString(R.string.commands);
    }

    @Override
    protected void checkDifferences() {
        // Compares the cache copy with the last saved device, or with the live device when none is
        // saved. A configuration difference saves the cache and pushes the module to the web
        // service; a programming difference saves it and pushes the programs. If both differ, the
        // cache is still saved only once.
        super.checkDifferences();

        boolean progDiffs = false, configToSave = false, configToSendIJC = false;
        Product productToCompare = device;
        if (DataManager.getInstance().getLastDevice(device) != null)
            productToCompare = DataManager.getInstance().getLastDevice(device);

        if (DataManager.getInstance().getDeviceCache(device).isConfigurationDifferent(productToCompare)) {
            configToSave = true;
            configToSendIJC = true;
        }
        if (DataManager.getInstance().getDeviceCache(device).isProgrammingDifferent(productToCompare)) {
            progDiffs = true;
            configToSave = true;
        }

        if (configToSave)
            DataManager.getInstance().saveCurrent(DataManager.getInstance().getDeviceCache(device));
        if (configToSendIJC)
            Networking.updateIJCModule(DataManager.getInstance().getDeviceCache(device));
        if (progDiffs)
            Networking.updateIJCPrograms(DataManager.getInstance().getDeviceCache(device));
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(BluetoothEvent evt) {
        // The base handler always runs. The rest runs only when resumed and when the event's
        // product is the pool controller.
        super.onBluetoothEvent(evt);

        if (!isResumed)
            return;

        if (connectedPool != null && connectedPool.getPoolController() != null && connectedPool.getPoolController().equals(evt.product)) {
            switch (evt.type) {
                // Type 1: the gateway data is applied again, and an LRPC_EU with a bound Bluetooth
                // device goes online. A controller that has not been read yet and is now online
                // starts identification.
                case 1: {
                    if (mActivity.connectedPool.getGateway() != null) {
                        device.generalData.setParentSN(mActivity.connectedPool.getGateway().manufacturerData.getSN());

                        device.communicationData.setByNet(mActivity.connectedPool.getGateway().communicationData.isByNet());
                        device.communicationData.setByWebSrv(mActivity.connectedPool.getGateway().communicationData.isByWebSrv());

                        if (mActivity.connectedPool.getGateway().communicationData.isOnline()) {
                            device.communicationData.setOnline();
                        }
                    }
                    if (device instanceof LRPC_EU) {
                        if (device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null) {
                            device.communicationData.setOnline();
                        }
                    }
                    if (!hasBeenRead && device.communicationData.isOnline()) {
                        initialChoice(true);
                    }
                }
            }
        }
    }

    @Override
    protected void handleDeviceUpdate(Product module) {
        if (!isResumed)
            return;

        // Only the current controller matters. The module-update popup shows when a last saved
        // device exists for it and is hidden otherwise.
        if ((device == null) || !device.equals(module))
            return;

        if (DataManager.getInstance().getLastDevice(module) != null)
            App.getInstance().showModuleUpdatePopup(mActivity);
        else
            App.getInstance().hideModuleUpdatePopup();

        updateUI();

    }

    @Override
    protected void showBusy(boolean busy) {
        // Clearing busy also stops the pull-to-refresh spinner, so every path that ends with
        // showBusy(false) closes it.
        super.showBusy(busy);

        if (!busy && swipeLayout.isRefreshing()) {
            swipeLayout.setRefreshing(false);
        }
    }

    @Override
    public int getPositionInActivity() {
        return 3;
    }

    /**
     * The list's single section, with header, footer and item layouts. It reads the fragment's
     * fields directly for counts and binding.
     */
    static class PoolProgrammingSection extends Section {
        String title;
        int index;
        PoolProgrammingFragment fragment;

        public PoolProgrammingSection(PoolProgrammingFragment fragment, String title, int index) {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem);

            this.fragment = fragment;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            // The count is the number of set programs, plus two rows (electrolyzer and pH) when a
            // type 1 module exists and the pool has a gateway. For example, 4 set programs with a
            // module and a gateway give 6 rows; with no device the count is 0.
            int result = 0;
            if (fragment.device != null) {
                if (fragment.poolTechDevices.size() > 0 && fragment.connectedPool.getGateway() != null) {
                    result = fragment.device.poolProgramming.numberOfSettedPrograms() + 2;
                } else {
                    result = fragment.device.poolProgramming.numberOfSettedPrograms();
                }
            }
            return result;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            // The section is built with an empty title; whatever title it has is shown in
            // capitals.
            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;

        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int type) {
            return new PoolProgrammingViewHolder(view);
        }

        /**
         * Maps the list position to the array index of that program among the non-reset ones: with
         * programs [set, reset, set], position 1 binds array index 2. When no program matches, cpt
         * ends equal to the number of non-reset programs, so position cpt is the electrolyzer row
         * and cpt + 1 the pH row. The click listener passes the list position, not the array
         * index.
         */
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            PoolProgrammingViewHolder itemHolder = (PoolProgrammingViewHolder) holder;
            int rightProgramIndex = -1;
            int cpt = 0;
            for (int index = 0; index < fragment.device.poolProgramming.mPrograms.length; index++) {
                if (!fragment.device.poolProgramming.mPrograms[index].isReset()) {
                    if (cpt == position) {
                        rightProgramIndex = index;
                        break;
                    } else {
                        cpt++;
                    }
                }
            }
            final int finalProgramIndex = position;
            if (rightProgramIndex != -1) {
                PoolProgram program = fragment.device.poolProgramming.mPrograms[rightProgramIndex];
                // The name is read from the cache copy, while mode and state come from the live
                // program at the same array index.
                PoolProgram cpProgram = DataManager.getInstance().getDeviceCache(fragment.device).poolProgramming.mPrograms[rightProgramIndex];

                if (fragment.device != null) {
                    PoolProgram[] progs = fragment.device.poolProgramming.mPrograms;
                    for (PoolProgram prog : progs) {
                        if (prog.programType == PoolProgram.PoolProgramType.poolPump) {
                            break;
                        }
                    }
                }

                String displayName = cpProgram.mName;
                // An empty name falls back to the program type's default name.
                if (displayName.isEmpty())
                    displayName = cpProgram.programType.getDefaultName();

                itemHolder.tvTitle.setText(displayName);

                String display = "";

                String stm = "";
                // The mode text comes first; backwash clears it just below.
                switch (program.mode) {
                    case off:
                        stm = fragment.getString(R.string.off).toUpperCase();
                        break;
                    case on:
                        stm = fragment.getString(R.string.on).toUpperCase();
                        break;
                    case auto:
                        stm = fragment.getString(R.string.automatic);
                        break;
                }
                if (program.programType == PoolProgram.PoolProgramType.backwash) {
                    stm = "";
                }

                // State details are added only when the controller is not communicating; while it
                // is, only the mode text shows.
                if (!fragment.device.communicationData.isCommunicating()) {
                    switch (program.programType) {
                        case poolPump:
                            switch (program.state) {
                                case inactive:
                                    if (program.mode != PoolProgram.PoolProgramMode.off) {
                                        stm += ", " + fragment.getString(R.string.inactive).toLowerCase();
                                    }
                                    break;
                                case active:
                                    if (program.mode != PoolProgram.PoolProgramMode.on) {
                                        stm += ", " + fragment.getString(R.string.active).toLowerCase();
                                    }
                                    break;
                                case manual:
                                    if (program.remainingDuration > 0) {
                                        stm = fragment.getString(R.string.forcedOn) + " ";
                                        // The remaining duration is split by 60 into two
                                        // zero-padded fields: 135 gives "02:15".
                                        stm += String.format("%02d:%02d", program.remainingDuration / 60, program.remainingDuration % 60);
                                    }
                                    break;
                                case boost:
                                    stm = fragment.getString(R.string.boost) + " ";
                                    stm += String.format("%02d:%02d", program.remainingDuration / 60, program.remainingDuration % 60);
                                    break;
                                case frostFree:
                                    stm = fragment.getString(R.string.frostProtection);
                                    if (program.remainingDuration > 0) {
                                        stm += " " + String.format("%02d:%02d", program.remainingDuration / 60, program.remainingDuration % 60);
                                    }
                                    break;
                            }
                            // A pause replaces any state text: 1 day shows the today string, while
                            // 3 shows "3 " followed by the days string.
                            if (program.pauseDays > 0) {
                                stm = fragment.getString(R.string.paused) + " : ";
                                if (program.pauseDays == 1) {
                                    stm += fragment.getString(R.string.today);
                                } else {
                                    stm += program.pauseDays + " " + fragment.getString(R.string.days);
                                }
                            }

                            // Force filtering replaces even the pause text with the
                            // slave-operation string.
                            if (fragment.device.poolProgramming.isForceFiltering()) {
                                fragment.device.poolProgramming.getForceFilteringAuxiliaryProgram();
                                stm = fragment.getString(R.string.slaveOperation);

                                itemHolder.ivProduct.setImageBitmap(PoolProgram.getStatusDrawable(fragment.device, program));

                            }

                            break;
                        default:
                            // Other program types use the turned-off and turned-on strings, and no
                            // boost or frost-free text is added for them.
                            switch (program.state) {
                                case inactive:
                                    if (program.mode != PoolProgram.PoolProgramMode.off) {
                                        stm += ", " + fragment.getString(R.string.turnedOff).toLowerCase();
                                    }
                                    break;
                                case active:
                                    if (program.mode != PoolProgram.PoolProgramMode.on) {
                                        stm += ", " + fragment.getString(R.string.turnedOn).toLowerCase();
                                    }
                                    break;
                                case manual:
                                    if (program.remainingDuration > 0) {
                                        stm = fragment.getString(R.string.forcedOn) + " ";
                                        stm += String.format("%02d:%02d", program.remainingDuration / 60, program.remainingDuration % 60);
                                    }
                                    break;
                            }
                            if (program.pauseDays > 0) {
                                stm = fragment.getString(R.string.paused) + " : ";
                                if (program.pauseDays == 1) {
                                    stm += fragment.getString(R.string.today);
                                } else {
                                    stm += program.pauseDays + " " + fragment.getString(R.string.days);
                                }
                            }

                            // Backwash drops the mode and pause text: it shows the in-progress
                            // string while time remains, and nothing otherwise.
                            if (program.programType == PoolProgram.PoolProgramType.backwash) {
                                if (program.remainingDuration > 0) {
                                    stm = fragment.getString(R.string.backwashInProgress);
                                } else {
                                    stm = "";
                                }
                            }
                            break;
                    }
                }

                display += stm;

                //Image ---
                itemHolder.tvStatus.setText(display);
                itemHolder.ivProduct.setImageBitmap(PoolProgram.getStatusDrawable(fragment.device, program));
            } else {
                if (fragment.poolTechDevices.size() > 0 && position == cpt) {
                    itemHolder.tvTitle.setText(R.string.electrolyzer);
                    itemHolder.tvStatus.setVisibility(View.GONE);
                    Drawable drawable = ContextCompat.getDrawable(fragment.mActivity, R.drawable.picto_electrolyseur);
                    // mutate gives this drawable its own state, so the gray filter does not tint
                    // other uses of the same resource.
                    drawable.mutate();
                    drawable.setColorFilter(ContextCompat.getColor(fragment.mActivity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);

                    // The electrolyzer icon turns primary only when all of these hold: output 0
                    // has JSON data whose prodRegulation is not 0 (a missing key reads as -1 and
                    // passes), the pump program exists and is not inactive, isWintered is false,
                    // and stateAlarms is absent or empty.
                    if (fragment.ipxDevice.outputs.get(0).getIpxDataJSON() != null && fragment.ipxDevice.outputs.get(0).getIpxDataJSON().optInt("prodRegulation", -1) != 0
                            && fragment.pumpProgram != null && fragment.pumpProgram.state != PoolProgram.PoolProgramState.inactive
                            && !fragment.ipxDevice.outputs.get(0).getIpxDataJSON().optBoolean("isWintered")
                            && (fragment.ipxDevice.outputs.get(0).getIpxDataJSON().optJSONArray("stateAlarms") == null
                            || fragment.ipxDevice.outputs.get(0).getIpxDataJSON().optJSONArray("stateAlarms").length() == 0)) {
                        drawable.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                    }
                    itemHolder.ivProduct.setImageDrawable(drawable);
                } else if (fragment.poolTechDevices.size() > 0 && position == cpt + 1) {
                    Drawable drawable = ContextCompat.getDrawable(fragment.mActivity, R.drawable.ph_regulation);
                    drawable.mutate();
                    drawable.setColorFilter(ContextCompat.getColor(fragment.mActivity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);

                    // The pH icon follows the same rule, using output 1 and the phRegulation key,
                    // but without the wintered check.
                    if (fragment.ipxDevice.outputs.get(1).getIpxDataJSON() != null && fragment.ipxDevice.outputs.get(1).getIpxDataJSON().optInt("phRegulation", -1) != 0
                            && fragment.pumpProgram != null && fragment.pumpProgram.state != PoolProgram.PoolProgramState.inactive
                            && (fragment.ipxDevice.outputs.get(1).getIpxDataJSON().optJSONArray("stateAlarms") == null
                            || fragment.ipxDevice.outputs.get(1).getIpxDataJSON().optJSONArray("stateAlarms").length() == 0)) {
                        drawable.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                    }

                    itemHolder.ivProduct.setImageDrawable(drawable);
                    itemHolder.tvTitle.setText(R.string.phRegulation);
                    itemHolder.tvStatus.setVisibility(View.GONE);
                } else {
                    // Positions past these rows get no content and no click listener.
                    return;
                }
            }

            // finalProgramIndex is the list position, which handleSection1ListClick compares with
            // the set-program count.
            itemHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fragment.handleSection1ListClick(finalProgramIndex);
                }
            });
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        // START INNER CLASSES ---------------------------------------------------------------------
        class PoolProgrammingViewHolder extends RecyclerView.ViewHolder {

            /**
             * View references are looked up once per holder, so binding only sets text and images.
             */
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final LinearLayout container;

            public PoolProgrammingViewHolder(View itemView) {
                super(itemView);
                ivProduct = itemView.findViewById(R.id.productImageView);
                ivAlert = itemView.findViewById(R.id.alertImageView);
                tvTitle = itemView.findViewById(R.id.titleTextView);
                tvStatus = itemView.findViewById(R.id.infoTextView);
                container = itemView.findViewById(R.id.container);

                // The trailing arrow is tinted gray on a mutated copy, so the shared drawable
                // keeps its own color.
                Drawable drawable = ContextCompat.getDrawable(fragment.mActivity, R.drawable.action_arrow);
                drawable.mutate();
                drawable.setColorFilter(ContextCompat.getColor(fragment.mActivity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);

                ivAlert.setImageDrawable(drawable);


            }

        }

        /**
         * Footer fixed to the waiting-for-synchronization text; the adapter turns it on only while
         * the controller is communicating.
         */
        class FooterViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public FooterViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tvTitle);

                tvTitle.setText(fragment.getString(R.string.waitingForSynchronization));

                tvTitle.setVisibility(View.VISIBLE);
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tvTitle);
            }
        }

    }

    private class PoolProgrammingRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        public PoolProgrammingRecyclerViewAdapter(PoolProgrammingFragment fragment) {

            // Registers the one section under key "0" with an empty title; update looks the
            // section up by the same key.
            addSection(String.valueOf(0), new PoolProgrammingSection(fragment, "", 0));

        }

        public void update() {

            // The footer is switched from the communicating flag before the whole data set is
            // redrawn, so the new footer state is part of the redraw.
            if ((device != null) && device.communicationData.isCommunicating()) {
                ((Section) getSection(String.valueOf(0))).setHasFooter(true);
            } else {
                ((Section) getSection(String.valueOf(0))).setHasFooter(false);
            }

            // Goes through the fragment's field, which holds this same adapter once
            // onActivityCreated has run.
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }
}
