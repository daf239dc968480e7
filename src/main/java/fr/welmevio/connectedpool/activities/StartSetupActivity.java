/*
 * Runs the setup screen a user reaches while installing a device or building a pool or garden. A
 * current StartSetupStep decides the title, the image, the bottom button and the list of answers.
 * onCreate picks the first step from the device, the first feature step and the pool or garden
 * state. Answer taps go through handleAnswerClick and the bottom button moves the step forward.
 * Registering the device chains network calls (user, garden, pool, then module and program
 * uploads), and each call continues only from its success callback. Product events for the device
 * continue the flow after device writes, and nextFeatureStep ends it by opening onboarding or the
 * main screen.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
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
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * device, connectedPool, connectedGarden, mThisActivity, mEnteteTextView and isResumed are not
 * declared here, so they are inherited from WFBLActivity. Every handler below reads them directly.
 */
public class StartSetupActivity extends WFBLActivity {
    private CurvesView curvesView;
    private TextView mOptionTextView;

    private RecyclerView recyclerView;
    private StartSetupRecyclerViewAdapter recyclerViewAdapter;

    private TextView titleTextView;
    private ImageView imageView;
    private Button button;

    /**
     * Holds one screen state. The type selects the behaviour, title is the shown text, and image
     * is a drawable resource id. An image of 0 makes updateUI clear the image view.
     */
    static class StartSetupStep {
        public enum Type {
            isAddRelay,
            isChooseModule,
            checkThatTheLEDTurnGreen,
            isCongratulations,
            isNextAction
        }

        public StartSetupStep(Type type, String title, int image) {
            this.title = title;
            this.image = image;
            this.type = type;
        }

        public String title;
        public int image;
        public Type type;
    }

    private ArrayList<Integer> availableControllerTypes = new ArrayList<>();
    /**
     * Filled once in onCreate from the first feature step. Its order is the order of the
     * choose-module list, and handleAnswerClick indexes it with the tapped position. It stays
     * empty when no branch matches, and the choose-module list is then empty.
     */
    private ArrayList<Product.ProductCategory> availableCategories = new ArrayList<>();
    /**
     * Forwarded to every activity this screen starts. After registration it decides whether the
     * user is offered to add another module.
     */
    private Boolean fromInstallation = false;

    /**
     * Snapshot of the device cache, taken in onCreate before any network call.
     * setValuesAfterCreate may rewrite it, and handleDeviceAdded copies it back into the cache so
     * the uploads send these values.
     */
    private Product localDeviceCacheCopy;

    /**
     * Set in onCreate and replaced on each transition. updateUI, the button listener,
     * handleAnswerClick and AnswersSection all read it, so it must be assigned before updateUI
     * runs. It is not saved in the bundle, so a recreated activity starts again from the step
     * onCreate picks.
     */
    private StartSetupStep currentStep;

    // Onboarding
    private ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps;
    private ConnectedGardenOnboardingActivity.FeatureStep currentFeatureStep;

