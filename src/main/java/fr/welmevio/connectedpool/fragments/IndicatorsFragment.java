/*
 * Shows the connected pool's measured values as a scrolling list of dial cards. Each card has a
 * formatted reading, the time of the last measurement and an arrow rotated over a dial image. The
 * adapter is built once the activity exists, and each section reads the live pool model from the
 * base fragment whenever it binds, so a refresh only has to notify the adapter. A swipe asks the
 * network layer for the pool status, and its callback, like a type 2 pool event while resumed,
 * stops the spinner and rebinds. Tapping a card stores the chosen product in the inherited device
 * field and opens the sensor history screen.
 */
package fr.welmevio.connectedpool.fragments;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.SensorHistoryActivity;
import fr.welmevio.connectedpool.com.events.ConnectedPoolEvent;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class IndicatorsFragment extends WFBLFragment {

    /**
     * Single shared fragment returned by getInstance; clearInstance drops it, so the next
     * getInstance call builds a new one.
     */
    private static IndicatorsFragment instance = null;
    /**
     * Created in onActivityCreated, so it is null before then; updateUI checks it for that reason.
     */
    private IndicatorsRecyclerViewAdapter recyclerViewAdapter;
    private RecyclerView recyclerView;
    /**
     * Pull-to-refresh container whose spinner doubles as the busy indicator that showBusy drives.
     */
    protected SwipeRefreshLayout swipeLayout;
    private CurvesView curvesView;
    /**
     * Placeholder that showHolderView puts in place of the list when update finds no readable
     * input.
     */
    public RelativeLayout holder;
    protected ImageView holderPicto;
    /**
     * Bar behind the app bar; onActivityCreated adds the status bar height to it so the colour
     * also fills the area under the status bar.
     */
    private View appBarBackground;

    /**
     * Creates the fragment lazily on the first call and returns that same object afterwards, until
     * clearInstance runs.
     */
    public static IndicatorsFragment getInstance() {
        if (instance == null) {
            instance = new IndicatorsFragment();
        }
        return instance;
    }

    public static void clearInstance() {
        if (instance != null) {
            instance = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Views are only looked up here; the adapter, listeners and sizes are set in
        // onActivityCreated, which runs after this method.
        View view = inflater.inflate(R.layout.indicators_fragment, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        holder = (RelativeLayout) view.findViewById(R.id.holder);
        holderPicto = (ImageView) view.findViewById(R.id.holder_imageView);
        curvesView = (CurvesView) view.findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue);
        appBarBackground = (View)view.findViewById(R.id.appBarBackground);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter constructor reads connectedPool at once to decide which sections to add, so
        // the pool must already be set on the fragment at this point.
        recyclerViewAdapter = new IndicatorsRecyclerViewAdapter(IndicatorsFragment.this);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));

        // Adds the status bar height to the layout height, e.g. a height of 56 with a status bar
        // of 24 becomes 80.
        ViewGroup.LayoutParams params = appBarBackground.getLayoutParams();
        params.height = params.height + Utilitaires.getStatusBarHeight(mActivity);
        appBarBackground.setLayoutParams(params);

        // A swipe takes the same path as the refresh button, so it is ignored while the fragment
        // is not resumed.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onClickRefresh(null);
            }
        });
        swipeLayout.setColorSchemeResources(R.color.primary, R.color.primary_dark);

        // holder picto
        Drawable holderDrawable = ContextCompat.getDrawable(mActivity, R.drawable.passing_time_clock);
        // mutate gives this drawable its own state, so the colour filter does not tint other
        // places that load the same clock resource.
        holderDrawable.mutate();
        // SRC_ATOP paints the given ARGB colour only over the picture's opaque pixels, so the
        // clock keeps its shape.
        holderDrawable.setColorFilter(0xfff5f6f6, PorterDuff.Mode.SRC_ATOP);
        holderPicto.setImageDrawable(holderDrawable);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds from the model already in memory; resuming makes no network request.
        updateUI();
    }

    /**
     * With a pool, shows the spinner and requests its status; the completion callback hides the
     * spinner and rebinds. Without a pool it only rebinds, and update then leaves the placeholder
     * as it was.
     */
    private void updateData() {
        if (connectedPool != null) {
            showBusy(true);
            // The Runnable is the completion callback; it brings the list back in line with
            // whatever status the request stored in the pool model.
            Networking.getConnectedPoolStatus(connectedPool, null,  new Runnable() {
                @Override public void run() {
                    showBusy(false);
                    updateUI();
                }
            });
        } else {
            updateUI();
        }
    }

    /**
     * Replaces the base enable handling with a plain setEnabled on the given view.
     */
    @Override
    public void enableView(View v, boolean b) {
        v.setEnabled(b);
    }

    /**
     * Maps a list index to the product and input index whose history is opened. Index 0 uses the
     * pool sensor, or the controller when there is no sensor. Other indices use the sensor with
     * the same index, or else the device of the controller's first IPX module, where index 2
     * becomes input 0 and index 1 stays 1. This mirrors how IndicatorsSection picks its input, so
     * the history matches the tapped card. connectedPool must be non-null.
     */
    public void handleListClick(int index) {
    	if (index == 0) {
            if (connectedPool.getPoolSensor() != null) {
                handleListClick(connectedPool.getPoolSensor(), index);
            } else {
                handleListClick(connectedPool.getPoolController(), index);
            }
    	} else {
    	    if (connectedPool.getPoolSensor() != null) {
    	        handleListClick(connectedPool.getPoolSensor(), index);
            } else {
    	        // get(0) needs at least one IPX module on the controller; the adapter adds
    	        // sections 1 and 2 only in that case.
    	        Product dummyKIO = DataManager.getInstance().getDevice(connectedPool.getPoolController().ipxData.getIpxModules().get(0));
    	        handleListClick(dummyKIO, index == 2?0:index);
            }
    	}
    }

    /**
     * The product travels through the inherited device field, not the intent, so it has to be set
     * before the activity starts; only the input index goes in as an extra.
     */
    public void handleListClick(Product product, int sensorIndex) {
        device = product;
        Intent intent = new Intent(mActivity, SensorHistoryActivity.class);
        intent.putExtra("inputIndex", sensorIndex);
        startActivity(intent);
        // Swaps the default transition for slide animations; it has to come right after
        // startActivity to apply to that transition.
        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Takes a View so it can serve as a click handler; the argument is unused, and the swipe
     * listener passes null.
     */
    public void onClickRefresh(View view) {
        // vérifier d'abord que ce n'est pas en pause
        if (!isResumed())
            return;

        updateData();
    }

    /**
     * Runs the base refresh first, then rebinds every section and re-evaluates the placeholder.
     * Before onActivityCreated the adapter is null, so only the base refresh runs.
     */
    @Override
    public void updateUI() {
        super.updateUI();

        if (recyclerViewAdapter != null)
            recyclerViewAdapter.update();
    }

    /**
     * true removes the list from the layout and shows the placeholder; false does the reverse.
     * After each call exactly one of the two is visible.
     */
    public void showHolderView(boolean b) {
        if (b) {
            recyclerView.setVisibility(View.GONE);
            holder.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            holder.setVisibility(View.GONE);
        }
    }

    /**
     * Delivered on the main thread, so views can be touched directly. The base handler runs first,
     * even while the fragment is paused.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectedPoolEvent(ConnectedPoolEvent event) {
        super.onConnectedPoolEvent(event);

        // filtrer les opérations qui ne nécessitent pas d'être en foreground
        if (!isResumed)
            return;

        // traiter les opérations dans cette vue
        switch(event.type) {
            // For event type 2 the spinner is stopped and the list rebound from the model; this
            // class gives other types no handling beyond the base class.
            case 2: {
                showBusy(false);
                updateUI();
                break;
            }
        }
    }

    // Progress
    // --------
    @Override
    protected void showBusy(boolean b) {
        // Starting the spinner is skipped when it is already running; stopping has no condition,
        // so repeated false calls do nothing further.
        if (b) {
            if (!swipeLayout.isRefreshing())
                swipeLayout.setRefreshing(true);
        } else {
            swipeLayout.setRefreshing(false);
        }
    }

    // String
    // ------
    @Override
    public String getTitle() {
        return App.getInstance().getString(R.string.indicators);
    }

    @Override
    public int getPositionInActivity() {
        // Always reports position 1 to the host activity.
        return 1;
    }

    /**
     * One card for one input of the pressure analyzer, drawn with the large dial layout. The item
     * count is 1 only when a pool and a pressure analyzer both exist, otherwise 0, so the card
     * vanishes. Only index 0 gets a title, a value and an arrow angle.
     */
    static class PressureSensorSection extends Section {
        
        int index;
        IndicatorsFragment fragment;
        /**
         * Angle the arrow ended at on the previous bind; the next bind animates from here. It is
         * kept per section, not per view holder, so a recycled view always starts from this
         * section's previous angle.
         */
        float oldRotation = 0.0f;

        public PressureSensorSection(IndicatorsFragment fragment, int index) {
            super(R.layout.custom_header, R.layout.indicators_footer, R.layout.indicators_listitem);
            this.fragment = fragment;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            // Checks the pool before the analyzer, so a missing pool gives 0 rows and
            // onBindItemViewHolder is never reached.
            return (fragment.connectedPool != null && fragment.connectedPool.getPressureAnalyzer() != null)? 1:0; // une seule mesure
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int itemType) {
            return new InputsViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final InputsViewHolder searchHolder = (InputsViewHolder) holder;

            // Reads the analyzer input at this section's index; mInputs must be long enough to
            // hold that index.
            Input sensorInput = fragment.connectedPool.getPressureAnalyzer().inputsData.mInputs[index];
            // The pool sensor's inputs come first in the list, so the offset shifts this card's
            // stripe parity, e.g. 4 sensor inputs and index 0 give sensorIndex 4, an even card.
            int offset = (fragment.connectedPool.getPoolSensor() != null)? fragment.connectedPool.getPoolSensor().manufacturerData.getNbIn() : 0;
            final int sensorIndex = offset + index;

            // Background
            if (sensorIndex % 2 == 0) {
                // Only even positions are set to white; odd ones keep the layout's own background,
                // which gives alternating stripes.
                searchHolder.container.setBackgroundColor(ContextCompat.getColor(fragment.mActivity, R.color.whitecolor));
            }

            // Description
            searchHolder.centeredTitleView.setVisibility(View.GONE);
            searchHolder.descriptionTitleView.setVisibility(View.VISIBLE);
            
            // data
            double currentValue = sensorInput.getCalculatedCurrentValue();
            // A date of 0 millis hides the date line instead of printing it.
            long dateLastMeas = WFBLUtils.getDateMillis(sensorInput.getLastMeasureDate());
            if (dateLastMeas == 0) {
                searchHolder.statusDateTextView.setVisibility(View.GONE);
            } else {
                String lastMeasTextTime = "";
                lastMeasTextTime = fragment.getString(R.string.lastMeasureOn) + " " + WFBLUtils.getRepresentation(dateLastMeas);
                searchHolder.statusDateTextView.setText(lastMeasTextTime);
                searchHolder.statusDateTextView.setVisibility(View.VISIBLE);
            }
            
            // Only index 0 sets the pressure title and value. A reading equal to 2.147483647E9
            // shows "--"; any other shows one decimal, then a space and the bar unit, with the
            // default locale's decimal mark.
            if (index == 0) {

                // Description
                searchHolder.centeredTitleView.setVisibility(View.GONE);
                searchHolder.descriptionTitleView.setText(fragment.getString(R.string.pressure));
                searchHolder.descriptionTitleView.setVisibility(View.VISIBLE);
                
                // Big Value
                if (currentValue == 2.147483647E9) searchHolder.bigValueTextView.setText("--");
                else searchHolder.bigValueTextView.setText(String.format("%.1f", currentValue) + " " + fragment.getString(R.string.compactBar));
                searchHolder.bigValueTextView.setVisibility(View.VISIBLE);
            }
            
            // graduations manometer 1
            float rotation = 0;
            // Clamps the bar value to 0..4, centres it on 2 and uses 45 degrees per bar, giving
            // -90..+90. E.g. 3.0 bar gives (3-2)*45 = 45 degrees, and 5 bar clamps to 4, giving
            // 90. Other indices leave rotation at 0.
            if (index == 0) {
                searchHolder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_03));
                float value = (float) currentValue;
                if (value < 0) value = 0;
                else if (value > 4) value = 4;
                // turn arrow
                value -= 2;
                value *= 45;
                rotation = value;
            }

            // turn arrow
            if (currentValue == 2.147483647E9) {
                // The arrow is hidden for the 2.147483647E9 reading and oldRotation is left alone,
                // so the next real reading animates from the last angle shown.
                searchHolder.arrowImageView.setVisibility(View.INVISIBLE);
            } else {
                searchHolder.arrowImageView.setVisibility(View.VISIBLE);
                // Setting the stored angle first makes the relative rotationBy land on the new
                // angle even if a recycled view was left elsewhere, e.g. an old angle of 45 and a
                // new one of -45 turn the arrow by -90 over one second.
                searchHolder.arrowImageView.setRotation(oldRotation);
                searchHolder.arrowImageView.animate().rotationBy(rotation - oldRotation).setDuration(1000).start();
                oldRotation = rotation;
            }
            
            // Attach click Listeners
            searchHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the analyzer directly instead of going through handleListClick(int),
                    // which only resolves the pool sensor, the controller or an IPX module device.
                    fragment.handleListClick(fragment.connectedPool.getPressureAnalyzer(), index);
                }
            });
            
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        /**
         * The adapter switches footers off for every section, so this bind only casts the holder.
         */
        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            final FooterViewHolder footerHolder = (FooterViewHolder) holder;
        }

        /**
         * All content rows share one view type, so the itemType seen by getItemViewHolder is 0.
         */
        @Override
        public int getItemViewTypeForPosition(int i) {
            return 0;
        }

        /**
         * The content ViewHolder
         */
        class InputsViewHolder extends RecyclerView.ViewHolder {

            private final ConstraintLayout container;

            private final ImageView manometerImageView;
            private final ImageView arrowImageView;
            
            private final TextView bigValueTextView;
            private final TextView centeredTitleView;
            private final TextView descriptionTitleView;
            private final TextView statusDateTextView;

            public InputsViewHolder(View view) {
                super(view);
                this.container = (ConstraintLayout) view.findViewById(R.id.container);
                this.manometerImageView = (ImageView) view.findViewById(R.id.manometerImageView);
                this.arrowImageView = (ImageView) view.findViewById(R.id.arrowImageView);
                this.bigValueTextView = (TextView) view.findViewById(R.id.bigValueTextView);
                this.centeredTitleView = (TextView) view.findViewById(R.id.centeredTitleTextView);
                this.descriptionTitleView = (TextView) view.findViewById(R.id.descriptionTitleTextView);
                this.statusDateTextView = (TextView) view.findViewById(R.id.statusDateTextView);

                // The large value text size is set here in sp, overriding the layout's size; the
                // arrow image is loaded once per holder.
                this.bigValueTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
                this.arrowImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_arrow_small));
            }
        }

        /**
         * The Footer ViewHolder
         */
        class FooterViewHolder extends RecyclerView.ViewHolder {

            private final CurvesView curvesView;

            public FooterViewHolder(View view) {
                super(view);
                this.curvesView = (CurvesView) view.findViewById(R.id.curvesView);
                // The footer curve style follows the parity of the section index, matching the
                // striped card backgrounds.
                this.curvesView.setType((index%2 == 0)? CurvesView.CurvesType.indicators_white_grey : CurvesView.CurvesType.indicators_grey_white);
            }
        }

    }

    /**
     * Two small dials on one card: pH from pool sensor input 1, and the pool's chlorine rate. The
     * card appears only when a pool sensor exists, and getContentItemsTotal reads connectedPool
     * without checking it for null.
     */
    static class SmallIndicatorsSection extends Section {

        int index;
        IndicatorsFragment fragment;
        /**
         * Last angles shown by the pH and chlorine arrows, kept per section like oldRotation in
         * the other sections.
         */
        float oldRotation1 = 0.0f;
        float oldRotation2 = 0.0f;

        public SmallIndicatorsSection(IndicatorsFragment fragment, int index) {
            super(R.layout.custom_header, R.layout.indicators_footer, R.layout.small_indicators_listitem);
            this.fragment = fragment;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            return (fragment.connectedPool.getPoolSensor() != null)? 1:0; // une seule mesure
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int itemType) {
            return new SmallInputsViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final SmallInputsViewHolder searchHolder = (SmallInputsViewHolder) holder;

            // Background
            if (index % 2 == 0) {
                searchHolder.container.setBackgroundColor(ContextCompat.getColor(fragment.mActivity, R.color.whitecolor));
            }

            // Description
            if (index != 2) { // pH or chlorine
                // Any index other than 2 uses the bottom title; index 2 uses the centred title
                // instead.
                searchHolder.centeredTitleView.setVisibility(View.GONE);
                searchHolder.bottomTitleView.setVisibility(View.VISIBLE);
            } else {
                searchHolder.bottomTitleView.setVisibility(View.GONE);
                searchHolder.centeredTitleView.setVisibility(View.VISIBLE);
            }

            // data
            float currentPh = (float)fragment.connectedPool.getPoolSensor().inputsData.mInputs[1].getCalculatedCurrentValue();
            // The chlorine value comes from the pool model, but its date comes from pool sensor
            // input 2; pH takes both value and date from input 1. The sensor must therefore have
            // at least three inputs.
            float currentChlorineRate = fragment.connectedPool.getChlorineRate();
            long dateLastMeasPh = WFBLUtils.getDateMillis(fragment.connectedPool.getPoolSensor().inputsData.mInputs[1].getLastMeasureDate());
            long dateLastMeasCl = WFBLUtils.getDateMillis(fragment.connectedPool.getPoolSensor().inputsData.mInputs[2].getLastMeasureDate());
            // Each date line is hidden on its own when its date is 0.
            if (dateLastMeasPh == 0) {
                searchHolder.statusDateTextView.setVisibility(View.GONE);
            } else {
                searchHolder.statusDateTextView.setText(WFBLUtils.getRepresentation(dateLastMeasPh));
                searchHolder.statusDateTextView.setVisibility(View.VISIBLE);
            }
            if (dateLastMeasCl == 0) {
                searchHolder.statusDateTextView2.setVisibility(View.GONE);
            } else {
                searchHolder.statusDateTextView2.setText(WFBLUtils.getRepresentation(dateLastMeasCl));
                searchHolder.statusDateTextView2.setVisibility(View.VISIBLE);
            }

            // Only index 1 fills in titles and the pH value. The second value view becomes
            // invisible rather than gone, so it still takes space in the layout.
            if (index == 1) { // pH

                // Description of manometer

                searchHolder.centeredTitleView.setVisibility(View.GONE);
                searchHolder.bottomTitleView.setText(fragment.getString(R.string.pH));
                searchHolder.bottomTitleView.setVisibility(View.VISIBLE);

                // Big Value
                if (currentPh == 2.1474836E9f) searchHolder.bigValueTextView.setText("--");
                else searchHolder.bigValueTextView.setText(String.format("%.1f", currentPh));
                searchHolder.bigValueTextView.setVisibility(View.VISIBLE);

                // Description of manometer
                searchHolder.centeredTitleView2.setVisibility(View.GONE);
                searchHolder.bottomTitleView2.setText(fragment.getString(R.string.chlorine));
                searchHolder.bottomTitleView2.setVisibility(View.VISIBLE);

                // Big Value
                searchHolder.bigValueTextView2.setVisibility(View.INVISIBLE); // Will make the text centered
            }
            
            // graduations manometer 1
            searchHolder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_small_ph));
            // Clamps pH to 4..9, centres it on 6.5 and uses 40 degrees per unit, giving
            // -100..+100. E.g. pH 7.2 gives 0.7*40 = 28 degrees, and pH 3 clamps to 4, giving
            // -100.
            float phForTurning = currentPh;
            if (phForTurning < 4) phForTurning = 4;
            else if (phForTurning > 9) phForTurning = 9;
            // turn arrow
            float phValRotation = phForTurning - 6.5f;
            phValRotation *= 40;

            // graduations manometer 2
            searchHolder.manometerImageView2.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_small_chlorine));
            // turn arrow
            float clValRotation;
            
            // Rates below this threshold map linearly. The two listed treatment types use 0.05;
            // all others keep 0.3.
            float chlorineSwitchBetweenLinearAndLog = 0.3f;
            switch (fragment.connectedPool.getWaterTreatmentType()) {
                case ChlorineEasyPool2:
                case ChlorineEasyQuattro:
                        chlorineSwitchBetweenLinearAndLog = 0.05f;
                break;
            }
            
             // -90° en linéaire puis log vers quasi maxi...
            if (currentChlorineRate < chlorineSwitchBetweenLinearAndLog) {
                // Linear part: 0 maps to -90 and the threshold to -70, e.g. 0.15 with a threshold
                // of 0.3 gives 20*0.5-90 = -80 degrees. The exponential branch below starts at
                // -60.
                clValRotation = 20 * currentChlorineRate / chlorineSwitchBetweenLinearAndLog - 90;
            } else if (currentChlorineRate > 3) {
                // Any rate above 3 pins the arrow at 80 degrees.
                clValRotation = 80;
            } else {
                // -90° en linéaire puis log vers quasi maxi...
                float normalizedValue = currentChlorineRate - chlorineSwitchBetweenLinearAndLog;
                // Curve rising from -60 toward 80 (-60 + 140). Java evaluates the exponent as
                // (-n/3)*(3 - threshold). With threshold 0.3 and rate 1.0: n = 0.7, the exponent
                // is -0.63, 1 - e^-0.63 ≈ 0.467, times 140 ≈ 65.4, so the arrow sits near 5.4
                // degrees. At rate 3 it reaches about 67.7.
                float normalizedRef = 3;
                float degreeToGo = 140 * (1.0f - (float) Math.exp(-normalizedValue/normalizedRef*(3 - chlorineSwitchBetweenLinearAndLog)));
                clValRotation = -60 + degreeToGo;
            }
            
            // turn arrow
            if (currentPh == 2.1474836E9f) {
                // currentPh is a float, so the hidden-arrow check compares against the float
                // 2.1474836E9f.
                searchHolder.arrowImageView.setVisibility(View.INVISIBLE);
            } else {
                searchHolder.arrowImageView.setVisibility(View.VISIBLE);
                // Animates only when the angle changed. An unchanged angle is set directly, so
                // rebinding with the same reading snaps the view there instead of starting an
                // animation.
                if (oldRotation1 != phValRotation) {
                    searchHolder.arrowImageView.setRotation(oldRotation1);
                    searchHolder.arrowImageView.animate().rotationBy(phValRotation - oldRotation1).setDuration(1000).start();
                    oldRotation1 = phValRotation;
                } else {
                    searchHolder.arrowImageView.setRotation(phValRotation);
                }
            }
            // The chlorine arrow's visibility depends only on the chlorine rate, whatever pH
            // shows.
            if (currentChlorineRate == 2.1474836E9f) {
                searchHolder.arrowImageView2.setVisibility(View.INVISIBLE);
            } else {
                searchHolder.arrowImageView2.setVisibility(View.VISIBLE);
                if (oldRotation2 != clValRotation) {
                    searchHolder.arrowImageView2.setRotation(oldRotation2);
                    searchHolder.arrowImageView2.animate().rotationBy(clValRotation - oldRotation2).setDuration(1000).start();
                    oldRotation2 = clValRotation;
                } else {
                    searchHolder.arrowImageView2.setRotation(clValRotation);
                }
            }

            // Attach click Listeners
            searchHolder.manometerContainer1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.handleListClick(1);
                }
            });
            searchHolder.manometerContainer2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.handleListClick(2);
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            final FooterViewHolder footerHolder = (FooterViewHolder) holder;
        }

        @Override
        public int getItemViewTypeForPosition(int i) {
            return 0;
        }

        /**
         * The content ViewHolder
         */
        class SmallInputsViewHolder extends RecyclerView.ViewHolder {

            private final ConstraintLayout container;

            private final ConstraintLayout manometerContainer1;
            private final ConstraintLayout manometerContainer2;

            private final ImageView manometerImageView;
            private final ImageView manometerImageView2;
            private final ImageView arrowImageView;
            private final ImageView arrowImageView2;
            
            private final TextView bigValueTextView;
            private final TextView bigValueTextView2;
            
            private final TextView centeredTitleView;
            private final TextView centeredTitleView2;
            private final TextView bottomTitleView;
            private final TextView bottomTitleView2;
            
            private final TextView statusDateTextView;
            private final TextView statusDateTextView2;

            public SmallInputsViewHolder(View view) {
                super(view);
                this.container = (ConstraintLayout) view.findViewById(R.id.container);

                this.manometerContainer1 = (ConstraintLayout) view.findViewById(R.id.manometerContainer1);
                this.manometerContainer2 = (ConstraintLayout) view.findViewById(R.id.manometerContainer2);

                this.manometerImageView = (ImageView) view.findViewById(R.id.manometerImageView);
                this.manometerImageView2 = (ImageView) view.findViewById(R.id.manometerImageView2);
                this.arrowImageView = (ImageView) view.findViewById(R.id.arrowImageView);
                this.arrowImageView2 = (ImageView) view.findViewById(R.id.arrowImageView2);
                
                this.bigValueTextView = (TextView) view.findViewById(R.id.bigValueTextView);
                this.bigValueTextView2 = (TextView) view.findViewById(R.id.bigValueTextView2);
                
                this.centeredTitleView = (TextView) view.findViewById(R.id.centeredTitleTextView);
                this.centeredTitleView2 = (TextView) view.findViewById(R.id.centeredTitleTextView2);
                this.bottomTitleView = (TextView) view.findViewById(R.id.bottomTitleTextView);
                this.bottomTitleView2 = (TextView) view.findViewById(R.id.bottomTitleTextView2);
                
                this.statusDateTextView = (TextView) view.findViewById(R.id.statusDateTextView);
                this.statusDateTextView2 = (TextView) view.findViewById(R.id.statusDateTextView2);

                // Both dials use the same small arrow image, loaded once per holder.
                this.arrowImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_small_arrow));
                this.arrowImageView2.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_small_arrow));
            }
        }

        /**
         * The Footer ViewHolder
         */
        class FooterViewHolder extends RecyclerView.ViewHolder {

            private final CurvesView curvesView;

            public FooterViewHolder(View view) {
                super(view);
                this.curvesView = (CurvesView) view.findViewById(R.id.curvesView);
                // Footer curves alternate with the section index parity, as in the other sections.
                this.curvesView.setType((index%2 == 0)? CurvesView.CurvesType.indicators_white_grey : CurvesView.CurvesType.indicators_grey_white);
            }
        }

    }

    
    /**
     * Main dial card for one input index: 0 water temperature, 1 pH, 2 redox, 3 pressure or
     * another input type. It shows one row when a pool exists with either a sensor or a
     * controller.
     */
    static class IndicatorsSection extends Section {
        
        int index;
        IndicatorsFragment fragment;
        /**
         * Last angle shown, per section; each bind animates from it to the new angle.
         */
        float oldRotation = 0.0f;

        public IndicatorsSection(IndicatorsFragment fragment, int index) {
            super(R.layout.custom_header, R.layout.indicators_footer, R.layout.indicators_listitem);
            this.fragment = fragment;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            return (fragment.connectedPool != null && (fragment.connectedPool.getPoolSensor() != null || fragment.connectedPool.getPoolController() != null))? 1:0; // une seule mesure
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int itemType) {
            return new InputsViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final InputsViewHolder searchHolder = (InputsViewHolder) holder;
            
            Input sensorInput;
            // Picks the input the same way handleListClick(int) does: the sensor input at index
            // when a sensor exists. Without one, index 0 reads controller input 0, and other
            // indices read the first IPX module device's inputs, with index 2 reading input 0 and
            // index 1 reading input 1.
            if (fragment.connectedPool.getPoolSensor() != null) {
                sensorInput = fragment.connectedPool.getPoolSensor().inputsData.mInputs[index];
            } else {
                if (index == 0) {
                    sensorInput = fragment.connectedPool.getPoolController().inputsData.mInputs[index];
                } else {
                    // on est sur une variable externe : on utilise les inputs du KIO installé comme faux inputs
                    sensorInput = DataManager.getInstance().getDevice(fragment.connectedPool.getPoolController().ipxData.getIpxModules().get(0)).inputsData.mInputs[index == 2?0:index];
                }
            }
            
            // Background
            if (index % 2 == 0) {
                searchHolder.container.setBackgroundColor(ContextCompat.getColor(fragment.mActivity, R.color.whitecolor));
            }

            // Description
            if (index != 2) {
                searchHolder.centeredTitleView.setVisibility(View.GONE);
                searchHolder.descriptionTitleView.setVisibility(View.VISIBLE);
            } else {
                searchHolder.descriptionTitleView.setVisibility(View.GONE);
                searchHolder.centeredTitleView.setVisibility(View.VISIBLE);
            }
            
            
            // data
            double currentValue = sensorInput.getCalculatedCurrentValue();
            // A date of 0 hides the date line.
            long dateLastMeas = WFBLUtils.getDateMillis(sensorInput.getLastMeasureDate());
            if (dateLastMeas == 0) {
                searchHolder.statusDateTextView.setVisibility(View.GONE);
            } else {
                String lastMeasTextTime = "";
                lastMeasTextTime = fragment.getString(R.string.lastMeasureOn) + " " + WFBLUtils.getRepresentation(dateLastMeas);
                searchHolder.statusDateTextView.setText(lastMeasTextTime);
                searchHolder.statusDateTextView.setVisibility(View.VISIBLE);
            }
            
            // Each case sets the title and the value text. A reading of 2.147483647E9 shows
            // dashes, and temperature keeps its degree sign. Temperature and pH use one decimal
            // and redox none, all formatted with the default locale.
            switch (index) {

                case 0: // Water Temperature

                    // Description
                    searchHolder.centeredTitleView.setVisibility(View.GONE);
                    searchHolder.descriptionTitleView.setText(fragment.getString(R.string.compactWaterTemperature));
                    searchHolder.descriptionTitleView.setVisibility(View.VISIBLE);
                    
                    // Big Value
                    if (currentValue == 2.147483647E9) searchHolder.bigValueTextView.setText("--°");
                    else searchHolder.bigValueTextView.setText(String.format("%.1f", currentValue) + "°");
                    searchHolder.bigValueTextView.setVisibility(View.VISIBLE);

                    break;
                
                case 1: // pH

                    // Description
                    searchHolder.centeredTitleView.setVisibility(View.GONE);
                    searchHolder.descriptionTitleView.setText(fragment.getString(R.string.pH));
                    searchHolder.descriptionTitleView.setVisibility(View.VISIBLE);
                    
                    // Big Value
                    if (currentValue == 2.147483647E9) searchHolder.bigValueTextView.setText("--");
                    else searchHolder.bigValueTextView.setText(String.format("%.1f", currentValue));
                    searchHolder.bigValueTextView.setVisibility(View.VISIBLE);

                    break;

                case 2: // REDOX

                    // Description
                    searchHolder.centeredTitleView.setVisibility(View.GONE);
                    searchHolder.descriptionTitleView.setText(fragment.getString(R.string.redox));
                    searchHolder.descriptionTitleView.setVisibility(View.VISIBLE);
                    
                    // Big Value
                    if (currentValue == 2.147483647E9) searchHolder.bigValueTextView.setText("--");
                    else searchHolder.bigValueTextView.setText(String.format("%.0f", currentValue));
                    searchHolder.bigValueTextView.setVisibility(View.VISIBLE);

                    break;

                case 3: // Pressure or HW

                    // Description
                    searchHolder.centeredTitleView.setVisibility(View.GONE);
                    // The title depends on the input type: a pressure sensor shows the pressure
                    // title, and any other type shows the filtering title.
                    searchHolder.descriptionTitleView.setText(fragment.getString((sensorInput.getType() == Input.SensorType.pressureSensor)? R.string.pressure : R.string.filtering));
                    searchHolder.descriptionTitleView.setVisibility(View.VISIBLE);
                    
                    // Big Value
                    if (currentValue == 2.147483647E9) searchHolder.bigValueTextView.setText("--");
                    else if (sensorInput.getType() == Input.SensorType.pressureSensor) {
                        searchHolder.bigValueTextView.setText(String.format("%.1f", currentValue) + fragment.getString(R.string.compactBar));
                    } else {
                        // A non-pressure input reads active when its value cast to int is
                        // non-zero, e.g. 0.7 truncates to 0 and reads inactive.
                        searchHolder.bigValueTextView.setText((int)currentValue != 0? fragment.getString(R.string.active) : fragment.getString(R.string.inactive));
                    }
                    searchHolder.bigValueTextView.setVisibility(View.VISIBLE);
                    
                default:
                    break;
            }
            
            // graduations manometer 1
            
            float val;
            // rotation stays 0 for any index above 3.
            float rotation = 0;
            switch (index) {
                case 0: // Water Temp
                    // Temperature is rounded to one decimal, clamped to 0..35 and centred on 17.5,
                    // at 6.285714 degrees per unit, which spans about ±110. E.g. 25.0 gives
                    // 7.5*6.285714 ≈ 47.1 degrees.
                    searchHolder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_01));
                    val = (float) Utilitaires.roundToDecimal(currentValue, 1);
                    if (val < 0) val = 0;
                    else if (val > 35) val = 35;
                    // turn arrow
                    val -= 17.5f;
                    val *= 6.285714f;
                    rotation = val;
                    break;
                case 1: // pH
                    // pH is clamped to 6.1..8.3 and centred on 7.2, at 100 degrees per unit,
                    // spanning ±110. E.g. 7.5 gives 30, and 8.6 clamps to 8.3, giving 110.
                    searchHolder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_02));
                    val = (float) Utilitaires.roundToDecimal(currentValue, 1);
                    if (val < 6.1f) val = 6.1f;
                    else if (val > 8.3f) val = 8.3f;
                    // turn arrow
                    val -= 7.2f;
                    val *= 100;
                    rotation = val;
                    break;
                case 2: // REDOX
                    // Redox is rounded to a whole number, clamped to 300..900 and centred on 600,
                    // at 220/600 degrees per unit, spanning ±110. E.g. 700 gives about 36.7
                    // degrees.
                    searchHolder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_03));
                    val = (float) Utilitaires.roundToDecimal(currentValue, 0);
                    if (val < 300) val = 300;
                    else if (val > 900) val = 900;
                    // turn arrow
                    val -= 600;
                    val *= (220f / 600f);
                    rotation = val;
                    break;
                case 3: // Pressure
                        // Pressure uses the same 0..4 bar mapping as PressureSensorSection,
                        // spanning ±90. For any other type the dial image is cleared, and the
                        // arrow is hidden below.
                        if (sensorInput.getType() == Input.SensorType.pressureSensor) {
                            searchHolder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_03));
                            val = (float)currentValue;
                            if (val < 0) val = 0;
                            else if (val > 4) val = 4;
                            // turn arrow
                            val -= 2;
                            val *= 45;
                            rotation = val;
                        } else {
                            searchHolder.manometerImageView.setImageDrawable(null);
                        }
                        break;
            }
            
            // turn arrow
            if (currentValue == 2.147483647E9 || (index == 3 && sensorInput.getType() != Input.SensorType.pressureSensor)) {
                // Hidden for the 2.147483647E9 reading, or when index 3 is not a pressure sensor;
                // oldRotation stays as it was.
                searchHolder.arrowImageView.setVisibility(View.INVISIBLE);
            } else {
                searchHolder.arrowImageView.setVisibility(View.VISIBLE);
                // Starts from the stored angle and turns by the difference over one second, so a
                // recycled view still ends on the new angle.
                searchHolder.arrowImageView.setRotation(oldRotation);
                searchHolder.arrowImageView.animate().rotationBy(rotation - oldRotation).setDuration(1000).start();
                oldRotation = rotation;
            }

           
            // Attach click Listeners
            searchHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the section index; handleListClick(int) then resolves the product the
                    // same way this bind picked its input.
                    fragment.handleListClick(index);
                }
            });
            
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            final FooterViewHolder footerHolder = (FooterViewHolder) holder;
        }

        @Override
        public int getItemViewTypeForPosition(int i) {
            return 0;
        }

        /**
         * The content ViewHolder
         */
        class InputsViewHolder extends RecyclerView.ViewHolder {

            private final ConstraintLayout container;

            private final ImageView manometerImageView;
            private final ImageView arrowImageView;
            
            private final TextView bigValueTextView;
            private final TextView centeredTitleView;
            private final TextView descriptionTitleView;
            private final TextView statusDateTextView;

            public InputsViewHolder(View view) {
                super(view);
                this.container = (ConstraintLayout) view.findViewById(R.id.container);
                this.manometerImageView = (ImageView) view.findViewById(R.id.manometerImageView);
                this.arrowImageView = (ImageView) view.findViewById(R.id.arrowImageView);
                this.bigValueTextView = (TextView) view.findViewById(R.id.bigValueTextView);
                this.centeredTitleView = (TextView) view.findViewById(R.id.centeredTitleTextView);
                this.descriptionTitleView = (TextView) view.findViewById(R.id.descriptionTitleTextView);
                this.statusDateTextView = (TextView) view.findViewById(R.id.statusDateTextView);

                this.arrowImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_arrow_small));
            }
        }

        /**
         * The Footer ViewHolder
         */
        class FooterViewHolder extends RecyclerView.ViewHolder {

            private final CurvesView curvesView;

            public FooterViewHolder(View view) {
                super(view);
                this.curvesView = (CurvesView) view.findViewById(R.id.curvesView);
                this.curvesView.setType((index%2 == 0)? CurvesView.CurvesType.indicators_white_grey : CurvesView.CurvesType.indicators_grey_white);
            }
        }

    }

    /**
     * An inner class, so it reads the fragment's connectedPool and calls showHolderView directly.
     * With a pool sensor, it adds one section per input whose type is defined, keyed by that
     * input's index. Otherwise, with a controller, it adds section 0, plus sections 1 and 2 when
     * at least one IPX module exists. A pressure section is then always added.
     */
    private class IndicatorsRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        IndicatorsFragment fragment;

        public IndicatorsRecyclerViewAdapter(IndicatorsFragment fragment) {
            this.fragment = fragment;

            if (connectedPool.getPoolSensor() != null) {
                for (int i = 0; i < connectedPool.getPoolSensor().manufacturerData.getNbIn(); i++) {
                    if (connectedPool.getPoolSensor().inputsData.mInputs[i].getType() != Input.SensorType.undefined) {
                        addSection(String.valueOf(i), new IndicatorsSection(fragment, i));
                    }
                }
            } else if (connectedPool.getPoolController() != null) {
                addSection(String.valueOf(0), new IndicatorsSection(fragment, 0)); // WT Controller
                if (connectedPool.getPoolController().ipxData.getIpxModules().size() > 0) { // KIO
                    addSection(String.valueOf(1), new IndicatorsSection(fragment, 1)); // pH
                    addSection(String.valueOf(2), new IndicatorsSection(fragment, 2)); // redox
                }
            }
            // The key is nbIn when a sensor exists and "3" otherwise, which keeps it apart from
            // keys 0..2; the section still shows no row without a pressure analyzer.
            addSection(String.valueOf((connectedPool.getPoolSensor() != null)? connectedPool.getPoolSensor().manufacturerData.getNbIn() : 3), new PressureSensorSection(fragment, 0));
            
            // Headers and footers are switched off everywhere, so each section contributes only
            // its content row.
            for (Section section: this.getSectionsMap().values()) {
                section.setHasHeader(false);
                section.setHasFooter(false);
            }
        }

        /**
         * Rebinds every row, then decides on the placeholder. An input counts as readable when its
         * value is not 2.147483647E9 and its type is defined. Pool sensor inputs are scanned
         * first, and a controller without a sensor counts as readable at once. Pressure analyzer
         * inputs are scanned after and can only turn the result true. With no pool, visibility is
         * left unchanged.
         */
        public void update() {
            // Goes through the fragment's adapter field, which holds this same adapter once
            // onActivityCreated has set it.
            recyclerViewAdapter.notifyDataSetChanged();

            // Holder on vérifie qu'il y a au moins un input qui renvoie une valeur
            if (fragment.connectedPool != null) {
                boolean hasInputs = false;
                if (fragment.connectedPool.getPoolSensor() != null) {
                    for (int i = 0; i < fragment.connectedPool.getPoolSensor().manufacturerData.getNbIn(); i++) {
                        Input input = fragment.connectedPool.getPoolSensor().inputsData.mInputs[i];
                        if (input.getCalculatedCurrentValue() != 2.147483647E9 && input.getType() != Input.SensorType.undefined) {
                            hasInputs = true;
                            break;
                        }
                    }
                } else if (fragment.connectedPool.getPoolController() != null) {
                    hasInputs = true;
                }
                if (fragment.connectedPool.getPressureAnalyzer() != null) {
                    for (int i = 0; i < fragment.connectedPool.getPressureAnalyzer().manufacturerData.getNbIn(); i++) {
                        Input input = fragment.connectedPool.getPressureAnalyzer().inputsData.mInputs[i];
                        if (input.getCalculatedCurrentValue() != 2.147483647E9 && input.getType() != Input.SensorType.undefined) {
                            hasInputs = true;
                            break;
                        }
                    }
                }
                if (!hasInputs) {
                    showHolderView(true);
                } else {
                    showHolderView(false);
                }
            }
        }
    }

}
