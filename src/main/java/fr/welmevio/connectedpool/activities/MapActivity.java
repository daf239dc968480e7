package fr.welmevio.connectedpool.activities;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;


import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.models.DeviceGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Sets the location of the current pool (from PoolSettingsActivity) or, when there is no pool, of
 * the current garden (garden onboarding): the typed address is looked up through the platform's
 * Geocoder; Done stores the found address in the group. Then it goes on as its caller passed
 * "fromInstallation" and "featureSteps": back to the pool settings, or, when the onboarding's
 * garden step ends here, on to the next feature step (ConnectedGardenOnboardingActivity, or
 * MainActivity when none is left), a new garden being first created on the cloud.
 */
public class MapActivity extends WFBLActivity {

    private boolean fromInstallation;
    private ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps;
    private DeviceGroup group;
    private Address foundAddress;
    Geocoder geocoder;

    private EditText addressEditText;
    private TextView resultTextView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_activity);

        initToolbar(getString(R.string.location));

        if (savedInstanceState != null) {
            fromInstallation = savedInstanceState.getBoolean("fromInstallation");
            featureSteps = savedInstanceState.getParcelableArrayList("featureSteps");
        } else {
            fromInstallation = getIntent().getBooleanExtra("fromInstallation", false);
            featureSteps = getIntent().getParcelableArrayListExtra("featureSteps");
        }
        group = connectedPool != null ? connectedPool : connectedGarden;
        geocoder = new Geocoder(this, Locale.getDefault());

        addressEditText = findViewById(R.id.addressEditText);
        resultTextView = findViewById(R.id.resultTextView);
        if (group != null && savedInstanceState == null) {
            addressEditText.setText(group.getLocationLabel());
        }
        findViewById(R.id.searchButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search(addressEditText.getText().toString().trim());
            }
        });
        findViewById(R.id.optionTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickDone();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("fromInstallation", fromInstallation);
        outState.putParcelableArrayList("featureSteps", featureSteps);
    }

    /** Looks the address up (off the main thread) and shows the first match. */
    private void search(final String address) {
        foundAddress = null;
        if (address.isEmpty()) {
            resultTextView.setText(R.string.addressNotFound);
            return;
        }
        showBusy(true);
        if (Build.VERSION.SDK_INT >= 33) {
            geocoder.getFromLocationName(address, 1, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> addresses) {
                    postFound(addresses);
                }

                @Override
                public void onError(String errorMessage) {
                    postFound(null);
                }
            });
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    List<Address> addresses = null;
                    try {
                        addresses = geocoder.getFromLocationName(address, 1);
                    } catch (Exception e) {
                        // no geocoder service or no network: not found
                    }
                    postFound(addresses);
                }
            }).start();
        }
    }

    private void postFound(final List<Address> addresses) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                showBusy(false);
                if (addresses == null || addresses.isEmpty() || !addresses.get(0).hasLatitude() || !addresses.get(0).hasLongitude()) {
                    resultTextView.setText(R.string.addressNotFound);
                    return;
                }
                foundAddress = addresses.get(0);
                resultTextView.setText(String.format(Locale.US, "%s\n%.5f, %.5f", group != null ? group.getLocationString(foundAddress) : "",
                        foundAddress.getLatitude(), foundAddress.getLongitude()));
            }
        });
    }

    private void onClickDone() {
        if (group == null) {
            finish();
            return;
        }
        if (foundAddress != null) {
            group.setLocation(foundAddress);
        } else if (!group.isLocationSet()) {
            App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.addressNotFound));
            return;
        }
        goOn();
    }

    /** The pool's settings screen takes over again; the onboarding's garden step moves to the next step. */
    private void goOn() {
        if (group == connectedPool || !fromInstallation || featureSteps == null || featureSteps.isEmpty()
                || featureSteps.get(0) != ConnectedGardenOnboardingActivity.FeatureStep.garden) {
            finish();
            overridePendingTransition(R.anim.reverse_out, R.anim.reverse_in);
            return;
        }
        if (connectedGarden.getRemoteIdentifier().isEmpty()) {
            // the new garden is created on the cloud first, so the next steps can add to it
            showBusy(true);
            Networking.addConnectedGardenToUser(connectedGarden, new Runnable() {
                @Override
                public void run() {
                    showBusy(false);
                    goOn();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    showBusy(false);
                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                }
            });
            return;
        }
        ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> next = new ArrayList<>(featureSteps);
        next.remove(0);
        Intent intent = new Intent(mThisActivity, next.isEmpty() ? MainActivity.class : ConnectedGardenOnboardingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("fromInstallation", true);
        intent.putExtra("featureSteps", next);
        startActivity(intent);
        finish();
    }
}
