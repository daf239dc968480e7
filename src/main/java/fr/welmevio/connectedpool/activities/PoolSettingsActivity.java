/*
 * Edits one connected pool's settings and, when the edits pass validation, sends them to the
 * server. onCreate picks the pool to edit: it uses the identifier from saved state or the intent,
 * or else creates a new pool that takes the garden's location and adds it to DataManager. A
 * sectioned RecyclerView binds each row to a field of the shared connectedPool. Tapping a row
 * opens a popup menu, a number dialog, a date picker or the map screen, and each of these writes
 * back into connectedPool and calls updateUI so the rows rebind. On Done, checkErrors gates a
 * chain of Networking callbacks that ends by opening StartSetupActivity (installation flow) or by
 * closing the screen.
 */
package fr.welmevio.connectedpool.activities;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PoolSettingsActivity extends WFBLActivity {


    /**
     * Toolbar text button labelled "done"; its click runs onClickDone, the only path that
     * validates and uploads the pool.
     */
    private TextView mOptionTextView;
    /**
     * Decorative curves under the toolbar, switched to the reversed blue style in onCreate.
     */
    private CurvesView curvesView;
    private RecyclerView recyclerView;
    /**
     * Rows read the pool through the activity rather than through this adapter, so update() only
     * has to rebind every row to show a change.
     */
    private ConnectedPoolRecyclerViewAdapter recyclerViewAdapter;

    /**
     * True when the screen is part of the installation flow. It decides whether the up arrow
     * shows, where Done leads and whether Back logs the user out. It is forwarded to MapActivity
     * and kept across recreation through onSaveInstanceState.
     */
    private boolean fromInstallation = false;
    /**
     * Carried through unchanged. It arrives in the intent or the saved state and is passed on to
     * StartSetupActivity and MapActivity.
     */
    private ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps;
    /**
     * Key looked up in DataManager to find the pool to edit. When it is null or matches nothing,
     * onCreate builds and registers a new pool instead.
     */
    private String poolToConfigure;

    /**
     * Each option array fixes both the order of its popup menu and the mapping back from a menu
     * item id. Item id i selects element i. None of the arrays contains an Undefined value, so any
     * menu choice makes the matching checkErrors test pass.
     */
    private ConnectedPool.InstallationType[] availableInstallationTypes;
    private ConnectedPool.FilteringType[] availableFilteringTypes;
    private ConnectedPool.CoverType[] availableCoverTypes;
    private ConnectedPool.WaterTreatmentType[] availableWaterTreatmentTypes;
    /**
     * Filled with no entries in onCreate, so the menu built by onClickPoolModel has nothing to
     * list.
     */
    private String[] availablePoolModels;
    private ConnectedPool.HeatingSystemType[] availableHeatingSystemTypes;
    private ConnectedPool.PHRegulationMode[] availablePHRegulationModes;

    /**
     * Fills the option arrays, restores the flow state and chooses or creates the pool. It then
     * builds the list with its dividers and configures the toolbar. The pool must be settled
     * before the adapter is constructed, because every row binds against connectedPool.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pool_settings_activity);

        // Item ids in onClickInstallationType index this array: id 0 is Indoor and id 1 is
        // Outdoor.
        availableInstallationTypes = new ConnectedPool.InstallationType[] {
                ConnectedPool.InstallationType.Indoor,
                ConnectedPool.InstallationType.Outdoor
        };

        // The order matters to onClickFilteringType: picking the third menu entry gives item id 2,
        // which maps to FilterGlass.
        availableFilteringTypes = new ConnectedPool.FilteringType[] {
                ConnectedPool.FilteringType.Cartridge,
                ConnectedPool.FilteringType.Sand,
                ConnectedPool.FilteringType.FilterGlass,
                ConnectedPool.FilteringType.Zeolite,
                ConnectedPool.FilteringType.Diatom,
                ConnectedPool.FilteringType.Other
        };

        availableCoverTypes = new ConnectedPool.CoverType[] {
                ConnectedPool.CoverType.None,
                ConnectedPool.CoverType.RollingCover,
                ConnectedPool.CoverType.BarCover,
                ConnectedPool.CoverType.SafetyNet,
                ConnectedPool.CoverType.Shed
        };

        availableWaterTreatmentTypes = new ConnectedPool.WaterTreatmentType[] {
                ConnectedPool.WaterTreatmentType.ChlorineStabilizedTablet,
                ConnectedPool.WaterTreatmentType.ChlorineUnstabilizedTablet,
                ConnectedPool.WaterTreatmentType.ChlorineStabilizedLiquid,
                ConnectedPool.WaterTreatmentType.ChlorineUnstabilizedLiquid,
                ConnectedPool.WaterTreatmentType.Electrolysis,
                ConnectedPool.WaterTreatmentType.Brome,
                ConnectedPool.WaterTreatmentType.Ultraviolet,
                ConnectedPool.WaterTreatmentType.Other
        };

        availablePoolModels = new String[] {
        };

        // The order here is the order shown in the heating-system menu. Item id 1 selects
        // Heat_Pump.
        availableHeatingSystemTypes = new ConnectedPool.HeatingSystemType[] {
            ConnectedPool.HeatingSystemType.None,
            ConnectedPool.HeatingSystemType.Heat_Pump,
            ConnectedPool.HeatingSystemType.Heater,
            ConnectedPool.HeatingSystemType.Shed,
            ConnectedPool.HeatingSystemType.Other
        };

        availablePHRegulationModes = new ConnectedPool.PHRegulationMode[] {
                ConnectedPool.PHRegulationMode.Manual,
                ConnectedPool.PHRegulationMode.Automatic
        };

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        curvesView = findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);

        // Saved state takes priority over the intent. After a configuration change, the values
        // written by onSaveInstanceState are used instead of the original launch extras.
        if (savedInstanceState != null) {
            fromInstallation = savedInstanceState.getBoolean("fromInstallation");
            poolToConfigure = savedInstanceState.getString("poolToConfigure");
            featureSteps = savedInstanceState.getParcelableArrayList("featureSteps");
        }
        else {
            // A fresh start reads the same three keys from the launching intent. fromInstallation
            // defaults to false when the extra is absent.
            if (getIntent() != null) {
                fromInstallation = getIntent().getBooleanExtra("fromInstallation", false);
                poolToConfigure = getIntent().getStringExtra("poolToConfigure");
                featureSteps = getIntent().getParcelableArrayListExtra("featureSteps");
            }
        }

        // connectedPool is a field of the parent activity. When an identifier is given, the shared
        // DataManager copy is edited in place.
        if (poolToConfigure != null) {
            connectedPool = DataManager.getInstance().getConnectedPool(poolToConfigure);
        }

        // Reached when no pool is set at this point, for example when the identifier is null or
        // unknown. The new pool copies the label and coordinates from the current garden if there
        // is one, which can already satisfy the isLocationSet check. It is then added to
        // DataManager's list.
        if (connectedPool == null) {
            connectedPool = new ConnectedPool();
            if (connectedGarden != null) {
                connectedPool.setLocationLabel(connectedGarden.getLocationLabel());
                connectedPool.setLatitude(connectedGarden.getLatitude());
                connectedPool.setLongitude(connectedGarden.getLongitude());
            }

            DataManager.getInstance().addConnectedPoolToList(connectedPool);
        }

        // mEnteteTextView is the header text view of the parent activity; here it shows the
        // settings title.
        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.settings));

        // The toolbar's navigation click goes through onBackPressed, so the logout rule there
        // applies to the arrow as well as to the system Back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        recyclerView = findViewById(R.id.recyclerView);
        // The adapter is created after connectedPool is settled, because its constructor adds the
        // information section, whose rows read that pool.
        recyclerViewAdapter = new ConnectedPoolRecyclerViewAdapter(connectedPool);
        recyclerView.setAdapter(recyclerViewAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(mThisActivity);
        recyclerView.setLayoutManager(layoutManager);
        // Dividers follow the list's orientation, which is the vertical default of the
        // LinearLayoutManager set just above.
        recyclerView.addItemDecoration(new DividerItemDecoration(mThisActivity, ((LinearLayoutManager) recyclerView.getLayoutManager()).getOrientation()) {

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // view type 1 (footer) gets no divider
                if (recyclerViewAdapter.getSectionItemViewType(parent.getChildAdapterPosition(view)) != 1) {
                    super.getItemOffsets(outRect, view, parent, state);
                }
            }
        });

        // Installation flow without a garden: the up arrow is hidden. Going back from here logs
        // the user out in onBackPressed, so only the system Back key leads there.
        if (fromInstallation && connectedGarden == null) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                getSupportActionBar().setDisplayShowHomeEnabled(false);
            }
        }
        else {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
        }

        // The toolbar option text becomes the Done button for this screen.
        mOptionTextView = findViewById(R.id.optionTextView);
        mOptionTextView.setText(R.string.done);
        mOptionTextView.setVisibility(View.VISIBLE);
        mOptionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickDone(view);
            }
        });
    }


    /**
     * Shown when Done finds a required field undefined. The positive button has an empty handler,
     * so pressing it only dismisses the dialog.
     */
    private void showErrorFieldsRequiredPopup() {
        AlertDialog.Builder alert = new AlertDialog.Builder(mThisActivity);

        alert.setTitle(getString(R.string.incompletePoolSetupTitle));
        alert.setMessage(getString(R.string.incompletePoolSetupDescription));

        alert.setPositiveButton(R.string.validate, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        // The dialog is shown first, because its window and buttons can only be fetched after
        // show().
        AlertDialog dlg = alert.show();
        final Window window = dlg.getWindow();
        if (window != null) {
            // Asks for the soft keyboard to stay visible while this dialog is up.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        // Recolours the positive button with the primary colour once the dialog exists.
        Button okButton = (dlg).getButton(DialogInterface.BUTTON_POSITIVE);
        okButton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
    }

    /**
     * Stores the flow flag, the pool key and the feature steps. The restore branch in onCreate
     * reads them back by the same keys.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("fromInstallation", fromInstallation);
        outState.putString("poolToConfigure", poolToConfigure);
        outState.putParcelableArrayList("featureSteps", featureSteps);
    }

    /**
     * Validates, then uploads and navigates. Invalid input flags every required row and shows the
     * popup, and nothing is sent. In the installation flow, a pool with an empty remote identifier
     * is added to the user, and any other pool is updated. When the app is garden-based, the pool
     * is then attached to the garden. Every failure callback shows the no-internet popup.
     */
    private void onClickDone(View view) {
        ArrayList<String> errors = new ArrayList<>();
        // checkErrors returns true when something is missing. recyclerViewAdapter.showErrors turns
        // on per-row error marks, and from then on each rebind keeps them in step with the pool.
        if (checkErrors()) {
            recyclerViewAdapter.showErrors();
            showErrorFieldsRequiredPopup();
        }
        else {
            if (fromInstallation) {
                Intent myIntent = new Intent(mThisActivity, HelpBlActivity.class);

                // An empty remote identifier means the server does not know this pool yet. It must
                // be added to the user; a pool that has an identifier is updated instead.
                if (connectedPool.getRemoteIdentifier().isEmpty()) {
                    showBusy(true);
                    Networking.addConnectedPoolToUser(connectedPool, new Runnable() {
                        @Override
                        public void run() {
                            // Linking to the garden happens only after the add succeeds, so the
                            // pool exists remotely before it is attached.
                            if (App.getInstance().isConnectedGardenBased()) {
                                Networking.addConnectedPoolToConnectedGarden(connectedPool, connectedGarden, new Runnable() {
                                    @Override
                                    public void run() {
                                        showBusy(false);
                                        device = null;
                                        Intent myIntent = new Intent(mThisActivity, StartSetupActivity.class);
                                        // NEW_TASK with CLEAR_TASK removes this screen and
                                        // everything behind it, so Back from the setup start
                                        // cannot return to the settings or login flow.
                                        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        myIntent.putExtra("fromInstallation", true);
                                        myIntent.putExtra("featureSteps", featureSteps);
                                        startActivity(myIntent);
                                        overridePendingTransition(R.anim.reverse_out, R.anim.reverse_in);
                                        finish();
                                    }
                                }, new Runnable() {
                                    @Override
                                    public void run() {
                                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                                    }
                                });
                            }
                            else {
                                // Not garden-based: setup starts as soon as the pool has been
                                // added.
                                showBusy(false);
                                device = null;
                                Intent myIntent = new Intent(mThisActivity, StartSetupActivity.class);
                                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                myIntent.putExtra("fromInstallation", true);
                                myIntent.putExtra("featureSteps", featureSteps);
                                startActivity(myIntent);
                                overridePendingTransition(R.anim.reverse_out, R.anim.reverse_in);
                                finish();
                            }
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                        }
                    });
                }
                else {
                    // The pool already has a remote identifier, so its fields are updated rather
                    // than added. The garden link and navigation that follow match the add branch.
                    showBusy(true);
                    Networking.updateConnectedPool(connectedPool, new Runnable() {
                        @Override
                        public void run() {
                            if (App.getInstance().isConnectedGardenBased()) {
                                Networking.addConnectedPoolToConnectedGarden(connectedPool, connectedGarden, new Runnable() {
                                    @Override
                                    public void run() {
                                        showBusy(false);
                                        device = null;
                                        Intent myIntent = new Intent(mThisActivity, StartSetupActivity.class);
                                        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        myIntent.putExtra("fromInstallation", true);
                                        myIntent.putExtra("featureSteps", featureSteps);
                                        startActivity(myIntent);
                                        overridePendingTransition(R.anim.reverse_out, R.anim.reverse_in);
                                        finish();
                                    }
                                }, new Runnable() {
                                    @Override
                                    public void run() {
                                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                                    }
                                });
                            }
                            else {
                                showBusy(false);
                                device = null;
                                Intent myIntent = new Intent(mThisActivity, StartSetupActivity.class);
                                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                myIntent.putExtra("fromInstallation", true);
                                myIntent.putExtra("featureSteps", featureSteps);
                                startActivity(myIntent);
                                overridePendingTransition(R.anim.reverse_out, R.anim.reverse_in);
                                finish();
                            }
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                        }
                    });
                }
            }
            else {
                // Outside the installation flow, a successful update simply closes the screen with
                // the reverse animation.
                showBusy(true);
                Networking.updateConnectedPool(connectedPool, new Runnable() {
                    @Override
                    public void run() {
                        showBusy(false);
                        overridePendingTransition(R.anim.reverse_out, R.anim.reverse_in);
                        finish();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                    }
                });
            }
        }
    }

    /**
     * True when any required field is still undefined: installation type, volume, filtering,
     * cover, water treatment, pH regulation, heating, or an unset location. The cyanuric acid rate
     * is not checked, which matches its row being marked optional. The || chain stops at the first
     * missing field.
     */
    private boolean checkErrors() {
        return connectedPool.getInstallationType().equals(ConnectedPool.InstallationType.Undefined) ||
                connectedPool.getVolume() == ConnectedPool.UNDEFINED_VOLUME ||
                connectedPool.getFilteringType().equals(ConnectedPool.FilteringType.Undefined) ||
                connectedPool.getCoverType().equals(ConnectedPool.CoverType.Undefined) ||
                connectedPool.getWaterTreatmentType().equals(ConnectedPool.WaterTreatmentType.Undefined) ||
                connectedPool.getpHRegulationMode().equals(ConnectedPool.PHRegulationMode.Undefined) ||
                connectedPool.getHeatingSystemType().equals(ConnectedPool.HeatingSystemType.Undefined) ||
                !connectedPool.isLocationSet();
    }

    /**
     * Rebinds the rows on each return to the screen, so changes made elsewhere, such as in
     * MapActivity, appear here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateUI();
    }

    /**
     * Runs the parent's refresh and then rebinds every row. The null check keeps a call made
     * before onCreate creates the adapter from failing.
     */
    @Override
    protected void updateUI() {
        super.updateUI();
        if (recyclerViewAdapter != null) {
            recyclerViewAdapter.update();
        }
    }

    /**
     * Decodes the pool object nested inside the message's customer object into connectedPool with
     * jsonIJCDecode. If either nested object is absent, nothing changes.
     */
    public void setWaterairCustomerData(JSONObject shortenedMessageObject) {
        JSONObject customerJson = shortenedMessageObject.optJSONObject("waterairCustomer");
        if (customerJson != null) {
            JSONObject poolJSON = customerJson.optJSONObject("pool");
            if (poolJSON != null) {
                connectedPool.jsonIJCDecode(poolJSON);
            }
        }
    }

    /**
     * Section with switch rows for the chlorine treatment assistant. Position 0 toggles the
     * assistant and position 1 shows and edits the last treatment date, both stored in the pool's
     * assistant JSON. index selects which group of rows the section binds; only index 0 has rows.
     */
    static class AssistantSection extends Section {
        String title;
        int index;
        PoolSettingsActivity activity;

        public AssistantSection(PoolSettingsActivity activity, String title, int index) {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.switch_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        /**
         * Reports the number of content rows the section contributes to the adapter.
         */
        @Override
        public int getContentItemsTotal() {
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new AssistantViewHolder(view);
        }

        /**
         * Binds row 0 (the assistant switch) and row 1 (the last treatment date) when index is 0.
         * Any other index leaves the holder as it is.
         */
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AssistantViewHolder itemHolder = (AssistantViewHolder) holder;
            switch (index) {
                case 0: {
                    switch (position) {
                        case 0: {
                            itemHolder.tvTitle.setText(activity.getString(R.string.treatmentAssistant));
                            itemHolder.tvInfo.setVisibility(View.GONE);
                            itemHolder.infoSwitch.setVisibility(View.VISIBLE);

                            // The old listener is removed before setChecked. A recycled holder
                            // would otherwise fire its previous listener and write isActive and
                            // the date back into the pool just because it was bound.
                            itemHolder.infoSwitch.setOnCheckedChangeListener(null);

                            // Reads isActive from the assistant JSON. When that JSON is absent,
                            // the pool gets a new object with isActive false, so rows and
                            // listeners that follow can always fetch a non-null object.
                            boolean isActive = false;
                            if (activity.connectedPool.getChlorineRegularTreatmentAssistantJson() != null) {
                                isActive = activity.connectedPool.getChlorineRegularTreatmentAssistantJson().optBoolean("isActive");
                            }
                            else {
                                try {
                                    JSONObject json = new JSONObject();
                                    json.put("isActive", false);
                                    activity.connectedPool.setChlorineRegularTreatmentAssistantJson(json);
                                } catch (JSONException e) { }
                            }

                            itemHolder.infoSwitch.setChecked(isActive);

                            // Each toggle stores the new state and resets lastTreatmentDate to
                            // local midnight of the current day. For example, switching on at
                            // 15:42 records that day at 00:00:00.000. The row then rebinds through
                            // updateUI.
                            itemHolder.infoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                    try {
                                        JSONObject json = activity.connectedPool.getChlorineRegularTreatmentAssistantJson();
                                        json.put("isActive", b);
                                        Calendar today = new GregorianCalendar();
                                        today.set(Calendar.HOUR_OF_DAY, 0);
                                        today.set(Calendar.MINUTE, 0);
                                        today.set(Calendar.SECOND, 0);
                                        today.set(Calendar.MILLISECOND, 0);
                                        json.put("lastTreatmentDate", WFBLUtils.getTimeRepresentation(today.getTimeInMillis()));
                                        activity.connectedPool.setChlorineRegularTreatmentAssistantJson(json);
                                        activity.updateUI();
                                    }
                                    catch (JSONException e) {}
                                }
                            });
                            break;
                        }
                        case 1: {
                            itemHolder.tvTitle.setText(activity.getString(R.string.latestTreatment));
                            // If a date is stored, it is converted to milliseconds by
                            // getDateMillis and shown in the locale's long date format.
                            if (!activity.connectedPool.getChlorineRegularTreatmentAssistantJson().optString("lastTreatmentDate", "").isEmpty()) {
                                Date lastDate = new Date(WFBLUtils.getDateMillis(activity.connectedPool.getChlorineRegularTreatmentAssistantJson().optString("lastTreatmentDate")));
                                itemHolder.tvInfo.setText(DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(lastDate));
                            }
                            else {
                                // With no stored date, local midnight of the current day is
                                // written into the JSON and displayed. From then on,
                                // onClickLatestTreatmentDate finds a date to start the picker
                                // from.
                                Calendar today = new GregorianCalendar();
                                today.set(Calendar.HOUR_OF_DAY, 0);
                                today.set(Calendar.MINUTE, 0);
                                today.set(Calendar.SECOND, 0);
                                today.set(Calendar.MILLISECOND, 0);
                                try {
                                    JSONObject json = activity.connectedPool.getChlorineRegularTreatmentAssistantJson();
                                    json.put("lastTreatmentDate", WFBLUtils.getTimeRepresentation(today.getTimeInMillis()));
                                    activity.connectedPool.setChlorineRegularTreatmentAssistantJson(json);
                                    Date lastDate = new Date(today.getTimeInMillis());
                                    itemHolder.tvInfo.setText(DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(lastDate));
                                } catch (JSONException e) { }


                            }

                            itemHolder.tvInfo.setVisibility(View.VISIBLE);
                            itemHolder.infoSwitch.setVisibility(View.GONE);
                            // This row shows text and no switch; clearing the listener keeps a
                            // recycled switch from writing to the pool.
                            itemHolder.infoSwitch.setOnCheckedChangeListener(null);

                            // Tapping the date row opens the date picker, preset to the stored
                            // date.
                            itemHolder.container.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    activity.onClickLatestTreatmentDate(itemHolder.tvInfo);
                                }
                            });

                            break;
                        }
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        /**
         * Header rows show the section title forced to capitals.
         */
        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new AssistantFooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            final AssistantFooterViewHolder footerHolder = (AssistantFooterViewHolder) holder;
        }

        /**
         * Every content row uses the same view type, 0.
         */
        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }


        class AssistantFooterViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public AssistantFooterViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tvTitle);
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tvTitle);
            }
        }

        /**
         * Holder for a switch row. The product and alert icons are hidden on creation, and the
         * click target is the view returned by getRootView.
         */
        class AssistantViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvInfo;
            private final View container;
            private final Switch infoSwitch;

            public AssistantViewHolder(View itemView) {
                super(itemView);
                ivProduct = itemView.findViewById(R.id.productImageView);
                ivAlert = itemView.findViewById(R.id.alertImageView);
                tvTitle = itemView.findViewById(R.id.titleTextView);
                infoSwitch = itemView.findViewById(R.id.infoSwitch);
                tvInfo = itemView.findViewById(R.id.infoTextView);

                ivProduct.setVisibility(View.GONE);
                ivAlert.setVisibility(View.GONE);

                container = itemView.getRootView();
            }
        }
    }

    /**
     * Section of text rows for the pool's fields. Each row shows the current value, shows a
     * required-field error once showErrors has been called, and opens the matching editor when
     * tapped.
     */
    static class CustomSection extends Section {
        /**
         * Set once by showErrors and never cleared. Before it is set, rows show no errors;
         * afterwards, each rebind sets or clears the error from the current value.
         */
        boolean showErrors = false;
        String title;
        int index;
        PoolSettingsActivity activity;

        public CustomSection(PoolSettingsActivity activity, String title, int index) {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.custom_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        /**
         * Index 0 has 8 rows, positions 0 to 7, when the app is garden-based, and 9 rows
         * otherwise. In the 9-row case, position 8 is the location row. Any other index has no
         * rows.
         */
        @Override
        public int getContentItemsTotal() {
            switch (index) {
                case 0: {
                    if (App.getInstance().isConnectedGardenBased()) {
                        return 8;
                    }
                    else {
                        return 9;
                    }
                }
                default: {
                    return 0;
                }
            }
        }

        public void showErrors() {
            showErrors = true;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new CustomViewHolder(view);
        }

        /**
         * Position decides the field: 0 type, 1 volume, 2 cyanuric acid, 3 filtering, 4 cover, 5
         * water treatment, 6 pH regulation, 7 heating, 8 location. An Undefined value is shown as
         * empty text, so a row with an error has no value text.
         */
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            final CustomViewHolder itemHolder = (CustomViewHolder) holder;
            switch (index) {
                case 0: {
                    switch (position) {
                        case 0: {
                            itemHolder.tvTitle.setText(activity.getString(R.string.type));
                            // Shows the enum's toString, or an empty string while the value is
                            // Undefined.
                            itemHolder.tvInfo.setText((activity.connectedPool.getInstallationType().equals(ConnectedPool.InstallationType.Undefined)?"":activity.connectedPool.getInstallationType().toString()));
                            if (showErrors) {
                                itemHolder.tvInfo.setError(activity.connectedPool.getInstallationType().equals(ConnectedPool.InstallationType.Undefined)?activity.getString(R.string.errorRequiredField):null);
                            }
                            itemHolder.container.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    activity.onClickInstallationType(itemHolder.tvInfo);
                                }
                            });
                            break;
                        }
                        case 1: {
                            itemHolder.tvTitle.setText(activity.getString(R.string.volume));
                            // A defined volume is shown with the unit, for example 45.0 becomes
                            // "45.0 " followed by the cubic-metre unit string. The undefined
                            // sentinel shows nothing.
                            itemHolder.tvInfo.setText(activity.connectedPool.getVolume()!=ConnectedPool.UNDEFINED_VOLUME?String.valueOf(activity.connectedPool.getVolume())+" "+activity.getString(R.string.compactCubicMeter):"");
                            if (showErrors) {
                                itemHolder.tvInfo.setError(activity.connectedPool.getVolume()==ConnectedPool.UNDEFINED_VOLUME?activity.getString(R.string.errorRequiredField):null);
                            }
                            itemHolder.container.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    activity.onClickVolume(itemHolder.tvInfo);
                                }
                            });
                            break;
                        }
                        case 2: {
                            itemHolder.tvTitle.setText(activity.getString(R.string.cyanuricAcidRate));
                            // The rate is optional: the undefined sentinel shows "(optional)" in
                            // brackets instead of a value.
                            itemHolder.tvInfo.setText(activity.connectedPool.getCyanuricAcidRate()!=ConnectedPool.UNDEFINED_CYANURIC_ACID_RATE?String.valueOf(activity.connectedPool.getCyanuricAcidRate())+" "+activity.getString(R.string.ppm):"("+activity.getString(R.string.optional)+")");
                            // The error is always cleared here because a recycled holder could
                            // still carry an error from a required field bound earlier.
                            itemHolder.tvInfo.setError(null);

                            itemHolder.container.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    activity.onClickCyanuricAcidRate(itemHolder.tvInfo);
                                }
                            });
                            break;
                        }
                        case 3: {
                            itemHolder.tvTitle.setText(activity.getString(R.string.filtering));
                            itemHolder.tvInfo.setText((activity.connectedPool.getFilteringType().equals(ConnectedPool.FilteringType.Undefined)?"":activity.connectedPool.getFilteringType().toString()));
                            if (showErrors) {
                                itemHolder.tvInfo.setError(activity.connectedPool.getFilteringType().equals(ConnectedPool.FilteringType.Undefined)?activity.getString(R.string.errorRequiredField):null);
                            }
                            itemHolder.container.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    activity.onClickFilteringType(itemHolder.tvInfo);
                                }
                            });
                            break;
                        }
                        case 4: {
                            itemHolder.tvTitle.setText(activity.getString(R.string.cover));
                            itemHolder.tvInfo.setText((activity.connectedPool.getCoverType().equals(ConnectedPool.CoverType.Undefined)?"":activity.connectedPool.getCoverType().toString()));
                            if (showErrors) {
                                itemHolder.tvInfo.setError(activity.connectedPool.getCoverType().equals(ConnectedPool.CoverType.Undefined)?activity.getString(R.string.errorRequiredField):null);
                            }
                            itemHolder.container.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    activity.onClickCoverType(itemHolder.tvInfo);
                                }
                            });
                            break;
                        }
                        case 5: {
                            itemHolder.tvTitle.setText(activity.getString(R.string.waterTreatment));
                            itemHolder.tvInfo.setText((activity.connectedPool.getWaterTreatmentType().equals(ConnectedPool.WaterTreatmentType.Undefined)?"":activity.connectedPool.getWaterTreatmentType().toString()));
                            if (showErrors) {
                                itemHolder.tvInfo.setError(activity.connectedPool.getWaterTreatmentType().equals(ConnectedPool.WaterTreatmentType.Undefined)?activity.getString(R.string.errorRequiredField):null);
                            }
                            itemHolder.container.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    activity.onClickWaterTreatmentType(itemHolder.tvInfo);
                                }
                            });
                            break;
                        }
                        case 6: {
                            itemHolder.tvTitle.setText(activity.getString(R.string.phRegulation));
                            itemHolder.tvInfo.setText((activity.connectedPool.getpHRegulationMode().equals(ConnectedPool.PHRegulationMode.Undefined)?"":activity.connectedPool.getpHRegulationMode().toString()));
                            if (showErrors) {
                                itemHolder.tvInfo.setError(activity.connectedPool.getpHRegulationMode().equals(ConnectedPool.PHRegulationMode.Undefined)?activity.getString(R.string.errorRequiredField):null);
                            }
                            itemHolder.container.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    activity.onClickPHRegulationMode(itemHolder.tvInfo);
                                }
                            });
                            break;
                        }
                        case 7: {
                            itemHolder.tvTitle.setText(activity.getString(R.string.heatingSystem));
                            itemHolder.tvInfo.setText((activity.connectedPool.getHeatingSystemType().equals(ConnectedPool.HeatingSystemType.Undefined)?"":activity.connectedPool.getHeatingSystemType().toString()));
                            if (showErrors) {
                                itemHolder.tvInfo.setError(activity.connectedPool.getHeatingSystemType().equals(ConnectedPool.HeatingSystemType.Undefined)?activity.getString(R.string.errorRequiredField):null);
                            }
                            itemHolder.container.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    activity.onClickHeatingSystemType(itemHolder.tvInfo);
                                }
                            });
                            break;
                        }
                        case 8: {
                            itemHolder.tvTitle.setText(activity.getString(R.string.location));
                            // Location has no value to print: the row shows the "set" string once
                            // the pool's location is set, or stays empty.
                            itemHolder.tvInfo.setText((activity.connectedPool.isLocationSet()?activity.getString(R.string.set):""));
                            if (showErrors) {
                                itemHolder.tvInfo.setError(!activity.connectedPool.isLocationSet()?activity.getString(R.string.errorRequiredField):null);
                            }
                            itemHolder.container.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    activity.onClickLocation(itemHolder.tvInfo);
                                }
                            });
                            break;
                        }
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            final FooterViewHolder footerHolder = (FooterViewHolder) holder;
        }

        /**
         * Every content row uses the same view type, 0.
         */
        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }


        class FooterViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public FooterViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tvTitle);
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tvTitle);
            }
        }

        /**
         * Holder for a text row. tvInfo is package-visible because the row's click handlers pass
         * it to the activity as the popup anchor. The icons start hidden.
         */
        class CustomViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            final TextView tvInfo;
            private final View container;

            public CustomViewHolder(View itemView) {
                super(itemView);
                ivProduct = itemView.findViewById(R.id.productImageView);
                ivAlert = itemView.findViewById(R.id.alertImageView);
                tvTitle = itemView.findViewById(R.id.titleTextView);
                tvInfo = itemView.findViewById(R.id.infoTextView);

                container = itemView.getRootView();

                ivProduct.setVisibility(View.GONE);
                ivAlert.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Adapter holding the single information section under key "0". It exposes showErrors and
     * update for the activity to call.
     */
    private class ConnectedPoolRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        private ConnectedPool connectedPool;

        public ConnectedPoolRecyclerViewAdapter(ConnectedPool connectedPool) {
            this.connectedPool = connectedPool;

            // The section is keyed "0" with index 0. showErrors looks sections up by the keys "0",
            // "1" and so on, so any new section must take the next consecutive number as its key.
            addSection(String.valueOf(0), new CustomSection(((PoolSettingsActivity) mThisActivity), getString(R.string.information),0));
        }

        /**
         * Walks the keys 0 to size-1, sets the error flag on each CustomSection, then rebinds so
         * the marks appear at once.
         */
        public void showErrors() {
            for (int i = 0; i < getSectionsMap().size(); ++i) {
                if (getSection(String.valueOf(i)) instanceof CustomSection) {
                    ((CustomSection) getSection(String.valueOf(i))).showErrors();
                }
            }
            update();
        }

        /**
         * Rebinds every row. The activity's recyclerViewAdapter field refers to this same adapter.
         */
        public void update() {
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds a popup anchored right of the row with one item per model. Item id i maps back to
     * availablePoolModels[i].
     */
    final void onClickPoolModel(View v)
    {
        PopupMenu popup = new PopupMenu(mThisActivity, v, Gravity.RIGHT);

        Menu m = popup.getMenu();
        for (int i = 0; i < availablePoolModels.length; i++) {
            m.add(i, i, i, availablePoolModels[i].toString());
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                ((PoolSettingsActivity) mThisActivity).connectedPool.setPoolModel(availablePoolModels[item.getItemId()]);
                updateUI();
                return false;
            }
        });

        popup.show();
    }

    /**
     * Item id and order both equal the array index. Picking the second entry (id 1) stores
     * Outdoor, then rebinds the rows. Returning false leaves the click unconsumed.
     */
    final void onClickInstallationType(View v) {
        PopupMenu popup = new PopupMenu(mThisActivity, v, Gravity.RIGHT);

        Menu m = popup.getMenu();
        for (int i = 0; i < availableInstallationTypes.length; i++) {
            m.add(i, i, i, availableInstallationTypes[i].toString());
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                ((PoolSettingsActivity) mThisActivity).connectedPool.setInstallationType(availableInstallationTypes[item.getItemId()]);
                updateUI();
                return false;
            }
        });

        popup.show();
    }

    /**
     * Opens a decimal-number dialog for the volume. A defined volume is prefilled, for example
     * "45.0", with the cursor at the end, while the undefined sentinel leaves the field empty.
     * Both buttons hide the keyboard before dismissing.
     */
    final void onClickVolume(View v) {
        final EditText value;

        LayoutInflater factory = mThisActivity.getLayoutInflater();
        final View view = factory.inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity) , false);
        value = view.findViewById(R.id.editText);

        final float oldValue = ((PoolSettingsActivity) mThisActivity).connectedPool.getVolume();
        if (oldValue != ConnectedPool.UNDEFINED_VOLUME) {
            value.setText(String.valueOf(oldValue));
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(mThisActivity);

        alert.setTitle(getString(R.string.volume)+" ("+ getString(R.string.compactCubicMeter)+")");

        value.setFocusable(true);
        value.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        alert.setView(view);

        value.setSelection(value.length());

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(value.getWindowToken(), 0);
                dialog.dismiss();
            }
        });

        alert.setPositiveButton(R.string.validate, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(value.getWindowToken(), 0);
                dialog.dismiss();
                // Text that fails to parse, including empty text, leaves temp at the undefined
                // sentinel. Clearing the field therefore sets the volume back to undefined, which
                // checkErrors treats as missing.
                float temp = ConnectedPool.UNDEFINED_VOLUME;
                try {
                    temp = Float.parseFloat(value.getText().toString());
                } catch (Exception e) {

                }
                // Only a changed value is stored. Typing "45" when 45.0 is stored parses to 45.0,
                // equals oldValue, and nothing is written or rebound.
                if (temp != oldValue) {
                    ((PoolSettingsActivity) mThisActivity).connectedPool.setVolume(temp);
                    updateUI();
                }
            }
        });

        // The dialog is shown before the buttons are fetched and recoloured, because AlertDialog
        // creates its buttons during show().
        AlertDialog dlg = alert.show();
        final Window window = dlg.getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        Button cancelButton = (dlg).getButton(DialogInterface.BUTTON_NEGATIVE);
        cancelButton.setTextColor(ContextCompat.getColor(this, R.color.primary));
        Button okButton = (dlg).getButton(DialogInterface.BUTTON_POSITIVE);
        okButton.setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    /**
     * Same flow as the volume dialog, applied to the optional cyanuric acid rate. An empty or
     * unparsable entry stores the undefined sentinel, which the row shows as "(optional)".
     */
    final void onClickCyanuricAcidRate(View v) {
        final EditText value;

        LayoutInflater factory = mThisActivity.getLayoutInflater();
        final View view = factory.inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity) , false);
        value = view.findViewById(R.id.editText);

        final float oldValue = ((PoolSettingsActivity) mThisActivity).connectedPool.getCyanuricAcidRate();
        if (oldValue != ConnectedPool.UNDEFINED_CYANURIC_ACID_RATE) {
            value.setText(String.valueOf(oldValue));
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(mThisActivity);

        alert.setTitle(getString(R.string.cyanuricAcidRate)+" ("+ getString(R.string.ppm)+")");

        value.setFocusable(true);
        value.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        alert.setView(view);

        value.setSelection(value.length());

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(value.getWindowToken(), 0);
                dialog.dismiss();
            }
        });

        alert.setPositiveButton(R.string.validate, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(value.getWindowToken(), 0);
                dialog.dismiss();
                float temp = ConnectedPool.UNDEFINED_CYANURIC_ACID_RATE;
                try {
                    temp = Float.parseFloat(value.getText().toString());
                } catch (Exception e) {

                }
                // Writes and rebinds only when the parsed value differs from the one shown when
                // the dialog opened.
                if (temp != oldValue) {
                    ((PoolSettingsActivity) mThisActivity).connectedPool.setCyanuricAcidRate(temp);
                    updateUI();
                }
            }
        });

        AlertDialog dlg = alert.show();
        final Window window = dlg.getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        Button cancelButton = (dlg).getButton(DialogInterface.BUTTON_NEGATIVE);
        cancelButton.setTextColor(ContextCompat.getColor(this, R.color.primary));
        Button okButton = (dlg).getButton(DialogInterface.BUTTON_POSITIVE);
        okButton.setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    /**
     * Popup of filtering types; the chosen item id indexes availableFilteringTypes, so choosing id
     * 5 stores Other.
     */
    final void onClickFilteringType(View v) {
        PopupMenu popup = new PopupMenu(mThisActivity, v, Gravity.RIGHT);

        Menu m = popup.getMenu();
        for (int i = 0; i < availableFilteringTypes.length; i++) {
            m.add(i, i, i, availableFilteringTypes[i].toString());
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                ((PoolSettingsActivity) mThisActivity).connectedPool.setFilteringType(availableFilteringTypes[item.getItemId()]);
                updateUI();
                return false;
            }
        });

        popup.show();
    }

    /**
     * Popup of cover types. Id 0 is None, an explicit choice that passes checkErrors, unlike
     * Undefined.
     */
    final void onClickCoverType(View v) {
        PopupMenu popup = new PopupMenu(mThisActivity, v, Gravity.RIGHT);

        Menu m = popup.getMenu();
        for (int i = 0; i < availableCoverTypes.length; i++) {
            m.add(i, i, i, availableCoverTypes[i].toString());
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                ((PoolSettingsActivity) mThisActivity).connectedPool.setCoverType(availableCoverTypes[item.getItemId()]);
                updateUI();
                return false;
            }
        });

        popup.show();
    }

    /**
     * Popup of water treatment types; item id i stores availableWaterTreatmentTypes[i], for
     * example id 4 gives Electrolysis.
     */
    final void onClickWaterTreatmentType(View v) {
        PopupMenu popup = new PopupMenu(mThisActivity, v, Gravity.RIGHT);

        Menu m = popup.getMenu();
        for (int i = 0; i < availableWaterTreatmentTypes.length; i++) {
            m.add(i, i, i, availableWaterTreatmentTypes[i].toString());
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                ((PoolSettingsActivity) mThisActivity).connectedPool.setWaterTreatmentType(availableWaterTreatmentTypes[item.getItemId()]);
                updateUI();
                return false;
            }
        });

        popup.show();
    }

    /**
     * Popup with the two pH regulation modes. Id 0 is Manual and id 1 is Automatic.
     */
    final void onClickPHRegulationMode(View v) {
        PopupMenu popup = new PopupMenu(mThisActivity, v, Gravity.RIGHT);

        Menu m = popup.getMenu();
        for (int i = 0; i < availablePHRegulationModes.length; i++) {
            m.add(i, i, i, availablePHRegulationModes[i].toString());
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                ((PoolSettingsActivity) mThisActivity).connectedPool.setpHRegulationMode(availablePHRegulationModes[item.getItemId()]);
                updateUI();
                return false;
            }
        });

        popup.show();
    }

    /**
     * Popup of heating systems. Id 0 is None, which counts as a valid answer in checkErrors.
     */
    final void onClickHeatingSystemType(View v) {
        PopupMenu popup = new PopupMenu(mThisActivity, v, Gravity.RIGHT);

        Menu m = popup.getMenu();
        for (int i = 0; i < availableHeatingSystemTypes.length; i++) {
            m.add(i, i, i, availableHeatingSystemTypes[i].toString());
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                ((PoolSettingsActivity) mThisActivity).connectedPool.setHeatingSystemType(availableHeatingSystemTypes[item.getItemId()]);
                updateUI();
                return false;
            }
        });

        popup.show();
    }

    /**
     * Clears device and opens MapActivity, passing on the flow flag and feature steps. When the
     * user comes back, onResume rebinds the location row.
     */
    final void onClickLocation(View view) {
        device = null;

        Intent myIntent = new Intent(mThisActivity, MapActivity.class);
        myIntent.putExtra("fromInstallation", fromInstallation);
        myIntent.putExtra("featureSteps", featureSteps);

        startActivity(myIntent);
        mThisActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Opens a date picker preset from the stored lastTreatmentDate. The date row's binding has
     * already written a date when it was empty, so one exists by the time the row can be tapped.
     */
    private void onClickLatestTreatmentDate(View v) {
        final GregorianCalendar date = new GregorianCalendar();
        date.setTime(new Date(WFBLUtils.getDateMillis(connectedPool.getChlorineRegularTreatmentAssistantJson().optString("lastTreatmentDate"))));
        DatePickerDialog dialog;
        dialog = new DatePickerDialog(mThisActivity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker picker, int year, int monthOfYear, int dayOfMonth) {
                try {
                    date.set(Calendar.YEAR, year);
                    date.set(Calendar.MONTH, monthOfYear);
                    date.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    JSONObject json = connectedPool.getChlorineRegularTreatmentAssistantJson();
                    json.put("lastTreatmentDate", WFBLUtils.getTimeRepresentation(date.getTimeInMillis()));
                    updateUI();
                }
                catch (Exception e) {}
            }
        }, date.get(Calendar.YEAR), date.get(Calendar.MONTH),
                date.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }


    /**
     * Back in the installation flow, with a pool the server does not know yet and no garden,
     * clears the stored token and user JSON, opens LoginActivity and closes this screen. In every
     * other case, Back behaves as usual.
     */
    @Override
    public void onBackPressed() {
        if (fromInstallation && connectedPool.getRemoteIdentifier().isEmpty() && connectedGarden == null) {
            App.getInstance().setUserToken("");
            App.getInstance().setUserJSON(new JSONObject());
            startActivity(new Intent(mThisActivity, LoginActivity.class));
            overridePendingTransition(R.anim.reverse_out, R.anim.reverse_in);
            finish();
        }
        else {
            super.onBackPressed();
        }
    }
}
