/*
 * Lets the user rename one program of a pool device or remove it, then sends the change to the
 * server. onCreate resolves the device serial and program index from saved state or the launching
 * intent, clones the stored device cache into localDeviceCacheCopy and builds a list with an
 * information section (type and name rows) and a remove row that starts hidden. Edits land only in
 * the clone. onValidate sends the clone with Networking and, on success, copies the program's
 * fields back into the stored cache and calls setupWrite. Product events for this device then
 * either clear the busy state or save, report and close the screen.
 */
package fr.welmevio.connectedpool.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView.ViewHolder;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OutputSetupActivity extends WFBLActivity {

    /**
     * Package-visible so the sections and RemoveModulesRunnable can read it; when it is null,
     * onCreate closes the screen.
     */
    Product                  device;
    /**
     * Working copy of the stored device cache; each edit goes here and reaches the stored cache
     * only after the server accepts the upload.
     */
    private Product          localDeviceCacheCopy;
    private String           deviceSerialNumber;
    /**
     * Position of the edited program in poolProgramming.mPrograms; index 0 also keeps the remove
     * row hidden.
     */
    private int              programIndex;
    private TextView         mOptionTextView;
    private CurvesView       curvesView;
    private RecyclerView     recyclerView;
    private OutputSetupRecyclerViewAdapter recyclerViewAdapter;

    /**
     * Information section with a header, the type and name rows of the edited program and an
     * optional warning footer; only index 0 binds any rows.
     */
    static class OutputsSetupSection extends Section {
        OutputSetupActivity activity;
        String       title, footer;
        int          index;

        public OutputsSetupSection(OutputSetupActivity activity, String title, String footer, int index) {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.custom_listitem);
            this.activity = activity;
            this.title = title;
            this.footer = footer;
            this.index = index;
        }

        // Content

        @Override
        public int getContentItemsTotal() {
            // With no device the section has no rows, so binding never reaches the missing cache.
            if (activity.device != null) {
                return 2;
            }
            return 0;
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        // Header

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(@NonNull View itemView) {
                super(itemView);

                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            }
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(ViewHolder holder) {
            HeaderViewHolder viewHolder = (HeaderViewHolder) holder;
            viewHolder.tvTitle.setText(title);
            viewHolder.tvTitle.setAllCaps(true);
        }

        // Item

        class OutputsSetupViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView  tvTitle, tvInfo;
            private final View      container;

            public OutputsSetupViewHolder(@NonNull View itemView) {
                super(itemView);

                ivProduct = (ImageView) itemView.findViewById(R.id.productImageView);
                ivAlert = (ImageView) itemView.findViewById(R.id.alertImageView);
                tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);
                tvInfo = (TextView) itemView.findViewById(R.id.infoTextView);
                container = itemView.getRootView();

                ivProduct.setVisibility(View.GONE);
                ivAlert.setVisibility(View.GONE);
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new OutputsSetupViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(ViewHolder holder, int position) {
            final OutputsSetupViewHolder viewHolder = (OutputsSetupViewHolder) holder;

            // Rows read the local copy, so a new name shows here before it is sent.
            PoolProgramming.PoolProgram program = activity.localDeviceCacheCopy.poolProgramming.mPrograms[activity.programIndex];

            if (index == 0) {
                switch (position) {
                    case 0:
                        viewHolder.tvTitle.setText(activity.getString(R.string.type));
                        viewHolder.tvInfo.setText(program.programType.getDefaultName());
                        viewHolder.container.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.onClickType(viewHolder.tvInfo);
                            }
                        });
                        break;
                    case 1:
                        viewHolder.tvTitle.setText(activity.getString(R.string.name));
                        // An empty stored name is shown as the type's default name.
                        if (program.mName.isEmpty()) {
                            viewHolder.tvInfo.setText(program.programType.getDefaultName());
                        } else {
                            viewHolder.tvInfo.setText(program.mName);
                        }
                        viewHolder.container.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.onClickName(v);
                            }
                        });
                        break;
                }
            }
        }

        // Footer

        class FooterViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public FooterViewHolder(@NonNull View itemView) {
                super(itemView);

                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            }
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(ViewHolder holder) {
            FooterViewHolder viewHolder = (FooterViewHolder) holder;
            viewHolder.tvTitle.setText(footer);

            // Both branches set visibility because holders are recycled; an empty footer (one
            // program type only) is hidden rather than left as a blank line.
            if (footer.isEmpty()) {
                viewHolder.tvTitle.setVisibility(View.GONE);
            } else {
                viewHolder.tvTitle.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * One-row section whose index 0 draws the red, centred remove row that opens the removal
     * confirmation.
     */
    static class CenteredSection extends Section {
        OutputSetupActivity activity;
        String              title;
        int                 index;

        public CenteredSection(OutputSetupActivity activity, String title, int index) {
            super(R.layout.custom_header, R.layout.home_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            return 1;
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        // Header

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(@NonNull View itemView) {
                super(itemView);

                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            }
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new CenteredSection.HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(ViewHolder holder) {
            CenteredSection.HeaderViewHolder viewHolder = (CenteredSection.HeaderViewHolder) holder;
            viewHolder.tvTitle.setText(title);
        }

        // Item

        class CenteredViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView  tvTitle;

            public CenteredViewHolder(@NonNull View itemView) {
                super(itemView);

                ivProduct = (ImageView) itemView.findViewById(R.id.productImageView);
                ivAlert = (ImageView) itemView.findViewById(R.id.alertImageView);
                tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);

                ivAlert.setVisibility(View.GONE);
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new CenteredSection.CenteredViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(ViewHolder holder, int position) {
            final CenteredSection.CenteredViewHolder viewHolder = (CenteredSection.CenteredViewHolder) holder;

            // Only index 0, position 0 is bound; any other index or position leaves the holder as
            // inflated.
            switch (index) {
                case 0: // RemoveThisDevice
                    switch (position) {
                        case 0: // RemoveThisDevice
                            viewHolder.ivProduct.setVisibility(View.GONE);
                            viewHolder.tvTitle.setText(activity.getString(R.string.removeThisEquipment));
                            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    activity.onRemoveClick(v);
                                }
                            });
                            viewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.redcolor));
                            viewHolder.tvTitle.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Sectioned adapter with key "0" for information and key "1" for the remove row. It must be
     * built after device and programIndex are set, because its constructor reads the program's
     * available types.
     */
    private class OutputSetupRecyclerViewAdapter extends SectionedRecyclerViewAdapter {
        // UI
        private OutputSetupActivity activity;

        public OutputSetupRecyclerViewAdapter (OutputSetupActivity activity) {
            super();
            this.activity = activity;

            // The type-change warning is kept only when there is more than one type. For example,
            // a size of 2 sets the warning text, while a size of 1 leaves "" and the footer hides
            // itself.
            String footer = "";
            if (device.poolProgramming.mPrograms[programIndex].getAvailableProgramTypes().size() > 1) {
                footer = getString(R.string.outputTypeChangeWarning);
            }

            // Equipment Information
            addSection(String.valueOf(0), new OutputsSetupSection(activity, getString(R.string.information), footer, 0));

            // Remove this device
            addSection(String.valueOf(1), new CenteredSection(activity, "", 0));
            // Starts hidden; update() sets the real visibility.
            getSection(String.valueOf(1)).setVisible(false);
        }

        /**
         * Reads the stored cache, not the local copy, so the layout follows what has been saved. A
         * reset program, or no device, shows the footer and hides the remove row. Otherwise the
         * footer hides and the remove row shows for every program except index 0.
         */
        public void update() {
            if (activity.device == null || DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].isReset()) {
                getSection(String.valueOf(0)).setHasFooter(true);
                getSection(String.valueOf(1)).setVisible(false);
            }
            else {
                getSection(String.valueOf(0)).setHasFooter(false);
                getSection(String.valueOf(1)).setVisible((programIndex == 0) ? false : true);
            }

            // recyclerViewAdapter is this same instance once onCreate has assigned it; every
            // section is rebound.
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }

    // ==== OVERRIDE ====

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.controller_setup_activity);

        // Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // Curve
        curvesView = (CurvesView) findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);

        // Params
        if (savedInstanceState != null) {
            // Saved state takes priority over the intent, so a recreated screen keeps the same
            // device and program; a missing index defaults to 0.
            deviceSerialNumber = savedInstanceState.getString("deviceSerialNumber");
            programIndex = savedInstanceState.getInt("programIndex", 0);
        } else  if (getIntent() != null) {
            deviceSerialNumber = getIntent().getStringExtra("deviceSerialNumber");
            programIndex = getIntent().getIntExtra("programIndex", 0);
        }

        if (deviceSerialNumber != null && !deviceSerialNumber.isEmpty()) {
            device = DataManager.getInstance().getDevice(deviceSerialNumber);
        } else {
            // With no serial number, the device held by the base class is used.
            device = super.device;
        }

        // A device is required: the next steps clone its stored cache and build the adapter from
        // it, so without one the screen closes and the adapter stays null.
        if (device == null) {
            finish();
            return;
        }

        // Local device cache
        localDeviceCacheCopy = DataManager.getInstance().getDeviceCache(device).clone();

        // Title
        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        // The clone made just above is what every row and dialog edits.
        mEnteteTextView.setText(getString(R.string.equipment));

        // Back onclick
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Recycler View
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        // RecyclerViewModules
        recyclerViewAdapter = new OutputSetupRecyclerViewAdapter((OutputSetupActivity) mThisActivity);

        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));

        // Decoration
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mThisActivity,
                ((LinearLayoutManager) recyclerView.getLayoutManager()).getOrientation()) {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Rows whose section view type is 1 get no divider offset; all others keep the
                // default spacing.
                int itemViewType = recyclerViewAdapter.getSectionItemViewType(parent.getChildAdapterPosition(view));
                if (itemViewType != 1) {
                    super.getItemOffsets(outRect, view, parent, state);
                }
            }
        };
        recyclerView.addItemDecoration(dividerItemDecoration);

        // Option
        mOptionTextView = (TextView) findViewById(R.id.optionTextView);
        mOptionTextView.setText(R.string.done);
        mOptionTextView.setVisibility(View.VISIBLE);
        mOptionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done sends the local copy through onValidate.
                onValidate();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // These keys match the ones read back in onCreate.
        savedInstanceState.putInt("programIndex", programIndex);
        savedInstanceState.putString("deviceSerialNumber", deviceSerialNumber);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume re-applies the section visibility from the stored cache.
        updateUI();
    }

    @Override
    protected void updateUI() {
        super.updateUI();
        // The adapter is null when onCreate closed early for lack of a device.
        if (recyclerViewAdapter != null) {
            recyclerViewAdapter.update();

        }
    }

    // ==== EVENTS ====

    private void onClickType(View view) {
    }

    /**
     * Opens a rename dialog that changes only the local copy; nothing is sent until Done.
     */
    private void onClickName(View view) {
        View v = getLayoutInflater().inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);
        final EditText nomEditText = (EditText) v.findViewById(R.id.editText);

        nomEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        nomEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        nomEditText.setFocusable(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.changeName);
        builder.setMessage(R.string.pleaseEnterANewName);

        PoolProgramming.PoolProgram program = localDeviceCacheCopy.poolProgramming.mPrograms[programIndex];
        // Prefills the current name, or the program's default name when it is empty, with the
        // cursor at the end.
        nomEditText.setText((program.mName.isEmpty()) ? program.getDefaultName() : program.mName);
        nomEditText.setSelection(nomEditText.length());

        builder.setView(v);

        // The base class length field is set to 31 before mNameInputFilter is attached; setFilters
        // replaces any filters the layout defined.
        this.mMaxLenghtInputFilter = 31;
        nomEditText.setFilters(new InputFilter[]{this.mNameInputFilter});

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The keyboard is hidden by hand because the dialog forces it visible.
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
            }
        });

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String nameString = nomEditText.getText().toString();

                // An empty entry keeps the previous name. Any other text replaces it in the local
                // copy, and updateUI rebinds the name row from that copy.
                if (nameString.length() > 0) {
                    localDeviceCacheCopy.poolProgramming.mPrograms[programIndex].mName = nameString;
                }
                updateUI();
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
            }
        });

        AlertDialog dialog = builder.show();
        if (dialog.getWindow() != null) {
            // Shows the keyboard as soon as the dialog opens.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        // AlertDialog buttons exist only after show(), so their colours are set here.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary_dark));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary_dark));
    }

    /**
     * Asks for confirmation. On validate it resets the program in the local copy, recomputes the
     * micro-filtering values and sends the result through onValidate; cancel changes nothing.
     */
    public void onRemoveClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(getString(R.string.removeThisEquipment));
        builder.setMessage(getString(R.string.removeThisEquipmentDescription));

        builder.setPositiveButton(R.string.validate, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                localDeviceCacheCopy.poolProgramming.mPrograms[programIndex].doReset();
                localDeviceCacheCopy.poolProgramming.setupMicroFilteringValues();

                onValidate();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });

        AlertDialog dialog = builder.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.redcolor));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary_dark));
    }

    /**
     * Sends the local copy to the server; when a pool treatment is being removed, it first unlinks
     * that treatment from the sensor input.
     */
    private void onValidate() {
        // The busy state stays until onProductEvent receives event type 1, or until type 6 closes
        // the screen.
        showBusy(true);

        Runnable updatePrograms = new Runnable() {
            @Override
            public void run() {
                // updateIJCPrograms takes the success runnable and then the error runnable; on
                // error the stored cache stays as it was.
                Networking.updateIJCPrograms(localDeviceCacheCopy, new Runnable() {
                    @Override
                    public void run() {
                        // On success the stored cache gets the new programming timestamp and the
                        // fields of this one program, and only then is setupWrite called.
                        DataManager.getInstance().getDeviceCache(device).generalData.setProgrammingUpdatedAt(localDeviceCacheCopy.generalData.getProgrammingUpdatedAt());

                        localDeviceCacheCopy.poolProgramming.mPrograms[programIndex].copyFieldsTo(DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex]);

                        device.setupWrite();
                    }
                }, new NetworkErrorRunnable(OutputSetupActivity.this));
            }
        };
        // A removed pool treatment is first unlinked from the pool sensor's input it worked from.
        Input treatmentInput = ControllerSetupActivity.treatmentSensorInput(connectedPool);
        // Compares the local copy's reset state with the type still held in the stored cache,
        // which is the program as it was before this edit. Only that case goes through
        // RemoveModulesRunnable, which runs updatePrograms after the unlink succeeds.
        if (treatmentInput != null && localDeviceCacheCopy.poolProgramming.mPrograms[programIndex].isReset()
                && DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].programType == PoolProgramming.PoolProgram.PoolProgramType.poolTreatment)
            new RemoveModulesRunnable(this, treatmentInput, updatePrograms).run();
        else
            updatePrograms.run();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent productEvent) {
        // Events are ignored while the screen is not resumed or when they concern another product.
        // Type 1 ends the busy state and redraws. Type 6 saves the device, reports the module and
        // program data as sent, and closes the screen.
        if (this.isResumed && productEvent.product != null && productEvent.product.equals(device)){
            switch (productEvent.type) {
                case 1: {
                    showBusy(false);
                    updateUI();
                    break;
                }

                case 6: {
                    DataManager.getInstance().saveProduct(device);
                    Networking.IJCReportModuleDatasSent(device);
                    Networking.IJCReportProgramsDatasSent(device);

                    finish();
                    break;
                }
            }
        }
    }
}
