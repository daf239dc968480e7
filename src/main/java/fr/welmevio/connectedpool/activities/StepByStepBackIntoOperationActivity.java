/*
 * Guides the user through putting a pool device back into operation as a short series of question
 * steps, each showing its answers as buttons in a list. The device comes from a serial number
 * taken from saved state or the launching intent, and the screen closes at once if no device
 * matches. The current step is the one piece of shared state: the answer section reads it to
 * decide how many buttons to show and how to label them. A button click goes to handleAnwerClick,
 * which either replaces the step and calls updateUI to redraw the title and the list, or starts
 * another activity.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.json.JSONObject;

public class StepByStepBackIntoOperationActivity extends WFBLActivity {

    public Product device;
    private String deviceSerialNumber;

    /**
     * Read by AnswersSection on every count and bind, so any change must be followed by updateUI
     * or the list shows the old step's answers.
     */
    private SetupStep currentStep;
    private Button doneButton;
    private TextView abortButton;
    private RecyclerView recyclerView;
    private CurvesView curvesView;
    private StepByStepRecyclerViewAdapter recyclerViewAdapter;
    private WebView titleWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step_by_step_back_into_operation);

        titleWebView = findViewById(R.id.titleWebView);
        abortButton = findViewById(R.id.abort_button);
        doneButton = findViewById(R.id.done_button);
        titleWebView.setBackgroundColor(Color.TRANSPARENT);

        recyclerView = findViewById(R.id.recyclerView);

        // Saved state wins over the intent so that, after the activity is recreated, the serial
        // stored by onSaveInstanceState is used.
        if (savedInstanceState != null)
            deviceSerialNumber = savedInstanceState.getString("deviceSerialNumber");
        else {
            if (getIntent() != null)
                deviceSerialNumber = getIntent().getStringExtra("deviceSerialNumber");
        }

        // A null or empty serial skips the lookup and leaves device null, which the next check
        // treats as not found.
        if (deviceSerialNumber != null && !deviceSerialNumber.isEmpty())
            device = DataManager.getInstance().getDevice(deviceSerialNumber);

        // Calling finish in onCreate makes Android go straight to onDestroy without onStart or
        // onResume, so updateUI never runs with a null currentStep.
        if (device == null) {
            finish();
            return;
        }

        // A wintered device starts at the start question; any other device skips straight to
        // checking its pool settings. The image value is 0 in both cases.
        if (device.generalData.isWintered())
            currentStep = new StepByStepBackIntoOperationActivity.SetupStep(StepByStepBackIntoOperationActivity.SetupStep.Type.start, getString(R.string.putMyAC1BackIntoOperation), 0);
        else
            currentStep = new StepByStepBackIntoOperationActivity.SetupStep(StepByStepBackIntoOperationActivity.SetupStep.Type.verifyPoolSettings, getString(R.string.checkThatYourPoolDataIsUpToDate), 0);
        // currentStep is already set here, before the adapter is attached, because the section
        // reads it as soon as the list lays out.
        recyclerViewAdapter = new StepByStepRecyclerViewAdapter(((StepByStepBackIntoOperationActivity) mThisActivity));
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (currentStep.type) {
                    case start:
                        break;
                    case verifyPoolSettings:
                        break;
                    default:
                        break;

                }
            }
        });

        abortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickAbort(v);
            }
        });

        // Up navigation on the toolbar goes through onBackPressed (set below), so it behaves the
        // same as the system back key.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        curvesView = findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);
        // Inherited header view; initGUID gives it a first text, and updateUI replaces that text
        // each time the screen resumes.
        mEnteteTextView = findViewById(R.id.enteteTextView);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        initGUID();
    }

    /**
     * Because the argument is a String, calls like setTitle(currentStep.title) pick this overload
     * over Activity.setTitle(CharSequence). The title is placed inside the div as HTML, so markup
     * such as the <br> added in handleAnwerClick is rendered rather than shown as text. The empty
     * return value is not used by any caller shown.
     */
    private String setTitle(String title) {

        String htmlToLoad = String.format("<div style=\"text-align:center; font-family: 'Roboto', sans-serif; font-size: large\">%s</div>",
                title);

        // The charset in the MIME type makes the WebView decode accented characters in translated
        // strings correctly.
        titleWebView.loadData(htmlToLoad, "text/html; charset=UTF-8", null);
        return "";
    }

    /**
     * Holds one question: the kind of step, which selects the answers and the click handling, plus
     * its HTML title and an image id.
     */
    static class SetupStep {
        /**
         * The answer count for each kind is set in AnswersSection.getContentItemsTotal: two for
         * start and doYouHaveYourPhxCalibrationSolution, one for verifyPoolSettings.
         */
        public enum Type {
            start,
            doYouHaveYourPhxCalibrationSolution,
            verifyPoolSettings,
        }

        SetupStep(Type type, String title, int image) {
            this.title = title;
            this.image = image;
            this.type = type;
        }


        public int image;
        public String title;

        public Type type;
    }

    /**
     * Saves the serial so that onCreate can find the device again after the activity is recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("deviceSerialNumber", deviceSerialNumber);
    }

    @Override
    protected void initGUID() {
        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.calibrate));
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUI();
    }

    private void onClickAbort(View view) {
        finish();
    }

    /**
     * The title is redrawn before the adapter is refreshed, so both show the same step. Both
     * bottom buttons are hidden, which leaves the list buttons as the only way to answer.
     */
    @Override
    protected void updateUI() {
        super.updateUI();
        mEnteteTextView.setText(getString(R.string.putBackIntoOperation));
        setTitle(currentStep.title);
        recyclerViewAdapter.update();

        switch (currentStep.type) {
            case start:
                break;
            case verifyPoolSettings:
                break;
            default:
                break;
        }


        abortButton.setVisibility(View.GONE);
        doneButton.setVisibility(View.GONE);
    }

    /**
     * position is the button's index in the single answer section. For example, on the start step,
     * position 0 creates the calibration-solution question and redraws the screen with two
     * buttons, while position 1 closes the screen.
     */
    public void handleAnwerClick(int position) {
        switch (currentStep.type) {
            case start:
                switch (position) {
                    case 0:
                        // The string resource takes the value as a format argument. A small
                        // light-gray description block follows under an empty line.
                        String title = getString(R.string.doYouHaveYourPhXCalibrationSolution, "7.01") + "<br>";
                        title += "<br><div style=\"font-size: small;color:lightgray;\">" + getString(R.string.waterairPutBackIntoOperationCalibrationDescription) + "</div>";
                        currentStep = new SetupStep(SetupStep.Type.doYouHaveYourPhxCalibrationSolution, title, 0);
                        updateUI();
                        break;
                    case 1:
                        finish();
                        break;
                }
                break;
            // Answering yes opens sensor calibration for input 1, flagged as a back-into-operation
            // run rather than an installation. This screen is then finished, so back does not
            // return to it.
            case doYouHaveYourPhxCalibrationSolution:
                switch (position) {
                    case 0:
                        Intent calibrationIntent = new Intent(mThisActivity, SensorCalibrationActivity.class);
                        calibrationIntent.putExtra("inputIndex", 1);
                        calibrationIntent.putExtra("fromInstallation", false);
                        calibrationIntent.putExtra("backIntoOperation", true);
                        startActivity(calibrationIntent);
                        finish();
                        break;
                    // Answering no opens the kit's shop page in a browser and keeps this screen
                    // open. If the stored user has both an email and a token, the page is wrapped
                    // in a sign-in URL carrying them, URI-encoded, with the shop page as
                    // followUrl.
                    case 1:
                        String url = "https://www.poolshop.example/fr/boutique/entretien/piscine-connectee/kit-start-sleep-easycare.html";
                        JSONObject userJSON = App.getInstance().getUserJSON();
                        // An empty user object, a missing nested object, or an empty email or
                        // token (optString defaults to "") each keep the plain shop URL.
                        if (userJSON.length() > 0) {
                            String email = userJSON.optString("email", "");
                            JSONObject waterairUserJSON = userJSON.optJSONObject("waterair");
                            if (waterairUserJSON != null) {
                                String token = waterairUserJSON.optString("token", "");
                                if (!email.isEmpty() && !token.isEmpty()) {
                                    url = "https://login.poolshop.example/sigLogin?" +
                                            "email=" + Uri.encode(email) +
                                            "&sig=" + Uri.encode(token) +
                                            "&followUrl=" + url;
                                }
                            }
                        }
                        if (url != null && !url.isEmpty()) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        }
                        break;
                }
                break;
            // Only the OK button exists here. It opens pool settings with a slide transition and
            // finishes this screen.
            case verifyPoolSettings:
                switch (position) {
                    case 0:
                        Intent poolSettingsIntent = new Intent(mThisActivity, PoolSettingsActivity.class);
                        startActivity(poolSettingsIntent);
                        // overridePendingTransition is called right after startActivity so the
                        // slide animations apply to this transition.
                        mThisActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                        finish();
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Wraps a single answer section. update rebinds every row, which is enough because the whole
     * list depends only on currentStep.
     */
    private class StepByStepRecyclerViewAdapter extends SectionedRecyclerViewAdapter {
        StepByStepBackIntoOperationActivity activity;

        public StepByStepRecyclerViewAdapter(StepByStepBackIntoOperationActivity mActivity) {
            super();
            activity = mActivity;
            // The section is added under the key "1" with index 0. As it is the only section, item
            // positions match answer positions.
            addSection(String.valueOf(1), new AnswersSection(mActivity, 0));
        }

        public void update() {
            notifyDataSetChanged();
        }
    }

    /**
     * Static nested class, so it reaches the activity's current step through the explicit
     * reference passed to its constructor.
     */
    static class AnswersSection extends Section {

        StepByStepBackIntoOperationActivity activity;
        int index;

        /**
         * Section listing the answer buttons of the activity's current step.
         */
        public AnswersSection(StepByStepBackIntoOperationActivity activity, int index) {
            super(R.layout.button_listitem);
            this.activity = activity;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            // Returns 2 for the yes/no steps, 1 for the OK step, and 0 for any other type.
            switch (activity.currentStep.type) {
                case start:
                case doYouHaveYourPhxCalibrationSolution:
                    return 2;
                case verifyPoolSettings:
                    return 1;
                default:
                    return 0;
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            // Every answer uses the same button layout, so a single view type is enough.
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new AnswersViewHolder(view);
        }

        /**
         * A new background is built on each bind. StateListDrawable uses the first entry that
         * matches, so the disabled and pressed entries come first and the empty state set, which
         * matches anything, comes last as the default.
         */
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            AnswersViewHolder viewHolder = (AnswersViewHolder) holder;

            GradientDrawable yellowDefaultDrawable = new GradientDrawable();
            yellowDefaultDrawable.setShape(GradientDrawable.RECTANGLE);
            yellowDefaultDrawable.setCornerRadius(Utilitaires.convertDpToPixel(5, activity));
            yellowDefaultDrawable.setColor(ContextCompat.getColor(activity, R.color.item_yellow));

            GradientDrawable yellowPressedDrawable = new GradientDrawable();
            yellowPressedDrawable.setShape(GradientDrawable.RECTANGLE);
            yellowPressedDrawable.setCornerRadius(Utilitaires.convertDpToPixel(5, activity));
            yellowPressedDrawable.setColor(ContextCompat.getColor(activity, R.color.item_yellow_clicked));

            StateListDrawable states = new StateListDrawable();
            // The minus sign makes this entry match when the button is not enabled.
            states.addState(new int[]{-android.R.attr.state_enabled}, yellowPressedDrawable);
            states.addState(new int[]{android.R.attr.state_pressed}, yellowPressedDrawable);
            states.addState(new int[]{}, yellowDefaultDrawable);
            // Below API 16 only setBackgroundDrawable exists; from API 16 setBackground is used.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                viewHolder.button.setBackgroundDrawable(states);
            else
                viewHolder.button.setBackground(states);

            viewHolder.button.setTextColor(ContextCompat.getColor(activity, R.color.whitecolor));

            switch (activity.currentStep.type) {
                case start:
                    switch (position) {
                        case 0:
                            viewHolder.button.setText(activity.getString(R.string.yes));
                            break;
                        case 1:
                            viewHolder.button.setText(activity.getString(R.string.no));
                            break;
                    }
                    break;
                case doYouHaveYourPhxCalibrationSolution:
                    switch (position) {
                        case 0:
                            viewHolder.button.setText(activity.getString(R.string.yes));
                            break;
                        case 1:
                            // This button gets an orange background instead of the yellow one,
                            // with the same corner radius and pressed/disabled handling.
                            GradientDrawable orangeDefaultDrawable = new GradientDrawable();
                            orangeDefaultDrawable.setShape(GradientDrawable.RECTANGLE);
                            orangeDefaultDrawable.setCornerRadius(Utilitaires.convertDpToPixel(5, activity));
                            orangeDefaultDrawable.setColor(ContextCompat.getColor(activity, R.color.item_orange));

                            GradientDrawable orangePressedDrawable = new GradientDrawable();
                            orangePressedDrawable.setShape(GradientDrawable.RECTANGLE);
                            orangePressedDrawable.setCornerRadius(Utilitaires.convertDpToPixel(5, activity));
                            orangePressedDrawable.setColor(ContextCompat.getColor(activity, R.color.item_orange_clicked));

                            StateListDrawable orangeStates = new StateListDrawable();
                            orangeStates.addState(new int[]{-android.R.attr.state_enabled}, orangePressedDrawable);
                            orangeStates.addState(new int[]{android.R.attr.state_pressed}, orangePressedDrawable);
                            orangeStates.addState(new int[]{}, orangeDefaultDrawable);
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                                viewHolder.button.setBackgroundDrawable(orangeStates);
                            else
                                viewHolder.button.setBackground(orangeStates);
                            viewHolder.button.setText(activity.getString(R.string.noIOrder));
                            break;
                    }
                    break;
                case verifyPoolSettings:
                    switch (position) {
                        case 0:
                            viewHolder.button.setText(activity.getString(R.string.ok));
                            break;
                    }
                    break;
            }
            // The listener keeps the position from this bind. Each step change calls
            // notifyDataSetChanged, which rebinds every row, so the captured position stays in
            // step with the labels.
            viewHolder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.handleAnwerClick(position);
                }
            });
        }

        class AnswersViewHolder extends RecyclerView.ViewHolder {

            private Button button;

            public AnswersViewHolder(View itemView) {
                super(itemView);

                button = (Button) itemView.findViewById(R.id.button);
            }
        }
    }

    /**
     * Fades the view out, runs onChange once the fade-out ends, then fades the view back in. The
     * change therefore happens at the end of the fade-out. onChange is called without a null
     * check, so it must not be null.
     */
    public static void animatedChange(Context context, final View imageView, final Runnable onChange) {
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        final Animation fadeInAnim = AnimationUtils.loadAnimation(context, R.anim.fade_in);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The fade-in listener is set only after onChange runs, and its callbacks are
                // empty, so nothing happens when the view finishes fading back in.
                onChange.run();
                fadeInAnim.setAnimationListener(new Animation.AnimationListener() {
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
                imageView.startAnimation(fadeInAnim);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        imageView.startAnimation(anim);
    }

}
