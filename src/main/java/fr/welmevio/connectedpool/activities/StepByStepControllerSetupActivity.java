/*
 * Runs a guided setup for a pool controller looked up in DataManager by serial number, showing one
 * SetupStep at a time as a title, an image, a list of answer buttons and one action button. Taps
 * in the list go through handleAnwerClick, which writes program and input settings into
 * localDeviceCacheCopy, a clone of the device cache, and moves currentStep on. The action button
 * and product events from the event bus drive the Bluetooth read, the pairing test and the final
 * configuration writes. currentStep is the state shared by updateUI, the click handlers, the event
 * handlers and AnswersSection, and a step change is a new SetupStep followed by updateUI. The
 * clone is copied back into the real cache with copyFieldsTo on the handovers to
 * StartSetupActivity, in handlePoolSetupCompletion and in onValidate, so answers given before then
 * live only in the clone.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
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
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.http.traitements.CommandeAssociation;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Wizard screen whose flow is a chain of SetupStep values; in the usual path it goes
 * isEquipmentConnected, keepDeviceCloseToThePoolCommand, auxiliaryType1, auxiliaryType2,
 * whatIsTheTemperatureSensorType, doYouHaveAShutter, an optional whatIsTheShutterType, then either
 * StartSetupActivity directly or isCloseToModule and isTestLora when a gateway exists.
 */
public class StepByStepControllerSetupActivity extends WFBLActivity {

    /**
     * Controller being set up; onCreate finishes the activity before any other setup when it
     * cannot be found, so the rest of the class reads it without null checks.
     */
    public Product device;

    /**
     * Key used to look up the device; restored from the saved state in preference to the launching
     * intent.
     */
    private String deviceSerialNumber;
    private TextView titleTextView;
    private Button button;
    private ImageView imageView;
    private RecyclerView recyclerView;
    private StepByStepRecyclerViewAdapter recyclerViewAdapter;
    public String installationGuideURL;
    /**
     * Clone of the device cache that collects every answer; it is committed to the real cache only
     * by copyFieldsTo, so abandoning the wizard discards the answers.
     */
    private Product localDeviceCacheCopy;
    /**
     * Step currently shown; it is not saved in onSaveInstanceState, so a recreated activity starts
     * again at isEquipmentConnected.
     */
    private SetupStep currentStep;
    /**
     * Pairing test outcome: empty before a result, then "success" or "timeout" as set by
     * onProductEvent. Only the empty value makes updateUI start a pairing test, so a recorded
     * result is what stops repeated starts on each refresh.
     */
    private String testResult = "";
    /**
     * Created in onResume and cleared in onPause, which drops any callbacks still posted to it.
     */
    private Handler readHandler;
    /**
     * Answer lists whose indexes match the row positions in AnswersSection, so a tapped position
     * picks the entry at the same index; the auxiliary list comes from program 1 of the device and
     * serves both auxiliary questions.
     */
    private ArrayList<PoolProgramming.PoolProgram.PoolProgramType> availableAuxiliaryTypes = new ArrayList<>();
    private ArrayList<Input.SensorType> availableShutterTypes = new ArrayList<>();
    private ArrayList<Input.SensorType> availableThermometerTypes = new ArrayList<>();

    /**
     * Carried into every activity started from here and also decides whether the back press
     * removes the pool controller.
     */
    private Boolean fromInstallation = false;
    /**
     * Passed through unchanged to the next activity and saved with the instance state.
     */
    private ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps;

