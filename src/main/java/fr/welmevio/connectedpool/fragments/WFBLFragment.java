package fr.welmevio.connectedpool.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import fr.welmevio.connectedpool.activities.BaseActivity;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ConnectedGardenEvent;
import fr.welmevio.connectedpool.com.events.ConnectedPoolEvent;
import fr.welmevio.connectedpool.com.events.GCMEvent;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.ConnectedGarden;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment of the host BaseActivity: follows the pool and garden the host has chosen, receives the
 * app's EventBus events while it exists, polls the status of its product through
 * mStatusDetectHandler/mStatusDetectRunnable, and shows the busy state through the InfoManager.
 * Screens it opens get the current garden, pool and device, as BaseActivity's startActivity does.
 */
public class WFBLFragment extends BaseFragment {

    public BaseActivity mActivity;
    public ConnectedPool connectedPool;
    public ConnectedGarden connectedGarden;
    public Product device;
    public boolean isResumed = false;
    /** True until the first status of the product has been read. */
    protected boolean isFirstStatus = true;
    protected boolean statusHasBeenDone = false;

    protected final Handler mStatusDetectHandler = new Handler(Looper.getMainLooper());
    protected final Runnable mStatusDetectRunnable = new Runnable() {
        @Override
        public void run() {
            if (isResumed) {
                fonctionRunnableStatusDetect();
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (BaseActivity) context;
        takeHostSelection();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
        takeHostSelection();
    }

    @Override
    public void onPause() {
        isResumed = false;
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
        super.onPause();
    }

    private void takeHostSelection() {
        if (mActivity != null) {
            connectedPool = mActivity.connectedPool;
            connectedGarden = mActivity.connectedGarden;
        }
    }

    /** Redraws the screen; subclasses call this first, so the host's current pool and garden are taken. */
    public void updateUI() {
        takeHostSelection();
    }

    protected void showBusy(boolean busy) {
        if (mActivity == null) {
            return;
        }
        if (busy) {
            App.getInstance().getInfoManager().showProgress(mActivity);
        } else {
            App.getInstance().getInfoManager().hide();
        }
    }

    public void enableView(View view, boolean enabled) {
        mActivity.enableView(view, enabled);
    }

    public void ensureBleIsAvailable() {
        mActivity.ensureBleIsAvailable();
    }

    public void askBTActivation() {
        mActivity.askBTActivation();
    }

    /** The firmware update screen for this product, opened by the host. */
    public void launchBleDfuActivity(Product product) {
        mActivity.launchBleDfuActivity(product);
    }

    /** Called by the polling runnable: subclasses ask their product's status here. */
    protected void fonctionRunnableStatusDetect() {
    }

    /** Called back from an edit screen: subclasses push the edits found here; polling stops meanwhile. */
    protected void checkDifferences() {
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
    }

    /** The send button: subclasses write their product's configuration. */
    public void onClickTransmit(View view) {
    }

    /** The product answered its identification: its status is read next. */
    public void onProductIdentification(Product product) {
        if (product != null) {
            showBusy(true);
            product.readState();
        }
    }

    /** A push told that this module was changed on the platform. */
    protected void handleDeviceUpdate(Product product) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGCMEvent(GCMEvent event) {
        if ("updateModule".equals(event.type) && event.message != null) {
            Product product = DataManager.getInstance().getDevice(event.message);
            if (product == null) {
                product = DataManager.getInstance().getDeviceWithPlatformId(event.message);
            }
            if (product != null) {
                handleDeviceUpdate(product);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(BluetoothEvent event) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectedPoolEvent(ConnectedPoolEvent event) {
        takeHostSelection();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectedGardenEvent(ConnectedGardenEvent event) {
        takeHostSelection();
    }

    @Override
    public void startActivity(Intent intent) {
        putSelection(intent);
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        putSelection(intent);
        super.startActivityForResult(intent, requestCode);
    }

    /** The same extras as BaseActivity.startActivity puts, from this fragment's selection. */
    private void putSelection(Intent intent) {
        ConnectedGarden garden = connectedGarden != null ? connectedGarden : (mActivity != null ? mActivity.connectedGarden : null);
        ConnectedPool pool = connectedPool != null ? connectedPool : (mActivity != null ? mActivity.connectedPool : null);
        if (garden != null) {
            intent.putExtra("connectedGarden", garden.getRemoteIdentifier());
        }
        if (pool != null) {
            intent.putExtra("connectedPool", pool.getRemoteIdentifier());
        }
        if (device != null) {
            DataManager.getInstance().addProductToDevicesList(device);
            if (intent.getStringExtra("deviceSerialNumber") == null && !device.manufacturerData.getSN().isEmpty()) {
                intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
            } else if (intent.getStringExtra("deviceBleAddress") == null && !device.manufacturerData.getBleAddress().isEmpty()) {
                intent.putExtra("deviceBleAddress", device.manufacturerData.getBleAddress());
            }
        }
    }
}
