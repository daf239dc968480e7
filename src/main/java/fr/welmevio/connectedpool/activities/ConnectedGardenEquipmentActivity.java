/*
 * Lists the user's connected equipment in four sections on a SectionedRecyclerViewAdapter: relay,
 * watering, pool and lighting. onCreate sets up the toolbar, the header and the list, and every
 * onResume refreshes the list through updateUI. The refresh shows all sections only when the
 * inherited connectedGarden field is set. Each EquipmentSection reads connectedGarden and
 * connectedPool from the activity on every count and bind, so a refresh picks up devices added or
 * removed on other screens. A row either shows an installed device, whose tap opens
 * ControllerInformationActivity with its serial number, or offers to add one, mostly by starting
 * HelpBlActivity for a result with the device types it accepts.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Owns the list and its adapter; the sections reach back into this activity for the garden and
 * pool data and to start the follow-up screens.
 */
public class ConnectedGardenEquipmentActivity extends WFBLActivity {
    /**
     * Built in onCreate. updateUI skips the refresh while it is still null, and the divider
     * decoration asks it for each row's item view type.
     */
    private ConnectedGardenEquipmentRecyclerViewAdapter recyclerViewAdapter;
    private RecyclerView recyclerView;
    private CurvesView curvesView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connected_garden_equipment_activity);

        // The layout's toolbar becomes the action bar, and getSupportActionBar is checked for null
        // before the up arrow and home icon are turned on.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }


        // The up arrow goes through onBackPressed, so it leaves the screen the same way the system
        // back key does.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        curvesView = (CurvesView) findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);

        // mEnteteTextView is not declared in this class, so it is an inherited field; here it gets
        // the fixed my-equipment title.
        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.myEquipment));


        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // mThisActivity must refer to this activity for the cast to succeed. The adapter hands
        // that instance to every section, which reads its garden and pool fields and starts
        // activities from it.
        recyclerViewAdapter = new ConnectedGardenEquipmentRecyclerViewAdapter((ConnectedGardenEquipmentActivity) mThisActivity);
        recyclerView.setAdapter(recyclerViewAdapter);

        // A LinearLayoutManager built with only a context lays rows out vertically, and the
        // divider below copies its orientation so the lines fall between rows.
        LinearLayoutManager layoutManager = new LinearLayoutManager(mThisActivity);
        recyclerView.setLayoutManager(layoutManager);

        // Subclassing DividerItemDecoration lets chosen rows skip the divider space while every
        // other row keeps the default inset.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mThisActivity, ((LinearLayoutManager) recyclerView.getLayoutManager()).getOrientation()) {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // no divider offset for section item view type 1
                if (recyclerViewAdapter.getSectionItemViewType(parent.getChildAdapterPosition(view)) == 1) {
                    // Returning before super leaves outRect at zero, so no gap for a divider is
                    // reserved around this row.
                    return;
                }

                super.getItemOffsets(outRect, view, parent, state);
            }
        };
        // The decoration is added after the adapter and layout manager are set, because
        // getItemOffsets queries both for each child.
        recyclerView.addItemDecoration(dividerItemDecoration);
    }


    /**
     * Runs on every return to this screen, for example after HelpBlActivity, PoolSettingsActivity
     * or ControllerInformationActivity closes, so row counts and contents are rebuilt from the
     * current data.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateUI();

        // The inherited device field is cleared only after the list has been refreshed.
        device = null;
    }

    @Override
    protected void updateUI() {
        // The superclass work runs first, then the adapter refresh; the null check covers a call
        // made before onCreate has built the adapter.
        super.updateUI();
        if (recyclerViewAdapter != null) {
            recyclerViewAdapter.update();
        }
    }

    /**
     * One section per equipment category, chosen by index: 0 relay, 1 watering, 2 pool, 3
     * lighting; any other index gives no rows. The class is static, so it reaches the screen only
     * through its activity field. It keeps no device data of its own, so every count and bind
     * reflects the activity's connectedGarden and connectedPool at that moment.
     */
    static class EquipmentSection extends Section {
        String title;
        ConnectedGardenEquipmentActivity activity;
        /**
         * Selects the switch branch both in getContentItemsTotal and in onBindItemViewHolder, so
         * the two switches must agree on what each value means.
         */
        int index;

        public EquipmentSection(ConnectedGardenEquipmentActivity activity, String title, int index) {
            // The three layouts are this section's header, footer and content rows;
            // HeaderViewHolder and EquipmentViewHolder bind the header and the content rows.
            super(R.layout.custom_header,
                    R.layout.custom_footer,
                    R.layout.account_custom_listitem);

            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        /**
         * Returns the number of content rows to bind. Example: a garden with two watering products
         * gives 3 rows. Positions 0 and 1 are the products and position 2 is the add button, and
         * the same size test in onBindItemViewHolder sends position 2 to the add branch.
         */
        @Override
        public int getContentItemsTotal() {
            // With no garden every section is empty, so the bind code, which dereferences
            // connectedGarden in the relay, watering and lighting branches, is never reached.
            if (activity.connectedGarden == null) {
                return 0;
            }

            switch (index) {
                // The relay section always has exactly one row, showing either the installed relay
                // or the add-relay button.
                case 0: //relay
                    return 1;

                case 1: //watering
                    return activity.connectedGarden.getWateringProducts().size() + 1;//plus one for the add watering product button

                case 2: //pool
                    if (activity.connectedPool == null) {
                        // Without a pool the single row is position 0, which the bind code turns
                        // into the configure-a-pool entry.
                        return 1;
                    } else {
                        // With a pool there are six fixed rows, bound by position: 0 analyzer, 1
                        // pool command, 2 electrolyzer, 3 pressure analyzer, 4 LRPBLT, 5 robot.
                        return 6;
                    }

                // As for watering, the extra row at position equal to the product count is the
                // add-equipment button.
                case 3: //lighting
                    return activity.connectedGarden.getLightingProducts().size() + 1;

                // An unknown index shows an empty section, and onBindItemViewHolder has no branch
                // for it either.
                default:
                    return 0;
            }
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

            // Shows the title passed at construction, for example the pool string for section 2.
            headerHolder.tvTitle.setText(title);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new EquipmentViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            EquipmentViewHolder viewHolder = (EquipmentViewHolder) holder;
            // A new list on each bind, captured by this row's add listeners, which append their
            // accepted types at tap time and send the list to the next screen.
            final ArrayList<Integer> types = new ArrayList<>();

            // Reset first because the pool add rows may disable the view; a branch that never
            // calls setEnabled leaves the row enabled.
            viewHolder.itemView.setEnabled(true);
            viewHolder.tvTitle.setAlpha(1);

            switch (index) {
                case 0: //relay
                    // Row 0 shows the relay when connectedGarden has one and otherwise turns into
                    // the add-relay button.
                    if (activity.connectedGarden.getRelayProduct() != null) {
                        viewHolder.ivProduct.setImageResource(R.drawable.gateway_picto);
                        // mutate gives this view its own drawable state, so the primary-color tint
                        // does not carry over to other views that show the same resource.
                        viewHolder.ivProduct.getDrawable().mutate();
                        viewHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.primary), PorterDuff.Mode.SRC_ATOP);

                        viewHolder.tvTitle.setText(R.string.myRelay);
                        viewHolder.ivProduct.setVisibility(View.VISIBLE);
                        viewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));
                        viewHolder.tvTitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

                        // The relay is fetched again when tapped, so the serial number sent is the
                        // one current at tap time.
                        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(activity, ControllerInformationActivity.class);
                                intent.putExtra("deviceSerialNumber", activity.connectedGarden.getRelayProduct().manufacturerData.getSN());
                                activity.startActivity(intent);
                                activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                            }
                        });
                    } else {
                        // Clears any picture left by a device row that this holder showed before.
                        viewHolder.ivProduct.setImageDrawable(null);

                        viewHolder.tvTitle.setText(R.string.addARelay);
                        // With the image gone, the centered title in the primary color is the only
                        // thing that marks this as an add button.
                        viewHolder.ivProduct.setVisibility(View.GONE);
                        viewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary));
                        viewHolder.tvTitle.setGravity(Gravity.CENTER);

                        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Adding a relay sends its own list of types 6, 16 and 19, built
                                // at tap time, and uses request code 4846 like most other add
                                // rows.
                                Intent intent = new Intent(activity, HelpBlActivity.class);
                                ArrayList<Integer> relayTypes = new ArrayList<>();
                                relayTypes.addAll(Arrays.asList(6, 16, 19));

                                intent.putIntegerArrayListExtra("fr.welmevio.connectedpool.types", relayTypes);
                                activity.startActivityForResult(intent, 4846);
                                activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                            }
                        });
                    }
                    break;

                case 1: //watering
                    // Positions below the product count are devices; the position equal to the
                    // count is the add row. Example: with one product, position 0 shows it and
                    // position 1 is the add button.
                    if (position < activity.connectedGarden.getWateringProducts().size()) {
                        // The product is resolved through DataManager's device cache at bind time,
                        // and because it is final the listener below reads that same Product.
                        final Product product = DataManager.getInstance().getDeviceCache(activity.connectedGarden.getWateringProducts().get(position));
                        viewHolder.ivProduct.setImageDrawable(product.getPhoto(true));
                        viewHolder.tvTitle.setText(product.generalData.getName());
                        // Device rows show the product photo and the product's own name in black,
                        // left-aligned, unlike the centered add rows.
                        viewHolder.ivProduct.setVisibility(View.VISIBLE);
                        viewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));
                        viewHolder.tvTitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

                        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(activity, ControllerInformationActivity.class);
                                intent.putExtra("deviceSerialNumber", product.manufacturerData.getSN());
                                activity.startActivity(intent);
                                activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                            }
                        });
                    } else {
                        viewHolder.ivProduct.setImageDrawable(null);

                        viewHolder.tvTitle.setText(R.string.addAnEquipment);
                        viewHolder.ivProduct.setVisibility(View.GONE);
                        viewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary));
                        viewHolder.tvTitle.setGravity(Gravity.CENTER);

                        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(activity, HelpBlActivity.class);
                                // Appends every watering type known to Product to this row's list
                                // when the button is tapped.
                                types.addAll(Product.getWateringTypes());

                                intent.putIntegerArrayListExtra("fr.welmevio.connectedpool.types", types);
                                activity.startActivityForResult(intent, 4846);
                                activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                            }
                        });
                    }
                    break;

                case 2: //pool
                    // Stretches the title to fill the row, as the EquipmentViewHolder constructor
                    // already does.
                    viewHolder.tvTitle.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT));

                    // Rows 1 to 5 exist only when connectedPool is non-null, because the count is
                    // 1 otherwise. Only row 0 checks it for null.
                    switch (position) {
                        case 1: //MPC
                            // Row 1 counts as an installed pool command only when the controller's
                            // type is 21, 151 or 48; a controller of any other type shows the add
                            // row instead.
                            if (activity.connectedPool.getPoolController() != null && (activity.connectedPool.getPoolController().manufacturerData.getType() == 21 || activity.connectedPool.getPoolController().manufacturerData.getType() == 151 || activity.connectedPool.getPoolController().manufacturerData.getType() == 48)) {
                                viewHolder.ivProduct.setImageResource(R.drawable.mpc_picto);
                                viewHolder.ivProduct.getDrawable().mutate();
                                viewHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.primary), PorterDuff.Mode.SRC_ATOP);

                                // Installed rows share one pattern: a tinted pictogram, a fixed
                                // label and a tap that opens ControllerInformationActivity with
                                // the controller's serial number.
                                viewHolder.tvTitle.setText(R.string.myPoolCommand);
                                viewHolder.ivProduct.setVisibility(View.VISIBLE);
                                viewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));
                                viewHolder.tvTitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

                                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(activity, ControllerInformationActivity.class);
                                        intent.putExtra("deviceSerialNumber", activity.connectedPool.getPoolController().manufacturerData.getSN());
                                        activity.startActivity(intent);
                                        activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                    }
                                });
                            } else {
                                viewHolder.ivProduct.setImageDrawable(null);

                                viewHolder.tvTitle.setText(R.string.addAPoolCommand);
                                // The add row is enabled and drawn in the primary color only when
                                // connectedPool accepts those three types. Otherwise it is gray,
                                // and a disabled view does not deliver taps to its click listener.
                                viewHolder.itemView.setEnabled(activity.connectedPool.canAddDeviceOfTypes(new ArrayList<>(Arrays.asList(21, 151, 48))));
                                viewHolder.ivProduct.setVisibility(View.GONE);
                                viewHolder.tvTitle.setTextColor(activity.connectedPool.canAddDeviceOfTypes(new ArrayList<>(Arrays.asList(21, 151, 48))) ? ContextCompat.getColor(activity, R.color.primary) : ContextCompat.getColor(activity, android.R.color.darker_gray));
                                viewHolder.tvTitle.setGravity(Gravity.CENTER);

                                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(activity, HelpBlActivity.class);
                                        // Sends all three pool command types, without checking
                                        // each one as the analyzer row does.
                                        types.addAll(Arrays.asList(21, 151, 48));

                                        intent.putIntegerArrayListExtra("fr.welmevio.connectedpool.types", types);
                                        activity.startActivityForResult(intent, 4846);
                                        activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                    }
                                });
                            }
                            break;

                        case 0: //analyzer
                            // A new list on each bind, final so the listeners can read it. It
                            // serves both to test the installed sensor and to choose which types
                            // may be added.
                            final ArrayList<Integer> analyzerTypes = new ArrayList<>();
                            analyzerTypes.add(148);
                            analyzerTypes.add(25);
                            analyzerTypes.add(47);

                            // With no pool the row offers to configure one: PoolSettingsActivity
                            // opens in installation mode with a single pool feature step. It is
                            // started without a result, so the list is rebuilt by onResume when
                            // the user comes back.
                            if (activity.connectedPool == null) {
                                viewHolder.ivProduct.setImageDrawable(null);

                                viewHolder.tvTitle.setText(R.string.configureAConnectedPool);
                                viewHolder.ivProduct.setVisibility(View.GONE);
                                viewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary));
                                viewHolder.tvTitle.setGravity(Gravity.CENTER);

                                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(activity, PoolSettingsActivity.class);
                                        intent.putExtra("fromInstallation", true);
                                        ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps = new ArrayList<>();
                                        featureSteps.add(ConnectedGardenOnboardingActivity.FeatureStep.pool);
                                        // The step list is an ArrayList of FeatureStep values;
                                        // with the Serializable overload of putExtra the receiver
                                        // must read it back as the same type.
                                        intent.putExtra("featureSteps", featureSteps);

                                        activity.startActivity(intent);
                                        activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                    }
                                });
                            } else if (activity.connectedPool.getPoolSensor() != null && analyzerTypes.contains(activity.connectedPool.getPoolSensor().manufacturerData.getType())) {
                                viewHolder.ivProduct.setImageResource(R.drawable.float_picto);
                                viewHolder.ivProduct.getDrawable().mutate();
                                viewHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.primary), PorterDuff.Mode.SRC_ATOP);

                                viewHolder.tvTitle.setText(R.string.myAnalyzer);
                                viewHolder.ivProduct.setVisibility(View.VISIBLE);
                                viewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));
                                viewHolder.tvTitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

                                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(activity, ControllerInformationActivity.class);
                                        intent.putExtra("deviceSerialNumber", activity.connectedPool.getPoolSensor().manufacturerData.getSN());
                                        activity.startActivity(intent);
                                        activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                    }
                                });
                            } else {
                                // The same list drives both enabled state and title color here, so
                                // the row is gray exactly when connectedPool accepts none of the
                                // analyzer types in the way canAddDeviceOfTypes tests them.
                                viewHolder.itemView.setEnabled(activity.connectedPool.canAddDeviceOfTypes(analyzerTypes));
                                viewHolder.ivProduct.setImageDrawable(null);

                                viewHolder.tvTitle.setText(R.string.addAnAnalyzer);
                                viewHolder.ivProduct.setVisibility(View.GONE);
                                viewHolder.tvTitle.setTextColor(activity.connectedPool.canAddDeviceOfTypes(analyzerTypes) ? ContextCompat.getColor(activity, R.color.primary) : ContextCompat.getColor(activity, android.R.color.darker_gray));
                                viewHolder.tvTitle.setGravity(Gravity.CENTER);

                                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(activity, HelpBlActivity.class);

                                        // At tap time only the types connectedPool still accepts
                                        // one by one are sent. Example: if canAddDeviceOfType is
                                        // true for 25 alone, HelpBlActivity receives the list
                                        // [25].
                                        for (Integer type : analyzerTypes) {
                                            if (activity.connectedPool.canAddDeviceOfType(type)) {
                                                types.add(type);
                                            }
                                        }

                                        intent.putIntegerArrayListExtra("fr.welmevio.connectedpool.types", types);
                                        activity.startActivityForResult(intent, 4846);
                                        activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                    }
                                });
                            }
                            break;

                        case 3: //pressure analyzer
                            // Any non-null pressure analyzer fills this row; unlike the analyzer
                            // and LRPBLT rows, its type is not checked.
                            if (activity.connectedPool.getPressureAnalyzer() != null) {
                                viewHolder.ivProduct.setImageResource(R.drawable.pressure_sensor_picto);
                                viewHolder.ivProduct.getDrawable().mutate();
                                viewHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.primary), PorterDuff.Mode.SRC_ATOP);

                                viewHolder.tvTitle.setText(R.string.myPressureAnalyzer);
                                viewHolder.ivProduct.setVisibility(View.VISIBLE);
                                viewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));
                                viewHolder.tvTitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

                                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(activity, ControllerInformationActivity.class);
                                        intent.putExtra("deviceSerialNumber", activity.connectedPool.getPressureAnalyzer().manufacturerData.getSN());
                                        activity.startActivity(intent);
                                        activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                    }
                                });
                            } else {
                                viewHolder.ivProduct.setImageDrawable(null);

                                // The add row is enabled for types 29 and 30 only if connectedPool
                                // accepts them, and the title color follows the same test.
                                viewHolder.itemView.setEnabled(activity.connectedPool.canAddDeviceOfTypes(new ArrayList<>(Arrays.asList(29, 30))));
                                viewHolder.tvTitle.setText(R.string.addPressureAnalyzer);
                                viewHolder.ivProduct.setVisibility(View.GONE);
                                viewHolder.tvTitle.setTextColor(activity.connectedPool.canAddDeviceOfTypes(new ArrayList<>(Arrays.asList(29, 30))) ? ContextCompat.getColor(activity, R.color.primary) : ContextCompat.getColor(activity, android.R.color.darker_gray));
                                viewHolder.tvTitle.setGravity(Gravity.CENTER);

                                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(activity, HelpBlActivity.class);
                                        // Both pressure types are appended at tap time without a
                                        // per-type check.
                                        types.addAll(Arrays.asList(29, 30));
                                        intent.putIntegerArrayListExtra("fr.welmevio.connectedpool.types", types);

                                        activity.startActivityForResult(intent, 4846);
                                        activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                    }
                                });
                            }
                            break;

                        case 2: //electrolyzer
                            // The electrolyzer shows as installed only when all of these hold: the
                            // controller is a pool command of type 21, 151 or 48, it lists at
                            // least one IPX module, and DataManager finds a device for the first
                            // module. The size test comes before get(0), so an empty module list
                            // never reaches the lookup.
                            if (activity.connectedPool.getPoolController() != null && (activity.connectedPool.getPoolController().manufacturerData.getType() == 21 || activity.connectedPool.getPoolController().manufacturerData.getType() == 151 || activity.connectedPool.getPoolController().manufacturerData.getType() == 48) &&
                                    activity.connectedPool.getPoolController().ipxData.getIpxModules().size() > 0 &&
                                    DataManager.getInstance().getDevice(activity.connectedPool.getPoolController().ipxData.getIpxModules().get(0)) != null) {

                                viewHolder.tvTitle.setText(R.string.myElectrolyzer);
                                viewHolder.ivProduct.setImageResource(R.drawable.picto_electrolyseur);
                                viewHolder.ivProduct.getDrawable().mutate();
                                viewHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                                viewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));
                                viewHolder.ivProduct.setVisibility(View.VISIBLE);
                                viewHolder.tvTitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

                                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(activity, ControllerInformationActivity.class);
                                        // The extra carries the first IPX module entry itself
                                        // rather than the controller's serial number.
                                        intent.putExtra("deviceSerialNumber", activity.connectedPool.getPoolController().ipxData.getIpxModules().get(0));
                                        activity.startActivity(intent);
                                        activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                    }
                                });
                            } else {
                                viewHolder.ivProduct.setImageDrawable(null);

                                viewHolder.tvTitle.setText(R.string.addAnIpxDevice);
                                // Adding an IPX device needs a gateway, a pool command controller
                                // of type 21, 151 or 48, and a Bluetooth link to that controller:
                                // a Bluetooth device is present and isByBluetooth is true. The
                                // title color repeats the same test, so it must stay in step with
                                // this line.
                                viewHolder.itemView.setEnabled(activity.connectedPool.getGateway() != null && activity.connectedPool.getPoolController() != null && (activity.connectedPool.getPoolController().manufacturerData.getType() == 21 || activity.connectedPool.getPoolController().manufacturerData.getType() == 151 || activity.connectedPool.getPoolController().manufacturerData.getType() == 48) && activity.connectedPool.getPoolController().communicationData.getBluetoothDevice() != null && activity.connectedPool.getPoolController().communicationData.isByBluetooth());

                                viewHolder.ivProduct.setVisibility(View.GONE);
                                viewHolder.tvTitle.setTextColor(activity.connectedPool.getGateway() != null && activity.connectedPool.getPoolController() != null && (activity.connectedPool.getPoolController().manufacturerData.getType() == 21 || activity.connectedPool.getPoolController().manufacturerData.getType() == 151 || activity.connectedPool.getPoolController().manufacturerData.getType() == 48) && activity.connectedPool.getPoolController().communicationData.getBluetoothDevice() != null && activity.connectedPool.getPoolController().communicationData.isByBluetooth() ? ContextCompat.getColor(activity, R.color.primary) : ContextCompat.getColor(activity, android.R.color.darker_gray));
                                viewHolder.tvTitle.setGravity(Gravity.CENTER);

                                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // This add flow scans a code with BarcodeCaptureActivity,
                                        // passes the controller's serial number and uses request
                                        // code HELP_QR_ACTIVITY rather than 4846.
                                        Intent intent = new Intent(activity, BarcodeCaptureActivity.class);
                                        intent.putExtra("deviceSerialNumber", activity.connectedPool.getPoolController().manufacturerData.getSN());

                                        activity.startActivityForResult(intent, BarcodeCaptureActivity.HELP_QR_ACTIVITY);
                                        activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                    }
                                });
                            }
                            break;

                        case 4: //LRPBLT
                            // Row 4 shows the pool sensor only when its type is 33; otherwise it
                            // offers to add a type 33 device, enabled and colored by
                            // canAddDeviceOfTypes.
                            if (activity.connectedPool.getPoolSensor() != null && activity.connectedPool.getPoolSensor().manufacturerData.getType() == 33) {
                                viewHolder.ivProduct.setImageResource(R.drawable.picto_pool_box);
                                viewHolder.ivProduct.getDrawable().mutate();
                                viewHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.primary), PorterDuff.Mode.SRC_ATOP);

                                viewHolder.tvTitle.setText(R.string.myLRPBLT);
                                viewHolder.ivProduct.setVisibility(View.VISIBLE);
                                viewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));
                                viewHolder.tvTitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

                                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(activity, ControllerInformationActivity.class);
                                        intent.putExtra("deviceSerialNumber", activity.connectedPool.getPoolSensor().manufacturerData.getSN());
                                        activity.startActivity(intent);
                                        activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                    }
                                });
                            } else {
                                viewHolder.itemView.setEnabled(activity.connectedPool.canAddDeviceOfTypes(new ArrayList<>(Arrays.asList(33))));
                                viewHolder.ivProduct.setImageDrawable(null);

                                viewHolder.tvTitle.setText(R.string.addALRPBLT);
                                viewHolder.ivProduct.setVisibility(View.GONE);
                                viewHolder.tvTitle.setTextColor(activity.connectedPool.canAddDeviceOfTypes(new ArrayList<>(Arrays.asList(33))) ? ContextCompat.getColor(activity, R.color.primary) : ContextCompat.getColor(activity, android.R.color.darker_gray));
                                viewHolder.tvTitle.setGravity(Gravity.CENTER);

                                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(activity, HelpBlActivity.class);
                                        // Only type 33 is appended, matching the test that enabled
                                        // this row.
                                        types.addAll(Arrays.asList(33));
                                        intent.putIntegerArrayListExtra("fr.welmevio.connectedpool.types", types);

                                        activity.startActivityForResult(intent, 4846);
                                        activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                    }
                                });
                            }
                            break;

                        case 5: //robot
                            // Both robot states use a centered title with no image, set before the
                            // branch. This row never calls setEnabled itself, so it stays enabled
                            // from the reset at the top.
                            viewHolder.ivProduct.setImageDrawable(null);
                            viewHolder.ivProduct.setVisibility(View.GONE);
                            viewHolder.tvTitle.setGravity(Gravity.CENTER);
                            if (activity.connectedPool.getSweelerRobotController() != null) {
                                viewHolder.tvTitle.setText(R.string.mySweelerRobot);
                                viewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));
                                // Both listeners are separate classes that take this section and
                                // reach the activity through it.
                                viewHolder.itemView.setOnClickListener(new SweelerRobotInfoClickListener(this));
                            } else {
                                viewHolder.tvTitle.setText(R.string.addASweelerRobot);
                                viewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary));
                                // The add listener gets this bind's types list and appends type
                                // 253 to it when tapped.
                                viewHolder.itemView.setOnClickListener(new AddSweelerRobotClickListener(this, types));
                            }
                            break;
                    }
                    break;

                case 3: // lighting
                    // Lighting follows the same layout as watering: one device row per position,
                    // then a single add row at position equal to the product count.
                    if (position < activity.connectedGarden.getLightingProducts().size()) {
                        final Product product = DataManager.getInstance().getDeviceCache(activity.connectedGarden.getLightingProducts().get(position));
                        viewHolder.ivProduct.setImageDrawable(product.getPhoto(true));
                        viewHolder.tvTitle.setText(product.generalData.getName());
                        viewHolder.ivProduct.setVisibility(View.VISIBLE);
                        viewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));
                        viewHolder.tvTitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

                        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(activity, ControllerInformationActivity.class);
                                intent.putExtra("deviceSerialNumber", product.manufacturerData.getSN());
                                activity.startActivity(intent);
                                activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                            }
                        });
                    } else {
                        viewHolder.ivProduct.setImageDrawable(null);

                        viewHolder.tvTitle.setText(R.string.addAnEquipment);
                        viewHolder.ivProduct.setVisibility(View.GONE);
                        viewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary));
                        viewHolder.tvTitle.setGravity(Gravity.CENTER);

                        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(activity, HelpBlActivity.class);
                                // Appends every lighting type known to Product when the add row is
                                // tapped.
                                types.addAll(Product.getLightingTypes());

                                intent.putIntegerArrayListExtra("fr.welmevio.connectedpool.types", types);
                                activity.startActivityForResult(intent, 4846);
                                activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                            }
                        });
                    }
                    break;
            }
        }

        /**
         * Every content row reports view type 0, which matches the single holder that
         * getItemViewHolder returns.
         */
        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        /**
         * Holds the header's title view, looked up once for each inflated header.
         */
        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);

                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            }
        }

        /**
         * Caches the row's views once for each inflated item, so binding does no view lookups.
         */
        class EquipmentViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;

            public EquipmentViewHolder(View view) {
                super(view);

                ivProduct = (ImageView) view.findViewById(R.id.productImageView);
                ivAlert = (ImageView) view.findViewById(R.id.alertImageView);
                tvTitle = (TextView) view.findViewById(R.id.titleTextView);

                // The alert icon is hidden here, and no bind in this section shows it again; the
                // title is stretched to fill the row.
                ivAlert.setVisibility(View.GONE);
                tvTitle.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
            }
        }
    }

    /**
     * A non-static inner class, so getString and connectedGarden here refer to the enclosing
     * activity. Its four sections are keyed "0" to "3", the same keys update uses to find them
     * again.
     */
    private class ConnectedGardenEquipmentRecyclerViewAdapter extends SectionedRecyclerViewAdapter {
        public ConnectedGardenEquipmentRecyclerViewAdapter(ConnectedGardenEquipmentActivity activity) {
            super();

            // Each section gets the activity, its header string and the index that picks its row
            // logic.
            addSection(String.valueOf(0), new EquipmentSection(activity, getString(R.string.myRelay), 0));
            addSection(String.valueOf(1), new EquipmentSection(activity, getString(R.string.watering), 1));
            addSection(String.valueOf(2), new EquipmentSection(activity, getString(R.string.pool), 2));
            addSection(String.valueOf(3), new EquipmentSection(activity, getString(R.string.lighting), 3));
        }

        /**
         * Shows all four sections when the garden is set and hides all of them when it is null. It
         * then asks for a full rebind, since row counts and contents can change between refreshes.
         */
        public void update() {
            if (connectedGarden != null) {
                getSection(String.valueOf(0)).setVisible(true);
                getSection(String.valueOf(1)).setVisible(true);
                getSection(String.valueOf(2)).setVisible(true);
                getSection(String.valueOf(3)).setVisible(true);
            } else {
                getSection(String.valueOf(0)).setVisible(false);
                getSection(String.valueOf(1)).setVisible(false);
                getSection(String.valueOf(2)).setVisible(false);
                getSection(String.valueOf(3)).setVisible(false);
            }

            // recyclerViewAdapter is the activity's field; once onCreate has assigned it, it holds
            // this same adapter, and updateUI calls update only after checking that the field is
            // non-null.
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }

}
