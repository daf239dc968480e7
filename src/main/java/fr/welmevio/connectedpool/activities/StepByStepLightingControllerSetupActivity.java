/*
 * Runs a guided setup for a lighting controller, moving one currentStep through an equipment
 * question, a Bluetooth connect, the type of each of four auxiliary outputs and a pairing test
 * with the gateway. Every transition replaces currentStep and calls updateUI, which fades the
 * title, image and answer list to the new step and configures the bottom button. The answer list's
 * section reads currentStep directly to decide its rows. Product and Bluetooth events for this
 * device, taken only while resumed, advance the connect and test steps. Output types and default
 * slots are written to a cloned cache that is copied back only when the test succeeds and the user
 * continues.
 */
package fr.welmevio.connectedpool.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.http.traitements.CommandeAssociation;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.models.RelayLine;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StepByStepLightingControllerSetupActivity extends WFBLActivity {

    private TextView titleTextView;
    private ImageView imageView;
    private Button button;
    private RecyclerView recyclerView;
    private Handler readHandler;

    /**
     * Read from saved state or the launching intent, used to look up device, and saved again in
     * onSaveInstanceState.
     */
    private String deviceSerialNumber;
    /**
     * Zero-based output being configured during the auxiliaryType steps; titles show it plus one,
     * and reaching 4 ends those steps.
     */
    private int currentAuxiliaryIndex = 0;
    /**
     * Pairing test state: empty while no result has arrived, "success" or "timeout" once an event
     * answers; updateUI and the button click branch on these exact strings.
     */
    private String testResult = "";
    public Product device;
    /**
     * Clone of the device cache that the auxiliary steps edit; it reaches the real cache only
     * through copyFieldsTo after a successful test, so leaving earlier leaves the real cache as it
     * was.
     */
    private Product localDeviceCacheCopy;
    /**
     * Answer rows for the auxiliaryType step in display order; the tapped row position indexes
     * this list, so the order here decides what each row means.
     */
    private ArrayList<PoolProgramming.PoolProgram.PoolProgramType> availableAuxiliaryTypes = new ArrayList<>();
    private Boolean fromInstallation = false;
    /**
     * Passed through unchanged to StartSetupActivity once the wizard completes.
     */
    private ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps;

    /**
     * Drives the title, image, button and answer rows; each transition assigns a new SetupStep
     * rather than editing this one.
     */
    private SetupStep currentStep;
    private StepByStepRecyclerViewAdapter recyclerViewAdapter;

    private CurvesView curvesView;
    /**
     * Read by updateUI and by the documentation button; null or empty hides and disables that
     * button.
     */
    public String installationGuideURL = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step_by_step_lighting_controller_setup);

        titleTextView = findViewById(R.id.titleTextView);
        imageView = findViewById(R.id.imageView);
        button = findViewById(R.id.button);
        recyclerView = findViewById(R.id.recyclerView);

        // Saved state wins over the intent so a recreated activity keeps the same device and
        // onboarding arguments; the step itself is not saved, so recreation starts again at the
        // first question.
        if (savedInstanceState != null) {
            deviceSerialNumber = savedInstanceState.getString("deviceSerialNumber");
            fromInstallation = savedInstanceState.getBoolean("fromInstallation", false);
            featureSteps = savedInstanceState.getParcelableArrayList("featureSteps");
        } else if (getIntent() != null) {
            deviceSerialNumber = getIntent().getStringExtra("deviceSerialNumber");
            fromInstallation = getIntent().getBooleanExtra("fromInstallation", false);
            featureSteps = getIntent().getParcelableArrayListExtra("featureSteps");
        }

        if (deviceSerialNumber != null && !deviceSerialNumber.isEmpty()) {
            device = DataManager.getInstance().getDevice(deviceSerialNumber);
        }

        // A missing or empty serial, or one with no known device, ends here before any listener or
        // adapter is set up.
        if (device == null) {
            finish();
            return;
        }

        // Six answers in this order; the last, undefined, is labelled with the "none" string by
        // AnswersSection.
        availableAuxiliaryTypes.add(PoolProgramming.PoolProgram.PoolProgramType.poolPump);
        availableAuxiliaryTypes.add(PoolProgramming.PoolProgram.PoolProgramType.lighting);
        availableAuxiliaryTypes.add(PoolProgramming.PoolProgram.PoolProgramType.poolTreatment);
        availableAuxiliaryTypes.add(PoolProgramming.PoolProgram.PoolProgramType.heatPump);
        availableAuxiliaryTypes.add(PoolProgramming.PoolProgram.PoolProgramType.genericPoolAuxiliary);
        availableAuxiliaryTypes.add(PoolProgramming.PoolProgram.PoolProgramType.undefined);

        localDeviceCacheCopy = DataManager.getInstance().getDeviceCache(device).clone();

        // The callback redraws only while the documentation step is showing, since that is the
        // only step whose button depends on installationGuideURL.
        Networking.getInstallationGuideURL(mThisActivity, device.manufacturerData.getType(), (Runnable) () -> {
            if (((StepByStepLightingControllerSetupActivity) mThisActivity).currentStep.type == SetupStep.Type.powerOffAndConnectTheEquipment) {
                updateUI();
            }
        }, null);

        // Every run starts at the yes/no equipment question, which has no image.
        currentStep = new SetupStep(SetupStep.Type.isEquipmentConnected, getString(R.string.didYouConnectAllTheEquipmentToYourOPilot), 0);

        // The adapter keeps the activity so its section can read currentStep each time rows are
        // counted and bound.
        recyclerViewAdapter = new StepByStepRecyclerViewAdapter(((StepByStepLightingControllerSetupActivity)mThisActivity));
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Button behaviour follows the current step; the equipment question is answered
                // through list rows and its button is hidden, so that case does nothing.
                switch (currentStep.type) {
                    case isEquipmentConnected:
                        break;
                    case powerOffAndConnectTheEquipment:
                        // On the documentation step the button only opens the guide in a browser;
                        // this class has no forward transition out of that step.
                        if (installationGuideURL != null && !installationGuideURL.isEmpty()) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(installationGuideURL));
                            startActivity(browserIntent);
                        }
                        break;
                    case keepDeviceCloseToTheLightingController:
                        // Starts the Bluetooth read; its completion arrives as a product event of
                        // type 4, which moves to the first auxiliary question.
                        onClickConnect(button);
                        break;
                    case isCloseToModule:
                        // Entering isTestLora while testResult is still empty is what makes
                        // updateUI start the pairing test.
                        currentStep = new SetupStep(SetupStep.Type.isTestLora, getString(R.string.testInProgress), R.drawable.lrol_lora_test);
                        updateUI();
                        break;
                    case isTestLora:
                        // On success the edited copy is committed to the real cache and
                        // StartSetupActivity starts in a cleared task, so this wizard leaves the
                        // back stack.
                        if (testResult.equals("success")) {
                            localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                            Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                            intent.putExtra("fromInstallation", fromInstallation);
                            intent.putExtra("featureSteps", featureSteps);
                            startActivity(intent);
                            finish();
                        } else if (testResult.equals("timeout")) {
                            showBusy(true);
                            pairingAndLoraTest();
                        }
                        break;
                }
            }
        });
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        curvesView = findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);

        mEnteteTextView = findViewById(R.id.enteteTextView);

        // The toolbar arrow behaves like the system back action.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        initGUID();

        // testing lora communication
        if (currentStep.type == SetupStep.Type.isTestLora && testResult.equals("")) {
            showBusy(true);
            pairingAndLoraTest();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the launch arguments are kept; currentStep, testResult, the counter and the edited
        // cache copy are rebuilt on recreation.
        outState.putBoolean("fromInstallation", fromInstallation);
        outState.putString("deviceSerialNumber", deviceSerialNumber);
        outState.putParcelableArrayList("featureSteps", featureSteps);
    }

    @Override
    protected void initGUID() {
        // header
        mEnteteTextView = findViewById(R.id.enteteTextView);
        // updateUI later replaces this header text with the setup string.
        mEnteteTextView.setText(getString(R.string.calibrate));
    }

    @Override
    public void onResume() {
        super.onResume();

        // A fresh handler per resume, matched by its release in onPause.
        readHandler = new Handler();

        // Both callbacks are empty, so this only starts the fetch and nothing here uses its
        // outcome.
        Networking.getTemperatureSchedulesPresets(new Runnable() {
            @Override
            public void run() { }
        }, new Runnable() {
            @Override
            public void run() { }
        });


        // Redraws for the current step, which also starts a pending pairing test if the test step
        // has no result yet.
        updateUI();

        ensureBleIsAvailable();
    }

    @Override
    protected void onPause() {
        // Queued callbacks are dropped before the handler is released so none run after the pause.
        readHandler.removeCallbacksAndMessages(null);
        readHandler = null;
        super.onPause();
    }

    @Override
    protected void updateUI() {
        super.updateUI();

        mEnteteTextView.setText(getString(R.string.setup));

        // Each of the three views fades out, receives its new content in the fade-out end
        // callback, then fades back in, so content swaps while invisible and lags this call.
        animatedChange(mThisActivity, titleTextView, new Runnable() {
            @Override
            public void run() {
                // In the test step the title follows the result; with no result it keeps the
                // step's own title, the in-progress text.
                if (currentStep.type == SetupStep.Type.isTestLora) {
                    if (testResult.equals("success")) {
                        titleTextView.setText(R.string.testSucceeded);
                    } else if (testResult.equals("timeout")) {
                        titleTextView.setText(R.string.testFailed);
                    } else {
                        titleTextView.setText(currentStep.title);
                    }
                } else {
                    titleTextView.setText(currentStep.title);
                }
            }
        });

        animatedChange(mThisActivity, imageView, new Runnable() {
            @Override
            public void run() {
                // Image 0 means the step has no picture; otherwise the bitmap is decoded for the
                // view's current width and height.
                if (currentStep.image != 0) {
                    imageView.setImageBitmap(Utilitaires.decodeSampledBitmapFromResource(getResources(), currentStep.image, imageView.getWidth(), imageView.getHeight()));
                } else {
                    imageView.setImageBitmap(null);
                }
            }
        });

        animatedChange(mThisActivity, recyclerView, new Runnable() {
            @Override
            public void run() {
                // Rebinding makes AnswersSection recount from the new step: 2 rows for the
                // equipment question, 6 for auxiliaryType, 0 for the others.
                recyclerViewAdapter.update();
            }
        });

        switch (currentStep.type) {
            case isEquipmentConnected:
                button.setVisibility(View.GONE);
                break;
            case powerOffAndConnectTheEquipment:
                button.setText(getString(R.string.documentation));
                if (installationGuideURL != null && !installationGuideURL.isEmpty()) {
                    enableView(button, true);
                    button.setVisibility(View.VISIBLE);
                } else {
                    enableView(button, false);
                    button.setVisibility(View.GONE);
                }
                break;
            case keepDeviceCloseToTheLightingController:
                button.setText(getString(R.string.connect));
                // Connect is enabled only when the device communicates over Bluetooth and a
                // Bluetooth device is known; onBluetoothEvent re-checks the same condition.
                enableView(button, device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null);
                button.setVisibility(View.VISIBLE);
                break;
            case isCloseToModule:
                button.setVisibility(View.VISIBLE);
                enableView(button, true);
                button.setText(R.string.next);
                break;
            case isTestLora:
                if (testResult.equals("success")) {
                    enableView(button, true);
                    button.setText(R.string.next);
                    button.setVisibility(View.VISIBLE);
                } else if (testResult.equals("timeout")) {
                    enableView(button, true);
                    button.setText(R.string.retry);
                    button.setVisibility(View.VISIBLE);
                } else {
                    // No result yet, so the button stays hidden while the test is running.
                    button.setVisibility(View.GONE);
                }
                break;
            // auxiliaryType falls here: its answers are list rows, so the button is hidden.
            default:
                button.setVisibility(View.GONE);
                break;
        }

        // Runs on each updateUI call made while the test step has no result, including the one
        // from onResume and the one right after tapping Next.
        if (currentStep.type == SetupStep.Type.isTestLora && testResult.equals("")) {
            showBusy(true);
            pairingAndLoraTest();
        }
    }

    public void onClickConnect(View view) {
        // Completion or failure of the read comes back through onProductEvent, which clears the
        // busy state.
        showBusy(true);
        device.setupRead();
    }

    private void pairingAndLoraTest() {
        // Builds an association command listing the gateway's serial number and sends it through
        // the device; the outcome arrives as a type 4 product event carrying a paired flag. The
        // gateway is taken from connectedPool when set, otherwise from connectedGarden's relay
        // product.
        CommandeAssociation commandeAssociation = new CommandeAssociation();
        commandeAssociation.mbAssociation = true;
        Product gateway = connectedPool != null ? connectedPool.getGateway() : connectedGarden.getRelayProduct();
        commandeAssociation.mTblAssocieDissocie.add(gateway.manufacturerData.getSN());
        device.association(commandeAssociation);
    }

    public void handleAnwerClick(int adapterPosition) {
        // Receives the tapped row position from AnswersSection and reads it against the current
        // step, the same step that decided how the rows were labelled.
        switch (this.currentStep.type) {
            case isEquipmentConnected: {
                switch (adapterPosition) {
                    // Position 0 is the yes row and 1 the no row, matching the labels bound in
                    // AnswersSection.
                    case 0:
                        this.currentStep = new SetupStep(SetupStep.Type.keepDeviceCloseToTheLightingController, getString(R.string.keepYourDeviceCloseToTheOPilot), R.drawable.device_close_to_lrol);
                        updateUI();
                        break;
                    case 1:
                        this.currentStep = new SetupStep(SetupStep.Type.powerOffAndConnectTheEquipment, getString(R.string.powerOffYourInstallationAndPlugYourEquipmentBeforeResumingSetup), 0);
                        updateUI();
                        break;
                }
            } break;
            case auxiliaryType:
                // The generic choice hands over to the name dialog, which performs the same type
                // assignment and advance once OK is pressed; cancelling leaves the question on
                // screen.
                if (availableAuxiliaryTypes.get(adapterPosition) == PoolProgramming.PoolProgram.PoolProgramType.genericPoolAuxiliary) {
                    askNameForOutput(this.currentAuxiliaryIndex);
                } else {
                    // Example: at counter 2 choosing lighting sets output 2 to lighting with its
                    // default slot, the counter becomes 3 and the title asks about output 4;
                    // choosing at counter 3 makes it 4, which fails the test below and leads to
                    // isCloseToModule.
                    setProgramType(this.currentAuxiliaryIndex, availableAuxiliaryTypes.get(adapterPosition));

                    currentAuxiliaryIndex++;

                    if (currentAuxiliaryIndex < 4) {
                        this.currentStep = new SetupStep(SetupStep.Type.auxiliaryType, getString(R.string.whatTypeOfAuxiliaryDidYouConnectToTheOutputAuxN, currentAuxiliaryIndex + 1), 0);
                    } else {
                        this.currentStep = new SetupStep(SetupStep.Type.isCloseToModule, getString(R.string.keepPhoneCloseToModule), R.drawable.lrol_lora_test);
                    }

                    updateUI();
                }
                break;
        }
    }

    private int getDrawalbleForCurrentAuxiliaryIndex() {
        // Indices 0, 1 and 2 map to their own drawables; any other value, 3 or beyond or negative,
        // gets the fourth.
        if (this.currentAuxiliaryIndex == 0) {
            return R.drawable.r1_lrol;
        } else if (this.currentAuxiliaryIndex == 1) {
            return R.drawable.r2_lrol;
        } else if (this.currentAuxiliaryIndex == 2) {
            return R.drawable.r3_lrol;
        }

        return R.drawable.r4_lrol;
    }

    private void askNameForOutput(int outputIndex) {
        // outputIndex is fixed when the dialog opens, while the OK handler advances the shared
        // counter field.
        LayoutInflater inflater = this.getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.simple_edittext_layout, new LinearLayout(this.mThisActivity), false);
        final EditText nomEditText = dialoglayout.findViewById(R.id.editText);
        nomEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        nomEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        nomEditText.setFocusable(true);

        AlertDialog.Builder alert_builder = new AlertDialog.Builder(this);
        alert_builder.setTitle(R.string.name);
        alert_builder.setMessage(R.string.enterThisAuxiliaryName);
        nomEditText.setText("");
        nomEditText.setSelection(nomEditText.length());
        alert_builder.setView(dialoglayout);
        // The inherited length value is set to 31 before the inherited name filter is attached to
        // the text box.
        mMaxLenghtInputFilter = 31;
        nomEditText.setFilters(new InputFilter[]{mNameInputFilter});
        alert_builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel only hides the keyboard; the output keeps its previous type and the same
                // question stays shown.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
            }
        });
        alert_builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String programName = nomEditText.getText().toString();

                // The type is set first because setProgramType rewrites the default slot; the
                // typed name, empty included, is then stored on the same line of the copy.
                setProgramType(outputIndex, PoolProgramming.PoolProgram.PoolProgramType.genericPoolAuxiliary);
                
                localDeviceCacheCopy.lightingData.mLines[outputIndex].setName(programName);

                currentAuxiliaryIndex++;

                if (currentAuxiliaryIndex < 4) {
                    currentStep = new SetupStep(SetupStep.Type.auxiliaryType, getString(R.string.whatTypeOfAuxiliaryDidYouConnectToTheOutputAuxN, currentAuxiliaryIndex + 1), 0);
                } else {
                    currentStep = new SetupStep(SetupStep.Type.isCloseToModule, getString(R.string.keepPhoneCloseToModule), R.drawable.lrol_lora_test);
                }

                updateUI();

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
            }
        });

        // Button colours are applied after show(), since the dialog's buttons exist only once it
        // has been shown.
        final AlertDialog dialog = alert_builder.show();
        if (dialog.getWindow() != null) {
            // Keeps the keyboard open so the name can be typed at once.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary_dark));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary_dark));
    }

    /**
     * Writes the type onto the chosen line of the cloned cache, then fills that line's first slot
     * with the type's default; lampIndex must be a valid index into mLines.
     */
    private void setProgramType(int lampIndex, PoolProgramming.PoolProgram.PoolProgramType poolAuxiliaryType) {
        localDeviceCacheCopy.lightingData.mLines[lampIndex].setPoolAuxiliaryType(poolAuxiliaryType);
        setDefaultProgram(lampIndex);
    }

    private void setDefaultProgram(int lampIndex) {
        // Only the first slot is touched. Pump and treatment get times 0 and 0, lighting 21*60 =
        // 1260 and 23*60 = 1380, heat pump 14*60 = 840 and 15*60 = 900, each with days value 127;
        // generic and undefined lines keep whatever the slot already held.
        RelayLine lampsLine = localDeviceCacheCopy.lightingData.mLines[lampIndex];

        switch (lampsLine.poolAuxiliaryType) {
            case poolPump:
            case poolTreatment:
                lampsLine.mSlots[0].setTime(0, 0);
                lampsLine.mSlots[0].setDays(127);
                break;
            case lighting:
                lampsLine.mSlots[0].setTime(21 * 60, 23 * 60);
                lampsLine.mSlots[0].setDays(127);
                break;
            case heatPump:
                lampsLine.mSlots[0].setTime(14 * 60, 15 * 60);
                lampsLine.mSlots[0].setDays(127);
                break;
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(final ProductEvent event) {

        // Events arriving while paused or about any other product are dropped; the remaining ones
        // are matched on their numeric type.
        if (!isResumed || event.product == null || !event.product.equals(device)) {
            return;
        }

        switch (event.type) {
            case 3: {
                // Type 3 goes to the inherited identification handling for this device.
                onProductIdentification(device);
                break;
            }
            case 1: {
                // Type 1 plays the failure sound and ends the busy state; in the test step it also
                // records a timeout, which turns the button into Retry.
                SoundPlayer.getInstance().playSound(false);
                showBusy(false);
                if (this.currentStep.type == SetupStep.Type.isTestLora) {
                    testResult = "timeout";
                }
                updateUI();
                break;
            }
            case 4: {
                // Type 4 means different things per step: after the connect read it leads to the
                // first auxiliary question, and in the test step it carries the paired flag.
                switch (this.currentStep.type) {
                    case keepDeviceCloseToTheLightingController:
                        showBusy(false);
                        // With an update available the first auxiliary question appears only when
                        // the popup's callback runs, titled for output 1; the other path uses the
                        // counter plus one, also 1 since the counter has not moved at this step.
                        if (isUpdateAvailable(device)) {
                            showControllerUpdateRequiredPopup(device, new Runnable() {
                                @Override
                                public void run() {
                                    currentStep = new SetupStep(SetupStep.Type.auxiliaryType, getString(R.string.whatTypeOfAuxiliaryDidYouConnectToTheOutputAuxN, 1), 0);
                                    updateUI();
                                }
                            });
                        } else {
                            this.currentStep = new SetupStep(SetupStep.Type.auxiliaryType, getString(R.string.whatTypeOfAuxiliaryDidYouConnectToTheOutputAuxN, currentAuxiliaryIndex + 1), 0);
                            updateUI();
                        }
                        break;
                    case isTestLora: {
                        // The paired flag in the body picks success or timeout; either way the
                        // busy state ends and updateUI redraws title and button.
                        Boolean success = event.body.getBoolean("paired");
                        if (success) {
                            SoundPlayer.getInstance().playSound(true);
                            testResult = "success";
                            showBusy(false);
                            updateUI();
                        } else {
                            SoundPlayer.getInstance().playSound(false);
                            testResult = "timeout";
                            showBusy(false);
                            updateUI();
                        }
                    } break;
                }
            } break;
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(BluetoothEvent event) {
        // The parent handles every event first; then, for this device while resumed, type 1 during
        // the connect step re-evaluates whether Connect can be pressed.
        super.onBluetoothEvent(event);
        if (!isResumed || event.product == null || !event.product.equals(device)) {
            return;
        }
        switch (event.type) {
            case 1:  {
                if (currentStep.type == SetupStep.Type.keepDeviceCloseToTheLightingController) {
                    enableView(button, device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null);
                }
                break;
            }
        }

    }

    /**
     * One screen of the wizard: its kind, the title text and an image resource, where 0 means no
     * image. Each transition builds a new instance.
     */
    static class SetupStep {
        /**
         * Reached as: equipment question, then either documentation (no forward step) or connect,
         * auxiliaryType four times, isCloseToModule, isTestLora.
         */
        public enum Type {
            isEquipmentConnected,
            powerOffAndConnectTheEquipment,
            keepDeviceCloseToTheLightingController,
            auxiliaryType,
            isCloseToModule,
            isTestLora
        }

        public String title;
        public int image;
        public Type type;

        SetupStep(Type type, String title, int image) {
            this.title = title;
            this.image = image;
            this.type = type;
        }
    }

    /**
     * Fades v out, runs runnable once fade-out ends so the content changes unseen, then fades v
     * in. Fresh animation objects are loaded per call, so the three views animated together in
     * updateUI do not share animation state.
     */
    public static void animatedChange(Context context, final View v, final Runnable runnable) {

        final Animation animOut = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        final Animation anim_in  = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        animOut.setAnimationListener(new Animation.AnimationListener()
        {
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationRepeat(Animation animation) {}
            @Override public void onAnimationEnd(Animation animation)
            {
                runnable.run();
                anim_in.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                v.startAnimation(anim_in);
            }
        });
        v.startAnimation(animOut);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The parent always sees the result first; anything other than RESULT_OK stops here.
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // Only request code 4641 arriving during the connect step advances, to the first auxiliary
        // question titled with the counter plus one.
        if (requestCode == 4641) {
            switch (currentStep.type) {
                case keepDeviceCloseToTheLightingController:
                    currentStep = new SetupStep(SetupStep.Type.auxiliaryType, getString(R.string.whatTypeOfAuxiliaryDidYouConnectToTheOutputAuxN, currentAuxiliaryIndex + 1), 0);
                    updateUI();
                    break;
            }
        }
    }

    /**
     * Row source for the answer list; it reads the activity's currentStep and
     * availableAuxiliaryTypes whenever asked, so a notifyDataSetChanged is enough to show a new
     * step's answers.
     */
    static class AnswersSection extends Section {
        StepByStepLightingControllerSetupActivity activity;
        int index;

        public AnswersSection(StepByStepLightingControllerSetupActivity activity, int index) {
            super(R.layout.step_by_step_button_listitem);

            this.activity = activity;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            // Two rows for yes/no, one per entry of availableAuxiliaryTypes for the type question,
            // none for any other step.
            switch (activity.currentStep.type) {
                case isEquipmentConnected:
                    return 2;
                case auxiliaryType:
                    return activity.availableAuxiliaryTypes.size();
            }
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View itemView, int viewType) {
            return new AnswersViewHolder(itemView);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            AnswersViewHolder itemHolder = (AnswersViewHolder) holder;

            switch (activity.currentStep.type) {
                case isEquipmentConnected: {
                    switch (position) {
                        case 0:
                            itemHolder.tvTitle.setText(activity.getString(R.string.yes));
                            break;
                        case 1:
                            itemHolder.tvTitle.setText(activity.getString(R.string.no));
                            break;
                    }
                    break;
                }
                case auxiliaryType: {
                    // undefined is labelled with the "none" string; every other type uses its own
                    // default name.
                    if (activity.availableAuxiliaryTypes.get(position) == PoolProgramming.PoolProgram.PoolProgramType.undefined) {
                        itemHolder.tvTitle.setText(activity.getString(R.string.none));
                    } else {
                        itemHolder.tvTitle.setText(activity.availableAuxiliaryTypes.get(position).getDefaultName());
                    }
                    break;
                }
            }

            // The listener captures the bound position and hands it to the activity, which decides
            // what it means for the current step.
            itemHolder.tvTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.handleAnwerClick(position);
                }
            });
        }

        class AnswersViewHolder extends RecyclerView.ViewHolder {
            /**
             * The row's button serves as the tappable label.
             */
            private Button tvTitle;

            public AnswersViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.button);
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            // Every row uses the single layout passed to the constructor.
            return 0;
        }
    }

    /**
     * Wraps one AnswersSection; update tells the list that everything changed so the section
     * recounts and rebinds from the current step.
     */
    private class StepByStepRecyclerViewAdapter extends SectionedRecyclerViewAdapter {
        StepByStepLightingControllerSetupActivity activity;

        public StepByStepRecyclerViewAdapter(StepByStepLightingControllerSetupActivity activity) {
            this.activity = activity;
            addSection(String.valueOf(1), new AnswersSection(activity, 0));
        }

        public void update() {
            notifyDataSetChanged();
        }
    }

}