    private CurvesView curvesView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step_by_step_controller_setup);

        titleTextView = findViewById(R.id.titleTextView);
        imageView = findViewById(R.id.imageView);
        button = findViewById(R.id.button);
        recyclerView = findViewById(R.id.recyclerView);

        // The saved bundle wins over the intent, so after a recreation the values come from
        // onSaveInstanceState rather than from the original launch.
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

        // Without a device nothing below can run, so the screen closes at once; the return keeps
        // onCreate from touching the null device.
        if (device == null) {
            finish();
            return;
        }

        // Shutter and thermometer choices are fixed two-item lists; the order here is the order of
        // the rows, so row 0 of the temperature question is PT100 and row 1 is PT100 external.
        availableAuxiliaryTypes = device.poolProgramming.mPrograms[1].getAvailableProgramTypes();
        availableShutterTypes = new ArrayList<>();
        availableShutterTypes.add(Input.SensorType.shutter_NO);
        availableShutterTypes.add(Input.SensorType.shutter_NC);
        availableThermometerTypes = new ArrayList<>();
        availableThermometerTypes.add(Input.SensorType.thermometer_PT100);
        availableThermometerTypes.add(Input.SensorType.thermometer_PT100_external);

        // Cloning means answers written during the wizard do not reach the shared cache until a
        // copyFieldsTo; for example picking lighting for aux 1 changes only the clone.
        localDeviceCacheCopy = DataManager.getInstance().getDeviceCache(device).clone();

        // Fetches the installation guide URL for the device type in the background. The callback
        // refreshes the screen only while the power-off step is shown, since that is the only step
        // whose button opens installationGuideURL.
        Networking.getInstallationGuideURL(mThisActivity, device.manufacturerData.getType(), new Runnable() {
            @Override
            public void run() {
                if (((StepByStepControllerSetupActivity) mThisActivity).currentStep.type == SetupStep.Type.powerOffAndConnectTheEquipment) {
                    updateUI();
                }
            }
        }, null);

        // The wizard always starts with the yes/no question about connected equipment; no image is
        // shown because the image id is 0.
        currentStep = new SetupStep(SetupStep.Type.isEquipmentConnected, getString(R.string.didYouConnectAllTheEquipmentToYourPoolCommand), 0);

        // The adapter reads currentStep through the activity, so its row count and labels follow
        // whatever step updateUI last rebound.
        recyclerViewAdapter = new StepByStepRecyclerViewAdapter(((StepByStepControllerSetupActivity) mThisActivity));
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Question steps have no button action here because updateUI hides the button for
                // them; their answers arrive through the list rows instead.
                switch (currentStep.type) {
                    case isEquipmentConnected:
                        break;
                    // Opens the guide in an external viewer only when a URL was received; updateUI
                    // hides the button otherwise.
                    case powerOffAndConnectTheEquipment: {
                        if (installationGuideURL != null && !installationGuideURL.isEmpty()) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(installationGuideURL));
                            startActivity(browserIntent);
                        }
                    }
                    break;
                    // Starts the Bluetooth read; the result is handled in onProductEvent for this
                    // step.
                    case keepDeviceCloseToThePoolCommand:
                        onClickConnect(button);
                        break;
                    case auxiliaryType1:
                        break;
                    case auxiliaryType2:
                        break;
                    case doYouHaveAShutter:
                        break;
                    case whatIsTheTemperatureSensorType:
                        break;
                    case whatIsTheShutterType:
                        break;
                    // Moving to isTestLora is enough to start the pairing test, because updateUI
                    // starts it when the step is isTestLora and testResult is empty; type 48 picks
                    // the other test image.
                    case isCloseToModule:
                        currentStep = new SetupStep(SetupStep.Type.isTestLora, getString(R.string.testInProgress), device.manufacturerData.getType() == 48 ? R.drawable.lrpcvs_lora_test : R.drawable.lrpc_lora_test);
                        updateUI();

                        break;
                    // The button exists on this step only after a result: success moves on,
                    // timeout retries. A retry keeps testResult at "timeout", so the UI keeps
                    // showing the failed state until a new event sets it.
                    case isTestLora:
                        if (testResult.equals("success")) {
                            // A pool sensor of manufacturer type 33 needs one more step: the
                            // current Bluetooth connection is closed first so the phone can reach
                            // that sensor, then the closeToLRPB step is shown.
                            if (connectedPool.getPoolSensor() != null && connectedPool.getPoolSensor().manufacturerData.getType() == 33) {
                                BleManager.getInstance().endConnection();
                                currentStep = new SetupStep(SetupStep.Type.closeToLRPB, getString(R.string.keepYourDeviceCloseToTheLRPBLT), R.drawable.device_close_to_lrpb);
                                updateUI();
                            } else {
                                // Commits the answers before handing over, since
                                // StartSetupActivity reads the real device cache and the clone is
                                // lost with this activity.
                                localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                                Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
                                // NEW_TASK with CLEAR_TASK clears the existing task before
                                // starting the next screen, so back cannot return into the wizard.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                                intent.putExtra("fromInstallation", fromInstallation);
                                intent.putExtra("featureSteps", featureSteps);
                                startActivity(intent);
                                finish();
                            }
                        } else if (testResult.equals("timeout")) {
                            showBusy(true);
                            pairingAndLoraTest();
                        }
                        break;
                    // Turns program 0 of the pool sensor on in its cache, sends the programs to
                    // the server and, on success, writes that configuration to the sensor; the
                    // sensor's later product event 6 finishes the flow in onProductEvent.
                    case closeToLRPB:
                        showBusy(true);
                        DataManager.getInstance().getDeviceCache(connectedPool.getPoolSensor()).poolProgramming.mPrograms[0].mode = PoolProgramming.PoolProgram.PoolProgramMode.on;
                        Networking.updateIJCPrograms(
                                DataManager.getInstance().getDeviceCache(connectedPool.getPoolSensor()),
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        connectedPool.getPoolSensor().writeConfiguration(DataManager.getInstance().getDeviceCache(connectedPool.getPoolSensor()));
                                    }
                                },
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        showBusy(false);
                                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                                    }
                                }
                        );
                        break;
                    // With a pool and no IJC id yet, the next screen is sensor calibration for
                    // input 1; otherwise the wizard completes through handlePoolSetupCompletion.
                    case congratulations:
                        if (connectedPool != null && device.manufacturerData.getIdIJC().isEmpty()) {
                            Intent intent = new Intent(mThisActivity, SensorCalibrationActivity.class);
                            intent.putExtra("inputIndex", 1);
                            intent.putExtra("fromInstallation", fromInstallation);
                            intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                            intent.putExtra("featureSteps", featureSteps);
                            startActivity(intent);
                            finish();
                        } else {
                            handlePoolSetupCompletion();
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
        // The curves view decorates the toolbar; its type must be set for it to draw the reversed
        // blue style.
        curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);

        mEnteteTextView = findViewById(R.id.enteteTextView);

        // une fois qu'on a créé la toolbar et la flèche, on override l'action du click de cette flèche
        // pour qu'elle fasse son action normale
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // initGUID sets the header text, which updateUI later replaces with the setup title.
        initGUID();

        // Same start rule as at the end of updateUI, checked here for a step that already requires
        // the pairing test.
        if (currentStep.type == SetupStep.Type.isTestLora && testResult.equals("")) {
            showBusy(true);
            pairingAndLoraTest();
        }
    }

    /**
     * Saves only the launch values; the current step, the answers in the clone and the test result
     * are not kept across recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("fromInstallation", fromInstallation);
        outState.putString("deviceSerialNumber", deviceSerialNumber);
        outState.putParcelableArrayList("featureSteps", featureSteps);
    }

    /**
     * Header shown before the first updateUI, which overwrites it with the setup title.
     */
    @Override
    protected void initGUID() {
        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.calibrate));
    }

    /**
     * Each resume creates a fresh handler, then refreshes the step and checks Bluetooth
     * availability. The presets request passes empty callbacks, so its result is not used by this
     * screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        readHandler = new Handler();
        Networking.getTemperatureSchedulesPresets(
                new Runnable() {
                    @Override
                    public void run() {

                    }
                },
                new Runnable() {
                    @Override
                    public void run() {

                    }
                }
        );
        updateUI();
        ensureBleIsAvailable();
    }

    /**
     * Pending callbacks are removed before the handler is dropped so none run while paused.
     */
    @Override
    protected void onPause() {
        readHandler.removeCallbacksAndMessages(null);
        readHandler = null;
        super.onPause();
    }

    /**
     * Title, image and answer list change inside animatedChange, so they switch only once each
     * fade-out ends, while the button text, visibility and enabled state below switch immediately.
     */
    @Override
    protected void updateUI() {
        super.updateUI();
        mEnteteTextView.setText(getString(R.string.setup));

        animatedChange(mThisActivity, titleTextView, new Runnable() {
            @Override
            public void run() {
                // During the pairing test the title reflects the outcome; with no result yet it
                // keeps the step title.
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
                // Image id 0 means the step has no picture; otherwise the bitmap is decoded scaled
                // to the view's current size.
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
                recyclerViewAdapter.update();
            }
        });

        // Button rule per step: documentation link, connect, next, retry or ok; question steps and
        // a running test hide it.
        switch (currentStep.type) {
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
            case keepDeviceCloseToThePoolCommand:
                button.setText(getString(R.string.connect));
                // Connect is only usable when the device is reached over Bluetooth and a Bluetooth
                // device object exists; onBluetoothEvent reapplies the same rule when the link
                // changes.
                enableView(button, device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null);
                button.setVisibility(View.VISIBLE);
                break;
            case isCloseToModule:
            case closeToLRPB:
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
                    button.setVisibility(View.GONE);
                }
                break;
            case congratulations:
                button.setText(getString(R.string.ok));
                enableView(button, true);
                button.setVisibility(View.VISIBLE);
                break;
            default:
                button.setVisibility(View.GONE);
        }

        // Starts the pairing test whenever the isTestLora step is shown with no result, which also
        // covers onResume; a recorded success or timeout prevents a restart.
        if (currentStep.type == SetupStep.Type.isTestLora && testResult.equals("")) {
            showBusy(true);
            pairingAndLoraTest();
        }
    }

    /**
     * Shows the busy state and asks the device for its setup; the busy state ends in
     * onProductEvent, through the type 4 branch for this step or the type 1 failure branch.
     */
    public void onClickConnect(View view) {
        showBusy(true);
        device.setupRead();
    }

    /**
     * Builds an association command that pairs the controller with the gateway by serial number
     * and sends it to the device. The outcome comes back as a product event: type 4 reads the
     * paired flag and type 1 counts as a timeout.
     */
    private void pairingAndLoraTest() {
        CommandeAssociation commandeAssociation = new CommandeAssociation();
        commandeAssociation.mbAssociation = true;
        commandeAssociation.mTblAssocieDissocie.add(connectedPool.getGateway().manufacturerData.getSN());
        device.association(commandeAssociation);
    }

    /**
     * Handles a tap on answer row position for the current step. For yes/no steps position 0 is
     * yes and 1 is no, as labelled by AnswersSection; for list steps the position indexes the
     * matching available list.
     */
    public void handleAnwerClick(int position) {
        switch (currentStep.type) {
            case isEquipmentConnected:
                switch (position) {
                    case 0:
                        // Answering yes leads to the Bluetooth connect step, with the image chosen
                        // by device type 48.
                        currentStep = new SetupStep(SetupStep.Type.keepDeviceCloseToThePoolCommand, getString(R.string.keepYourDeviceCloseToThePoolCommand), device.manufacturerData.getType() == 48 ? R.drawable.device_close_to_lrpcvs : R.drawable.device_close_to_lrpc);
                        updateUI();
                        // Resets the clone to its default configuration so the questions that
                        // follow start from known values; the step change above only schedules the
                        // redraw, so order here does not affect the screen.
                        localDeviceCacheCopy.setDefaultConfiguration();
                        break;
                    case 1:
                        // Answering no shows the power-off instruction; the wizard has no way
                        // forward from that step other than the documentation button.
                        currentStep = new SetupStep(SetupStep.Type.powerOffAndConnectTheEquipment, getString(R.string.powerOffYourInstallationAndPlugYourEquipmentBeforeResumingSetup), 0);
                        updateUI();
                        break;
                }
                break;
            // The type is written to program 1 first; a generic auxiliary then asks for a name,
            // and the dialog's ok moves on, so this step stays shown if the dialog is cancelled.
            case auxiliaryType1:
                setProgramType(1, availableAuxiliaryTypes.get(position));
                if (availableAuxiliaryTypes.get(position) == PoolProgramming.PoolProgram.PoolProgramType.genericPoolAuxiliary) {
                    askNameForOutput(1);
                } else {
                    currentStep = new SetupStep(SetupStep.Type.auxiliaryType2, getString(R.string.whatTypeOfAuxiliaryDidYouConnectToTheOutputAuxN, 2), 0);
                    updateUI();
                }
                break;
            // Same as the first auxiliary but for program 2; the next question is the temperature
            // sensor type.
            case auxiliaryType2:
                setProgramType(2, availableAuxiliaryTypes.get(position));
                if (availableAuxiliaryTypes.get(position) == PoolProgramming.PoolProgram.PoolProgramType.genericPoolAuxiliary) {
                    askNameForOutput(2);
                } else {
                    currentStep = new SetupStep(SetupStep.Type.whatIsTheTemperatureSensorType, getString(R.string.whatIsTheTemperatureSensorType), 0);
                    updateUI();
                }
                break;
            // Yes asks for the shutter type; no clears input 1, then either hands over to
            // StartSetupActivity when the pool has no gateway or goes on to the pairing steps.
            case doYouHaveAShutter:
                switch (position) {
                    case 0:
                        currentStep = new SetupStep(SetupStep.Type.whatIsTheShutterType, getString(R.string.whatIsTheShutterType), 0);
                        updateUI();
                        break;
                    case 1:
                        // Input 1 holds the shutter; setting it undefined resets it entirely in
                        // setInputType.
                        setInputType(1, Input.SensorType.undefined);
                        if (connectedPool.getGateway() == null) {
                            localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                            Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.putExtra("fromInstallation", fromInstallation);
                            intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                            intent.putExtra("featureSteps", featureSteps);
                            startActivity(intent);
                            finish();
                        } else {
                            currentStep = new SetupStep(SetupStep.Type.isCloseToModule, getString(R.string.keepPhoneCloseToModule), device.manufacturerData.getType() == 48 ? R.drawable.device_close_to_lrpcvs : R.drawable.device_close_to_lrpc);
                            updateUI();
                        }
                        break;
                }
                break;
            // Input 0 holds the temperature sensor; for example row 1 stores
            // thermometer_PT100_external there with a 15 interval and Celsius unit.
            case whatIsTheTemperatureSensorType:
                setInputType(0, availableThermometerTypes.get(position));
                currentStep = new SetupStep(SetupStep.Type.doYouHaveAShutter, getString(R.string.doYouHaveAnAutomaticShutterWithLimitSwitch), 0);
                updateUI();
                break;
            // Stores the chosen shutter type in input 1, then branches on the gateway exactly as
            // the no answer to the shutter question does.
            case whatIsTheShutterType:
                setInputType(1, availableShutterTypes.get(position));
                if (connectedPool.getGateway() == null) {
                    localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                    Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("fromInstallation", fromInstallation);
                    intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                    intent.putExtra("featureSteps", featureSteps);
                    startActivity(intent);
                    finish();
                } else {
                    currentStep = new SetupStep(SetupStep.Type.isCloseToModule, getString(R.string.keepPhoneCloseToModule), device.manufacturerData.getType() == 48 ? R.drawable.device_close_to_lrpcvs : R.drawable.device_close_to_lrpc);
                    updateUI();
                }
                break;
        }
    }

    /**
     * Asks a name for a generic auxiliary on program index 1 or 2. Cancel only hides the keyboard,
     * so the current question stays shown with the type already set; ok stores the name in the
     * clone and moves to the next question.
     */
    private void askNameForOutput(int index) {
        // A throwaway LinearLayout parent lets the inflater resolve layout params without
        // attaching the view, which the dialog attaches itself.
        View nomExchangeBox = getLayoutInflater().inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);
        final EditText nomEditText = (EditText) nomExchangeBox.findViewById(R.id.editText);
        nomEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        nomEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        nomEditText.setFocusable(true);

        AlertDialog.Builder builderChangeNom = new AlertDialog.Builder(this);
        builderChangeNom.setTitle(R.string.name);
        builderChangeNom.setMessage(R.string.enterThisAuxiliaryName);
        nomEditText.setText("");
        nomEditText.setSelection(nomEditText.length());
        builderChangeNom.setView(nomExchangeBox);
        // Sets the inherited length limit to 31 before attaching the inherited name filter to the
        // field.
        mMaxLenghtInputFilter = 31;
        nomEditText.setFilters(new InputFilter[]{mNameInputFilter});

        builderChangeNom.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
            }
        });

        builderChangeNom.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String newName = nomEditText.getText().toString();
                // The name goes to the clone only; it is committed with the other answers later.
                localDeviceCacheCopy.poolProgramming.mPrograms[index].mName = newName;

                // Index 1 leads to the second auxiliary question, any other index to the
                // temperature sensor question, mirroring the non-generic path in handleAnwerClick.
                if (index == 1) {
                    currentStep = new SetupStep(SetupStep.Type.auxiliaryType2, getString(R.string.whatTypeOfAuxiliaryDidYouConnectToTheOutputAuxN, 2), 0);
                    updateUI();
                } else {
                    currentStep = new SetupStep(SetupStep.Type.whatIsTheTemperatureSensorType, getString(R.string.whatIsTheTemperatureSensorType), 0);
                    updateUI();
                }
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
            }
        });

        final AlertDialog dialog = builderChangeNom.show(); // need to do show() before being able to do getWindow()
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        // Dialog buttons exist only after show, so the colors are applied here rather than on the
        // builder.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary_dark));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary_dark));
    }

    /**
     * Commits the clone, sends the module then the programs to the server and, only when both
     * succeed, writes the setup to the device; a failure at either request ends the busy state and
     * shows the no-internet popup.
     */
    private void onValidate() {
        showBusy(true);
        localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
        Networking.updateIJCModule(DataManager.getInstance().getDeviceCache(device), new Runnable() {
            @Override
            public void run() {
                Networking.updateIJCPrograms(DataManager.getInstance().getDeviceCache(device), new Runnable() {
                    @Override
                    public void run() {
                        device.setupWrite();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        showBusy(false);
                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                    }
                });
            }
        }, new Runnable() {
            @Override
            public void run() {
                showBusy(false);
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
            }
        });
    }

    /**
     * End of the wizard once the controller is written: the answers are committed, and setup goes
     * on in StartSetupActivity when it came from the installation, else the screen closes.
     */
    private void handlePoolSetupCompletion() {
        localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
        if (fromInstallation) {
            Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
            // Clears the existing task so the wizard cannot be reached again with back.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
            intent.putExtra("fromInstallation", fromInstallation);
            intent.putExtra("featureSteps", featureSteps);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Sets the type of program index in the clone and applies its defaults. A type that forces
     * filtering on a variable speed pump sets speed 1; poolTreatment sets a cyclic duration of 60,
     * lighting 1000, backwash switches to auto mode, and undefined resets the program.
     */
    private void setProgramType(int index, PoolProgramming.PoolProgram.PoolProgramType type) {
        localDeviceCacheCopy.poolProgramming.mPrograms[index].programType = type;
        if (type.forcesFiltering() && device.usesVariableSpeedPump()) {
            localDeviceCacheCopy.poolProgramming.mPrograms[index].auxiliarySpeed = 1;
        }
        if (type == PoolProgramming.PoolProgram.PoolProgramType.undefined) {
            localDeviceCacheCopy.poolProgramming.mPrograms[index].doReset();
        } else if (type == PoolProgramming.PoolProgram.PoolProgramType.poolTreatment) {
            localDeviceCacheCopy.poolProgramming.mPrograms[index].auxiliaryCyclicDuration = 60;
        } else if (type == PoolProgramming.PoolProgram.PoolProgramType.lighting) {
            localDeviceCacheCopy.poolProgramming.mPrograms[index].auxiliaryCyclicDuration = 1000;
        } else if (type == PoolProgramming.PoolProgram.PoolProgramType.backwash) {
            localDeviceCacheCopy.poolProgramming.mPrograms[index].mode = PoolProgramming.PoolProgram.PoolProgramMode.auto;
        }
        // Recomputes the micro filtering values of the whole programming after each type change,
        // since one program's type can affect them.
        localDeviceCacheCopy.poolProgramming.setupMicroFilteringValues();
    }

    /**
     * Sets the type of input index in the clone; index 0 is the temperature sensor and 1 the
     * shutter in this wizard.
     */
    private void setInputType(int index, Input.SensorType type) {
        localDeviceCacheCopy.inputsData.mInputs[index].setType(type);
        // Interval 1 is the default; thermometers override it with 15 just below.
        localDeviceCacheCopy.inputsData.mInputs[index].setInterval(1);
        // Both PT100 kinds use the forward expression x/100.0 and its inverse x*100.0 with a
        // Celsius unit, so a raw value of 2150 reads as 21.5 and 21.5 converts back to 2150.
        if (type == Input.SensorType.thermometer_PT100 || type == Input.SensorType.thermometer_PT100_external) {
            localDeviceCacheCopy.inputsData.mInputs[index].setFunction("x/100.0");
            localDeviceCacheCopy.inputsData.mInputs[index].setReverseFunction("x*100.0");
            localDeviceCacheCopy.inputsData.mInputs[index].setUnitType(Input.SensorUnit.degreeCelsius);
            localDeviceCacheCopy.inputsData.mInputs[index].setInterval(15);
        } else if (type == Input.SensorType.undefined) {
            // An undefined type clears every setting of the input after the type and interval were
            // set.
            localDeviceCacheCopy.inputsData.mInputs[index].resetAll();
        }
    }

    /**
     * Handles product events only while resumed and only for the controller or the pool sensor.
     * For the controller, type 1 is handled as a failure, 4 as the reply to a read or to the
     * pairing test depending on the step, 3 as identification and 6 as reporting sent data before
     * congratulations.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event) {
        if (!isResumed) {
            return;
        }
        if (event.product == null) {
            return;
        }
        if (event.product.equals(device)) {
            switch (event.type) {
                // Failure sound and end of busy state; during the pairing test it is recorded as a
                // timeout so updateUI shows retry.
                case 1:
                    SoundPlayer.getInstance().playSound(false);
                    showBusy(false);
                    if (currentStep.type == SetupStep.Type.isTestLora) {
                        testResult = "timeout";
                    }
                    updateUI();
                    break;
                case 4:
                    switch (currentStep.type) {
                        case isEquipmentConnected:
                            break;
                        case powerOffAndConnectTheEquipment:
                            break;
                        case keepDeviceCloseToThePoolCommand:
                            showBusy(false);
                            // When the controller needs an update the popup is shown first and the
                            // wizard moves to the first auxiliary question through its callback.
                            if (isUpdateAvailable(device)) {
                                showControllerUpdateRequiredPopup(device, new Runnable() {
                                    @Override
                                    public void run() {
                                        currentStep = new SetupStep(SetupStep.Type.auxiliaryType1, getString(R.string.whatTypeOfAuxiliaryDidYouConnectToTheOutputAuxN, 1), 0);
                                        updateUI();
                                    }
                                });
                            } else {
                                currentStep = new SetupStep(SetupStep.Type.auxiliaryType1, getString(R.string.whatTypeOfAuxiliaryDidYouConnectToTheOutputAuxN, 1), 0);
                                updateUI();
                            }
                            break;
                        case auxiliaryType1:
                            break;
                        case auxiliaryType2:
                            break;
                        case doYouHaveAShutter:
                            break;
                        case whatIsTheTemperatureSensorType:
                            break;
                        case whatIsTheShutterType:
                            break;
                        case isCloseToModule:
                            break;
                        case isTestLora:
                            // The event body carries a paired flag: true records success with the
                            // success sound, false records a timeout; both end the busy state and
                            // refresh the step.
                            if (event.body.getBoolean("paired")) {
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
                            break;
                        case closeToLRPB:
                            break;
                        case congratulations:
                            break;
                    }
                    break;
                case 3:
                    onProductIdentification(device);
                    break;
                // Reports the module data then the program data to the server, chained so the
                // programs report runs only after the module report succeeds; the congratulations
                // step appears only when both succeed.
                case 6:
                    Networking.IJCReportModuleDatasSent(device,
                            new Runnable() {
                                @Override
                                public void run() {
                                    Networking.IJCReportProgramsDatasSent(device,
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    App.getInstance().getInfoManager().showPopupCheck(mThisActivity, getString(R.string.setupComplete));
                                                    currentStep = new SetupStep(SetupStep.Type.congratulations, getString(R.string.congratulationsSetupIsNowComplete), R.drawable.congratulations);
                                                    updateUI();
                                                }
                                            },
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    showBusy(false);
                                                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                                                }
                                            }
                                    );
                                }
                            },
                            new Runnable() {
                                @Override
                                public void run() {
                                    showBusy(false);
                                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                                }
                            }
                    );
                    break;
            }
        } else if (event.product.equals(connectedPool.getPoolSensor())) {
            switch (event.type) {
                case 1:
                    showBusy(false);
                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                    break;
                case 6:
                    Networking.IJCReportProgramsDatasSent(connectedPool.getPoolSensor(),
                            new Runnable() {
                                @Override
                                public void run() {
                                    showBusy(false);
                                    localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                                    Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                                    intent.putExtra("fromInstallation", fromInstallation);
                                    intent.putExtra("featureSteps", featureSteps);
                                    startActivity(intent);
                                    finish();
                                }
                            },
                            new Runnable() {
                                @Override
                                public void run() {
                                    showBusy(false);
                                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                                }
                            }
                    );
                    break;
            }
        }
    }

    /**
     * The base handler runs before the resume check, so it sees events even while paused; this
     * class then only updates the button enabled state.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(BluetoothEvent event) {
        super.onBluetoothEvent(event);
        if (!isResumed) {
            return;
        }
        if (event.product == null) {
            return;
        }
        if (event.product.equals(device)) {
            switch (event.type) {
                case 1:
                    if (currentStep.type == SetupStep.Type.keepDeviceCloseToThePoolCommand || currentStep.type == SetupStep.Type.congratulations) {
                        // Same condition as in updateUI, written as a double negation: enabled
                        // only when the device uses Bluetooth and its Bluetooth device is known.
                        enableView(button, !(!device.communicationData.isByBluetooth() || device.communicationData.getBluetoothDevice() == null));
                    }
                    break;
            }
        }
    }

    /**
     * Fades a view out, runs runnable once the fade-out ends to change its content, then fades it
     * back in. Both animations are loaded fresh on each call, so the content change is always
     * deferred by the fade-out duration.
     */
    public static void animatedChange(Context context, final View view, final Runnable runnable) {
        final Animation out = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        final Animation in = AnimationUtils.loadAnimation(context, R.anim.fade_in);

        out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The content swap happens while the view is faded out, which is why the answer
                // rows rebind only after this point.
                runnable.run();
                in.setAnimationListener(new Animation.AnimationListener() {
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
                view.startAnimation(in);
            }
        });

        view.startAnimation(out);
    }

    /**
     * Only request code 4641 with a RESULT_OK result is handled, and only on the connect step,
     * where it moves to the first auxiliary question like a successful read does, without the
     * update check.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        super.onActivityResult(requestCode, resultCode, returnIntent);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 4641: {
                    switch (currentStep.type) {
                        case keepDeviceCloseToThePoolCommand:
                            currentStep = new SetupStep(SetupStep.Type.auxiliaryType1, getString(R.string.whatTypeOfAuxiliaryDidYouConnectToTheOutputAuxN, 1), 0);
                            updateUI();
                            break;
                        case auxiliaryType1:
                            break;
                        case auxiliaryType2:
                            break;
                        case doYouHaveAShutter:
                            break;
                        case whatIsTheTemperatureSensorType:
                            break;
                        case whatIsTheShutterType:
                            break;
                        case isCloseToModule:
                            break;
                        case isTestLora:
                            break;
                        case closeToLRPB:
                            break;
                        case isEquipmentConnected:
                            break;
                        case powerOffAndConnectTheEquipment:
                            break;
                        case congratulations:
                            break;
                    }
                }
                break;
            }
        }
    }

    /**
     * After the default back handling, a wizard started from installation removes the pool
     * controller from the pool.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (connectedPool != null && fromInstallation) {
            connectedPool.removeDevice(connectedPool.getPoolController());
        }
    }

    /**
     * One wizard screen: its type picks behaviour, title is shown as text, and image is a drawable
     * id with 0 meaning no picture. Steps are compared by identity in AnswersSection, so each
     * transition must create a new instance.
     */
    static class SetupStep {
        public enum Type {
            isEquipmentConnected,
            powerOffAndConnectTheEquipment,
            keepDeviceCloseToThePoolCommand,
            auxiliaryType1,
            auxiliaryType2,
            doYouHaveAShutter,
            whatIsTheTemperatureSensorType,
            whatIsTheShutterType,
            isCloseToModule,
            isTestLora,
            closeToLRPB,
            congratulations
        }

        SetupStep(Type t, String title, int image) {
            this.title = title;
            this.image = image;
            this.type = t;
        }

        public String title;
        public int image;
        public Type type;
    }

    /**
     * Single list section that shows the answer buttons for the current step; its row count and
     * labels are recomputed from activity.currentStep on each rebind.
     */
    @SuppressWarnings("ConstantConditions")
    static class AnswersSection extends Section {
        int index;
        StepByStepControllerSetupActivity activity;

        public AnswersSection(StepByStepControllerSetupActivity activity, int index) {
            super(R.layout.step_by_step_button_listitem);
            this.activity = activity;
            this.index = index;
        }

        /**
         * Two rows for yes/no steps, the length of the matching list for list steps, and no rows
         * for any other step.
         */
        @Override
        public int getContentItemsTotal() {
            switch (activity.currentStep.type) {
                case isEquipmentConnected:
                    return 2;
                case auxiliaryType1:
                case auxiliaryType2:
                    return activity.availableAuxiliaryTypes.size();
                case doYouHaveAShutter:
                    return 2;
                case whatIsTheTemperatureSensorType:
                    return activity.availableThermometerTypes.size();
                case whatIsTheShutterType:
                    return activity.availableShutterTypes.size();
                default:
                    return 0;
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new AnswersViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            AnswersViewHolder answerHolder = (AnswersViewHolder) holder;

            // Labels follow the same order as handleAnwerClick reads them; an undefined auxiliary
            // type is shown as none rather than by its default name.
            switch (activity.currentStep.type) {
                case isEquipmentConnected:
                case doYouHaveAShutter:
                    switch (position) {
                        case 0:
                            answerHolder.tvTitle.setText(activity.getString(R.string.yes));
                            break;
                        case 1:
                            answerHolder.tvTitle.setText(activity.getString(R.string.no));
                            break;
                    }
                    break;
                case auxiliaryType1:
                case auxiliaryType2:
                    if (activity.availableAuxiliaryTypes.get(position) == PoolProgramming.PoolProgram.PoolProgramType.undefined) {
                        answerHolder.tvTitle.setText(activity.getString(R.string.none));
                    } else {
                        answerHolder.tvTitle.setText(activity.availableAuxiliaryTypes.get(position).getDefaultName());
                    }
                    break;
                case whatIsTheTemperatureSensorType:
                    answerHolder.tvTitle.setText(activity.availableThermometerTypes.get(position).toString());
                    break;
                case whatIsTheShutterType:
                    answerHolder.tvTitle.setText(activity.availableShutterTypes.get(position).toString());
                    break;
            }

            // position is captured at bind time together with the step it was bound for. updateUI
            // rebinds rows only once the fade-out ends, so a tap on a row bound for an earlier
            // step is ignored.
            final SetupStep boundStep = activity.currentStep;
            answerHolder.tvTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activity.currentStep != boundStep) {
                        return;
                    }
                    activity.handleAnwerClick(position);
                }
            });
        }

        class AnswersViewHolder extends RecyclerView.ViewHolder {
            private Button tvTitle;

            public AnswersViewHolder(View itemView) {
                super(itemView);

                tvTitle = itemView.findViewById(R.id.button);
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }
    }

    /**
     * Adapter with one AnswersSection; update rebinds every row so the section rereads the current
     * step.
     */
    private class StepByStepRecyclerViewAdapter extends SectionedRecyclerViewAdapter {
        StepByStepControllerSetupActivity activity;

        public StepByStepRecyclerViewAdapter(StepByStepControllerSetupActivity activity) {
            this.activity = activity;
            addSection(String.valueOf(1), new AnswersSection(activity, 0));
        }

        public void update() {
            notifyDataSetChanged();
        }
    }


}