    /**
     * When true, a relay device skips the LED check and opens on the congratulations step. The
     * field is spelled differently from its bundle and extra key "batchPairingDone", and both
     * reads and writes use that key.
     */
    private Boolean batchParingDone = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_setup);

        titleTextView = findViewById(R.id.titleTextView);
        imageView = findViewById(R.id.imageView);
        button = findViewById(R.id.button);
        recyclerView = findViewById(R.id.recyclerView);

        // A saved bundle takes priority over the intent, so a recreated screen keeps the flags
        // stored in onSaveInstanceState rather than the original extras.
        if(savedInstanceState != null) {
            fromInstallation = savedInstanceState.getBoolean("fromInstallation", false);
            featureSteps = savedInstanceState.getParcelableArrayList("featureSteps");
            batchParingDone = savedInstanceState.getBoolean("batchPairingDone", false);
        } else if(getIntent() != null) {
            fromInstallation = getIntent().getBooleanExtra("fromInstallation", false);
            featureSteps = getIntent().getParcelableArrayListExtra("featureSteps");
            batchParingDone = getIntent().getBooleanExtra("batchPairingDone", false);
        }

        // Features
        if(featureSteps != null && !featureSteps.isEmpty()) {
            currentFeatureStep = featureSteps.get(0);

            if(connectedPool != null && currentFeatureStep == ConnectedGardenOnboardingActivity.FeatureStep.pool) {
                availableCategories.add(Product.ProductCategory.lrmas);
                availableCategories.add(Product.ProductCategory.lrpg);
                availableCategories.add(Product.ProductCategory.lrpc);
                availableCategories.add(Product.ProductCategory.lrpr);
                availableCategories.add(Product.ProductCategory.lrpblt);
            } else if(connectedGarden != null && currentFeatureStep == ConnectedGardenOnboardingActivity.FeatureStep.watering) {
                availableCategories.addAll(Product.getWateringCategories());
            } else if(connectedGarden != null && currentFeatureStep == ConnectedGardenOnboardingActivity.FeatureStep.lighting) {
                availableCategories.addAll(Product.getLightingCategories());
            }
        } else {
            currentFeatureStep = ConnectedGardenOnboardingActivity.FeatureStep.none;
        }

        // First Step
        if(device != null) {
            // The clone is taken before registration changes the cache, so handleDeviceAdded can
            // restore these values later.
            localDeviceCacheCopy = DataManager.getInstance().getDeviceCache(device).clone();

            if(device.isRelayProduct() && !batchParingDone) {
                if (device.manufacturerData.getType() == 6) {
                    currentStep = new StartSetupStep(StartSetupStep.Type.checkThatTheLEDTurnGreen, getString(R.string.checkThatTheLEDTurnsGreen), R.drawable.lrmb_eth_green_led);
                } else {
                    currentStep = new StartSetupStep(StartSetupStep.Type.checkThatTheLEDTurnGreen, getString(R.string.checkThatTheLEDTurnsGreen), R.drawable.lrmb_green_led);
                }
            } else {
                currentStep = new StartSetupStep(StartSetupStep.Type.isCongratulations, getString(R.string.congratulations), R.drawable.congratulations);
            }
        } else if(App.getInstance().isConnectedGardenBased()) {
            if(connectedGarden == null || connectedGarden.getRelayProduct() == null) {
                currentStep = new StartSetupStep(StartSetupStep.Type.isAddRelay, getString(R.string.addRelay), 0);
            } else {
                currentStep = new StartSetupStep(StartSetupStep.Type.isChooseModule, getString(R.string.chooseModule), 0);
            }
        } else {
            currentStep = new StartSetupStep(StartSetupStep.Type.isAddRelay, getString(R.string.addRelay), 0);
        }

        // The adapter's section reads currentStep and availableCategories through this reference
        // and calls back handleAnswerClick.
        recyclerViewAdapter = new StartSetupRecyclerViewAdapter((StartSetupActivity) mThisActivity);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // updateUI makes the button visible only in the LED and congratulations steps, so
                // only those two types act here.
                switch (currentStep.type) {
                    case isCongratulations: {
                        // LoRaWAN devices are written first, and addDevice then runs when a type 6
                        // product event for this device arrives. Every other device is registered
                        // first, and the write follows from handleDeviceAdded.
                        if(deviceShouldBeSetupBeforePlatformAddition()) {
                            showBusy(true);
                            device.setupWrite();
                        } else {
                            addDevice();
                        }
                        break;
                    }

                    case checkThatTheLEDTurnGreen: {
                        // Serial numbers of LoRa child products in the garden and in the pool.
                        // Even one of them sends the user to batch pairing instead of the
                        // congratulations step.
                        ArrayList<String> dummySerialNumbers = new ArrayList<>();

                        // Check if there is any dummy module to determine if congratulations or choose controller
                        if(App.getInstance().isConnectedGardenBased() && connectedGarden != null) {
                            for(Product p : connectedGarden.getProducts()) {
                                if(p.isLoRaChild()) {
                                    dummySerialNumbers.add(p.manufacturerData.getSN());
                                }
                            }
                        }

                        if(connectedPool != null) {
                            for(Product p : connectedPool.getProducts()) {
                                if(p.isLoRaChild()) {
                                    dummySerialNumbers.add(p.manufacturerData.getSN());
                                }
                            }
                        }

                        // With no children, the congratulations step replaces the LED step on this
                        // screen. Otherwise the pairing screen opens on top and this activity is
                        // not finished.
                        if(dummySerialNumbers.isEmpty()) {
                            currentStep = new StartSetupStep(StartSetupStep.Type.isCongratulations, getString(R.string.congratulations), R.drawable.congratulations);
                            updateUI();
                        } else {
                            Intent intent = new Intent(mThisActivity, StepByStepBatchControllerPairingActivity.class);
                            intent.putExtra("fromInstallation", fromInstallation);
                            intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                            intent.putExtra("featureSteps", featureSteps);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                        }
                    }
                    default:
                        break;
                }
            }
        });

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        mOptionTextView = findViewById(R.id.optionTextView);
        curvesView = findViewById(R.id.blueCurves);

        curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);
        // Assigned again in initGUID; updateUI later replaces the header text set there with the
        // setup title.
        mEnteteTextView = findViewById(R.id.enteteTextView);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        initGUID();
    }

    /**
     * Returns true only for LoRaWAN products. This choice sets the order of the device write and
     * platform registration, both in the button listener and in the type 6 event.
     */
    private boolean deviceShouldBeSetupBeforePlatformAddition() {
        if(device.isLoRaWANProduct()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // These keys must match the ones read in onCreate, or a recreated screen loses the
        // installation flag, the remaining feature steps or the pairing flag.
        savedInstanceState.putBoolean("fromInstallation", fromInstallation);
        savedInstanceState.putParcelableArrayList("featureSteps", featureSteps);
        savedInstanceState.putBoolean("batchPairingDone", batchParingDone);
    }

    @Override
    protected void initGUID() {

        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.calibrate));
    }

    /**
     * Redraws the current step on every return to the foreground, including after HelpBlActivity
     * or the batch pairing screen closes.
     */
    @Override
    public void onResume() {
        super.onResume();

        updateUI();

        ensureBleIsAvailable();
    }

    @Override
    protected void updateUI() {
        super.updateUI();

        // Replaces the calibrate header that initGUID set during onCreate.
        mEnteteTextView.setText(getString(R.string.setup));

        // A Finished option is offered on the choose-module step for watering or lighting, or for
        // the pool step once the pool already holds a product. Tapping it skips to the next
        // feature step without adding a module.
        if(currentStep.type == StartSetupStep.Type.isChooseModule &&
           (currentFeatureStep == ConnectedGardenOnboardingActivity.FeatureStep.watering || currentFeatureStep == ConnectedGardenOnboardingActivity.FeatureStep.lighting ||
           (currentFeatureStep == ConnectedGardenOnboardingActivity.FeatureStep.pool && connectedPool != null && !connectedPool.getProducts().isEmpty()))) {
            mOptionTextView.setText(R.string.finished);
            mOptionTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Option "FINI" (already existing modules)
                    nextFeatureStep();
                }
            });
            mOptionTextView.setVisibility(View.VISIBLE);
        } else if(currentFeatureStep == ConnectedGardenOnboardingActivity.FeatureStep.pool && connectedPool != null && !connectedPool.getRemoteIdentifier().isEmpty() && connectedPool.getProducts().isEmpty()) {
            mOptionTextView.setText(R.string.disconnect);
            mOptionTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Log out and go back to the login screen
                    App.getInstance().setUserToken("");
                    App.getInstance().setUserJSON(new JSONObject());

                    Intent intent = new Intent(mThisActivity, LoginActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.reverse_out, R.anim.reverse_in);
                    finish();
                }
            });
            mOptionTextView.setVisibility(View.VISIBLE);
        } else {
            mOptionTextView.setVisibility(View.GONE);
        }

        // Each change runs when the fade-out ends, so the new title, image and list appear during
        // the fade-in.
        animatedChange(mThisActivity, titleTextView, new Runnable() {
            @Override
            public void run() {
                titleTextView.setText(currentStep.title);
            }
        });

        animatedChange(mThisActivity, imageView, new Runnable() {
            @Override
            public void run() {
                // Decodes a bitmap sampled to the view's current width and height instead of
                // loading the full-size resource.
                if(currentStep.image != 0) {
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

        // In the add-relay, choose-module and next-action steps the answers come from the list, so
        // the button is disabled and removed from layout. The LED and congratulations steps show
        // it as Next.
        switch (currentStep.type) {
            case isAddRelay: {
                enableView(button, false);
                button.setVisibility(View.GONE);
                break;
            }

            case isChooseModule: {
                enableView(button, false);
                button.setVisibility(View.GONE);
                break;
            }

            case checkThatTheLEDTurnGreen: {
                button.setVisibility(View.VISIBLE);
                button.setText(R.string.next);
                break;
            }

            case isCongratulations: {
                button.setVisibility(View.VISIBLE);
                button.setText(R.string.next);
                break;
            }

            case isNextAction: {
                enableView(button, false);
                button.setVisibility(View.GONE);
                break;
            }
        }
    }

    /**
     * index is the tapped list position, and its meaning depends on the step. In add-relay, 0 is
     * yes and 1 is no. In choose-module it is an index into availableCategories. In next-action, 0
     * adds another module and 1 ends the feature step.
     */
    public void handleAnswerClick(int index) {
        switch (currentStep.type) {
            case isAddRelay: {
                switch (index) {
                    case 0: {
                        ArrayList<Integer> availableControllerTypes = new ArrayList<>();

                        Intent intent = new Intent(mThisActivity, HelpBlActivity.class);

                        // The answer yes opens the pairing help limited to controller types 6, 16
                        // and 19.
                        availableControllerTypes.addAll(Arrays.asList(6, 16, 19));

                        intent.putIntegerArrayListExtra("fr.welmevio.connectedpool.types", availableControllerTypes);
                        intent.putExtra("fromInstallation", fromInstallation);
                        intent.putExtra("featureSteps", featureSteps);
                        // A non-OK result from HelpBlActivity makes onActivityResult drop pool
                        // products that have no platform id. An OK result with this code reaches
                        // the default case and changes nothing.
                        startActivityForResult(intent, 4846);
                        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                        break;
                    }

                    case 1: {
                        // Answering no keeps this screen and swaps in the module choice. That list
                        // is built from availableCategories, so it is empty if onCreate filled no
                        // category.
                        currentStep = new StartSetupStep(StartSetupActivity.StartSetupStep.Type.isChooseModule, getString(R.string.chooseModule), 0);

                        updateUI();
                        break;
                    }
                }

                break;
            }

            case isChooseModule: {
                ArrayList<Integer> availableTypes = new ArrayList<>();

                Intent intent = new Intent(mThisActivity, HelpBlActivity.class);

                // The list shows availableCategories.size() items, so a tapped position is always
                // a valid index here.
                availableTypes.addAll(availableCategories.get(index).getTypes());

                intent.putIntegerArrayListExtra("fr.welmevio.connectedpool.types", availableTypes);
                intent.putExtra("fromInstallation", fromInstallation);
                intent.putExtra("featureSteps", featureSteps);
                startActivityForResult(intent, 4846);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                break;
            }

            case isNextAction: {
                switch (index) {
                    case 0: {
                        currentStep = new StartSetupActivity.StartSetupStep(StartSetupActivity.StartSetupStep.Type.isChooseModule, getString(R.string.chooseModule), 0);

                        updateUI();
                        break;
                    }

                    case 1: {
                        // Option "FINI" (already existing modules)
                        nextFeatureStep();
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Entry to registration. The busy indicator stays on until a failure callback, the final
     * branch of handleDeviceAdded or a later product event turns it off.
     */
    private void addDevice() {
        showBusy(true);

        addDeviceToUser();
    }

    /**
     * First link of the chain user, garden, pool, then handleDeviceAdded. Each link starts the
     * next only from its success callback, and each failure callback turns busy off and shows the
     * internet error popup, ending the chain.
     */
    private void addDeviceToUser() {
        // An empty platform id means the module is not yet known to the user, so the chain waits
        // for the request. With an id, the request is fired without callbacks and the chain goes
        // on at once.
        if(device.manufacturerData.getIdIJC().isEmpty()) {
            Networking.addModuleToUser(device, new Runnable() {
                @Override
                public void run() {
                    addDeviceToGarden();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    showBusy(false);

                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                }
            });
        } else {
            Networking.addModuleToUser(device);

            addDeviceToGarden();
        }
    }

    private void addDeviceToGarden() {
        if(connectedGarden != null) {
            if(device.canBeAddedToGarden()) {

                // The serial number is added to the local garden list before the request, and no
                // failure callback removes it.
                connectedGarden.getProductsSerialNumbers().add(device.manufacturerData.getSN());


                Networking.addModuleToGarden(device, connectedGarden, new Runnable() {
                    @Override
                    public void run() {
                        addDeviceToPool();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        showBusy(false);

                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                    }
                });
            } else {
                addDeviceToPool();
            }
        } else if(App.getInstance().isConnectedGardenBased() && device.canBeAddedToGarden()) {
            showBusy(false);

            App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
        } else {
            addDeviceToPool();
        }
    }

    /**
     * Same pattern as the garden step: pool registration only for devices that can join a pool. A
     * pool-based app with no pool stops with the error popup.
     */
    private void addDeviceToPool() {
        if(connectedPool != null) {
            if(device.canBeAddedToPool()) {
                Networking.addModuleToPool(device, connectedPool, new Runnable() {
                    @Override
                    public void run() {
                        handleDeviceAdded();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        showBusy(false);

                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                    }
                });
            } else {
                handleDeviceAdded();
            }
        } else if(App.getInstance().isConnectedPoolBased() && device.canBeAddedToPool()) {
            showBusy(false);

            App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
        } else {
            handleDeviceAdded();
        }
    }

    /**
     * Restores the snapshot into the device cache, then uploads it according to the device type.
     * Most branches end in device.setupWrite, and the type 253 branch ends in nextFeatureStep. The
     * final branch does no upload and only chooses the next screen.
     */
    private void handleDeviceAdded() {
        if(device != null) {
            // For pressure devices this rewrites the snapshot with computed thresholds before it
            // is copied into the cache below.
            setValuesAfterCreate();
            localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
            // The cache was made before the platform addition: it takes the platform id the
            // device got, as the uploads below name the module by it.
            DataManager.getInstance().getDeviceCache(device).manufacturerData.setIdIJC(device.manufacturerData.getIdIJC());
        }

        // Programming devices upload the module first and the programs only after that succeeds,
        // then write the device. Any failure stops with busy off and the error popup.
        if(device.isPoolProgrammingProduct()) {
            // HACK: force the first program on for these controllers
            if(device.manufacturerData.getType() == 33 && (connectedPool.getPoolController().manufacturerData.getType() == 21
                    || connectedPool.getPoolController().manufacturerData.getType() == 151 || connectedPool.getPoolController().manufacturerData.getType() == 48)) {
                DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[0].mode = PoolProgramming.PoolProgram.PoolProgramMode.on;
            }
            // END of HACK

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
        } else if(device.manufacturerData.getType() == 29 || device.manufacturerData.getType() == 30 ||
                (device.manufacturerData.getType() == 47 && device.inputsData.mInputs[3].getType() == Input.SensorType.pressureSensor)) {
            Networking.updateIJCModule(DataManager.getInstance().getDeviceCache(device), new Runnable() {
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
        } else if(device.manufacturerData.getType() == 253 && device.ipxData.getmIpxType() == 2) {
            Networking.updateIJCModule(DataManager.getInstance().getDeviceCache(device), new Runnable() {
                @Override
                public void run() {
                    localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));

                    Networking.IJCReportModuleDatasSent(device,new Runnable() {
                        @Override
                        public void run() {
                            App.getInstance().getInfoManager().showPopupCheck(mThisActivity, getString(R.string.setupComplete));

                            nextFeatureStep();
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
        } else if(device.manufacturerData.getType() == 71 || device.manufacturerData.getType() == 79) {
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
        } else {
            // Devices with no upload finish here, so busy is turned off before the next screen is
            // chosen.
            showBusy(false);

            if(fromInstallation) {
                // During installation on a pool step, add another module is offered only while the
                // pool can still take one of the listed types. A garden feature step always offers
                // it. Every other case moves on.
                if(connectedPool != null && currentFeatureStep == ConnectedGardenOnboardingActivity.FeatureStep.pool) {
                    if(connectedPool.canAddDeviceOfTypes(new ArrayList<>(Arrays.asList(148, 25, 47,
                            55, 29, 30, 21, 151, 48)))) {
                        currentStep = new StartSetupStep(StartSetupActivity.StartSetupStep.Type.isNextAction, getString(R.string.nextActionSetup), 0);

                        updateUI();
                    } else {
                        nextFeatureStep();
                    }
                } else if(connectedGarden != null && currentFeatureStep != ConnectedGardenOnboardingActivity.FeatureStep.none) {
                    currentStep = new StartSetupStep(StartSetupActivity.StartSetupStep.Type.isNextAction, getString(R.string.nextActionSetup), 0);

                    updateUI();
                } else {
                    nextFeatureStep();
                }
            } else {
                nextFeatureStep();
            }
        }
    }

    /**
     * Removes the finished head entry, then opens onboarding with the rest or the main screen when
     * none remain. For example, [pool, watering] becomes [watering] for onboarding, and [pool]
     * becomes empty and leads to MainActivity. Both intents clear the task, so Back cannot return
     * here.
     */
    private void nextFeatureStep() {
        if(featureSteps != null && !featureSteps.isEmpty()) {
            featureSteps.remove(0);
        }

        if(featureSteps == null || featureSteps.isEmpty()) {
            Intent intent = new Intent(mThisActivity, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            finish();
        } else {
            Intent intent = new Intent(mThisActivity, ConnectedGardenOnboardingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("fromInstallation", fromInstallation);
            intent.putExtra("featureSteps", featureSteps);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onProductEvent(ProductEvent event) {
        // Events are ignored while the screen is not resumed or when they concern another product.
        // An event that arrives during HelpBlActivity therefore has no effect here.
        if(isResumed && event.product != null) {
            if(!event.product.equals(device)) {
                return;
            }

            switch (event.type) {
                // Type 4 acts only on the congratulations step. Busy turns off, then the
                // next-action check runs with a type list that also includes 71, unlike the list
                // in handleDeviceAdded.
                case 4: {
                    switch (currentStep.type) {
                        case isCongratulations: {
                            showBusy(false);

                            if(fromInstallation && connectedPool != null && connectedPool.canAddDeviceOfTypes(new ArrayList<>(Arrays.asList(148, 25, 47,
                                    55, 29, 30, 21, 151, 48, 71)))) {
                                currentStep = new StartSetupStep(StartSetupActivity.StartSetupStep.Type.isNextAction, getString(R.string.nextActionSetup), 0);

                                updateUI();
                            } else {
                                nextFeatureStep();
                            }
                        }

                        default:
                            break;
                    }
                    break;
                }

                // Type 6 continues after a device write. LoRaWAN devices start registration now.
                // Devices with outputs report module data, then program data, as sent. Types 25,
                // 29, 30 and pressure-input 47 report module data only. Any other device gets no
                // action here.
                case 6:
                {
                    if (deviceShouldBeSetupBeforePlatformAddition()) {
                        addDevice();
                    } else if (device.manufacturerData.getNbOut() > 0) {
                        Networking.IJCReportModuleDatasSent(device, new Runnable() {
                            @Override
                            public void run() {
                                Networking.IJCReportProgramsDatasSent(device, new Runnable() {
                                    @Override
                                    public void run() {
                                        App.getInstance().getInfoManager().showPopupCheck(mThisActivity, getString(R.string.setupComplete));

                                        // After both reports succeed, installation on a pool step
                                        // that still has room shows the next-action step.
                                        // Otherwise busy turns off and the flow moves to the next
                                        // feature step.
                                        if(fromInstallation && currentFeatureStep == ConnectedGardenOnboardingActivity.FeatureStep.pool && connectedPool.canAddDeviceOfTypes(new ArrayList<>(Arrays.asList(148, 25, 47,
                                                55, 29, 30, 21, 151, 48, 71)))) {
                                            currentStep = new StartSetupStep(StartSetupActivity.StartSetupStep.Type.isNextAction, getString(R.string.nextActionSetup), 0);

                                            showBusy(false);
                                            updateUI();
                                        } else {
                                            showBusy(false);

                                            nextFeatureStep();
                                        }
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
                    } else if(device.manufacturerData.getType() == 25 || device.manufacturerData.getType() == 29 || device.manufacturerData.getType() == 30 ||
                            (device.manufacturerData.getType() == 47 && device.inputsData.mInputs[3].getType() == Input.SensorType.pressureSensor)) {
                        Networking.IJCReportModuleDatasSent(device, new Runnable() {
                            @Override
                            public void run() {
                                App.getInstance().getInfoManager().showPopupCheck(mThisActivity, getString(R.string.setupComplete));

                                if(fromInstallation && currentFeatureStep == ConnectedGardenOnboardingActivity.FeatureStep.pool && connectedPool.canAddDeviceOfTypes(new ArrayList<>(Arrays.asList(148, 25, 47,
                                        55, 29, 30, 21, 151, 48, 71)))) {
                                    currentStep = new StartSetupStep(StartSetupActivity.StartSetupStep.Type.isNextAction, getString(R.string.nextActionSetup), 0);

                                    showBusy(false);
                                    updateUI();
                                } else {
                                    showBusy(false);

                                    nextFeatureStep();
                                }
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                showBusy(false);

                                App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                            }
                        });
                    }

                    break;
                }

                case 3: {
                    // Type 3 goes to the identification handler that WFBLActivity provides.
                    onProductIdentification(device);
                    break;
                }

                case 1: {
                    // Type 1 plays the sound with false, turns busy off and redraws the current
                    // step.
                    SoundPlayer.getInstance().playSound(false);

                    showBusy(false);

                    updateUI();
                }
            }
        }
    }

    /**
     * Only for types 29 and 30 and type 47 with a pressure sensor on input 3, and the same
     * condition guards the upload branch in handleDeviceAdded. Type 47 uses input 3 and the others
     * use input 0. Thresholds come from that input's pressure-alert JSON.
     */
    private void setValuesAfterCreate() {
        if(device.manufacturerData.getType() == 29 || device.manufacturerData.getType() == 30 ||
                (device.manufacturerData.getType() == 47 && device.inputsData.mInputs[3].getType() == Input.SensorType.pressureSensor)) {

            // Copies the live device into the snapshot first, so the thresholds are written on top
            // of the device's current input configuration.
            device.copyFieldsTo(localDeviceCacheCopy);

            JSONObject pressureSettingsJSON;

            if(device.manufacturerData.getType() == 47) {
                pressureSettingsJSON = localDeviceCacheCopy.inputsData.mInputs[3].getPoolPressureAlertsVariablesJson();
            } else {
                pressureSettingsJSON = localDeviceCacheCopy.inputsData.mInputs[0].getPoolPressureAlertsVariablesJson();
            }

            // Missing keys give defaults: static, maximal and nominal pressure 0, static tolerance
            // 20, maximal tolerance 90, settling count 2. With all defaults, both computed
            // thresholds are 0 before raw conversion.
            double staticPressure = pressureSettingsJSON.optDouble("staticPressure", 0);
            double staticPressurePercentageTolerance = pressureSettingsJSON.optDouble("staticPressurePercentageTolerance", 20);
            double maximalPressurePercentageTolerance = pressureSettingsJSON.optDouble("maximalPressurePercentageTolerance", 90);
            double maximalPressure = pressureSettingsJSON.optDouble("maximalPressure", 0);
            double nominalPressure = pressureSettingsJSON.optDouble("nominalPressure", 0);
            int settlingValuesCount = pressureSettingsJSON.optInt("numberOfValuesBeforeStaticPressureAlert", 2);


            // Low threshold = static + (nominal - static) * tolerance / 100. For example, static
            // 0.5, nominal 1.5 and tolerance 20 give 0.5 + 1.0 * 0.2 = 0.7. High = maximal *
            // tolerance / 100, so 2.0 at 90 gives 1.8. Output settings 0 take 0.7 low and 1.8
            // high, and output settings 3 take 0.7 as high, each converted by calculateRawValue.
            if(device.manufacturerData.getType() == 47) {
                localDeviceCacheCopy.inputsData.mInputs[3].getInputOutputsSettings(0).setOutputLowRawValue(localDeviceCacheCopy.inputsData.mInputs[3].calculateRawValue(staticPressure + (nominalPressure - staticPressure) * (staticPressurePercentageTolerance / 100.0)));

                localDeviceCacheCopy.inputsData.mInputs[3].getInputOutputsSettings(0).setOutputHighRawValue(localDeviceCacheCopy.inputsData.mInputs[3].calculateRawValue(maximalPressure * (maximalPressurePercentageTolerance / 100.0)));

                localDeviceCacheCopy.inputsData.mInputs[3].getInputOutputsSettings(3).setOutputHighRawValue(localDeviceCacheCopy.inputsData.mInputs[3].calculateRawValue(staticPressure + (nominalPressure - staticPressure) * (staticPressurePercentageTolerance / 100.0)));
                localDeviceCacheCopy.inputsData.mInputs[3].setSettlingTimeOff(settlingValuesCount);
            } else {
                localDeviceCacheCopy.inputsData.mInputs[0].getInputOutputsSettings(0).setOutputLowRawValue(localDeviceCacheCopy.inputsData.mInputs[0].calculateRawValue(staticPressure + (nominalPressure - staticPressure) * (staticPressurePercentageTolerance / 100.0)));

                localDeviceCacheCopy.inputsData.mInputs[0].getInputOutputsSettings(0).setOutputHighRawValue(localDeviceCacheCopy.inputsData.mInputs[0].calculateRawValue(maximalPressure * (maximalPressurePercentageTolerance / 100.0)));

                localDeviceCacheCopy.inputsData.mInputs[0].getInputOutputsSettings(3).setOutputHighRawValue(localDeviceCacheCopy.inputsData.mInputs[0].calculateRawValue(staticPressure + (nominalPressure - staticPressure) * (staticPressurePercentageTolerance / 100.0)));
                localDeviceCacheCopy.inputsData.mInputs[0].setSettlingTimeOff(settlingValuesCount);
            }
        }
    }
    /**
     * Loads new animation objects on each call, so the title, image and list each fade on their
     * own. The runnable changes the view only once it is fully faded out, and the fade-in starts
     * right after.
     */
    public static void animatedChange(Context context, final View v, final Runnable runnable) {
        final Animation animOut = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        final Animation animIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);

        animOut.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationRepeat(Animation animation) {}
            @Override public void onAnimationEnd(Animation animation)
            {
                // Call callback to change the view
                runnable.run();

                animIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override public void onAnimationStart(Animation animation) {}
                    @Override public void onAnimationRepeat(Animation animation) {}
                    @Override public void onAnimationEnd(Animation animation) {

                    }
                });

                // Call animation for IN
                v.startAnimation(animIn);
            }
        });

        // Call animation for OUT
        v.startAnimation(animOut);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For OK results only code 4641 has a case, and that case has no branch for any step.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 4641: {
                    switch(currentStep.type) {

                    }
                    break;
                }
                default:
                    break;
            }
        } else {
            // Any non-OK result rebuilds the pool's serial number list from products that already
            // have a platform id. Modules that were paired but never registered online therefore
            // leave the local pool.
            if(connectedPool != null) {
                ArrayList<Product> currentModules = connectedPool.getProducts();
                ArrayList<String> serialNumbers = new ArrayList<>();

                for(Product product : connectedPool.getProducts()) {
                    if(product.manufacturerData.getIdIJC().isEmpty()) {
                        currentModules.remove(product);
                    }
                }

                // Only internet configured devices
                for(Product p : currentModules) {
                    serialNumbers.add(p.manufacturerData.getSN());
                }

                // Remove dummies from local cache
                connectedPool.setProductsSerialNumbers(serialNumbers);
            }
        }
    }

    /**
     * Has one section, keyed "1". update() only notifies a change, and the section then recounts
     * and rebinds from the activity's current step.
     */
    private class StartSetupRecyclerViewAdapter extends SectionedRecyclerViewAdapter{
        StartSetupActivity activity;

        public StartSetupRecyclerViewAdapter(StartSetupActivity activity) {
            this.activity = activity;

            addSection(String.valueOf(1), new AnswersSection(activity, 0));
        }

        public void update() {
            this.notifyDataSetChanged();
        }
    }

    /**
     * Holds no list of its own. Each count and bind reads the activity's currentStep, so a step
     * change followed by update() redraws the answers.
     */
    static class AnswersSection extends Section {
        StartSetupActivity activity;
        int index;

        public AnswersSection(StartSetupActivity activity, int index) {
            super(R.layout.step_by_step_button_listitem);

            this.activity = activity;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            // Add-relay shows yes and no, and next-action shows add another and end setup.
            // Choose-module shows one item per category. The LED and congratulations steps show no
            // list and use the bottom button.
            switch (activity.currentStep.type) {
                case isAddRelay: {
                    return 2;
                }

                case isNextAction: {
                    return 2;
                }

                case isChooseModule: {
                    return activity.availableCategories.size();
                }

                default: {
                    return 0;
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new AnswersViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            final AnswersViewHolder holder = (AnswersViewHolder)viewHolder;

            switch (activity.currentStep.type) {
                case isAddRelay: {
                    switch (position) {
                        case 0: {
                            holder.tvTitle.setText(activity.getString(R.string.yes));
                            break;
                        }

                        case 1: {
                            holder.tvTitle.setText(activity.getString(R.string.no));
                            break;
                        }
                    }
                    break;
                }

                case isChooseModule: {
                    // Without a garden, or on a pool step, a category the pool cannot take is
                    // dimmed to 0.6 and disabled, and a disabled button does not report clicks.
                    // This branch reads connectedPool.
                    if(activity.connectedGarden == null || activity.currentFeatureStep == ConnectedGardenOnboardingActivity.FeatureStep.pool) {
                        Product.ProductCategory category = activity.availableCategories.get(position);

                        holder.tvTitle.setText(category.getDisplayName());

                        if(activity.connectedPool.canAddDeviceOfTypes(category.getTypes())) {
                            holder.tvTitle.setEnabled(true);
                            holder.tvTitle.setAlpha(1);
                        } else {
                            holder.tvTitle.setEnabled(false);
                            holder.tvTitle.setAlpha(0.6f);
                        }
                    } else {
                        // Garden categories are always enabled, and the alpha is reset because
                        // recycled holders may have been dimmed earlier.
                        holder.tvTitle.setEnabled(true);
                        holder.tvTitle.setAlpha(1);

                        holder.tvTitle.setText(activity.availableCategories.get(position).getDisplayName());
                    }
                    break;
                }

                case isNextAction: {
                    switch (position) {
                        case 0: {
                            holder.tvTitle.setText(activity.getString(R.string.addAnotherModule));
                            break;
                        }

                        case 1: {
                            holder.tvTitle.setText(activity.getString(R.string.endSetup));
                            break;
                        }
                    }
                    break;
                }
            }

            // The final position is captured in the listener and passed to handleAnswerClick. It
            // is an index into availableCategories when the step is choose-module.
            holder.tvTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.handleAnswerClick(position);
                }
            });
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            // One item type, since every answer uses the same button layout.
            return 0;
        }

        /**
         * Wraps the button with id button in the list item layout, which is both the label and the
         * click target of each answer.
         */
        class AnswersViewHolder extends RecyclerView.ViewHolder {
            private Button tvTitle;

            public AnswersViewHolder(View itemView) {
                super(itemView);

                tvTitle = itemView.findViewById(R.id.button);
            }

        }
    }
}
