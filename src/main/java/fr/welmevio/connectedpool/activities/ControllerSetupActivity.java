/*
 * Setup screen for one controller device. A sectioned list shows the outputs that hold a program
 * and the inputs that hold a sensor, and each row opens its own setup screen; an "add" row appears
 * under each list only while free slots remain. Adding an equipment or a sensor edits a clone of
 * the device cache and sends it over the network. Only on success is the one changed slot copied
 * back into the live cache and setupWrite called on the device. Product events for this device
 * save it, report the sent data, play a sound, clear the busy state and redraw the list. The
 * serial number travels through the intent and the saved state, so the same device is found again
 * after the activity is recreated.
 */
package fr.welmevio.connectedpool.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.Input.SensorType;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming.PoolProgram;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming.PoolProgram.PoolProgramType;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ControllerSetupActivity extends WFBLActivity
{
    /**
     * Package-private so that AddLinkedModulesRunnable and the static sections can read it; it is
     * resolved once in onCreate, from the serial number or from the base activity.
     */
    Product device;
    /**
     * May stay null when the device comes from the base activity; it is still forwarded as is to
     * the child screens and to the saved state.
     */
    private String deviceSerialNumber;
    private RecyclerView recyclerView;
    private ControllerSetupRecyclerViewAdapter recyclerViewAdapter;
    private CurvesView curvesView;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.controller_setup_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        curvesView = (CurvesView) findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);

        // Saved state wins over the intent, so a recreated activity keeps the device it was
        // showing even if the intent changed.
        if (savedInstanceState != null)
            deviceSerialNumber = savedInstanceState.getString("deviceSerialNumber");
        else if (getIntent() != null)
            deviceSerialNumber = getIntent().getStringExtra("deviceSerialNumber");
        // A null or empty serial number falls back to the device the base activity already holds.
        if (deviceSerialNumber != null && !deviceSerialNumber.isEmpty())
            device = DataManager.getInstance().getDevice(deviceSerialNumber);
        else
            device = super.device;
        // Without a device nothing can be shown, so the activity closes before any list is wired;
        // recyclerViewAdapter then stays null, which is why updateUI checks it.
        if (device == null)
        {
            finish();
            return;
        }

        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.setup));

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        recyclerView = findViewById(R.id.recyclerView);
        recyclerViewAdapter = new ControllerSetupRecyclerViewAdapter((ControllerSetupActivity) mThisActivity);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
        // Rows the adapter reports as section item view type 1 get no divider offset; every other
        // row gets the standard divider spacing.
        recyclerView.addItemDecoration(new DividerItemDecoration(mThisActivity, ((LinearLayoutManager)recyclerView.getLayoutManager()).getOrientation())
        {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
            {
                if (recyclerViewAdapter.getSectionItemViewType(parent.getChildAdapterPosition(view)) != 1)
                    super.getItemOffsets(outRect, view, parent, state);
            }
        });
     }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key onCreate reads back from the saved state.
        outState.putString("deviceSerialNumber", deviceSerialNumber);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws on every resume, so changes made in the output or input setup screens show up
        // when the user comes back.
        updateUI();
    }

    @Override
    protected void updateUI()
    {
        super.updateUI();
        // Null when onCreate finished early for lack of a device.
        if (recyclerViewAdapter != null)
            recyclerViewAdapter.update();
    }

    /**
     * index is the slot in poolProgramming.mPrograms, not the list position. For example, if slot
     * 0 is reset and slots 1 and 2 hold programs, the second row passes 2.
     */
    final void handleOutputsListClick(int index)
    {
        Intent intent = new Intent(mThisActivity, OutputSetupActivity.class);
        intent.putExtra("deviceSerialNumber", deviceSerialNumber);
        intent.putExtra("programIndex", index);
        startActivity(intent);
        // The transition has to be set right after startActivity to apply to this switch of
        // screens.
        mThisActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Like handleOutputsListClick, but the index is a slot in inputsData.mInputs.
     */
    private void handleInputsListClick(int index)
    {
        Intent intent = new Intent(mThisActivity, InputSetupActivity.class);
        intent.putExtra("deviceSerialNumber", deviceSerialNumber);
        intent.putExtra("inputIndex", index);
        startActivity(intent);
        mThisActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    private void onAddAnEquipmentClick(View v)
    {
        proposeAvailableProgramTypes();
    }

    private void updateConnectedPool()
    {
        Networking.updateConnectedPool(connectedPool, new Runnable() {
            @Override
            public void run() {
                SoundPlayer.getInstance().playSound(true);
                showBusy(false);
                updateUI();
            }
        }, new Runnable() {
            @Override
            public void run() {
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
            }
        });
    }

    private void onAddASensorClick(View v)
    {
        proposeAvailableInputTypes();
    }

    /**
     * Offers a fixed list of five equipment types. The dialog item position "which" indexes
     * straight back into availableTypes, so the labels must keep the list's order.
     */
    private void proposeAvailableProgramTypes()
    {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(mThisActivity);
        builderSingle.setTitle(getString(R.string.selectAnEquipment));

        final ArrayList<PoolProgramType> availableTypes = new ArrayList<>();
        availableTypes.addAll(Arrays.asList(PoolProgramType.lighting, PoolProgramType.poolTreatment, PoolProgramType.poolRobot, PoolProgramType.heatPump, PoolProgramType.genericPoolAuxiliary));
        int size = availableTypes.size();
        final String[] arrayAdapter = new String[size];
        for (int i = 0 ; i < availableTypes.size() && i < size; i++)
            arrayAdapter[i] = availableTypes.get(i).getDefaultName();

        builderSingle.setItems(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setProgramType(availableTypes.get(which));
            }
        });

        builderSingle.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });

        // Not cancellable, so back and outside taps do nothing; only picking an item or pressing
        // Cancel (which does nothing more) closes the dialog.
        AlertDialog ad = builderSingle.show();
        ad.setCancelable(false);
        // The dialog buttons exist only once the dialog is shown, so the color can only be set
        // after show().
        ad.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color
                .primary));
    }

    /**
     * The choices depend on the first unused sensor slot. Slot 0 gets the two PT100 thermometer
     * types; any other slot, for example 2, gets the two shutter types.
     */
    private void proposeAvailableInputTypes()
    {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(mThisActivity);
        builderSingle.setTitle(getString(R.string.selectASensor));

        SensorType[] availableTypes;
        int indexTmp = device.inputsData.getFirstUnusedSensor();
        if (indexTmp == 0)
            availableTypes = new SensorType[]{SensorType.thermometer_PT100, SensorType.thermometer_PT100_external};
        else
            availableTypes = new SensorType[]{SensorType.shutter_NO, SensorType.shutter_NC};
        // A final copy so the click listener can capture the chosen array.
        final SensorType[] activity_availableTypes = availableTypes;

        int size = availableTypes.length;
        final String[] arrayAdapter = new String[size];
        for (int i = 0 ; i < availableTypes.length && i < size; i++)
            arrayAdapter[i] = availableTypes[i].toString();

        builderSingle.setItems(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setInputType(activity_availableTypes[which]);
            }
        });

        builderSingle.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });

        AlertDialog ad = builderSingle.show();
        ad.setCancelable(false);
        ad.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    /**
     * Fills the first free program slot with the chosen type on a clone of the device cache, sends
     * the programs, and only on success writes that slot back into the live cache.
     */
    private void setProgramType(final PoolProgramType programType)
    {
        // onProductEvent clears the busy state when the device event arrives.
        showBusy(true);
        final Product localDeviceCacheCopy = DataManager.getInstance().getDeviceCache(device).clone();
        // The index is read from the live cache right after cloning it, so it points at the same
        // slot in the copy.
        final int outputIndex = DataManager.getInstance().getDeviceCache(device).poolProgramming.getFirstNonSettedProgram();
        PoolProgramming.PoolProgram program = localDeviceCacheCopy.poolProgramming.mPrograms[outputIndex];
        // The slot is reset first, so values left from an earlier program do not carry over into
        // the new one.
        program.doReset();
        program.programType = programType;

        // Types that force filtering get auxiliarySpeed 1, but only on devices using a variable
        // speed pump.
        if (programType.forcesFiltering() && device.usesVariableSpeedPump())
            localDeviceCacheCopy.poolProgramming.mPrograms[outputIndex].auxiliarySpeed = 1;
        // Per-type defaults: pool treatment gets a cyclic duration of 60, lighting 1000.
        if (programType == PoolProgramType.poolTreatment)
            localDeviceCacheCopy.poolProgramming.mPrograms[outputIndex].auxiliaryCyclicDuration = 60;
        else if (programType == PoolProgramType.lighting)
            localDeviceCacheCopy.poolProgramming.mPrograms[outputIndex].auxiliaryCyclicDuration = 1000;
        else if (programType == PoolProgramType.backwash)
            localDeviceCacheCopy.poolProgramming.mPrograms[outputIndex].mode = PoolProgram.PoolProgramMode.auto;

        // Runs after the slot is filled, so it sees the new program type before anything is sent.
        localDeviceCacheCopy.poolProgramming.setupMicroFilteringValues();

        // Sending the programs; a pool treatment first links the pool sensor's input it works
        // from to this module (AddLinkedModulesRunnable), then sends them.
        Runnable updatePrograms = new Runnable() {

            @Override
            public void run()
            {

                Networking.updateIJCPrograms(localDeviceCacheCopy, new Runnable() {
                    @Override
                    public void run() {
                        // Success copies back only the programming timestamp and this one slot;
                        // the other slots in the live cache keep their values.
                        DataManager.getInstance().getDeviceCache(device).generalData.setProgrammingUpdatedAt(localDeviceCacheCopy.generalData.getProgrammingUpdatedAt());
                        localDeviceCacheCopy.poolProgramming.mPrograms[outputIndex].copyFieldsTo(DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[outputIndex]);

                        device.setupWrite();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                    }
                });
            }
        };
        // connectedPool comes from the base activity; the lookup may give null, and then programs
        // are sent without linking.
        Input treatmentInput = treatmentSensorInput(connectedPool);
        // Linking happens only for a pool treatment with a usable redox input; every other case
        // sends the programs directly.
        if (programType == PoolProgramType.poolTreatment && treatmentInput != null)
            new AddLinkedModulesRunnable(this, treatmentInput, updatePrograms).run();
        else
            updatePrograms.run();
    }

    /**
     * The pool sensor's input a pool treatment works from (its redox input), linked to the
     * controller's module in the cloud; null without one.
     */
    static Input treatmentSensorInput(fr.welmevio.connectedpool.data_model.models.ConnectedPool pool)
    {
        // Returns null when there is no pool or the pool has no sensor device.
        if (pool == null || pool.getPoolSensor() == null)
            return null;
        // The first redox input in array order wins; inputs whose id is null or empty are skipped.
        for (Input input : pool.getPoolSensor().inputsData.mInputs)
            if (input.getType() == SensorType.redoxSensor && input.getId() != null && !input.getId().isEmpty())
                return input;
        return null;
    }

    /**
     * Configures the first unused input slot with the chosen sensor type on a clone of the cache,
     * sends the module, and copies that slot back on success.
     */
    private void setInputType(final Input.SensorType sensorType)
    {
        showBusy(true);

        final Product localDeviceCacheCopy = DataManager.getInstance().getDeviceCache(device).clone();
        // Read from the live cache right after cloning, so it matches the slot in the copy; it is
        // the same slot proposeAvailableInputTypes based its choices on.
        final int indexTmp = DataManager.getInstance().getDeviceCache(device).inputsData.getFirstUnusedSensor();
        localDeviceCacheCopy.inputsData.mInputs[indexTmp].setType(sensorType);
        // Default interval of 1; thermometers override it with 15 below.
        localDeviceCacheCopy.inputsData.mInputs[indexTmp].setInterval(1);
        if (sensorType == SensorType.thermometer_PT100 || sensorType == SensorType.thermometer_PT100_external)
        {
            // The function divides the raw value by 100 and the reverse multiplies it back. For
            // example, a raw 2150 shows as 21.5 °C, and 21.5 is sent back as 2150.
            localDeviceCacheCopy.inputsData.mInputs[indexTmp].setFunction("x/100.0");
            localDeviceCacheCopy.inputsData.mInputs[indexTmp].setReverseFunction("x*100.0");
            localDeviceCacheCopy.inputsData.mInputs[indexTmp].setUnitType(Input.SensorUnit.degreeCelsius);
            localDeviceCacheCopy.inputsData.mInputs[indexTmp].setInterval(15);
        }

        Networking.updateIJCModule(localDeviceCacheCopy, new Runnable() {

            @Override
            public void run() {
                // Only the module timestamp and this input slot go back into the live cache; the
                // other inputs stay untouched.
                DataManager.getInstance().getDeviceCache(device).generalData.setUpdatedAt(localDeviceCacheCopy.generalData.getUpdatedAt());
                localDeviceCacheCopy.inputsData.mInputs[indexTmp].copyFieldsTo(DataManager.getInstance().getDeviceCache(device).inputsData.mInputs[indexTmp]);

                device.setupWrite();
            }
        }, new ControllerSetupNetworkErrorRunnable(this));
    }

    /**
     * Events are delivered on the main thread, so the list and busy state can be updated directly
     * here.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event)
    {
        // Events that arrive while the screen is paused are dropped; the next onResume redraws
        // from the cache anyway.
        if (!isResumed)
            return;
        // Only events for this screen's device count, as decided by Product.equals.
        if (event.product != null && event.product.equals(device))
        {
            switch (event.type)
            {
                case 6:
                {
                    // Saves the device and reports both the module data and the program data as
                    // sent before redrawing.
                    DataManager.getInstance().saveProduct(device);
                    Networking.IJCReportModuleDatasSent(device);
                    Networking.IJCReportProgramsDatasSent(device);
                    Product device = this.device;
                    if (device != null)
                    {
                        for (PoolProgramming.PoolProgram program : device.poolProgramming.mPrograms)
                        {
                            if (program.programType == PoolProgramType.poolTreatment)
                            {
                                //nothing to do
                                break;
                            }
                        }
                    }
                    // Both handled event types end the same way: a sound with a different flag,
                    // busy cleared, and the list redrawn. Other event types are ignored.
                    SoundPlayer.getInstance().playSound(true);
                    showBusy(false);
                    updateUI();
                    break;
                }

                case 1:
                {
                    SoundPlayer.getInstance().playSound(false);
                    showBusy(false);
                    updateUI();
                    break;
                }
            }
        }
    }

    /**
     * Lists the input slots that are not reset. The row count comes from the cache's set-sensor
     * count, and binding walks the slots to find the matching one.
     */
    static class InputsSetupSection extends Section {

        ControllerSetupActivity activity;
        int index;
        String title;

        public InputsSetupSection(ControllerSetupActivity activity, String title, int index) {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            if (activity.device != null)
            {
                // Read from the cache on every call, so the row count follows the cache after
                // notifyDataSetChanged.
                int indexTmp = DataManager.getInstance().getDeviceCache(activity.device).inputsData.getSettedSensorsCount();
                return indexTmp;
            }
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.tvTitle.setText(this.title);
            headerViewHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int index) {
            return new InputsSetupViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int index) {
            InputsSetupViewHolder contentViewHolder = (InputsSetupViewHolder) holder;

            // Counts the non-reset inputs passed so far, turning the list position into a slot
            // index. For example, with slot 0 reset and slots 1 and 2 set, position 1 binds slot
            // 2.
            int indexTmp2 = 0;
            // The walk stops at whichever comes first, the device's input count or the array
            // length.
            for (int i = 0; i < DataManager.getInstance().getDeviceCache(activity.device).manufacturerData.getNbIn() && i < DataManager.getInstance().getDeviceCache(activity.device).inputsData.mInputs.length; i++)
            {
                if (DataManager.getInstance().getDeviceCache(activity.device).inputsData.mInputs[i].isReset())
                    continue;

                if (index == indexTmp2)
                {
                    final int indexTmp = i;
                    String specialName = DataManager.getInstance().getDeviceCache(activity.device).inputsData.mInputs[i].getName();
                    // An empty custom name falls back to the sensor type's text.
                    String name = specialName.isEmpty() ? DataManager.getInstance().getDeviceCache(activity.device).inputsData.mInputs[i].getType().toString() : specialName;
                    contentViewHolder.tvTitle.setText(name);
                    contentViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));

                    int productPictoId = DataManager.getInstance().getDeviceCache(activity.device).inputsData.mInputs[i].getType().getTypePicto();
                    // A picto id of 0 means the type has none, so the image is cleared instead of
                    // reusing an older one from a recycled row.
                    if (productPictoId != 0)
                    {
                        Drawable drawable = ContextCompat.getDrawable(activity, productPictoId);
                        // Without mutate, the color filter would change the drawable state shared
                        // with every other use of the same resource.
                        drawable.mutate();
                        drawable.setColorFilter(ContextCompat.getColor(activity, R.color.primary_dark), PorterDuff.Mode.SRC_ATOP);
                        contentViewHolder.ivProduct.setImageDrawable(drawable);
                    }
                    else
                        contentViewHolder.ivProduct.setImageDrawable(null);

                    contentViewHolder.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Passes the slot index captured above, not the row position.
                            InputsSetupSection.this.activity.handleInputsListClick(indexTmp);
                        }
                    });

                    break;
                }
                else
                    indexTmp2++;
            }
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
        }

        @Override
        public int getItemViewTypeForPosition(int index) {

            return 0;
        }

        /**
         * Hides the switch, the status text and the product image, and shows a grey arrow in the
         * alert image slot.
         */
        class InputsSetupViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;
            private final TextView tvStatus;
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final Switch onOffSwitch;
            private final LinearLayout container;

            public InputsSetupViewHolder(View itemView) {
                super(itemView);

                ivProduct = (ImageView) itemView.findViewById(R.id.productImageView);
                ivAlert = (ImageView) itemView.findViewById(R.id.alertImageView);
                tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);
                tvStatus = (TextView) itemView.findViewById(R.id.infoTextView);
                onOffSwitch = itemView.findViewById(R.id.infoSwitch);

                container = (LinearLayout) itemView.findViewById(R.id.container);

                onOffSwitch.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                // Uses the enclosing section's activity as the context for the drawable and color.
                Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
                drawable.mutate();
                drawable.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(drawable);
                ivProduct.setVisibility(View.GONE);
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public HeaderViewHolder(View itemView) {
                super(itemView);

                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public FooterViewHolder(View itemView) {
                super(itemView);

                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            }
        }
    }

    /**
     * A single centered "add" row. The section's own index picks which one: 0 for adding an
     * equipment, 1 for adding a sensor.
     */
    static class CenteredSection extends Section {

        ControllerSetupActivity activity;
        int index;
        String title;

        public CenteredSection(ControllerSetupActivity activity, String title, int index) {
            super(R.layout.small_section_header, R.layout.custom_footer, R.layout.home_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            // Always one row; whether it shows at all is set by the adapter's update.
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.tvTitle.setText(this.title);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int index) {
            return new CenteredViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(final RecyclerView.ViewHolder holder, final int index) {
            final CenteredViewHolder contentViewHolder = (CenteredViewHolder) holder;

            // Switches on the section's index, not the row position; the row position is always 0
            // since the section has one row.
            switch (this.index) {

                case 0:
                    if (index == 0) {
                        contentViewHolder.ivProduct.setVisibility(View.GONE);
                        contentViewHolder.tvTitle.setText(activity.getString(R.string.addAnEquipment));

                        contentViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                activity.onAddAnEquipmentClick(view);
                            }
                        });

                        contentViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary_dark));
                        contentViewHolder.tvTitle.setGravity(Gravity.CENTER);
                    }
                    break;

                case 1:
                    if (index == 0) {
                        contentViewHolder.ivProduct.setVisibility(View.GONE);
                        contentViewHolder.tvTitle.setText(activity.getString(R.string.addASensor));

                        contentViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                activity.onAddASensorClick(view);
                            }
                        });

                        contentViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary_dark));
                        contentViewHolder.tvTitle.setGravity(Gravity.CENTER);
                    }
                    break;
            }
        }

        @Override
        public int getItemViewTypeForPosition(int index) {

            return 0;
        }

        /**
         * Only the title is used; the alert image is hidden for good and the product image is
         * hidden when bound.
         */
        class CenteredViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;
            private final ImageView ivProduct;
            private final ImageView ivAlert;

            public CenteredViewHolder(View itemView) {
                super(itemView);

                ivProduct = (ImageView) itemView.findViewById(R.id.productImageView);
                ivAlert = (ImageView) itemView.findViewById(R.id.alertImageView);
                tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);

                ivAlert.setVisibility(View.GONE);
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public HeaderViewHolder(View itemView) {
                super(itemView);

                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            }
        }
    }

    /**
     * Lists the output slots whose program is not reset, mapping list positions to program slots
     * the same way InputsSetupSection does for inputs.
     */
    static class OutputsSetupSection extends Section {

        ControllerSetupActivity activity;
        int index;
        String title;

        public OutputsSetupSection(ControllerSetupActivity activity, String title, int index) {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            if (activity.device != null)
            {
                // Read from the cache on every call, so the row count follows the cache after
                // notifyDataSetChanged.
                int indexTmp = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.numberOfSettedPrograms();
                return indexTmp;
            }
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.tvTitle.setText(this.title);
            headerViewHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int index) {
            return new OutputsSetupViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int index) {
            OutputsSetupViewHolder contentViewHolder = (OutputsSetupViewHolder) holder;

            int indexTmp2 = 0;
            // The walk stops at whichever comes first, the device's output count or the program
            // array length.
            for (int i = 0; i < DataManager.getInstance().getDeviceCache(activity.device).manufacturerData.getNbOut() && i < DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms.length; i++)
            {
                if (DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[i].isReset())
                    continue;

                if (index == indexTmp2)
                {
                    final int indexTmp = i;
                    String specialProgName = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[i].mName;
                    // An empty program name falls back to the program type's default name.
                    String name = specialProgName.isEmpty() ? DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[i].programType.getDefaultName() : specialProgName;
                    contentViewHolder.tvTitle.setText(name);

                    // Cleared on every bind so a recycled row never keeps an image.
                    contentViewHolder.ivProduct.setImageDrawable(null);

                    contentViewHolder.container.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Passes the program slot captured above, not the row position.
                            OutputsSetupSection.this.activity.handleOutputsListClick(indexTmp);
                        }
                    });

                    break;
                }
                else
                    indexTmp2++;
            }
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
        }

        @Override
        public int getItemViewTypeForPosition(int index) {

            return 0;
        }

        /**
         * Same row setup as the inputs list: the switch, the status text and the product image are
         * hidden, and a grey arrow fills the alert image slot.
         */
        class OutputsSetupViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;
            private final TextView tvStatus;
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final Switch onOffSwitch;
            private final LinearLayout container;

            public OutputsSetupViewHolder(View itemView) {
                super(itemView);

                ivProduct = (ImageView) itemView.findViewById(R.id.productImageView);
                ivAlert = (ImageView) itemView.findViewById(R.id.alertImageView);
                tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);
                tvStatus = (TextView) itemView.findViewById(R.id.infoTextView);
                onOffSwitch = itemView.findViewById(R.id.infoSwitch);

                container = (LinearLayout) itemView.findViewById(R.id.container);

                onOffSwitch.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
                drawable.mutate();
                drawable.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(drawable);
                ivProduct.setVisibility(View.GONE);
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public HeaderViewHolder(View itemView) {
                super(itemView);

                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public FooterViewHolder(View itemView) {
                super(itemView);

                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            }
        }
    }

    /**
     * Holds four sections keyed "0" to "3" in display order: the outputs, the add-equipment row,
     * the inputs, and the add-sensor row.
     */
    private class ControllerSetupRecyclerViewAdapter extends SectionedRecyclerViewAdapter
    {
        private ControllerSetupActivity activity;

        public ControllerSetupRecyclerViewAdapter(ControllerSetupActivity activity)
        {
            this.activity = activity;

            this.addSection(String.valueOf(0), new OutputsSetupSection(activity, getString(R.string.plural_equipment), 0));
            // Index 0 makes this the add-equipment row; the one for key "3" gets index 1 and
            // becomes the add-sensor row.
            this.addSection(String.valueOf(1), new CenteredSection(activity, "", 0));
            this.addSection(String.valueOf(2), new InputsSetupSection(activity, getString(R.string.sensorsSetup), 0));
            this.addSection(String.valueOf(3), new CenteredSection(activity, "", 1));

            // Both add rows start hidden until update() compares the used slots with the device's
            // counts.
            this.getSection(String.valueOf(1)).setVisible(false);
            this.getSection(String.valueOf(3)).setVisible(false);
        }

        public void update()
        {
            // The add-equipment row shows while fewer programs are set than the device has
            // outputs. For example, with 4 outputs and 3 programs set it shows; with 4 of 4 it
            // hides.
            if (activity.device != null && DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.numberOfSettedPrograms() < DataManager.getInstance().getDeviceCache(activity.device).manufacturerData.getNbOut())
                this.getSection(String.valueOf(1)).setVisible(true);
            else
            {
                this.getSection(String.valueOf(1)).setVisible(false);
            }

            // The add-sensor row follows the same rule, comparing set sensors with the device's
            // input count.
            if (activity.device != null && DataManager.getInstance().getDeviceCache(activity.device).inputsData.getSettedSensorsCount() < DataManager.getInstance().getDeviceCache(activity.device).manufacturerData.getNbIn())
                this.getSection(String.valueOf(3)).setVisible(true);
            else
            {
                this.getSection(String.valueOf(3)).setVisible(false);
            }
            // A full refresh is needed because the visibility and the row counts of the sections
            // may all have changed.
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }
}
