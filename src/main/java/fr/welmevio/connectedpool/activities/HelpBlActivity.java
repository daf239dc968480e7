/*
 * Rebuilds nearbyDevices on resume and on each Bluetooth event, from DataManager's nearby list
 * filtered by the asked types, and the adapter draws that list. A tap goes to onDeviceChosen,
 * which picks the setup screen and adds the product to the devices list. It then opens setup at
 * once, or first starts a read whose ProductEvents (3, then 4, or 1 on failure) lead to openSetup.
 * device and setup are the state shared between the tap and those events.
 */
package fr.welmevio.connectedpool.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Guides the user to add a device of one of the types in extra TYPES_KEY: switch it on, keep the
 * phone close; the devices of those types seen nearby over Bluetooth are listed. Tapping one opens
 * its setup (the pool-controller or lighting wizard, else StartSetupActivity) with
 * "deviceSerialNumber", "fromInstallation" and "featureSteps" as received, and ends this screen
 * with RESULT_OK; back ends it with RESULT_CANCELED (callers started it for result 4846). A pool
 * sensor or pressure analyzer that goes to StartSetupActivity is read first (identification: its
 * input count; setup read: its inputs), as the wizards read theirs, so that it reaches the platform
 * with its inputs.
 */
public class HelpBlActivity extends WFBLActivity {

    public static final String TYPES_KEY = "fr.welmevio.connectedpool.types";

    private ArrayList<Integer> types;
    private final ArrayList<Product> nearbyDevices = new ArrayList<>();
    private DevicesAdapter adapter;
    private TextView searchingTextView;
    private Class<?> setup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_bl_activity);

        initToolbar(getString(R.string.addADevice));
        // Started before the garden's pool was picked (BaseActivity picks it one garden status later):
        // the device joins the garden's first pool as well.
        if (connectedPool == null && connectedGarden != null && !connectedGarden.getConnectedPools().isEmpty()) {
            connectedPool = connectedGarden.getConnectedPools().get(0);
        }

        // A missing extra gives an empty list, so no device matches and the searching text stays
        // visible.
        types = getIntent().getIntegerArrayListExtra(TYPES_KEY);
        if (types == null) {
            types = new ArrayList<>();
        }

        StringBuilder names = new StringBuilder();
        // Names already in the text, including ones contained in an earlier name, and empty names
        // are skipped. Two types both shown as "Pump" appear once.
        for (Integer type : types) {
            String name = Product.getDisplayName(type);
            if (!name.isEmpty() && names.indexOf(name) < 0) {
                names.append(names.length() == 0 ? "" : ", ").append(name);
            }
        }
        TextView typesTextView = findViewById(R.id.typesTextView);
        typesTextView.setText(names);
        typesTextView.setVisibility(names.length() == 0 ? View.GONE : View.VISIBLE);

        searchingTextView = findViewById(R.id.searchingTextView);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new DevicesAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ensureBleIsAvailable();
        updateUI();
    }

    /** Lists the nearby devices of the asked types. */
    @Override
    protected void updateUI() {
        super.updateUI();
        // Rebuilt from scratch each time, so devices no longer seen drop out.
        nearbyDevices.clear();
        for (Product product : DataManager.getInstance().getNearbyBluetoothDevicesList()) {
            if (types.contains(product.manufacturerData.getType())) {
                nearbyDevices.add(product);
            }
        }
        searchingTextView.setVisibility(nearbyDevices.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(BluetoothEvent bluetoothEvent) {
        super.onBluetoothEvent(bluetoothEvent);
        // Updates while paused are skipped; onResume rebuilds the list anyway.
        if (isResumed) {
            updateUI();
        }
    }

    /** Opens the setup of the chosen device and ends this screen with RESULT_OK. */
    void onDeviceChosen(Product product) {
        int type = product.manufacturerData.getType();
        // These three type codes open the pool-controller wizard, lighting types open the lighting
        // wizard, and any other type opens StartSetupActivity.
        if (type == 21 || type == 151 || type == 48) {
            setup = StepByStepControllerSetupActivity.class;
        } else if (Product.getLightingTypes().contains(type)) {
            setup = StepByStepLightingControllerSetupActivity.class;
        } else {
            setup = StartSetupActivity.class;
        }
        // The product becomes device before any read starts, because onProductEvent only acts on
        // events about device.
        DataManager.getInstance().addProductToDevicesList(product);
        device = product;
        // The wizards read their device themselves, so only StartSetupActivity needs the read done
        // here.
        if (setup == StartSetupActivity.class && (product.isPoolSensorProduct() || product.isPressureAnalyzer())) {
            showBusy(true);
            product.identification();
        } else {
            openSetup();
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event) {
        // Events that arrive while paused, or that concern another product, are ignored.
        if (!isResumed || event.product == null || !event.product.equals(device)) {
            return;
        }
        switch (event.type) {
            // 3 follows identification and starts the setup read; 4 ends the read and opens setup.
            // 1 is a failed transmission and leaves the user on the list.
            case 3:
                device.setupRead();
                break;
            case 4:
                showBusy(false);
                openSetup();
                break;
            case 1:
                showBusy(false);
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.echectransmit));
                break;
        }
    }

    private void openSetup() {
        // setup was set in onDeviceChosen, and openSetup is only reached from there or after its
        // read.
        Intent intent = new Intent(mThisActivity, setup);
        intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
        intent.putExtra("fromInstallation", getIntent().getBooleanExtra("fromInstallation", false));
        intent.putExtra("featureSteps", getIntent().getParcelableArrayListExtra("featureSteps"));
        // replacingDevice is forwarded only when the caller set it, so it stays absent otherwise.
        if (getIntent().hasExtra("replacingDevice")) {
            intent.putExtra("replacingDevice", getIntent().getBooleanExtra("replacingDevice", false));
        }
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        // RESULT_OK tells the caller that a setup was opened; this screen does not wait for that
        // setup.
        setResult(Activity.RESULT_OK);
        finish();
    }

    private class DevicesAdapter extends RecyclerView.Adapter<DeviceViewHolder> {
        @Override
        public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new DeviceViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.home_listitem, parent, false));
        }

        @Override
        public void onBindViewHolder(DeviceViewHolder holder, int position) {
            // The name falls back to the default name, then to the serial number when both are
            // empty.
            final Product product = nearbyDevices.get(position);
            String name = product.generalData.getName();
            if (name == null || name.isEmpty()) {
                name = product.getDefaultName();
            }
            if (name.isEmpty()) {
                name = product.manufacturerData.getSN();
            }
            holder.tvTitle.setText(name);
            holder.ivProduct.setImageDrawable(product.getPhoto(true));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDeviceChosen(product);
                }
            });
        }

        @Override
        public int getItemCount() {
            return nearbyDevices.size();
        }
    }

    private static class DeviceViewHolder extends RecyclerView.ViewHolder {
        final ImageView ivProduct;
        final TextView tvTitle;

        DeviceViewHolder(View itemView) {
            super(itemView);
            ivProduct = itemView.findViewById(R.id.productImageView);
            tvTitle = itemView.findViewById(R.id.titleTextView);
            // The alert icon of the shared home list item is hidden on every row.
            itemView.findViewById(R.id.alertImageView).setVisibility(View.GONE);
        }
    }
}
