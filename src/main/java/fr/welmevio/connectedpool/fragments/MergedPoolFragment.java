/*
 * Builds the pool dashboard: a sectioned list of the pool controller's programs, then
 * electrolyzer, pH-regulation and robot rows, a lighting row, and four sensor gauges.
 * onActivityCreated and onResume copy the gateway's serial and network flags onto the controller.
 * onResume then chooses between a status read, an identification, or a comparison of the local
 * device cache with DataManager's stored copy, and fetches the first ipx module of type 1 from the
 * network. Replies arrive as ProductEvent, BluetoothEvent and ConnectedPoolEvent on the main
 * thread; the handlers seed or save the cache, schedule the next status read 30 seconds later and
 * call updateUI. The three Section classes read poolController, poolTechDevices, ipxDevice and
 * pumpProgram straight from the fragment, so changes to those fields show on the next bind.
 */
package fr.welmevio.connectedpool.fragments;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.ElectrolyzerActivity;
import fr.welmevio.connectedpool.activities.LightActivity;
import fr.welmevio.connectedpool.activities.PhManagementActivity;
import fr.welmevio.connectedpool.activities.PoolProgramActivity;
import fr.welmevio.connectedpool.activities.SensorHistoryActivity;
import fr.welmevio.connectedpool.activities.SweelerRobotActivity;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ConnectedPoolEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.LRPC_EU;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * mActivity, connectedPool, device, isResumed, isFirstStatus, statusHasBeenDone,
 * mStatusDetectHandler and mStatusDetectRunnable are used here but not declared here, so they come
 * from WFBLFragment. The runnable is posted 30 000 ms ahead after each handled reply and removed
 * before every new identification, refresh or write.
 */
@SuppressWarnings({"FieldCanBeLocal", "UnusedParameters"})
public class MergedPoolFragment extends WFBLFragment {

    ////////////////
    // CONSTANTES //
    ////////////////

    private final static int LAUNCHED_NONE = 0;
    // Set by handlePoolProgramClick just before a program screen opens. On the next onResume any
    // value other than LAUNCHED_NONE is reset and checkDifferences runs instead of a fresh read,
    // so the device cache is compared with the stored copy and any difference is uploaded.
    private final static int LAUNCHED_PROGRAM = 3;

    ///////////////
    // VARIABLES //
    ///////////////

    public RelativeLayout holder;
    // Placeholder picture. onActivityCreated gives it a mutated, tinted clock drawable, and
    // showHolderView hides its container in favour of the list.
    protected ImageView holderPicto;

    // Pull-to-refresh container. A pull calls onClickRefresh(null), and showBusy(false) is what
    // stops its spinner.
    protected SwipeRefreshLayout swipeLayout;
    private View appBarBackground;

    // Controller of the connected pool, re-read from the activity in onActivityCreated and on a
    // ConnectedPoolEvent of type 2. Product events for any other product are ignored.
    // Identification, status reads and configuration writes all go to this object.
    private Product poolController;
    // Rebuilt in each onResume. The electrolyzer and pH rows read the JSON of its outputs 0 and 1.
    private Product ipxDevice;

    // Last program of type poolPump in the controller's programming, looked up in onResume only
    // when ipxDevice is non-null. While it is null or inactive, the electrolyzer and pH icons stay
    // gray.
    private PoolProgramming.PoolProgram pumpProgram;
    private RecyclerView recyclerView;

    // The list's adapter, created in onActivityCreated; updateUI checks it for null in case it
    // runs before then.
    private IndicatorsRecyclerViewAdapter recyclerViewAdapter;

    // Shared instance handed out by getInstance until clearInstance sets it to null.
    private static MergedPoolFragment instance;

    // Becomes true on the first status reply (ProductEvent type 4) and stays true. It switches
    // onResume from the first-time path to a plain refresh, stops the Bluetooth handler from
    // calling initialChoice, and is required for the send button to show.
    private boolean hasBeenRead = false;

    private FloatingActionButton mSendButton;

    // Starts at 0, which equals LAUNCHED_NONE, so the first resume takes the normal read path.
    private int mLaunched;

    // Modules of type 1 from the controller's ipx list. When the list is non-empty and the pool
    // has a gateway, two extra rows (electrolyzer and pH) are counted, drawn and made clickable.
    private ArrayList<Product> poolTechDevices = new ArrayList<>();

    // Creates the shared fragment on the first call and returns the same object afterwards.
    @SuppressWarnings("unused")
    public static MergedPoolFragment getInstance() {
        if (instance == null) {
            instance = new MergedPoolFragment();
        }

        return instance;
    }

    // Drops the shared fragment so the next getInstance builds a new one.
    public static void clearInstance() {
        if (instance != null) {
            instance = null;
        }
    }

    //////////////////
    // CYCLE DE VIE //
    //////////////////

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only finds views and wires the send button. The adapter, layout manager and other
        // listeners that need mActivity are set up in onActivityCreated, which Android calls after
        // this method.
        View findlayout = inflater.inflate(R.layout.connected_garden_pool_fragment, container, false);

        recyclerView = (RecyclerView) findlayout.findViewById(R.id.recyclerView);

        swipeLayout = (SwipeRefreshLayout) findlayout.findViewById(R.id.swipe_container);

        holder = (RelativeLayout) findlayout.findViewById(R.id.holder);
        holderPicto = (ImageView) findlayout.findViewById(R.id.holder_imageView);

        appBarBackground = findlayout.findViewById(R.id.appBarBackground);

