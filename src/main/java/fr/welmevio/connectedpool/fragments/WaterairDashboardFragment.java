/*
 * Shows the host's selected pool: its photo, water temperature and chlorine rate, with the colour
 * and text of the chlorine band. It also has two buttons, to the treatment advice and to the
 * pool's lights, each shown only when the pool has something to show there. updateUI takes the
 * host's selection through the superclass, then either resets every view when no pool is selected
 * or fills each view from the pool. The buttons replace the screen through
 * MainActivity.setFragment, so the host must be a MainActivity.
 */
package fr.welmevio.connectedpool.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;

import java.util.Locale;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.MainActivity;
import fr.welmevio.connectedpool.com.events.ConnectedPoolEvent;
import fr.welmevio.connectedpool.data_model.App;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The pool home: the pool's photo, its water temperature, its chlorine rate with the colour and
 * word of its band (once measures are there), the way to the water-treatment advice when the pool
 * has some (PreconizationOcedisFragment), and to the pool's lights when it has any.
 */
public class WaterairDashboardFragment extends DashboardFragment {

    /**
     * DashboardFragment.getInstance returns this same object, so clearInstance here also resets
     * what DashboardFragment hands out.
     */
    private static WaterairDashboardFragment instance;

    private ImageView poolPhotoImageView;
    private TextView temperatureTextView;
    private TextView chlorineTextView;
    private TextView chlorineStatusTextView;
    private Button protocolButton;
    private Button lightingButton;

    public static WaterairDashboardFragment getInstance() {
        if (instance == null) {
            instance = new WaterairDashboardFragment();
        }
        return instance;
    }

    public static void clearInstance() {
        instance = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.waterair_dashboard_fragment, container, false);
        poolPhotoImageView = view.findViewById(R.id.poolPhotoImageView);
        temperatureTextView = view.findViewById(R.id.temperatureTextView);
        chlorineTextView = view.findViewById(R.id.chlorineTextView);
        chlorineStatusTextView = view.findViewById(R.id.chlorineStatusTextView);
        protocolButton = view.findViewById(R.id.protocolButton);
        lightingButton = view.findViewById(R.id.lightingButton);

        // The cast throws ClassCastException on click if the host activity is not a MainActivity.
        // PreconizationOcedisFragment's initInstance supplies the screen that is shown.
        protocolButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) mActivity).setFragment(PreconizationOcedisFragment.Companion.initInstance());
            }
        });
        // Opens the shared lighting devices screen in the same container.
        lightingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) mActivity).setFragment(ConnectedGardenLightingDevicesFragment.getInstance());
            }
        });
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
        // The views are null until onCreateView has run; all of them are assigned together there,
        // so this one check covers them.
        if (temperatureTextView == null) {
            return;
        }
        // With no pool selected, every view is reset and both buttons are hidden. This clears
        // anything drawn for a previous pool.
        if (connectedPool == null) {
            poolPhotoImageView.setImageResource(R.drawable.pool_photo_placeholder);
            temperatureTextView.setText("--");
            chlorineTextView.setText(R.string.noData);
            // Copying the temperature view's colour removes a chlorine band colour left from an
            // earlier draw.
            chlorineTextView.setTextColor(temperatureTextView.getCurrentTextColor());
            chlorineStatusTextView.setText("");
            protocolButton.setVisibility(View.GONE);
            lightingButton.setVisibility(View.GONE);
            return;
        }

        String photoUrl = connectedPool.getCustomPhotoUrl();
        if (photoUrl != null && !photoUrl.isEmpty()) {
            // Volley shows the placeholder while the image loads and again if loading fails, since
            // both the default and error images are the placeholder.
            App.getInstance().getImageLoader().get(photoUrl, ImageLoader.getImageListener(poolPhotoImageView, R.drawable.pool_photo_placeholder, R.drawable.pool_photo_placeholder));
        } else {
            poolPhotoImageView.setImageResource(R.drawable.pool_photo_placeholder);
        }

        double temperature = connectedPool.getCurrentWaterTemperature();
        // Integer.MAX_VALUE is shown as "--". Any other value gets one decimal in the default
        // locale, for example 26.04 gives "26.0 °C".
        temperatureTextView.setText(temperature != 2147483647d ? String.format(Locale.getDefault(), "%.1f °C", temperature) : "--");

        // Chlorine value, colour and band text are shown only when the pool reports measures.
        // Otherwise the noData text is shown with the neutral colour.
        if (connectedPool.isDataAvailable()) {
            // One decimal in the default locale: a rate of 1.84 shows as "1.8 mg/l". The value and
            // band text are then coloured the same.
            chlorineTextView.setText(String.format(Locale.getDefault(), "%.1f mg/l", connectedPool.getChlorineRate()));
            chlorineTextView.setTextColor(connectedPool.getChlorineRateColor());
            chlorineStatusTextView.setText(connectedPool.getChlorineRateStatusText());
            chlorineStatusTextView.setTextColor(connectedPool.getChlorineRateColor());
        } else {
            chlorineTextView.setText(R.string.noData);
            chlorineTextView.setTextColor(temperatureTextView.getCurrentTextColor());
            chlorineStatusTextView.setText("");
        }

        // The advice button appears only when the pool says a correction protocol applies.
        protocolButton.setVisibility(connectedPool.showCorrectionProtocolAction() ? View.VISIBLE : View.GONE);
        // The lights button appears when the pool has at least one lighting product.
        lightingButton.setVisibility(connectedPool.getLightingProducts().size() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectedPoolEvent(ConnectedPoolEvent event) {
        // The superclass re-takes the host's selection. Redrawing only while resumed avoids
        // drawing a hidden screen, and onResume redraws on return.
        super.onConnectedPoolEvent(event);
        if (isResumed) {
            updateUI();
        }
    }

    @Override
    public String getTitle() {
        // Read through App, so the title is available even when the fragment is not attached.
        return App.getInstance().getString(R.string.myPool);
    }
}
