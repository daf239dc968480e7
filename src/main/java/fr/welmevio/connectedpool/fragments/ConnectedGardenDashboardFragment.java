/*
 * Shows the host's selected garden in three text views: its location label, one line per product
 * name, and one line per pool with that pool's water temperature. A single static instance is
 * reused and is dropped with clearInstance. updateUI first takes the host's current selection
 * through the superclass, then rebuilds all three texts. It runs on resume, and on garden events
 * while the screen is resumed.
 */
package fr.welmevio.connectedpool.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.ConnectedGardenEvent;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The garden app's home tab: where the garden is, its devices and its pools with their water
 * temperature.
 */
public class ConnectedGardenDashboardFragment extends WFBLFragment {

    /**
     * Lives until clearInstance, so every getInstance call returns the same fragment object.
     */
    private static ConnectedGardenDashboardFragment instance;

    private TextView locationTextView;
    private TextView devicesTextView;
    private TextView poolsTextView;

    public static ConnectedGardenDashboardFragment getInstance() {
        if (instance == null) {
            instance = new ConnectedGardenDashboardFragment();
        }
        return instance;
    }

    public static void clearInstance() {
        instance = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.connected_garden_dashboard_fragment, container, false);
        locationTextView = view.findViewById(R.id.locationTextView);
        devicesTextView = view.findViewById(R.id.devicesTextView);
        poolsTextView = view.findViewById(R.id.poolsTextView);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUI();
    }

    @Override
    public void updateUI() {
        super.updateUI();
        // The three views are assigned together in onCreateView, so this one null check covers all
        // of them before the view exists.
        if (locationTextView == null) {
            return;
        }
        StringBuilder devices = new StringBuilder();
        StringBuilder pools = new StringBuilder();
        String location = "";
        // With no garden selected, all three views are set to empty text.
        if (connectedGarden != null) {
            location = connectedGarden.getLocationLabel();
            for (Product product : connectedGarden.getProducts()) {
                devices.append(product.generalData.getName()).append('\n');
            }
            for (ConnectedPool pool : connectedGarden.getConnectedPools()) {
                double temperature = pool.getCurrentWaterTemperature();
                // The value 2147483647 (Integer.MAX_VALUE) is shown as "--". Any other value gets
                // one decimal in the default locale, so 27.36 shows as "27.4 °C", or "27,4 °C" in
                // a French locale.
                pools.append(temperature != 2147483647d ? String.format(Locale.getDefault(), "%.1f °C", temperature) : "--").append('\n');
            }
        }
        locationTextView.setText(location);
        // trim drops the newline after the last entry.
        devicesTextView.setText(devices.toString().trim());
        poolsTextView.setText(pools.toString().trim());
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectedGardenEvent(ConnectedGardenEvent event) {
        // The superclass re-reads the host's selection first. Redrawing is skipped when the screen
        // is not resumed, because onResume redraws anyway.
        super.onConnectedGardenEvent(event);
        if (isResumed) {
            updateUI();
        }
    }

    @Override
    public String getTitle() {
        // Read through App, so the title is available even when the fragment is not attached.
        return App.getInstance().getString(R.string.home);
    }
}
