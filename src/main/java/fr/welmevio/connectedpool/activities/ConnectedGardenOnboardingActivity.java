/*
 * Runs the garden setup onboarding screen, which asks about one feature at a time from an ordered
 * feature list. The list comes from saved state or the intent, and defaults to garden, pool,
 * watering, lighting. The list's first entry picks the starting GardenSetupStep, and the current
 * step drives the title, the image, whether the bottom button shows and how many yes/no rows the
 * one-section adapter lists. A tap either moves in place to the watering question and calls
 * updateUI, or opens the next activity with fromInstallation and the list attached, so later
 * screens go on with the same sequence. FeatureStep parcels as an int code so the list survives
 * intents and saved state.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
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
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.ConnectedGarden;

import java.util.ArrayList;

public class ConnectedGardenOnboardingActivity extends WFBLActivity {

    private RecyclerView recyclerView;
    private TextView titleTextView;
    private ImageView imageView;
    private Button button;
    /**
     * Forwarded unchanged to every activity this screen launches for the next setup step.
     */
    private Boolean fromInstallation = false;
    /**
     * Ordered features still to handle; index 0 is the one this screen asks about. A skipped
     * feature is removed from index 0, and the list travels to later screens through intent
     * extras.
     */
    private ArrayList<FeatureStep> featureSteps;
    /**
     * Read by updateUI, by the adapter's section and by the click handlers. Each in-place change
     * replaces it and then calls updateUI.
     */
    private GardenSetupStep currentStep;
    private FeatureStep currentFeatureStep;
    private ArrayList<Integer> availableControllerTypes;
    private GardenSetupRecyclerViewAdapter recyclerViewAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_setup);

        titleTextView = (TextView) findViewById(R.id.titleTextView);
        imageView = (ImageView) findViewById(R.id.imageView);
        button = (Button) findViewById(R.id.button);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        // Saved state wins over the intent, so a recreated screen keeps the list as it was trimmed
        // before saving, not as first passed in.
        if(savedInstanceState != null) {
            fromInstallation = savedInstanceState.getBoolean("fromInstallation", false);
            featureSteps = savedInstanceState.getParcelableArrayList("featureSteps");
        } else if(getIntent() != null) {
            fromInstallation = getIntent().getBooleanExtra("fromInstallation", false);
            featureSteps = getIntent().getParcelableArrayListExtra("featureSteps");
        }

        availableControllerTypes = new ArrayList<>();

        // An absent or empty list means a full onboarding in the default order.
        if(featureSteps == null || featureSteps.isEmpty()) {
            featureSteps = new ArrayList<>();
            featureSteps.add(FeatureStep.garden);
            featureSteps.add(FeatureStep.pool);
            featureSteps.add(FeatureStep.watering);
            featureSteps.add(FeatureStep.lighting);
        }

        // The list holds at least one entry here, so this read cannot go out of range.
        currentFeatureStep = featureSteps.get(0);

        // Only the first feature picks the starting question. For example, a list of [pool,
        // watering] starts on the pool branch.
        if(currentFeatureStep == FeatureStep.garden) {
            currentStep = new GardenSetupStep(GardenSetupStep.Type.intro, getString(R.string.gardenCreationDescription), 0);
        } else if(currentFeatureStep == FeatureStep.pool) {
            // The pool counts as already added only when the inherited garden has a first pool
            // equal to the inherited connectedPool; otherwise the user is asked.
            if(connectedGarden != null && !connectedGarden.getConnectedPools().isEmpty()
                    && connectedGarden.getConnectedPools().get(0).equals(connectedPool)) {
                currentStep = new GardenSetupStep(GardenSetupStep.Type.poolAlreadyAdded, getString(R.string.weHaveDetectedAConnectedPoolOnYourAccountAndAddedItToYourGarden), 0);
            } else {
                currentStep = new GardenSetupStep(GardenSetupStep.Type.poolQuestion, getString(R.string.doYouWantToConfigureAConnectedPool), 0);
            }
        } else if(currentFeatureStep == FeatureStep.watering) {
            currentStep = new GardenSetupStep(GardenSetupStep.Type.wateringQuestion, getString(R.string.doYouHaveAnyWateringEquipmentToConfigure), 0);
        } else if(currentFeatureStep == FeatureStep.lighting) {
            currentStep = new GardenSetupStep(GardenSetupStep.Type.lightingQuestion, getString(R.string.doYouHaveAnyLightingEquipmentToConfigure), 0);
        }

        // The adapter only holds the activity and reads currentStep when it binds rows.
        recyclerViewAdapter = new GardenSetupRecyclerViewAdapter((ConnectedGardenOnboardingActivity) mThisActivity);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));

        // updateUI shows the button only for the intro and poolAlreadyAdded steps, so only those
        // two are handled here.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (currentStep.type) {
                    case intro: {
                        // Starts a new garden: clears the inherited device and pool, registers an
                        // empty ConnectedGarden with DataManager, then opens the map. The list is
                        // forwarded unchanged, with garden still first.
                        device = null;
                        connectedPool = null;
                        connectedGarden = new ConnectedGarden();
                        DataManager.getInstance().addConnectedGardenToList(connectedGarden);
                        Intent intent = new Intent(mThisActivity, MapActivity.class);
                        intent.putExtra("fromInstallation", fromInstallation);
                        intent.putExtra("featureSteps", featureSteps);
                        startActivity(intent);
                        mThisActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                        break;
                    }
                    case poolAlreadyAdded: {
                        // poolAlreadyAdded is only chosen when pool is at index 0, so this drops
                        // pool. For example, [pool, watering, lighting] becomes [watering,
                        // lighting] and the screen shows the watering question in place.
                        featureSteps.remove(0);
                        currentFeatureStep = FeatureStep.watering;
                        currentStep = new GardenSetupStep(GardenSetupStep.Type.wateringQuestion, getString(R.string.doYouHaveAnyWateringEquipmentToConfigure), 0);
                        updateUI();
                        break;
                    }
                }
            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        mEnteteTextView = (TextView)findViewById(R.id.enteteTextView);

        // The toolbar's navigation icon acts like the system back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        initGUID();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("fromInstallation", fromInstallation);
        outState.putParcelableArrayList("featureSteps", featureSteps);
    }

    @Override
    protected void initGUID() {
        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.setup));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on every resume, including the return from a launched setup activity, which
        // replays the fade on the current step.
        updateUI();
    }

    @Override
    protected void updateUI() {
        super.updateUI();

        mEnteteTextView.setText(getString(R.string.setup));

        // Each view fades out, has its content swapped when the fade-out ends, then fades back in.
        // The three animations run independently.
        animatedChange(mThisActivity, titleTextView, new Runnable() {
            @Override
            public void run() {
                titleTextView.setText(currentStep.title);
            }
        });
        animatedChange(mThisActivity, imageView, new Runnable() {
            @Override
            public void run() {
                // An image of 0 means no picture; every step built here passes 0, so the image is
                // cleared. Otherwise the resource is decoded at the view's current size.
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

        // Question steps disable and hide the button because their answers come from the list
        // rows.
        switch(currentStep.type) {
            case intro: {
                enableView(button, true);
                button.setVisibility(View.VISIBLE);
                button.setText(getString(R.string.begin));
                break;
            }
            case poolAlreadyAdded: {
                enableView(button, true);
                button.setVisibility(View.VISIBLE);
                button.setText(R.string.next);
                break;
            }
            case poolQuestion:
            case wateringQuestion:
            case lightingQuestion: {
                enableView(button, false);
                button.setVisibility(View.GONE);
                break;
            }
        }
    }

    /**
     * Section whose row count follows the activity's current step: two rows (yes, no) for the
     * three question types and none otherwise, so the intro and poolAlreadyAdded steps show an
     * empty list.
     */
    static class AnswersSection extends Section {
        ConnectedGardenOnboardingActivity activity;
        int index;

        public AnswersSection(ConnectedGardenOnboardingActivity activity, int index) {
            super(R.layout.step_by_step_button_listitem);

            this.activity = activity;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            switch(activity.currentStep.type) {
                case poolQuestion:
                case wateringQuestion:
                case lightingQuestion: {
                    return 2;
                }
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

            switch(activity.currentStep.type) {
                case poolQuestion:
                case wateringQuestion:
                case lightingQuestion: {
                    switch (position) {
                        case 0: {
                            answerHolder.tvTitle.setText(activity.getString(R.string.yes));
                            break;
                        }
                        case 1: {
                            answerHolder.tvTitle.setText(activity.getString(R.string.no));
                            break;
                        }
                    }
                    break;
                }
            }

            answerHolder.tvTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.handleAnswerClick(position);
                }
            });
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            // Every answer row uses the same layout, so there is a single view type.
            return 0;
        }

        class AnswersViewHolder extends RecyclerView.ViewHolder {
            private Button tvTitle;

            public AnswersViewHolder(View itemView) {
                super(itemView);
                // The row's only widget is a Button, even though the field is named like a text
                // view.
                tvTitle = (Button) itemView.findViewById(R.id.button);
            }
        }
    }

    /**
     * Position 0 means yes and 1 means no, matching the row labels. Yes on pool opens pool
     * settings with the list unchanged, so pool is still first; no drops pool and moves to
     * watering in place. Yes on watering or lighting opens equipment setup, and no returns to the
     * main screen.
     */
    public void handleAnswerClick(int position) {
        switch(currentStep.type) {
            case poolQuestion: {
                switch(position) {
                    case 0: {
                        Intent intent = new Intent(mThisActivity, PoolSettingsActivity.class);
                        intent.putExtra("fromInstallation", fromInstallation);
                        intent.putExtra("featureSteps", featureSteps);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                        break;
                    }
                    case 1: {
                        // Same removal as the poolAlreadyAdded button: pool is at index 0 here, so
                        // the list's head becomes watering.
                        featureSteps.remove(0);
                        currentFeatureStep = FeatureStep.watering;
                        currentStep = new GardenSetupStep(GardenSetupStep.Type.wateringQuestion, getString(R.string.doYouHaveAnyWateringEquipmentToConfigure), 0);
                        updateUI();
                        break;
                    }
                }
                break;
            }
            case wateringQuestion: {
                switch(position) {
                    case 0: {
                        // Clears the inherited device before equipment setup starts.
                        device = null;
                        Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
                        intent.putExtra("fromInstallation", fromInstallation);
                        intent.putExtra("featureSteps", featureSteps);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                        break;
                    }
                    case 1: {
                        Intent intent = new Intent(mThisActivity, MainActivity.class);
                        // NEW_TASK with CLEAR_TASK empties the back stack so MainActivity becomes
                        // the root and back cannot return to onboarding. Answering no to watering
                        // ends onboarding here without asking about lighting.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                        finish();
                        break;
                    }
                }
                break;
            }
            case lightingQuestion: {
                switch(position) {
                    case 0: {
                        device = null;
                        Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
                        intent.putExtra("fromInstallation", fromInstallation);
                        intent.putExtra("featureSteps", featureSteps);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                        break;
                    }
                    case 1: {
                        Intent intent = new Intent(mThisActivity, MainActivity.class);
                        // Same task reset as the watering no answer, which ends onboarding on the
                        // main screen.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                        finish();
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * The runnable runs in the fade-out's end callback, so the content change happens while the
     * view is faded, and only then does the fade-in start. The fade-in's listener does nothing.
     */
    public static void animatedChange(Context context, View view, Runnable runnable) {
        final Animation outAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        final Animation inAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in);

        outAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                runnable.run();

                inAnimation.setAnimationListener(new Animation.AnimationListener() {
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

                view.startAnimation(inAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        view.startAnimation(outAnimation);
    }

    /**
     * Holds one answers section under the key "1". update refreshes the whole list because the
     * section's row count changes with the step.
     */
    private class GardenSetupRecyclerViewAdapter extends SectionedRecyclerViewAdapter {
        ConnectedGardenOnboardingActivity activity;

        public GardenSetupRecyclerViewAdapter(ConnectedGardenOnboardingActivity activity) {
            this.activity = activity;

            addSection(String.valueOf(1), new AnswersSection(activity, 0));
        }

        public void update() {
            notifyDataSetChanged();
        }
    }

    /**
     * type picks the behaviour; title is an already resolved string; image is a drawable resource
     * id, or 0 for none.
     */
    static class GardenSetupStep {
        public enum Type {
            intro,
            poolQuestion,
            poolAlreadyAdded,
            wateringQuestion,
            lightingQuestion
        }

        public String title;
        public int image;
        public Type type;

        GardenSetupStep(Type type, String title, int image) {
            this.title = title;
            this.image = image;
            this.type = type;
        }
    }

    /**
     * Each constant carries an int code that is the only thing written to a Parcel. none (0) is
     * the fallback for an unknown code.
     */
    public enum FeatureStep implements Parcelable {
        none(0),
        garden(1),
        pool(2),
        watering(3),
        lighting(4);

        private int intValue;

        FeatureStep(int intValue) {
            this.intValue = intValue;
        }

        /**
         * Linear scan over the constants. For example, 3 gives watering, and 7 matches nothing and
         * gives none.
         */
        public static FeatureStep fromIntValue(int intValue) {
            for (FeatureStep value : FeatureStep.values()) {
                if (value.intValue == intValue) {
                    return value;
                }
            }

            return none;
        }

        public int getIntValue() {
            return intValue;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.intValue);
        }

        /**
         * Reads back the int that writeToParcel wrote and maps it through fromIntValue. pool
         * writes 2 and reads back as the same pool constant, so the == checks in onCreate still
         * hold after the list is unparceled.
         */
        public static final Creator<FeatureStep> CREATOR = new Creator<FeatureStep>() {
            @Override
            public FeatureStep createFromParcel(Parcel source) {
                return FeatureStep.fromIntValue(source.readInt());
            }

            @Override
            public FeatureStep[] newArray(int size) {
                return new FeatureStep[size];
            }
        };
    }
}