        mSendButton = (FloatingActionButton) findlayout.findViewById(R.id.sendButton);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickTransmit(view);
            }
        });

        return findlayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter's constructor builds its six sections, each holding a reference back to this
        // fragment.
        recyclerViewAdapter = new IndicatorsRecyclerViewAdapter(this);

        this.recyclerView.setAdapter(recyclerViewAdapter);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));

        // Extend the app bar background below the status bar
        ViewGroup.LayoutParams layoutParams = appBarBackground.getLayoutParams();
        // The status bar height is added to the current height, so a 56 px background becomes 80
        // px with a 24 px status bar.
        layoutParams.height += Utilitaires.getStatusBarHeight(mActivity);
        appBarBackground.setLayoutParams(layoutParams);

        // The controller takes the gateway's serial as its parent and copies the gateway's network
        // and web-server flags, and it goes online when the gateway is online.
        // onConnectedPoolEvent and onBluetoothEvent repeat this block, so a change to one copy
        // should be made in all three.
        if (mActivity.connectedPool != null) {

            poolController = mActivity.connectedPool.getPoolController();

            if (poolController != null) {

                if (mActivity.connectedPool.getGateway() != null) {

                    poolController.generalData.setParentSN(mActivity.connectedPool.getGateway().manufacturerData.getSN());
                    poolController.communicationData.setByNet(mActivity.connectedPool.getGateway().communicationData.isByNet());
                    poolController.communicationData.setByWebSrv(mActivity.connectedPool.getGateway().communicationData.isByWebSrv());

                    if (mActivity.connectedPool.getGateway().communicationData.isOnline()) {
                        poolController.communicationData.setOnline();
                    }

                }

                // Here a connected Bluetooth device marks the controller online only for
                // pool-programming products. onConnectedPoolEvent applies the same rule to any
                // controller, and onBluetoothEvent only to LRPC_EU instances.
                if (poolController.isPoolProgrammingProduct()) {
                    if (poolController.communicationData.isByBluetooth() && poolController.communicationData.getBluetoothDevice() != null) {
                        poolController.communicationData.setOnline();
                    }
                }

            }
        }

        // A pull passes a null view; onClickRefresh never reads it.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onClickRefresh(null);
            }
        });
        swipeLayout.setColorSchemeResources(R.color.primary, R.color.primary_dark);

        // mutate() gives this drawable its own state, so the colour filter below does not tint
        // other users of the same resource.
        final Drawable icProcessing = ContextCompat.getDrawable(mActivity, R.drawable.passing_time_clock);
        icProcessing.mutate();

        icProcessing.setColorFilter(0xfff5f6f6, PorterDuff.Mode.SRC_ATOP);
        holderPicto.setImageDrawable(icProcessing);

    }

    @Override
    public void onResume() {
        super.onResume();

        ensureBleIsAvailable();

        // The first redraw shows whatever is already cached before any request answers. The branch
        // below then starts the request that fits the current state.
        updateUI();

        if (poolController != null) {
            // On return from a program screen, mLaunched is cleared so the next resume takes the
            // other path. checkDifferences uploads any cache change, and polling resumes 30 s
            // later with no immediate read.
            if (mLaunched != LAUNCHED_NONE) {
                mLaunched = LAUNCHED_NONE;
                checkDifferences();
                mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 30000L);
                updateUI();
            } else {
                // Three cases. If the controller has been read once, the status is refreshed. If
                // it has never been read but DataManager holds a last device, initialChoice(true)
                // runs. Otherwise the stored current copy is dropped first, then
                // initialChoice(false) runs.
                if (hasBeenRead) {
                    onClickRefresh(null);
                } else {
                    if (DataManager.getInstance().getLastDevice(poolController) != null) {
                        initialChoice(true);
                    } else {
                        DataManager.getInstance().dropCurrent(poolController);
                        initialChoice(false);
                    }
                }
            }

            // These are rebuilt on every resume. Only modules whose type is 1 go into
            // poolTechDevices; ipxDevice ends up as the first of them, else the lookup for the last
            // serial in the list, which is null if DataManager does not know that serial.
            ipxDevice = null;
            poolTechDevices = new ArrayList<>();

            if (poolController.ipxData != null && poolController.ipxData.getIpxModules().size() != 0) {
                for (String tempSN : poolController.ipxData.getIpxModules()) {
                    ipxDevice = DataManager.getInstance().getDevice(tempSN);
                    if (ipxDevice != null) {
                        if (ipxDevice.ipxData.getmIpxType() == 1) {
                            poolTechDevices.add(ipxDevice);
                        }
                    }
                }
            }
            if (!poolTechDevices.isEmpty()) ipxDevice = poolTechDevices.get(0);

            // Network fetch of the module. Both callbacks clear busy. On success the list redraws
            // through notifyDataSetChanged rather than update(), so section visibility is left
            // unchanged. On failure the internet-unavailable popup is shown.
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

                // If several programs are of type poolPump, the last one in the array wins. When
                // ipxDevice is null this loop does not run, and pumpProgram keeps its earlier
                // value.
                for (PoolProgramming.PoolProgram program : poolController.poolProgramming.mPrograms) {
                    if (program.programType == PoolProgramming.PoolProgram.PoolProgramType.poolPump)
                        pumpProgram = program;
                }
            }

        }
    }

    ////////////
    // CLASSE //
    ////////////

    protected void initialChoice(final boolean lookForBluetooth) {

        // Identification starts only when the controller is online and not asynchronously
        // accessed. The polling timer, the BLE connection and pending "devicesRequests" requests
        // are stopped first; requestInfo then shows busy and calls identification(), and the
        // answer arrives as ProductEvent type 3. Offline or asynchronously accessed controllers
        // only get a redraw.
        if (poolController.communicationData.isOnline() && !poolController.isAsynchronouslyAccessed()) {
            mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
            BleManager.getInstance().endConnection();
            App.getInstance().cancelPendingRequests("devicesRequests");
            requestInfo();
        }
        else {
            updateUI();
        }
    }

    public void onClickRefresh(View v) {
        // Ignores pulls or calls that arrive while the fragment is not resumed.
        if (!isResumed) {
            return;
        }
        // Same teardown as in initialChoice, so no queued timer or earlier request runs alongside
        // the new status read.
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
        BleManager.getInstance().endConnection();
        App.getInstance().cancelPendingRequests("devicesRequests");
        requestStatus();
    }

    @Override
    protected void fonctionRunnableStatusDetect() {
        requestStatus();
    }

    // Writes the DataManager cache copy of the controller's settings to the device. The reply is
    // handled in onProductEvent case 6, which saves the product and reports modules and programs
    // to the server.
    protected void configRequest() {
        if (poolController != null) {
            showBusy(true);
            poolController.writeConfiguration(DataManager.getInstance().getDeviceCache(poolController));
        }
    }

    protected void requestInfo() {
        if (poolController != null) {
            showBusy(true);
            poolController.identification();
        }
    }

    // An online controller is read directly, with the reply arriving as ProductEvent type 4.
    // Otherwise the pool status is fetched from the server instead.
    protected void requestStatus() {
        if (poolController != null && poolController.communicationData.isOnline()) {
            showBusy(true);
            poolController.readState();
        }
        else {
            updateData();
        }
    }

    // Server fallback. Success and failure run identical callbacks that clear busy and redraw, so
    // a failed fetch shows no popup and leaves the last data on screen. With no connected pool it
    // only redraws.
    private void updateData() {
        if (connectedPool != null) {
            Networking.getConnectedPoolStatus(connectedPool, new Runnable() {
                        @Override
                        public void run() {
                            showBusy(false);
                            updateUI();
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            showBusy(false);
                            updateUI();
                        }
                    });
        }
        else {
            updateUI();
        }
    }

    // Plain setEnabled; the send button is toggled through this method.
    @Override
    public void enableView(View v, boolean b) {
        v.setEnabled(b);
    }

    // Stores the pool sensor in the inherited device field and passes the gauge index (0 to 3,
    // also the input index) to the sensor history screen.
    public void handleIndicatorClick(int sectionIndex) {
        Intent intent = new Intent(mActivity, SensorHistoryActivity.class);
        device = connectedPool.getPoolSensor();
        intent.putExtra("inputIndex", sectionIndex);

        startActivity(intent);
        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    // Maps a row of the commands section to a screen. Positions below numberOfSettedPrograms open
    // that program. Later positions are shifted down by that count and matched to the
    // electrolyzer, pH and robot rows. This mapping must stay in step with
    // PoolProgrammingSection.getContentItemsTotal and onBindItemViewHolder.
    private void handlePoolProgramClick(int sectionIndex) {

        if (poolController != null && sectionIndex < poolController.poolProgramming.numberOfSettedPrograms()) {
            // Marks the launch so that onResume runs checkDifferences on return, rather than a new
            // read.
            mLaunched = LAUNCHED_PROGRAM;

            final Intent intent = new Intent(mActivity, PoolProgramActivity.class);
            device = connectedPool.getPoolController();
            intent.putExtra("programIndex", sectionIndex);

            startActivity(intent);
            mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

        }
        else {

            // With 3 set programs, position 4 becomes 1. That opens pH management when there are
            // tech devices and a gateway, or else the robot screen.
            if (poolController != null)
                sectionIndex -= poolController.poolProgramming.numberOfSettedPrograms();

            // With no tech devices but a robot, the only extra row sits at offset 0, so case 0
            // takes its robot branch. With both tech devices and a robot, the robot sits at offset
            // 2.
            switch (sectionIndex) {
                case 0:
                    // Electrolyzer
                    if (poolTechDevices.size() > 0 && connectedPool.getGateway() != null) {
                        launchElectrolyzerManagement();
                    }
                    else if (connectedPool.getSweelerRobotController() != null) {
                        final Intent intent = new Intent(mActivity, SweelerRobotActivity.class);
                        device = connectedPool.getSweelerRobotController();

                        startActivity(intent);
                        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    }
                    break;
                case 1:
                    // PH
                    if (poolTechDevices.size() > 0 && connectedPool.getGateway() != null) {
                        launchPhManagement();
                    }
                    else if (connectedPool.getSweelerRobotController() != null) {
                        final Intent intent = new Intent(mActivity, SweelerRobotActivity.class);
                        device = connectedPool.getSweelerRobotController();

                        startActivity(intent);
                        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    }
                    break;
                case 2:
                    // Sweeler
                    if (connectedPool.getSweelerRobotController() != null) {
                        final Intent intent = new Intent(mActivity, SweelerRobotActivity.class);
                        device = connectedPool.getSweelerRobotController();

                        startActivity(intent);
                        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    }
                    break;
                default:
                    break;
            }
        }

    }

    // Passes the serial of the first tech device and the controller's serial. The caller in this
    // file checks that poolTechDevices is non-empty and that a gateway exists before calling.
    public void launchElectrolyzerManagement() {
        final Intent intent = new Intent(mActivity, ElectrolyzerActivity.class);
        intent.putExtra("deviceSerialNumber", poolTechDevices.get(0).manufacturerData.getSN());
        intent.putExtra("pumpDeviceSerialNumber", poolController.manufacturerData.getSN());

        startActivity(intent);
        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    // Same extras as launchElectrolyzerManagement, for the pH screen.
    public void launchPhManagement() {
        final Intent intent = new Intent(mActivity, PhManagementActivity.class);
        intent.putExtra("deviceSerialNumber", poolTechDevices.get(0).manufacturerData.getSN());
        intent.putExtra("pumpDeviceSerialNumber", poolController.manufacturerData.getSN());

        startActivity(intent);
        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    // Runs the base redraw, then recomputes section visibility and footers through the adapter,
    // then the send button state.
    @Override
    public void updateUI() {

        super.updateUI();

        if (recyclerViewAdapter != null) {
            recyclerViewAdapter.update();
        }

        updateSendButton();
    }

    public void showHolderView(boolean enable) {

        recyclerView.setVisibility(View.VISIBLE);
        holder.setVisibility(View.GONE);

    }

    // Runs on the main thread. Events are ignored unless the fragment is resumed and the event's
    // product equals the current controller. Types not listed in the switch are ignored.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event) {

        if (!isResumed) {
            return;
        }

        if (event.product == null || !event.product.equals(poolController)) {
            return;
        }

        switch (event.type) {
            case 1:
                showBusy(false);
                updateUI();
                break;
            case 6:
                // Case 6 follows a configuration write. The controller is saved locally, module
                // and program data are reported to the server, and polling restarts in 30 s.
                DataManager.getInstance().saveProduct(poolController);
                Networking.IJCReportModuleDatasSent(poolController);
                Networking.IJCReportProgramsDatasSent(poolController);
                updateUI();
                showBusy(false);
                mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 30000L);
                break;
            case 3:
                // Case 3 answers the identification from requestInfo and is passed to the
                // base-class handler.
                onProductIdentification(poolController);
                break;
            case 4:
                // Case 4 is a status reply, and the device cache is seeded on the first one only.
                // Programming comes from DataManager's last device if there is one, else from the
                // live controller; status always comes from the live controller. Later replies
                // leave the cache alone.
                if (isFirstStatus) {
                    if (DataManager.getInstance().getLastDevice(poolController) != null) {
                        DataManager.getInstance().getLastDevice(poolController).copyProgrammingTo(DataManager.getInstance().getDeviceCache(poolController));
                    }
                    else {
                        poolController.copyProgrammingTo(DataManager.getInstance().getDeviceCache(poolController));
                    }
                    poolController.copyStatusTo(DataManager.getInstance().getDeviceCache(poolController));
                }
                // These flags switch onResume to a plain refresh and allow the send button to
                // show.
                isFirstStatus = false;
                hasBeenRead = true;
                statusHasBeenDone = true;
                updateUI();
                showBusy(false);
                mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 30000L);
                break;

            default:
                break;
        }
    }

    // The button is disabled and polling stopped before the write, so no status read overlaps it.
    // updateSendButton enables the button again on a later updateUI that finds the controller
    // online.
    @Override
    public void onClickTransmit(View v) {
        enableView(mSendButton, false);
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
        configRequest();
    }

    // The button is visible only after a first read, with a controller and a DataManager last
    // device. It is enabled only while the controller is online. When hidden, its enabled state is
    // left as it was.
    protected void updateSendButton() {

        final int wVisibility;

        if (hasBeenRead &&
                poolController != null &&
                DataManager.getInstance().getLastDevice(poolController) != null) {
            wVisibility = View.VISIBLE;
        }
        else {
            wVisibility = View.INVISIBLE;
        }

        mSendButton.setVisibility(wVisibility);

        if (wVisibility == View.VISIBLE) {
            if (poolController != null && poolController.communicationData.isOnline()) {
                enableView(mSendButton, true);
            }
            else {
                enableView(mSendButton, false);
            }
        }

    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectedPoolEvent(ConnectedPoolEvent event) {

        // The base handler runs even while the fragment is paused; the code below runs only while
        // it is resumed.
        super.onConnectedPoolEvent(event);

        if (!isResumed) {
            return;
        }

        // Type 2 reloads poolController from the activity's pool, so a replaced controller object
        // is picked up, and reapplies the gateway flags and the Bluetooth rule.
        if (event.type == 2) {

            if (mActivity.connectedPool != null) {

                poolController = mActivity.connectedPool.getPoolController();

                if (poolController != null) {

                    if (mActivity.connectedPool.getGateway() != null) {

                        poolController.generalData.setParentSN(mActivity.connectedPool.getGateway().manufacturerData.getSN());
                        poolController.communicationData.setByNet(mActivity.connectedPool.getGateway().communicationData.isByNet());
                        poolController.communicationData.setByWebSrv(mActivity.connectedPool.getGateway().communicationData.isByWebSrv());

                        if (mActivity.connectedPool.getGateway().communicationData.isOnline()) {
                            poolController.communicationData.setOnline();
                        }

                    }

                    if (poolController.communicationData.isByBluetooth() && poolController.communicationData.getBluetoothDevice() != null) {
                        poolController.communicationData.setOnline();
                    }
                }
            }

            // Busy is cleared for type 2 whether or not a controller was found.
            showBusy(false);
            updateUI();

        }

    }

    // Compares the device cache with DataManager's last device, or with the live controller when
    // there is none. Any difference saves the cache as the current copy. Configuration and
    // programming are uploaded separately, so when only programming differs, only
    // updateIJCPrograms runs.
    @Override
    protected void checkDifferences() {
        super.checkDifferences();

        final Product deviceServer = DataManager.getInstance().getLastDevice(poolController) != null ? DataManager.getInstance().getLastDevice(poolController) : poolController;
        final boolean writeModule = DataManager.getInstance().getDeviceCache(poolController).isConfigurationDifferent(deviceServer);
        final boolean writeProgramming = DataManager.getInstance().getDeviceCache(poolController).isProgrammingDifferent(deviceServer);
        final boolean hasChangements = writeModule || writeProgramming;

        if (hasChangements) {
            DataManager.getInstance().saveCurrent(DataManager.getInstance().getDeviceCache(poolController));
        }
        if (writeModule) {
            Networking.updateIJCModule(DataManager.getInstance().getDeviceCache(poolController));
        }
        if (writeProgramming) {
            Networking.updateIJCPrograms(DataManager.getInstance().getDeviceCache(poolController));
        }
    }

    // Acts only on events for the current controller while resumed. Type 1 reapplies the gateway
    // flags and, if nothing has been read yet and the controller is now online, starts
    // initialChoice.
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(BluetoothEvent event) {

        super.onBluetoothEvent(event);

        if (!isResumed) {
            return;
        }

        if (connectedPool == null || connectedPool.getPoolController() == null) {
            return;
        }

        if (!connectedPool.getPoolController().equals(event.product)) {
            return;
        }

        if (event.type == 1) {

            if (mActivity.connectedPool.getGateway() != null) {
                poolController.generalData.setParentSN(mActivity.connectedPool.getGateway().manufacturerData.getSN());
                poolController.communicationData.setByNet(mActivity.connectedPool.getGateway().communicationData.isByNet());
                poolController.communicationData.setByWebSrv(mActivity.connectedPool.getGateway().communicationData.isByWebSrv());

                if (mActivity.connectedPool.getGateway().communicationData.isOnline()) {
                    poolController.communicationData.setOnline();
                }

            }

            if (poolController instanceof LRPC_EU) {
                if (poolController.communicationData.isByBluetooth() && poolController.communicationData.getBluetoothDevice() != null) {
                    poolController.communicationData.setOnline();
                }
            }

            // Once hasBeenRead is true, later type 1 events only update the flags and start no
            // request.
            if (!hasBeenRead && poolController.communicationData.isOnline()) {
                initialChoice(true);
            }

        }

    }

    // For the current controller while resumed: shows the module update popup when DataManager
    // holds a last device for it, hides the popup otherwise, then redraws.
    @Override
    protected void handleDeviceUpdate(Product updatedDevice) {

        if (!isResumed) {
            return;
        }

        if (poolController == null || !poolController.equals(updatedDevice)) {
            return;
        }

        if (DataManager.getInstance().getLastDevice(updatedDevice) != null) {
            App.getInstance().showModuleUpdatePopup(mActivity);
        }
        else {
            App.getInstance().hideModuleUpdatePopup();
        }

        updateUI();
    }

    // Clearing busy also stops the pull-to-refresh spinner, so every path that ends with
    // showBusy(false) also ends a pull.
    @Override
    protected void showBusy(boolean enable) {
        super.showBusy(enable);

        if (!enable) {
            if (swipeLayout.isRefreshing()) {
                swipeLayout.setRefreshing(false);
            }
        }

    }

    @Override
    public String getTitle() {
        return App.getInstance().getString(R.string.pool);
    }

    // Fixed slot of this fragment in its activity.
    @Override
    public int getPositionInActivity() {
        return 2;
    }

    // Sectioned adapter with six sections keyed "0" to "5". update() decides which sections are
    // visible and whether the commands section shows its waiting-for-synchronization footer.
    private class IndicatorsRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        MergedPoolFragment fragment;

        public IndicatorsRecyclerViewAdapter(MergedPoolFragment fragment) {
            super();
            this.fragment = fragment;
            // The sections are keyed "0" to "5". Section 0 holds the programs and the extra device
            // rows, section 5 the lighting row, and sections 1 to 4 are the gauges for inputs 0 to 3.
            addSection(String.valueOf(0), new PoolProgrammingSection(fragment, getString(R.string.commands), 0));
            // The lighting section gets an empty title; its header and footer are turned off
            // below.
            addSection(String.valueOf(5), new OPilotSection(fragment, "", 0));
            addSection(String.valueOf(1), new IndicatorsSection(fragment, getString(R.string.sensors), 0));
            addSection(String.valueOf(2), new IndicatorsSection(fragment, "", 1));
            addSection(String.valueOf(3), new IndicatorsSection(fragment, "", 2));
            addSection(String.valueOf(4), new IndicatorsSection(fragment, "", 3));

            // Only section "1" shows a header, carrying the sensors title. The other three gauge
            // sections have an empty title and no header, so the four gauges sit under one
            // heading.
            getSection("1").setHasHeader(true);

            getSection("2").setHasHeader(false);
            getSection("3").setHasHeader(false);
            getSection("4").setHasHeader(false);
            getSection("5").setHasHeader(false);
            getSection("5").setHasFooter(false);
        }

        /**
         * Visibility rules: the gauges need a pool sensor, the lighting row needs at least one
         * lighting product, and the commands section needs a controller or a robot.
         */
        public void update() {

            // Reaches this same adapter through the fragment's field.
            MergedPoolFragment.this.recyclerViewAdapter.notifyDataSetChanged();

            if (fragment.connectedPool != null && fragment.connectedPool.getPoolSensor() != null) {

                getSection(String.valueOf(1)).setVisible(true);
                getSection(String.valueOf(2)).setVisible(true);
                getSection(String.valueOf(3)).setVisible(true);
                getSection(String.valueOf(4)).setVisible(true);
            }
            else {
                getSection(String.valueOf(1)).setVisible(false);
                getSection(String.valueOf(2)).setVisible(false);
                getSection(String.valueOf(3)).setVisible(false);
                getSection(String.valueOf(4)).setVisible(false);
            }

            // The lighting row (section 5) is shown when the pool has a lighting product.
            getSection(String.valueOf(5)).setVisible(fragment.connectedPool != null && fragment.connectedPool.getLightingProducts().size() > 0);

            if (fragment.connectedPool != null) {

                if (fragment.connectedPool.getPoolController() != null) {

                    getSection(String.valueOf(0)).setVisible(true);

                    // While the controller is communicating, the commands section adds its footer,
                    // and program rows show only their mode caption.
                    if (fragment.connectedPool.getPoolController().communicationData.isCommunicating()) {
                        getSection(String.valueOf(0)).setHasFooter(true);
                    }
                    else {
                        getSection(String.valueOf(0)).setHasFooter(false);
                    }

                }
                else if (fragment.connectedPool.getSweelerRobotController() != null){
                    // With a robot but no controller, the section shows only its robot row and no
                    // footer.
                    getSection(String.valueOf(0)).setVisible(true);
                    getSection(String.valueOf(0)).setHasFooter(false);
                }
                else {
                    getSection(String.valueOf(0)).setVisible(false);
                }
            }
            else {
                getSection(String.valueOf(0)).setVisible(false);
            }

        }

    }

    /// SECTIONS ///

    static class IndicatorsSection extends Section {

        /**
         * Each IndicatorsSection draws one gauge for input number index (0 temperature, 1 pH, 2
         * redox, 3 filtering), reading the pool sensor through this fragment.
         */
        MergedPoolFragment fragment;

        int index;

        /**
         * An empty title makes onBindHeaderViewHolder hide the header text, although only section
         * "1" has a header at all.
         */
        public IndicatorsSection(MergedPoolFragment fragment, String title, int index) {
            super(R.layout.connected_garden_dashboard_section_header, R.layout.indicators_listitem);

            this.fragment = fragment;
            this.index = index;
            this.title = title;
        }

        String title;

        /// HEADER ///

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            final HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;

            headerViewHolder.tvTitle.setText(title);
            headerViewHolder.tvTitle.setTextColor(ContextCompat.getColor(fragment.mActivity, android.R.color.darker_gray));

            if (title.isEmpty()) {
                headerViewHolder.tvTitle.setVisibility(View.GONE);
            }
            else {
                headerViewHolder.tvTitle.setVisibility(View.VISIBLE);
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            }

        }

        /// CONTENT ///

        @Override
        public int getContentItemsTotal() {
            // One row per section when a pool sensor exists, so the four sections give four gauge
            // rows. With no sensor they are empty and also hidden by update().
            if (fragment.connectedPool != null && fragment.connectedPool.getPoolSensor() != null) {
                return 1;
            }
            else {
                return 0;
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new InputsViewHolder(view);
        }

        /**
         * Arrow angle last drawn by this section. Each section has one row, so the value tracks
         * that gauge across rebinds and lets the arrow sweep from its previous angle.
         */
        float oldRotation = 0;

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {

            final InputsViewHolder itemViewHolder = (InputsViewHolder) holder;

            // index 0 to 3 selects the input. Binding happens only when getContentItemsTotal
            // returned 1, which requires the pool sensor.
            final Input input = fragment.connectedPool.getPoolSensor().inputsData.mInputs[index];
            // Indexes 0 and 2 get a white background; 1 and 3 keep the layout's background.
            if ((index % 2) == 0) {
                itemViewHolder.container.setBackgroundColor(ContextCompat.getColor(fragment.mActivity, R.color.whitecolor));
            }

            if (index != 2) {
                itemViewHolder.centeredTitleView.setVisibility(View.GONE);
                itemViewHolder.descriptionTitleView.setVisibility(View.VISIBLE);
            }
            else {
                itemViewHolder.descriptionTitleView.setVisibility(View.GONE);
                itemViewHolder.centeredTitleView.setVisibility(View.VISIBLE);
            }

            final double value = input.getCalculatedCurrentValue();

            // A date of 0 hides the last-measure line.
            final long lastCommunicationDate = WFBLUtils.getDateMillis(input.getLastMeasureDate());

            if (lastCommunicationDate == 0) {
                itemViewHolder.statusDateTextView.setVisibility(View.GONE);
            }
            else {
                itemViewHolder.statusDateTextView.setText(fragment.getString(R.string.lastMeasureOn) + " " + WFBLUtils.getRepresentation(lastCommunicationDate));
                itemViewHolder.statusDateTextView.setVisibility(View.VISIBLE);
            }

            // Integer.MAX_VALUE marks a missing measure
            switch (index) {
                // "%.1f" formats with the default locale, so a value of 24.56 shows as 24.6° or
                // 24,6° depending on the locale.
                case 0:
                    itemViewHolder.centeredTitleView.setVisibility(View.GONE);
                    itemViewHolder.descriptionTitleView.setText(fragment.getString(R.string.compactWaterTemperature));
                    itemViewHolder.descriptionTitleView.setVisibility(View.VISIBLE);

                    if (value == Integer.MAX_VALUE) {
                        itemViewHolder.bigValueTextView.setText("--°");
                    }
                    else {
                        itemViewHolder.bigValueTextView.setText(String.format("%.1f", value) + "°");
                    }

                    itemViewHolder.bigValueTextView.setVisibility(View.VISIBLE);

                    break;
                case 1:
                    itemViewHolder.centeredTitleView.setVisibility(View.GONE);
                    itemViewHolder.descriptionTitleView.setText(fragment.getString(R.string.pH));
                    itemViewHolder.descriptionTitleView.setVisibility(View.VISIBLE);

                    if (value == Integer.MAX_VALUE) {
                        itemViewHolder.bigValueTextView.setText("--");
                    }
                    else {
                        itemViewHolder.bigValueTextView.setText(String.format("%.1f", value));
                    }

                    itemViewHolder.bigValueTextView.setVisibility(View.VISIBLE);

                    break;
                case 2:
                    itemViewHolder.centeredTitleView.setVisibility(View.GONE);
                    itemViewHolder.descriptionTitleView.setText(fragment.getString(R.string.redox));
                    itemViewHolder.descriptionTitleView.setVisibility(View.VISIBLE);

                    if (value == Integer.MAX_VALUE) {
                        itemViewHolder.bigValueTextView.setText("--");
                    }
                    else {
                        // Redox shows no decimals, so 652.7 shows as 653.
                        itemViewHolder.bigValueTextView.setText(String.format("%.0f", value));
                    }

                    itemViewHolder.bigValueTextView.setVisibility(View.VISIBLE);

                    break;
                case 3:
                    itemViewHolder.centeredTitleView.setVisibility(View.GONE);
                    itemViewHolder.descriptionTitleView.setText(fragment.getString(R.string.filtering));
                    itemViewHolder.descriptionTitleView.setVisibility(View.VISIBLE);

                    // Filtering is shown as text, not a number: 0.0 shows inactive, 1.0 shows
                    // active, and any other value sets no text. The smaller text size applies only
                    // when a value is present.
                    if (value == Integer.MAX_VALUE) {
                        itemViewHolder.bigValueTextView.setText("--");
                    }
                    else {

                        itemViewHolder.bigValueTextView.setTextSize(16);

                        if (value == 0.0) {
                            itemViewHolder.bigValueTextView.setText(R.string.inactive);
                        }
                        else if (value == 1.0) {
                            itemViewHolder.bigValueTextView.setText(R.string.active);
                        }
                    }

                    itemViewHolder.bigValueTextView.setVisibility(View.VISIBLE);

                    break;
            }

            // Each dial clamps its value to a range and maps that range onto -110° to +110° of
            // arrow rotation around the dial's middle.
            float newRotation = 0;

            switch (index) {

                case 0:

                    itemViewHolder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_01));

                    // Temperature is clamped to 0..35 and centred on 17.5. A value of 25.0 gives
                    // (25 − 17.5) × 6.285714 ≈ 47.1°, 35 gives +110° and 0 gives −110°.
                    newRotation =  (float) Utilitaires.roundToDecimal(value, 1);

                    if (newRotation < 0) {
                        newRotation = 0;
                    }
                    if (newRotation > 35) {
                        newRotation = 35;
                    }

                    newRotation = (newRotation - 17.5f) * 6.285714f;

                    break;

                case 1:

                    itemViewHolder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_02));

                    newRotation = (float) Utilitaires.roundToDecimal(value, 1);

                    // pH is clamped to 6.1..8.3 around 7.2. A value of 7.0 gives 100 × (7.0 − 7.2)
                    // = −20°, and 8.3 gives +110°.
                    if (newRotation < 6.1f) {
                        newRotation = 6.1f;
                    }
                    if (newRotation > 8.3f) {
                        newRotation = 8.3f;
                    }

                    newRotation = 100.0f * (newRotation - 7.2f);

                    break;

                case 2:

                    itemViewHolder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_03));

                    newRotation = (float) Utilitaires.roundToDecimal(value, 0);

                    if (newRotation < 300) {
                        newRotation = 300;
                    }

                    if (newRotation > 900) {
                        newRotation = 900;
                    }

                    // Redox is clamped to 300..900 around 600. A value of 700 gives 0.36666667 ×
                    // 100 ≈ 36.7°, and 900 gives +110°.
                    newRotation = 0.36666667f * (newRotation - 600.0f);

                    break;

                case 3:

                    // Filtering has no dial, and its arrow is hidden below.
                    itemViewHolder.manometerImageView.setImageDrawable(null);

                    break;

            }

            // A missing value or the filtering gauge hides the arrow and leaves oldRotation
            // unchanged.
            if (value == Integer.MAX_VALUE || index == 3) {
                itemViewHolder.arrowImageView.setVisibility(View.INVISIBLE);
            }
            else {
                itemViewHolder.arrowImageView.setVisibility(View.VISIBLE);
                // The arrow is set to its previous angle and turned by the difference over 1000
                // ms; from 0° to 47.1° it turns +47.1°. oldRotation then holds the new angle for
                // the next bind.
                itemViewHolder.arrowImageView.setRotation(oldRotation);
                itemViewHolder.arrowImageView.animate().rotationBy(newRotation - oldRotation).setDuration(1000).start();
                oldRotation = newRotation;
            }

            // Tapping the gauge opens the sensor history for this input.
            itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.handleIndicatorClick(index);
                }
            });

        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class InputsViewHolder extends RecyclerView.ViewHolder {

            private final ConstraintLayout container;

            private final ImageView manometerImageView;
            private final ImageView arrowImageView;

            private final TextView bigValueTextView;
            private final TextView centeredTitleView;

            private final TextView descriptionTitleView;
            private final TextView statusDateTextView;

            public InputsViewHolder(View view) {
                super(view);

                container = (ConstraintLayout) view.findViewById(R.id.container);

                manometerImageView = (ImageView) view.findViewById(R.id.manometerImageView);
                arrowImageView = (ImageView) view.findViewById(R.id.arrowImageView);

                bigValueTextView = (TextView) view.findViewById(R.id.bigValueTextView);
                centeredTitleView = (TextView) view.findViewById(R.id.centeredTitleTextView);

                descriptionTitleView = (TextView) view.findViewById(R.id.descriptionTitleTextView);
                statusDateTextView = (TextView) view.findViewById(R.id.statusDateTextView);

                // Every gauge row uses the same small arrow drawable; only the dial image changes
                // with the index.
                arrowImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_arrow_small));
            }

        }

    }

    // Commands section: one row per set program of the controller, then the electrolyzer and pH
    // rows, then the robot row. The header shows the commands title and the footer the
    // waiting-for-synchronization text.
    static class PoolProgrammingSection extends Section {

        MergedPoolFragment fragment;

        int index;

        String title;

        public PoolProgrammingSection(MergedPoolFragment fragment, String title, int index) {
            super(R.layout.connected_garden_dashboard_section_header, R.layout.custom_footer, R.layout.pool_programming_listitem);

            this.fragment = fragment;
            this.title = title;
            this.index = index;
        }

        /// HEADER ///

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            final HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;

            headerViewHolder.tvTitle.setText(title);
            headerViewHolder.tvTitle.setTextColor(ContextCompat.getColor(fragment.mActivity, android.R.color.darker_gray));

            if (title.isEmpty()) {
                headerViewHolder.tvTitle.setVisibility(View.GONE);
            }
            else {
                headerViewHolder.tvTitle.setVisibility(View.VISIBLE);
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            }
        }

        /// FOOTER ///

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            final FooterViewHolder footerViewHolder = (FooterViewHolder) holder;

        }

        class FooterViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public FooterViewHolder(View view) {
                super(view);
                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
                tvTitle.setText(fragment.getString(R.string.waitingForSynchronization));
                tvTitle.setVisibility(View.VISIBLE);
            }
        }

        /// CONTENT ///

        @Override
        public int getContentItemsTotal() {

            // Row count example: 3 set programs, a tech device with a gateway, and a robot give 3
            // + 2 + 1 = 6 rows. Positions 0–2 are programs, 3 is the electrolyzer, 4 is pH and 5
            // is the robot.
            int cptr = 0;

            if (fragment.connectedPool != null && fragment.poolController != null) {
                cptr += fragment.poolController.poolProgramming.numberOfSettedPrograms();
            }

            // Same condition as in bind and click, so the two tech rows appear only together with
            // a gateway.
            if (fragment.poolTechDevices.size() > 0 && fragment.connectedPool.getGateway() != null) {
                cptr += 2;
            }
            if (fragment.connectedPool != null && fragment.connectedPool.getSweelerRobotController() != null) {
                cptr += 1;
            }

            return cptr;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new PoolProgrammingViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final PoolProgrammingViewHolder itemViewHolder = (PoolProgrammingViewHolder) holder;

            boolean hasProgram = false;

            int realIndex = -1;

            // Find the program shown at this position, skipping reset programs
            if (fragment.poolController != null) {

                int cpt = 0;

                // Walks the program array and picks the position-th program that is not reset.
                // With programs [reset, A, B], position 1 skips index 0, counts A as 0 and stops
                // at B with realIndex 2. When no program matches, hasProgram stays false and the
                // row is drawn as an extra device row.
                for (realIndex = 0; realIndex < fragment.poolController.poolProgramming.mPrograms.length; ++realIndex) {

                    if (fragment.poolController.poolProgramming.mPrograms[realIndex].isReset()) {
                        continue;
                    }
                    if (cpt == position) {
                        hasProgram = true;
                        break;
                    }

                    ++cpt;
                }
            }

            if (hasProgram) {
                final PoolProgramming.PoolProgram poolProgram = fragment.poolController.poolProgramming.mPrograms[realIndex];
                // The title comes from the DataManager cache copy of the same program, falling
                // back to its type's default name when that name is empty. Mode, state and
                // durations come from the live controller.
                final PoolProgramming.PoolProgram poolProgramCache = DataManager.getInstance().getDeviceCache(fragment.poolController).poolProgramming.mPrograms[realIndex];

                String caption;

                caption = poolProgramCache.mName;

                if (caption.isEmpty()) {
                    caption = poolProgramCache.programType.getDefaultName();
                }
                itemViewHolder.tvTitle.setText(caption);

                // Mode caption: OFF and ON in upper case, automatic as written, and empty for any
                // other mode. Backwash programs get no mode caption.
                switch (poolProgram.mode) {

                    case off:
                        caption = fragment.getString(R.string.off).toUpperCase();
                        break;
                    case on:
                        caption = fragment.getString(R.string.on).toUpperCase();
                        break;
                    case auto:
                        caption = fragment.getString(R.string.automatic);
                        break;
                    default:
                        caption = "";
                        break;
                }

                if (poolProgram.programType == PoolProgramming.PoolProgram.PoolProgramType.backwash) {
                    caption = "";
                }

                // Detailed state is added only while the controller is not communicating. During
                // communication the row keeps the bare mode caption.
                if (!fragment.poolController.communicationData.isCommunicating()) {
                    switch (poolProgram.programType) {

                        case poolPump: // Filtration

                            // An inactive or active state is appended unless it matches the mode:
                            // auto with active gives "Automatic, active", but on with active stays
                            // "ON". Manual with remainingDuration 90 replaces the caption with
                            // forced on 01:30 (90 / 60 = 1, 90 % 60 = 30). Boost does the same
                            // with the boost label.
                            switch (poolProgram.state) {
                                case inactive:
                                    if (poolProgram.mode != PoolProgramming.PoolProgram.PoolProgramMode.off) {
                                        caption += ", " + fragment.getString(R.string.inactive).toLowerCase();
                                    }
                                    break;
                                case active:
                                    if (poolProgram.mode != PoolProgramming.PoolProgram.PoolProgramMode.on) {
                                        caption += ", " + fragment.getString(R.string.active).toLowerCase();
                                    }
                                    break;
                                case manual:
                                    // Manual with remainingDuration 0 keeps the mode caption
                                    // unchanged.
                                    if (poolProgram.remainingDuration > 0) {
                                        caption = fragment.getString(R.string.forcedOn) + " ";
                                        caption += String.format("%02d:%02d", poolProgram.remainingDuration / 60, poolProgram.remainingDuration % 60);
                                    }
                                    break;
                                case boost:
                                    caption = fragment.getString(R.string.boost) + " ";
                                    caption += String.format("%02d:%02d", poolProgram.remainingDuration / 60, poolProgram.remainingDuration % 60);
                                    break;
                                default:
                                    break;
                            }

                            // A pause replaces everything before it: pauseDays 1 shows today, and
                            // 3 shows "3" followed by the days string.
                            if (poolProgram.pauseDays > 0) {
                                caption = fragment.getString(R.string.paused) + " : ";
                                caption += (poolProgram.pauseDays == 1) ? fragment.getString(R.string.today) : poolProgram.pauseDays + " " + fragment.getString(R.string.days);
                            }

                            // Forced filtering overrides even the pause caption with the
                            // slave-operation text. The image set here is set again by the same
                            // call after the switch.
                            if (fragment.poolController.poolProgramming.isForceFiltering()) {
                                fragment.poolController.poolProgramming.getForceFilteringAuxiliaryProgram();

                                caption = fragment.getString(R.string.slaveOperation);
                                itemViewHolder.ivProduct.setImageBitmap(PoolProgramming.PoolProgram.getStatusDrawable(fragment.poolController, poolProgram));
                            }

                            break;

                        // Other program types use the turned-off and turned-on words, have no
                        // boost case, and follow the same pause rule.
                        default:

                            switch (poolProgram.state) {
                                case inactive:
                                    if (poolProgram.mode != PoolProgramming.PoolProgram.PoolProgramMode.off) {
                                        caption += ", " + fragment.getString(R.string.turnedOff).toLowerCase();
                                    }
                                    break;
                                case active:
                                    if (poolProgram.mode != PoolProgramming.PoolProgram.PoolProgramMode.on) {
                                        caption += ", " + fragment.getString(R.string.turnedOn).toLowerCase();
                                    }
                                    break;
                                case manual:
                                    if (poolProgram.remainingDuration > 0) {
                                        caption = fragment.getString(R.string.forcedOn) + " ";
                                        caption += String.format("%02d:%02d", poolProgram.remainingDuration / 60, poolProgram.remainingDuration % 60);
                                    }
                                    break;
                                default:
                                    break;
                            }

                            if (poolProgram.pauseDays > 0) {
                                caption = fragment.getString(R.string.paused) + " : ";
                                caption += (poolProgram.pauseDays == 1) ? fragment.getString(R.string.today) : poolProgram.pauseDays + " " + fragment.getString(R.string.days);
                            }


                            break;

                    }

                    // Backwash ignores all of the above: it reads in progress while
                    // remainingDuration is positive and is empty otherwise.
                    if (poolProgram.programType == PoolProgramming.PoolProgram.PoolProgramType.backwash) {
                        if (poolProgram.remainingDuration > 0) {
                            caption = fragment.getString(R.string.backwashInProgress);
                        }
                        else {
                            caption = "";
                        }
                    }
                }

                itemViewHolder.tvStatus.setText(caption);
                itemViewHolder.tvStatus.setVisibility(View.VISIBLE);
                itemViewHolder.ivProduct.setImageBitmap(PoolProgramming.PoolProgram.getStatusDrawable(fragment.poolController, poolProgram));

            }
            else {
                // Extra rows are indexed after the set programs, with the same offset
                // handlePoolProgramClick uses, so a row and its click target match.
                int section;

                if (fragment.poolController != null) {
                    realIndex = position - fragment.poolController.poolProgramming.numberOfSettedPrograms();
                }
                else {
                    realIndex = position;
                }

                section = realIndex;

                switch (section) {

                    case 0:
                        if (fragment.poolTechDevices.size() > 0 && fragment.connectedPool.getGateway() != null) {
                            itemViewHolder.tvTitle.setText(R.string.electrolyzer);
                            itemViewHolder.tvStatus.setVisibility(View.GONE);

                            // The electrolyzer icon starts gray and turns to the primary colour
                            // only when all of these hold: output 0 has JSON data; its
                            // prodRegulation is not 0 (a missing key reads as -1 and counts as
                            // on); pumpProgram exists and is not inactive; isWintered is false or
                            // missing; and stateAlarms is missing or empty.
                            Drawable wDrawable = ContextCompat.getDrawable(fragment.mActivity, R.drawable.picto_electrolyseur);
                            wDrawable.mutate();
                            wDrawable.setColorFilter(ContextCompat.getColor(fragment.mActivity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);

                            if (fragment.ipxDevice.outputs.get(0).getIpxDataJSON() != null) {
                                if (fragment.ipxDevice.outputs.get(0).getIpxDataJSON().optInt("prodRegulation", -1) != 0) {
                                    if (fragment.pumpProgram != null && fragment.pumpProgram.state != PoolProgramming.PoolProgram.PoolProgramState.inactive) {
                                        if (!fragment.ipxDevice.outputs.get(0).getIpxDataJSON().optBoolean("isWintered")) {
                                            if (fragment.ipxDevice.outputs.get(0).getIpxDataJSON().optJSONArray("stateAlarms") == null || fragment.ipxDevice.outputs.get(0).getIpxDataJSON().optJSONArray("stateAlarms").length() == 0) {
                                                wDrawable.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                                            }
                                        }
                                    }
                                }
                            }
                            itemViewHolder.ivProduct.setImageDrawable(wDrawable);
                        }
                        else if (fragment.connectedPool.getSweelerRobotController() != null) {
                            itemViewHolder.tvTitle.setText(fragment.getString(R.string.sweelerRobot));
                            itemViewHolder.tvStatus.setVisibility(View.GONE);

                            Drawable wDrawable = ContextCompat.getDrawable(fragment.mActivity, R.drawable.sweeler_robot);
                            wDrawable.mutate();
                            wDrawable.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);

                            itemViewHolder.ivProduct.setImageDrawable(wDrawable);
                        }
                        break;

                    case 1:

                        if (fragment.poolTechDevices.size() > 0 && fragment.connectedPool.getGateway() != null) {

                            // The pH icon uses the same checks on output 1 with the phRegulation
                            // key, without the winter check.
                            Drawable wDrawable = ContextCompat.getDrawable(fragment.mActivity, R.drawable.ph_regulation);
                            wDrawable.mutate();
                            wDrawable.setColorFilter(ContextCompat.getColor(fragment.mActivity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                            if (fragment.ipxDevice.outputs.get(1).getIpxDataJSON() != null) {
                                if (fragment.ipxDevice.outputs.get(1).getIpxDataJSON().optInt("phRegulation", -1) != 0) {
                                    if (fragment.pumpProgram != null && fragment.pumpProgram.state != PoolProgramming.PoolProgram.PoolProgramState.inactive) {
                                        if (fragment.ipxDevice.outputs.get(1).getIpxDataJSON().optJSONArray("stateAlarms") == null || fragment.ipxDevice.outputs.get(1).getIpxDataJSON().optJSONArray("stateAlarms").length() == 0) {
                                            wDrawable.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                                        }
                                    }
                                }
                            }
                            itemViewHolder.ivProduct.setImageDrawable(wDrawable);

                            itemViewHolder.tvTitle.setText(R.string.phRegulation);
                            itemViewHolder.tvStatus.setVisibility(View.GONE);

                        }
                        else if (fragment.connectedPool.getSweelerRobotController() != null) {
                            itemViewHolder.tvTitle.setText(fragment.getString(R.string.sweelerRobot));
                            itemViewHolder.tvStatus.setVisibility(View.GONE);

                            Drawable wDrawable = ContextCompat.getDrawable(fragment.mActivity, R.drawable.sweeler_robot);
                            wDrawable.mutate();
                            wDrawable.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);

                            itemViewHolder.ivProduct.setImageDrawable(wDrawable);
                        }
                        break;

                    case 2:

                        if (fragment.connectedPool.getSweelerRobotController() != null) {
                            itemViewHolder.tvTitle.setText(fragment.getString(R.string.sweelerRobot));
                            itemViewHolder.tvStatus.setVisibility(View.GONE);

                            Drawable wDrawable = ContextCompat.getDrawable(fragment.mActivity, R.drawable.sweeler_robot);
                            wDrawable.mutate();
                            wDrawable.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);

                            itemViewHolder.ivProduct.setImageDrawable(wDrawable);
                        }

                        break;
                    default:
                        break;
                }

            }

            // The click passes the row's position within this section, which
            // handlePoolProgramClick maps back with the same offsets.
            itemViewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.handlePoolProgramClick(position);
                }
            });

        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class PoolProgrammingViewHolder extends RecyclerView.ViewHolder {

            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final LinearLayout container;

            public PoolProgrammingViewHolder(View view) {
                super(view);
                ivProduct = (ImageView) view.findViewById(R.id.productImageView);
                ivAlert = (ImageView) view.findViewById(R.id.alertImageView);
                tvTitle = (TextView) view.findViewById(R.id.titleTextView);
                tvStatus = (TextView) view.findViewById(R.id.infoTextView);
                container = (LinearLayout) view.findViewById(R.id.container);

                // The arrow at the row's end is a mutated, gray-tinted copy, so the tint stays
                // local to this row.
                Drawable wDrawable = ContextCompat.getDrawable(fragment.mActivity, R.drawable.action_arrow);
                wDrawable.mutate();
                wDrawable.setColorFilter(ContextCompat.getColor(fragment.mActivity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(wDrawable);
            }

        }

    }

    // Single lighting row. The adapter turns off this section's header and footer, so only the row
    // shows; update() hides the whole section when the pool has no lighting product.
    static class OPilotSection extends Section {

        MergedPoolFragment fragment;

        int index;

        String title;

        public OPilotSection(MergedPoolFragment fragment, String title, int index) {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem);

            this.fragment = fragment;
            this.title = title;
            this.index = index;
        }

        /// HEADER ///

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            final HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;

            headerViewHolder.tvTitle.setText(title);
            // Unlike the other sections, this header is drawn in capitals; its title is empty as
            // constructed.
            headerViewHolder.tvTitle.setAllCaps(true);
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            }
        }

        /// FOOTER ///

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            final FooterViewHolder footerViewHolder = (FooterViewHolder) holder;

        }

        class FooterViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public FooterViewHolder(View view) {
                super(view);
                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
                tvTitle.setText(fragment.getString(R.string.waitingForSynchronization));
                tvTitle.setVisibility(View.VISIBLE);
            }
        }

        /// CONTENT ///

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {

            // The title is set once when the holder is created, since the row's text never
            // changes.
            final OPiloteViewHolder oPiloteViewHolder = new OPiloteViewHolder(view);

            oPiloteViewHolder.tvTitle.setText(R.string.oPilot);
            return oPiloteViewHolder;
        }

        @Override
        public int getContentItemsTotal() {

            // Always one row; whether it appears is decided by setVisible in update().
            return 1;

        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final OPiloteViewHolder itemViewHolder = (OPiloteViewHolder) holder;

            itemViewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Checked again at click time, so a tap does nothing when the pool has no
                    // lighting product.
                    if (fragment.connectedPool.getLightingProducts().size() > 0) {

                        final Intent intent = new Intent(fragment.getContext(), LightActivity.class);
                        final Product lightProduct = fragment.connectedPool.getLightingProducts().get(0);

                        // Before launching, the first lighting product's link flags are set. With
                        // a gateway, it is marked as reached through its parent, takes the
                        // gateway's serial and network flags, and goes online when the gateway is
                        // online. Without a gateway, it is marked as not going through a parent.
                        if (fragment.connectedPool.getGateway() != null) {

                            lightProduct.generalData.setParentSN(fragment.connectedPool.getGateway().manufacturerData.getSN());
                            lightProduct.communicationData.setByNet(fragment.connectedPool.getGateway().communicationData.isByNet());
                            lightProduct.communicationData.setByWebSrv(fragment.connectedPool.getGateway().communicationData.isByWebSrv());
                            lightProduct.communicationData.setByParent(true);

                            if (fragment.connectedPool.getGateway().communicationData.isOnline()) {
                                lightProduct.communicationData.setOnline();
                            }
                        }
                        else {
                            lightProduct.communicationData.setByParent(false);
                        }

                        // A connected Bluetooth device overrides this: the product is online and
                        // direct, not reached through the parent.
                        if (lightProduct.communicationData.isByBluetooth() && lightProduct.communicationData.getBluetoothDevice() != null) {
                            lightProduct.communicationData.setOnline();
                            lightProduct.communicationData.setByParent(false);
                        }

                        // isAccessible() has the final word, so an online mark from the steps
                        // above is reset to offline when the product is not accessible.
                        if (lightProduct.communicationData.isAccessible()) {
                            lightProduct.communicationData.setOnline();
                        }
                        else {
                            lightProduct.communicationData.setOffLine();
                        }

                        // Only the serial is passed to the light screen.
                        intent.putExtra("deviceSerialNumber", lightProduct.manufacturerData.getSN());

                        fragment.startActivity(intent);
                        fragment.mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    }

                }
            });
        }

        class OPiloteViewHolder extends RecyclerView.ViewHolder {

            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final LinearLayout container;

            public OPiloteViewHolder(View view) {
                super(view);
                ivProduct = (ImageView) view.findViewById(R.id.productImageView);
                ivAlert = (ImageView) view.findViewById(R.id.alertImageView);
                tvTitle = (TextView) view.findViewById(R.id.titleTextView);
                tvStatus = (TextView) view.findViewById(R.id.infoTextView);
                container = (LinearLayout) view.findViewById(R.id.container);

                Drawable wDrawable = ContextCompat.getDrawable(fragment.mActivity, R.drawable.action_arrow);
                wDrawable.mutate();
                wDrawable.setColorFilter(ContextCompat.getColor(fragment.mActivity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(wDrawable);

                // The picture and status text are hidden, leaving the title and the arrow.
                ivProduct.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
            }

        }

    }
}
