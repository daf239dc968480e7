/*
 * Shows a settings screen as one sectioned RecyclerView: account rows, slots for the connected
 * pool's devices, its lighting products, a pool photo action, a help link and a disconnect row.
 * Rows read their state at bind time from the stored user JSON and from the inherited
 * connectedPool and connectedGarden fields. So updateUI, run on resume and on type 2 pool or
 * garden events while resumed, applies section visibility again and rebinds every row. Taps reach
 * the fragment's handlers, which open detail, add-device, scanner or photo activities; a cropped
 * photo returns with request code 203 and is uploaded. onActivityCreated builds the adapter after
 * onCreateView finds the views.
 */
package fr.welmevio.connectedpool.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;
import com.pkmmte.view.CircularImageView;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.BarcodeCaptureActivity;
import fr.welmevio.connectedpool.activities.ConnectedGardenEquipmentActivity;
import fr.welmevio.connectedpool.activities.ConnectedGardenOnboardingActivity;
import fr.welmevio.connectedpool.activities.ControllerInformationActivity;
import fr.welmevio.connectedpool.activities.HelpBlActivity;
import fr.welmevio.connectedpool.activities.PersonalActivity;
import fr.welmevio.connectedpool.activities.PhotoPickerActivity;
import fr.welmevio.connectedpool.activities.PoolSettingsActivity;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ConnectedGardenEvent;
import fr.welmevio.connectedpool.com.events.ConnectedPoolEvent;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.com.web.WebConstants;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.Agency;
import fr.welmevio.connectedpool.data_model.models.User;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Fields used here but not declared in this file, such as connectedPool, connectedGarden,
 * mActivity, device, isResumed and showBusy, come from WFBLFragment or a class above it.
 * connectedPool may be null: rows that need it check it at bind time, and showPoolSections hides
 * the pool sections while it is null.
 */
public class AccountFragment extends WFBLFragment {
    /**
     * Filled by refreshAvatar through the shared Volley ImageLoader.
     */
    private CircularImageView profileImageView;
    /**
     * Created in onActivityCreated, so it is null until then; updateUI checks it before calling
     * update.
     */
    private AccountRecyclerViewAdapter recyclerViewAdapter;
    private RecyclerView recyclerView;
    private CurvesView curvesView;
    private ImageView logoImageView;
    private TextView copyrightTextView;
    /**
     * Holds the text "Pro" and is visible only for professional users; updateUI hides it for
     * everyone else.
     */
    private TextView badgeTextView;
    private ConstraintLayout avatarLayout;
    /**
     * Its height is grown in onActivityCreated by the status bar height.
     */
    private View appBarBackground;

    /**
     * Holds the one fragment that getInstance hands out, so every caller shares the same object
     * until clearInstance drops it.
     */
    private static AccountFragment instance;

    /**
     * Creates the fragment on the first call and returns that same object on every later call.
     */
    public static AccountFragment getInstance() {
        if (instance == null) {
            instance = new AccountFragment();
        }
        return instance;
    }

    /**
     * Forgets the shared fragment, so the next getInstance call builds a new one. A fragment
     * already handed out keeps working but is no longer returned.
     */
    public static void clearInstance() {
        if (instance != null) {
            instance = null;
        }
    }

    /**
     * Builds a User from the stored JSON on each call and reads its agency. Returns false when
     * there is no agency or the agency country is exactly "FR". Any other code, such as "BE",
     * gives true. The comparison is case sensitive, so "fr" also gives true.
     */
    public Boolean isExport() {
        User user = new User(App.getInstance().getUserJSON());
        Agency agency = user.getAgency();

        if (agency == null) return false;
        if (agency.getCountry().equals("FR")) return false;
        return true;
    }

    /**
     * UI
     */

    class AccountSection extends Section {
        /**
         * index picks one of three row layouts in the switches below: 0 for the account rows, 1
         * for the six pool device slots, 2 for the lighting products plus an add row. title is the
         * header text, and an empty title hides the header.
         */
        int index;
        String title;
        AccountFragment fragment;

        /**
         * Unlike the other sections this is an inner class, so besides the fragment passed in it
         * also reaches the enclosing fragment's connectedPool and mActivity directly, as
         * getContentItemsTotal and the header holder do.
         */
        public AccountSection(AccountFragment fragment, String title, int index) {
            super(R.layout.custom_header, R.layout.account_custom_listitem);
            this.fragment = fragment;
            this.title = title;
            this.index = index;
        }

        /**
         * The count must match the positions that the bind switch handles. An index outside 0 to 2
         * gives zero rows.
         */
        @Override
        public int getContentItemsTotal() {
            int result = 0;
            switch (index) {
                case 0:
                    // Users with maintenance rights get one row, the account row. Other users get
                    // three rows when the app is connected garden based, because the equipment row
                    // is added, and two otherwise. For example, a pool user without rights sees
                    // positions 0 and 1 only.
                    result = new User(App.getInstance().getUserJSON()).getHasMaintenanceRights() ? 1 : App.getInstance().isConnectedGardenBased() ? 3 : 2;
                    break;
                case 1:
                    result = 6;
                    break;
                case 2:
                    // One row per lighting product plus a final add row. With two products the
                    // count is 3: positions 0 and 1 are products and position 2 is the add row.
                    // This reads the enclosing fragment's connectedPool, not the fragment field.
                    result = connectedPool.getLightingProducts().size() + 1;
                    break;
            }
            return result;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        /**
         * The header text is forced to capitals. The HeaderViewHolder constructor has already
         * hidden the text when the title is empty.
         */
        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.tvTitle.setText(title);
            headerViewHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new AccountViewHolder(view);
        }

        /**
         * Fills one row from live fragment state each time the RecyclerView binds it. A change to
         * the pool, garden or user appears only after a rebind, which update triggers through
         * notifyDataSetChanged.
         */
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            AccountViewHolder itemViewHolder = (AccountViewHolder) holder;
            switch (index) {
                case 0:
                    switch (position) {
                        case 0:
                            itemViewHolder.ivProduct.setImageResource(R.drawable.account);
                            // mutate gives this drawable its own state before tinting, so the
                            // colour filter does not spread to other views that load the same
                            // drawable resource.
                            itemViewHolder.ivProduct.getDrawable().mutate();
                            itemViewHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(this.fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                            itemViewHolder.tvTitle.setText(R.string.myAccount);
                            break;

                        case 1:
                            itemViewHolder.ivProduct.setImageResource(R.drawable.pool_picto);
                            itemViewHolder.ivProduct.getDrawable().mutate();
                            itemViewHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(this.fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                            // A garden without a pool turns this row into an invitation to
                            // configure a pool. handleSection1ListClick tests the same condition
                            // to add the onboarding extras.
                            if (this.fragment.connectedGarden != null && this.fragment.connectedPool == null) {
                                itemViewHolder.tvTitle.setText(R.string.configureAConnectedPool);
                            } else {
                                itemViewHolder.tvTitle.setText(R.string.myPool);
                            }
                            break;

                        case 2:
                            itemViewHolder.ivProduct.setImageResource(R.drawable.gateway_picto);
                            itemViewHolder.ivProduct.getDrawable().mutate();
                            itemViewHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(this.fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                            itemViewHolder.tvTitle.setText(R.string.myEquipment);
                            break;
                    }

                    // The listener captures the position given to this bind, so it is attached
                    // again on each bind. handleSection1ListClick maps 0 to the account screen, 1
                    // to pool settings and 2 to equipment.
                    itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            fragment.handleSection1ListClick(position);
                        }
                    });
                    break;
                case 1:
                    // View holders are reused across rows, so width, enabled state and alpha are
                    // reset here before the branches below disable or fade a row. Without the
                    // reset, a reused holder could stay disabled from an earlier add row.
                    itemViewHolder.tvTitle.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    itemViewHolder.itemView.setEnabled(true);
                    itemViewHolder.tvTitle.setAlpha(1f);
                    // Rows are filled only when a pool exists; showPoolSections hides this section
                    // while connectedPool is null.
                    if (this.fragment.connectedPool != null) {
                        switch (position) {
                            case 0:
                                // Each slot has two looks. An existing device shows its icon and a
                                // black, left aligned title. An empty slot hides the icon and
                                // shows a centred add title in the primary colour.
                                if (this.fragment.connectedPool.getGateway() != null) {
                                    itemViewHolder.ivProduct.setImageResource(R.drawable.gateway_picto);
                                    itemViewHolder.ivProduct.getDrawable().mutate();
                                    itemViewHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(this.fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                                    itemViewHolder.tvTitle.setText(R.string.myRelay);
                                    itemViewHolder.ivProduct.setVisibility(View.VISIBLE);
                                    itemViewHolder.tvTitle.setTextColor(ContextCompat.getColor(this.fragment.mActivity, R.color.blackcolor));
                                    itemViewHolder.tvTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                                } else {
                                    itemViewHolder.ivProduct.setImageDrawable(null);
                                    itemViewHolder.tvTitle.setText(R.string.addARelay);
                                    itemViewHolder.ivProduct.setVisibility(View.GONE);
                                    itemViewHolder.tvTitle.setTextColor(ContextCompat.getColor(this.fragment.mActivity, R.color.primary));
                                    itemViewHolder.tvTitle.setGravity(Gravity.CENTER);
                                }
                                break;

                            case 1:
                                // These type codes count as an analyzer on the pool sensor. The
                                // same list decides which title shows and, when no analyzer is
                                // present, whether the pool accepts one of these types.
                                ArrayList<Integer> floatTypes = new ArrayList<>();
                                floatTypes.add(148);
                                floatTypes.add(25);
                                floatTypes.add(47);
                                if (this.fragment.connectedPool.getPoolSensor() != null && floatTypes.contains(this.fragment.connectedPool.getPoolSensor().manufacturerData.getType())) {
                                    itemViewHolder.ivProduct.setImageResource(R.drawable.float_picto);
                                    itemViewHolder.ivProduct.getDrawable().mutate();
                                    itemViewHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(this.fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                                    itemViewHolder.tvTitle.setText(R.string.myAnalyzer);
                                    itemViewHolder.ivProduct.setVisibility(View.VISIBLE);
                                    itemViewHolder.tvTitle.setTextColor(ContextCompat.getColor(this.fragment.mActivity, R.color.blackcolor));
                                    itemViewHolder.tvTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                                } else {
                                    // The add row is enabled and coloured primary only when
                                    // canAddDeviceOfTypes accepts the list. Otherwise it is
                                    // disabled and gray, and a disabled row does not fire its
                                    // click listener.
                                    itemViewHolder.itemView.setEnabled(fragment.connectedPool.canAddDeviceOfTypes(floatTypes));
                                    itemViewHolder.ivProduct.setImageDrawable(null);
                                    itemViewHolder.tvTitle.setText(R.string.addAnAnalyzer);
                                    itemViewHolder.ivProduct.setVisibility(View.GONE);
                                    itemViewHolder.tvTitle.setTextColor(this.fragment.connectedPool.canAddDeviceOfTypes(floatTypes) ? ContextCompat.getColor(this.fragment.mActivity, R.color.primary) : ContextCompat.getColor(this.fragment.mActivity, android.R.color.darker_gray));
                                    itemViewHolder.tvTitle.setGravity(Gravity.CENTER);
                                }
                                break;

                            case 2:
                                // The controller counts as a pool command only when its type code
                                // is 21, 151 or 48. A controller of any other type leaves this
                                // slot showing the add row, gated by canAddDeviceOfTypes with
                                // those same three codes.
                                if (this.fragment.connectedPool.getPoolController() != null && (this.fragment.connectedPool.getPoolController().manufacturerData.getType() == 21 || this.fragment.connectedPool.getPoolController().manufacturerData.getType() == 151 || this.fragment.connectedPool.getPoolController().manufacturerData.getType() == 48)) {
                                    itemViewHolder.ivProduct.setImageResource(R.drawable.mpc_picto);
                                    itemViewHolder.ivProduct.getDrawable().mutate();
                                    itemViewHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(this.fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                                    itemViewHolder.tvTitle.setText(R.string.myPoolCommand);
                                    itemViewHolder.ivProduct.setVisibility(View.VISIBLE);
                                    itemViewHolder.tvTitle.setTextColor(ContextCompat.getColor(this.fragment.mActivity, R.color.blackcolor));
                                    itemViewHolder.tvTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                                } else {
                                    itemViewHolder.ivProduct.setImageDrawable(null);
                                    itemViewHolder.itemView.setEnabled(this.fragment.connectedPool.canAddDeviceOfTypes(new ArrayList<Integer>(Arrays.asList(21, 151, 48))));
                                    itemViewHolder.tvTitle.setText(R.string.addAPoolCommand);
                                    itemViewHolder.ivProduct.setVisibility(View.GONE);
                                    itemViewHolder.tvTitle.setTextColor(this.fragment.connectedPool.canAddDeviceOfTypes(new ArrayList<Integer>(Arrays.asList(21, 151, 48))) ? ContextCompat.getColor(this.fragment.mActivity, R.color.primary) : ContextCompat.getColor(this.fragment.mActivity, android.R.color.darker_gray));
                                    itemViewHolder.tvTitle.setGravity(Gravity.CENTER);
                                }
                                break;

                            case 3:
                                if (this.fragment.connectedPool.getPoolController() != null && (this.fragment.connectedPool.getPoolController().manufacturerData.getType() == 21 || this.fragment.connectedPool.getPoolController().manufacturerData.getType() == 151 || this.fragment.connectedPool.getPoolController().manufacturerData.getType() == 48)) {
                                    // The electrolyzer shows as present only when the controller
                                    // lists at least one IPX module and the first module's serial,
                                    // cast to String, resolves to a device in DataManager. Modules
                                    // after the first are not checked.
                                    if (this.fragment.connectedPool.getPoolController().ipxData.getIpxModules().size() > 0 && DataManager.getInstance().getDevice((String) this.fragment.connectedPool.getPoolController().ipxData.getIpxModules().get(0)) != null) {
                                        itemViewHolder.tvTitle.setText(R.string.myElectrolyzer);
                                        itemViewHolder.ivProduct.setImageResource(R.drawable.picto_electrolyseur);
                                        itemViewHolder.ivProduct.getDrawable().mutate();
                                        itemViewHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(this.fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                                        itemViewHolder.tvTitle.setTextColor(ContextCompat.getColor(this.fragment.mActivity, R.color.blackcolor));
                                        itemViewHolder.ivProduct.setVisibility(View.VISIBLE);
                                        itemViewHolder.tvTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                                    } else {
                                        itemViewHolder.ivProduct.setImageDrawable(null);
                                        // Adding an IPX device needs all of these: a gateway, a
                                        // controller of type 21, 151 or 48, a Bluetooth device on
                                        // that controller, and communication by Bluetooth. If any
                                        // part fails, the row is disabled and its title is gray.
                                        itemViewHolder.itemView.setEnabled(this.fragment.connectedPool.getGateway() != null && this.fragment.connectedPool.getPoolController() != null && (this.fragment.connectedPool.getPoolController().manufacturerData.getType() == 21 || this.fragment.connectedPool.getPoolController().manufacturerData.getType() == 151 || this.fragment.connectedPool.getPoolController().manufacturerData.getType() == 48) && this.fragment.connectedPool.getPoolController().communicationData.getBluetoothDevice() != null && this.fragment.connectedPool.getPoolController().communicationData.isByBluetooth());
                                        itemViewHolder.tvTitle.setText(R.string.addAnIpxDevice);
                                        itemViewHolder.ivProduct.setVisibility(View.GONE);
                                        itemViewHolder.tvTitle.setTextColor(this.fragment.connectedPool.getGateway() != null && this.fragment.connectedPool.getPoolController() != null && (this.fragment.connectedPool.getPoolController().manufacturerData.getType() == 21 || this.fragment.connectedPool.getPoolController().manufacturerData.getType() == 151 || this.fragment.connectedPool.getPoolController().manufacturerData.getType() == 48) && this.fragment.connectedPool.getPoolController().communicationData.getBluetoothDevice() != null && this.fragment.connectedPool.getPoolController().communicationData.isByBluetooth() ? ContextCompat.getColor(this.fragment.mActivity, R.color.primary) : ContextCompat.getColor(this.fragment.mActivity, android.R.color.darker_gray));
                                        itemViewHolder.tvTitle.setGravity(Gravity.CENTER);
                                    }

                                } else {
                                    // Reached when there is no controller or its type is not 21,
                                    // 151 or 48. The enable condition below repeats that type
                                    // check, so it is false here, and the row is disabled and
                                    // gray.
                                    itemViewHolder.ivProduct.setImageDrawable(null);
                                    itemViewHolder.itemView.setEnabled(this.fragment.connectedPool.getGateway() != null && this.fragment.connectedPool.getPoolController() != null && (this.fragment.connectedPool.getPoolController().manufacturerData.getType() == 21 || this.fragment.connectedPool.getPoolController().manufacturerData.getType() == 151 || this.fragment.connectedPool.getPoolController().manufacturerData.getType() == 48) && this.fragment.connectedPool.getPoolController().communicationData.getBluetoothDevice() != null && this.fragment.connectedPool.getPoolController().communicationData.isByBluetooth());
                                    itemViewHolder.tvTitle.setText(R.string.addAnIpxDevice);
                                    itemViewHolder.ivProduct.setVisibility(View.GONE);
                                    itemViewHolder.tvTitle.setTextColor(this.fragment.connectedPool.getGateway() != null && this.fragment.connectedPool.getPoolController() != null && (this.fragment.connectedPool.getPoolController().manufacturerData.getType() == 21 || this.fragment.connectedPool.getPoolController().manufacturerData.getType() == 151 || this.fragment.connectedPool.getPoolController().manufacturerData.getType() == 48) && this.fragment.connectedPool.getPoolController().communicationData.getBluetoothDevice() != null && this.fragment.connectedPool.getPoolController().communicationData.isByBluetooth() ? ContextCompat.getColor(this.fragment.mActivity, R.color.primary) : ContextCompat.getColor(this.fragment.mActivity, android.R.color.darker_gray));
                                    itemViewHolder.tvTitle.setGravity(Gravity.CENTER);
                                }
                                break;

                            case 4:
                                // Shows the pressure analyzer when present. Otherwise the add row
                                // is allowed when the pool accepts type codes 29 or 30.
                                if (this.fragment.connectedPool.getPressureAnalyzer() != null) {
                                    itemViewHolder.ivProduct.setImageResource(R.drawable.pressure_sensor_picto);
                                    itemViewHolder.ivProduct.getDrawable().mutate();
                                    itemViewHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(this.fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                                    itemViewHolder.tvTitle.setText(R.string.myPressureAnalyzer);
                                    itemViewHolder.ivProduct.setVisibility(View.VISIBLE);
                                    itemViewHolder.tvTitle.setTextColor(ContextCompat.getColor(this.fragment.mActivity, R.color.blackcolor));
                                    itemViewHolder.tvTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                                } else {
                                    itemViewHolder.itemView.setEnabled(this.fragment.connectedPool.canAddDeviceOfTypes(new ArrayList<Integer>(Arrays.asList(29, 30))));
                                    itemViewHolder.ivProduct.setImageDrawable(null);
                                    itemViewHolder.tvTitle.setText(R.string.addPressureAnalyzer);
                                    itemViewHolder.ivProduct.setVisibility(View.GONE);
                                    itemViewHolder.tvTitle.setTextColor(this.fragment.connectedPool.canAddDeviceOfTypes(new ArrayList<Integer>(Arrays.asList(29, 30))) ? ContextCompat.getColor(this.fragment.mActivity, R.color.primary) : ContextCompat.getColor(this.fragment.mActivity, android.R.color.darker_gray));
                                    itemViewHolder.tvTitle.setGravity(Gravity.CENTER);
                                }
                                break;

                            case 5:
                                // Reads the same pool sensor as slot 1 but counts it only when its
                                // type code is 33. A sensor of any other type leaves the add row
                                // here.
                                if (this.fragment.connectedPool.getPoolSensor() != null && this.fragment.connectedPool.getPoolSensor().manufacturerData.getType() == 33) {
                                    itemViewHolder.ivProduct.setImageResource(R.drawable.picto_pool_box);
                                    itemViewHolder.ivProduct.getDrawable().mutate();
                                    itemViewHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(this.fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                                    itemViewHolder.tvTitle.setText(R.string.myLRPBLT);
                                    itemViewHolder.ivProduct.setVisibility(View.VISIBLE);
                                    itemViewHolder.tvTitle.setTextColor(ContextCompat.getColor(this.fragment.mActivity, R.color.blackcolor));
                                    itemViewHolder.tvTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                                } else {
                                    itemViewHolder.itemView.setEnabled(this.fragment.connectedPool.canAddDeviceOfTypes(new ArrayList<Integer>(Arrays.asList(33))));
                                    itemViewHolder.ivProduct.setImageDrawable(null);
                                    itemViewHolder.tvTitle.setText(R.string.addALRPBLT);
                                    itemViewHolder.ivProduct.setVisibility(View.GONE);
                                    itemViewHolder.tvTitle.setTextColor(this.fragment.connectedPool.canAddDeviceOfTypes(new ArrayList<Integer>(Arrays.asList(33))) ? ContextCompat.getColor(this.fragment.mActivity, R.color.primary) : ContextCompat.getColor(this.fragment.mActivity, android.R.color.darker_gray));
                                    itemViewHolder.tvTitle.setGravity(Gravity.CENTER);
                                }
                                break;

                        }
                    }

                    // Taps go to handleSection2ListClick with the same position. Its cases 0 to 5
                    // open either the device's information or the matching add flow.
                    itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            fragment.handleSection2ListClick(position);
                        }
                    });
                    break;
                case 2:
                    itemViewHolder.tvTitle.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    itemViewHolder.itemView.setEnabled(true);
                    itemViewHolder.tvTitle.setAlpha(1f);
                    if (this.fragment.connectedPool != null) {
                        // Positions below the product count are lighting products, and the last
                        // position is the add row. The product is looked up through
                        // getDeviceCache, and the name from that result becomes the title.
                        if (position < this.fragment.connectedPool.getLightingProducts().size()) {
                            Product lightDevice = DataManager.getInstance().getDeviceCache((Product) this.fragment.connectedPool.getLightingProducts().get(position));
                            itemViewHolder.ivProduct.setImageResource(R.drawable.lighting_icon);
                            itemViewHolder.ivProduct.getDrawable().mutate();
                            itemViewHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(this.fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                            itemViewHolder.tvTitle.setText(lightDevice.generalData.getName());
                            itemViewHolder.ivProduct.setVisibility(View.VISIBLE);
                            itemViewHolder.tvTitle.setTextColor(ContextCompat.getColor(mActivity, R.color.blackcolor));
                            itemViewHolder.tvTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                        } else {
                            // Adding lighting needs a gateway. Without one the row is disabled and
                            // its title is faded to 0.6 alpha, which the reset above undoes on the
                            // next bind.
                            itemViewHolder.itemView.setEnabled(this.fragment.connectedPool.getGateway() != null);
                            itemViewHolder.tvTitle.setAlpha(fragment.connectedPool.getGateway() == null ? 0.6f : 1f);
                            itemViewHolder.ivProduct.setImageDrawable(null);
                            itemViewHolder.tvTitle.setText(R.string.addAnEquipment);
                            itemViewHolder.ivProduct.setVisibility(View.GONE);
                            itemViewHolder.tvTitle.setTextColor(ContextCompat.getColor(this.fragment.mActivity, R.color.primary));
                            itemViewHolder.tvTitle.setGravity(Gravity.CENTER);
                        }
                    }
                    // Taps go to handleSection3ListClick, which uses the same split of positions
                    // between products and the add row.
                    itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            fragment.handleSection3ListClick(position);
                        }
                    });
                    break;
            }

        }

        /**
         * Every item in this section uses view type 0, so getItemViewHolder always builds an
         * AccountViewHolder.
         */
        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);

                // Decided once per holder from this section's title. An empty title hides the
                // text; otherwise the text gets a top padding of 8 dp, converted to pixels for the
                // current screen.
                if (AccountSection.this.title.isEmpty()) {
                    tvTitle.setVisibility(View.GONE);
                } else {
                    tvTitle.setVisibility(View.VISIBLE);
                    final int padding = (int) Utilitaires.convertDpToPixel(8, mActivity);
                    tvTitle.setPadding(0, padding, 0, 0);
                }
            }
        }

        class AccountViewHolder extends RecyclerView.ViewHolder {

            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;

            public AccountViewHolder(View itemView) {
                super(itemView);

                ivProduct = (ImageView) itemView.findViewById(R.id.productImageView);
                ivAlert = (ImageView) itemView.findViewById(R.id.alertImageView);
                tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);
                // The alert icon in the item layout is not used anywhere in this list, so it is
                // hidden once when the holder is built.
                ivAlert.setVisibility(View.GONE);

            }

        }
    }

    /**
     * A one-row section holding the red disconnect action. As a static class it reaches fragment
     * state only through its fragment field.
     */
    static class DisconnectSection extends Section{
        int index;
        String title;
        AccountFragment fragment;

        public DisconnectSection(AccountFragment fragment, String title, int index) {
            super(R.layout.small_section_header, R.layout.home_listitem);
            this.fragment = fragment;
            this.title = title;
            this.index = index;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.tvTitle.setText(title);
            headerViewHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new DisconnectViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            DisconnectViewHolder itemViewHolder = (DisconnectViewHolder) holder;
            switch (index){
                case 0:
                    switch (position){
                        case 0:
                            // Position 0 is the only row. Its icon is hidden and its title is
                            // centred in red.
                            itemViewHolder.ivProduct.setVisibility(View.GONE);
                            itemViewHolder.tvTitle.setText(R.string.disconnect);
                            itemViewHolder.tvTitle.setTextColor(ContextCompat.getColor(fragment.mActivity, R.color.redcolor));
                            itemViewHolder.tvTitle.setGravity(Gravity.CENTER);
                            break;
                    }

                    // The listener is attached only for index 0, the only index passed to this
                    // section in this file.
                    itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Requests queued under the tag "default" are cancelled before
                            // Networking.logout runs, so they are not left pending across the
                            // logout.
                            App.getInstance().cancelPendingRequests("default");
                            Networking.logout();
                        }
                    });
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        @Override
        public int getContentItemsTotal() {
            return 1;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);

            }
        }

        class DisconnectViewHolder extends RecyclerView.ViewHolder{

            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;

            public DisconnectViewHolder(View itemView) {
                super(itemView);

                ivProduct = (ImageView) itemView.findViewById(R.id.productImageView);
                ivAlert = (ImageView) itemView.findViewById(R.id.alertImageView);
                tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);
                ivAlert.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A one-row section for the pool photo. Its label depends on whether the pool already has a
     * custom photo URL.
     */
    static class PhotoSection extends Section{
        int index;
        String title;
        AccountFragment fragment;

        public PhotoSection(AccountFragment fragment, String title, int index) {
            super(R.layout.small_section_header, R.layout.home_listitem);
            this.fragment = fragment;
            this.title = title;
            this.index = index;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.tvTitle.setText(title);
            headerViewHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new PhotoViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            PhotoViewHolder itemViewHolder = (PhotoViewHolder) holder;
            switch (index){
                case 0:
                    switch (position){
                        case 0:
                            // Shows edit when a custom photo URL exists and upload otherwise,
                            // including when there is no pool. handlePhotoSectionListClick applies
                            // the same test.
                            if (fragment.connectedPool != null && fragment.connectedPool.getCustomPhotoUrl() != null) {
                                itemViewHolder.tvTitle.setText(R.string.editPhoto);
                            } else {
                                itemViewHolder.tvTitle.setText(R.string.uploadAPhoto);
                            }
                            itemViewHolder.tvTitle.setTextColor(ContextCompat.getColor(fragment.mActivity, R.color.primary));
                            itemViewHolder.tvTitle.setGravity(Gravity.CENTER);
                            break;
                    }

                    // The tap ignores the position because the section has a single row.
                    itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            fragment.handlePhotoSectionListClick();
                        }
                    });
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        @Override
        public int getContentItemsTotal() {
            return 1;
        }

        class PhotoViewHolder extends RecyclerView.ViewHolder{

            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;

            public PhotoViewHolder(View itemView) {
                super(itemView);

                ivProduct = (ImageView) itemView.findViewById(R.id.productImageView);
                ivAlert = (ImageView) itemView.findViewById(R.id.alertImageView);
                tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);
                ivAlert.setVisibility(View.GONE);
                // Photo rows show no icon, so the product image is hidden once here and never set
                // during bind.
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
    }

    /**
     * A one-row section that opens the help page in a browser.
     */
    static class HelpSection extends Section{
        int index;
        String title;
        AccountFragment fragment;

        public HelpSection(AccountFragment fragment, String title, int index) {
            super(R.layout.small_section_header, R.layout.home_listitem);
            this.fragment = fragment;
            this.title = title;
            this.index = index;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.tvTitle.setText(title);
            headerViewHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new HelpViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            HelpViewHolder itemViewHolder = (HelpViewHolder) holder;
            switch (index){
                case 0:
                    switch (position){
                        case 0:
                            itemViewHolder.ivProduct.setVisibility(View.GONE);
                            itemViewHolder.tvTitle.setText(R.string.getHelp);
                            itemViewHolder.tvTitle.setTextColor(ContextCompat.getColor(fragment.mActivity, R.color.redcolor));
                            itemViewHolder.tvTitle.setGravity(Gravity.CENTER);
                            break;
                    }

                    itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The user JSON is read at tap time, so a login or logout since the
                            // last bind is taken into account.
                            JSONObject user = App.getInstance().getUserJSON();
                            String url = "https://clientspace.example/easycare";

                            // The signed link is used only when all of these hold: the JSON has at
                            // least one key, the email is non-empty, the nested object exists, and
                            // its token is non-empty. Any missing piece leaves the plain help URL.
                            if (user.length() > 0) {
                                String email = user.optString("email", "");
                                JSONObject idSystem = user.optJSONObject("waterair");
                                if (idSystem != null) {
                                    String token = idSystem.optString("token", "");
                                    if (!email.isEmpty() && !token.isEmpty()) {
                                        url = "https://login.example/sigLogin?email=" + Uri.encode(email) + "&sig=" + Uri.encode(token) + "&followUrl=https://clientspace.example/easycare";
                                    }
                                }
                            }

                            if (url != null && !url.isEmpty()) {
                                // ACTION_VIEW hands the URL to whichever app handles web links,
                                // usually a browser.
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                fragment.startActivity(i);
                            }
                        }
                    });
                    break;
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        @Override
        public int getContentItemsTotal() {
            return 1;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);

            }
        }

        class HelpViewHolder extends RecyclerView.ViewHolder{

            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;

            public HelpViewHolder(View itemView) {
                super(itemView);

                ivProduct = (ImageView) itemView.findViewById(R.id.productImageView);
                ivAlert = (ImageView) itemView.findViewById(R.id.alertImageView);
                tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);
                ivAlert.setVisibility(View.GONE);

            }
        }
    }

    /**
     * Sections are keyed "1" to "6", help ("6") before disconnect ("5"). The pool devices ("2") and
     * lighting ("3") sections are added only for users without maintenance rights who are not
     * connected garden based, which mirrors the row count rule for index 0; the photo section ("4")
     * for users without maintenance rights.
     */
    private class AccountRecyclerViewAdapter extends SectionedRecyclerViewAdapter {
        public AccountRecyclerViewAdapter(AccountFragment fragment) {
            addSection(String.valueOf(1), new AccountSection(fragment, "", 0));
            // Each condition builds a fresh User from the stored JSON. A maintenance user gets
            // none of sections 2, 3 or 4. A garden based user without rights gets the photo
            // section but not 2 or 3.
            if (!new User(App.getInstance().getUserJSON()).getHasMaintenanceRights() && !App.getInstance().isConnectedGardenBased()) addSection(String.valueOf(2), new AccountSection(fragment, getString(R.string.pool), 1));
            if (!new User(App.getInstance().getUserJSON()).getHasMaintenanceRights() && !App.getInstance().isConnectedGardenBased()) addSection(String.valueOf(3), new AccountSection(fragment, getString(R.string.lighting), 2));
            if (!new User(App.getInstance().getUserJSON()).getHasMaintenanceRights()) addSection(String.valueOf(4), new PhotoSection(fragment, getString(R.string.editPhoto), 0));
            addSection(String.valueOf(6), new HelpSection(fragment, "", 0));
            addSection(String.valueOf(5), new DisconnectSection(fragment, "", 0));
            // Applied here so that even the first layout hides the pool-only sections when no pool
            // is set.
            showPoolSections();
        }

        /** The pool devices ("2"), lighting ("3") and photo ("4") sections show only once there is a pool. */
        private void showPoolSections() {
            for (String tag : new String[] {String.valueOf(2), String.valueOf(3), String.valueOf(4)}) {
                // The null check skips tags that were not added in the constructor, such as "2"
                // for a maintenance user.
                if (getSection(tag) != null) getSection(tag).setVisible(connectedPool != null);
            }
        }

        /**
         * Visibility is recomputed before notifying, so row counts, labels and enabled states are
         * read again from current state. notifyDataSetChanged is called through the fragment's
         * field, which holds this same adapter once onActivityCreated has run.
         */
        public void update() {
            showPoolSections();
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only finds views here. The adapter, the divider and the app bar height are set in
        // onActivityCreated, so code that needs them must run after that.
        final View view = inflater.inflate(R.layout.account_fragment, container, false);

        profileImageView = (CircularImageView) view.findViewById(R.id.profileImageView);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        curvesView = (CurvesView) view.findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue);
        appBarBackground = (View) view.findViewById(R.id.appBarBackground);
        badgeTextView = (TextView) view.findViewById(R.id.badgeTextView);
        logoImageView = (ImageView) view.findViewById(R.id.logo_imageView);
        copyrightTextView = (TextView) view.findViewById(R.id.copyrightTextView);
        avatarLayout = (ConstraintLayout) view.findViewById(R.id.avatarLayout);
        // Shows the installed versionName prefixed with "V. ". If the package lookup fails, the
        // version view is hidden instead.
        try {
            PackageInfo pInfo = App.getInstance().getPackageManager().getPackageInfo(App.getInstance().getPackageName(), 0);
            TextView versionTextView = (TextView) view.findViewById(R.id.versionTextView1);
            versionTextView.setText("V. " + pInfo.versionName);
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            view.findViewById(R.id.versionTextView1).setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Extend the app bar background under the status bar
        final ViewGroup.LayoutParams params = appBarBackground.getLayoutParams();
        // The params object is changed in place and then set back, so the view lays out again with
        // its height grown by the status bar height.
        params.height += Utilitaires.getStatusBarHeight(mActivity);
        appBarBackground.setLayoutParams(params);

        // The adapter reads App and connectedPool in its constructor, so the sections reflect the
        // state at this moment until updateUI calls update.
        recyclerViewAdapter = new AccountRecyclerViewAdapter(this);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerView.addItemDecoration(
            new DividerItemDecoration(mActivity, ((LinearLayoutManager) recyclerView.getLayoutManager()).getOrientation()
            ) {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    // The child's adapter position decides its view type. Rows that are not
                    // headers keep the default divider offsets from DividerItemDecoration.
                    int position = parent.getChildAdapterPosition(view);
                    int viewType = recyclerViewAdapter.getSectionItemViewType(position);
                    // No divider under section headers
                    if (viewType != 1) {
                        super.getItemOffsets(outRect, view, parent, state);
                    }
                }
            }
        );

        logoImageView.setVisibility(View.GONE);
        copyrightTextView.setVisibility(View.GONE);
    }

    /**
     * Positions follow the rows bound for AccountSection index 0: 0 opens the personal screen, 1
     * opens pool settings, and 2 opens connected garden equipment. Each launch uses the slide in
     * and slide out animations.
     */
    private void handleSection1ListClick(int position){
        switch (position) {
            case 0:
                Intent i = new Intent(mActivity, PersonalActivity.class);
                // The personal screen receives the whole user JSON as a string, plus request type
                // 20, as extras.
                i.putExtra("personal", App.getInstance().getUserJSON().toString());
                i.putExtra("requestType", 20);
                startActivity(i);
                mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                break;
            case 1:
                i = new Intent(mActivity, PoolSettingsActivity.class);
                // A garden without a pool opens pool settings in installation mode with a single
                // onboarding step, pool. The list is passed as a Serializable extra.
                if (connectedGarden != null && connectedPool == null) {
                    i.putExtra("fromInstallation", true);
                    ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> steps = new ArrayList<>();
                    steps.add(ConnectedGardenOnboardingActivity.FeatureStep.pool);
                    i.putExtra("featureSteps", steps);
                }
                startActivity(i);
                mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                break;
            case 2:
                startActivity( new Intent(mActivity, ConnectedGardenEquipmentActivity.class));
                mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                break;
        }
    }

    /**
     * Runs for taps on section 1, where positions 0 to 5 match the rows bound in AccountSection
     * index 1. Rows with an existing device open ControllerInformationActivity by serial number.
     * Empty slots open HelpBlActivity with the allowed product types, using request code 4846. The
     * IPX slot opens the barcode scanner with code HELP_QR_ACTIVITY. This fragment's onActivityResult handles
     * only 203, so both codes go to the superclass. The inherited device field is cleared on every
     * tap, whichever row was tapped.
     */
    private void handleSection2ListClick(int position){
        // typeKey names the extra that carries allowed product type codes to HelpBlActivity.
        // handleSection3ListClick uses the same literal key.
        String typeKey = "fr.welmevio.connectedpool.types";
        ArrayList<Integer> types = new ArrayList<>();
        device = null;

        switch (position) {
            case 0: {
                if (connectedPool.getGateway() != null) {
                    Intent intent = new Intent(mActivity, ControllerInformationActivity.class);
                    intent.putExtra("deviceSerialNumber", connectedPool.getGateway().manufacturerData.getSN());
                    startActivity(intent);
                    mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                } else {
                    Intent intent = new Intent(mActivity, HelpBlActivity.class);
                    // An empty relay slot passes type codes 6, 16 and 19 unfiltered, under request
                    // code 4846.
                    types.addAll(Arrays.asList(6, 16, 19));
                    intent.putIntegerArrayListExtra(typeKey, types);
                    startActivityForResult(intent, 4846);
                    mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                }
                break;
            }
            case 1: {
                if (connectedPool.getPoolSensor() != null) {
                    Intent intent = new Intent(mActivity, ControllerInformationActivity.class);
                    intent.putExtra("deviceSerialNumber", connectedPool.getPoolSensor().manufacturerData.getSN());
                    startActivity(intent);
                    mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                } else {
                    Intent intent = new Intent(mActivity, HelpBlActivity.class);
                    // Only types the pool can still accept are passed on. If canAddDeviceOfType is
                    // true for 25 alone, the extra holds [25]; if none is accepted, it holds an
                    // empty list.
                    ArrayList<Integer> poolSensorTypes = new ArrayList<>();
                    poolSensorTypes.add(148);
                    poolSensorTypes.add(25);
                    poolSensorTypes.add(47);
                    for (Integer type : poolSensorTypes) {
                        if (connectedPool.canAddDeviceOfType(type)) {
                            types.add(type);
                        }
                    }

                    intent.putIntegerArrayListExtra(typeKey, types);
                    startActivityForResult(intent, 4846);
                    mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                }
                break;
            }
            case 2: {
                // Mirrors the bind rule for slot 2. A controller of type 21, 151 or 48 opens its
                // information; anything else opens the add flow for those three codes.
                if (connectedPool.getPoolController() != null && (connectedPool.getPoolController().manufacturerData.getType() == 21 || connectedPool.getPoolController().manufacturerData.getType() == 151 || connectedPool.getPoolController().manufacturerData.getType() == 48)) {
                    Intent intent = new Intent(mActivity, ControllerInformationActivity.class);
                    intent.putExtra("deviceSerialNumber", connectedPool.getPoolController().manufacturerData.getSN());
                    startActivity(intent);
                    mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                } else {
                    Intent intent = new Intent(mActivity, HelpBlActivity.class);
                    types.addAll(Arrays.asList(21, 151, 48));
                    intent.putIntegerArrayListExtra(typeKey, types);
                    startActivityForResult(intent, 4846);
                    mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                }
                break;
            }
            case 3: {
                // Uses the same test as the electrolyzer row. The first IPX module's serial must
                // resolve in DataManager, and that serial is what the information screen receives.
                if (connectedPool.getPoolController() != null && connectedPool.getPoolController().ipxData.getIpxModules().size() > 0 && DataManager.getInstance().getDevice((String) connectedPool.getPoolController().ipxData.getIpxModules().get(0)) != null) {
                    Intent intent = new Intent(mActivity, ControllerInformationActivity.class);
                    intent.putExtra("deviceSerialNumber", (String) connectedPool.getPoolController().ipxData.getIpxModules().get(0));
                    startActivity(intent);
                    mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                } else {
                    Intent intent = new Intent(mActivity, BarcodeCaptureActivity.class);
                    // The scanner receives the controller's serial. The add row is enabled only
                    // when a controller of type 21, 151 or 48 is present, so a tap reaches this
                    // line only with a controller set.
                    intent.putExtra("deviceSerialNumber", connectedPool.getPoolController().manufacturerData.getSN());
                    startActivityForResult(intent, BarcodeCaptureActivity.HELP_QR_ACTIVITY);
                    mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                }
                break;
            }
            case 4: {
                if (connectedPool.getPressureAnalyzer() != null) {
                    Intent intent = new Intent(mActivity, ControllerInformationActivity.class);
                    intent.putExtra("deviceSerialNumber", connectedPool.getPressureAnalyzer().manufacturerData.getSN());
                    startActivity(intent);
                    mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                } else {
                    Intent intent = new Intent(mActivity, HelpBlActivity.class);
                    types.addAll(Arrays.asList(29, 30));
                    intent.putIntegerArrayListExtra(typeKey, types);
                    startActivityForResult(intent, 4846);
                    mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                }
                break;
            }
            case 5: {
                if (connectedPool.getPoolSensor() != null && connectedPool.getPoolSensor().manufacturerData.getType() == 33) {
                    Intent intent = new Intent(mActivity, ControllerInformationActivity.class);
                    intent.putExtra("deviceSerialNumber", connectedPool.getPoolSensor().manufacturerData.getSN());
                    startActivity(intent);
                    mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                } else {
                    Intent intent = new Intent(mActivity, HelpBlActivity.class);
                    types.addAll(Arrays.asList(33));
                    intent.putIntegerArrayListExtra(typeKey, types);
                    startActivityForResult(intent, 4846);
                    mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                }
                break;
            }
        }
    }

    /**
     * Unlike the other handlers, this one starts activities on the host activity. The result for
     * request 4846 is therefore delivered to the activity's onActivityResult, not to this
     * fragment's. Positions below the product count open a product; the last position opens the
     * add flow.
     */
    private void handleSection3ListClick(int position){
        ArrayList<Integer> types = new ArrayList<>();
        if (position < connectedPool.getLightingProducts().size()) {
            Product lightDevice = DataManager.getInstance().getDeviceCache((Product) this.connectedPool.getLightingProducts().get(position));
            Intent intent = new Intent(mActivity, ControllerInformationActivity.class);
            // The serial comes from the cached copy returned by getDeviceCache, the same lookup
            // the row used for its title.
            intent.putExtra("deviceSerialNumber", lightDevice.manufacturerData.getSN());
            mActivity.startActivity(intent);
            mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        } else {
            Intent intent = new Intent(mActivity, HelpBlActivity.class);
            // Product.getLightingTypes supplies the type codes offered in the add flow.
            types.addAll(Product.getLightingTypes());
            intent.putIntegerArrayListExtra("fr.welmevio.connectedpool.types", types);
            mActivity.startActivityForResult(intent, 4846);
            mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
    }

    /**
     * Without a pool or a custom photo, the picker opens directly. Otherwise a dialog offers
     * upload and delete.
     */
    private void handlePhotoSectionListClick(){
        if (this.connectedPool == null || this.connectedPool.getCustomPhotoUrl() == null) {
            startPhotoPickerIntent();
        }
        else{
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(R.string.editPhoto);

            final String customPhotoUrl = this.connectedPool.getCustomPhotoUrl();
            ArrayList<String> elementsArray = new ArrayList<>();
            elementsArray.add(getString(R.string.uploadAPhoto));
            // Inside this branch the URL is never null, so the list holds two entries and which is
            // 0 or 1.
            if (customPhotoUrl!= null) {
                elementsArray.add(getString(R.string.supprimer));
            }
            final CharSequence[] elements = elementsArray.toArray(new String[elementsArray.size()]);
            builder.setItems(elements, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case 0:
                            startPhotoPickerIntent();
                            break;
                        case 1:
                            showDeletePhotoPopup();
                            break;
                    }
                }
            });
            // Cancel is placed on the positive button and only dismisses the dialog. It is tinted
            // primary once the dialog is shown.
            builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User clicked cancel button
                    dialog.dismiss();
                }
            });


            AlertDialog dialog = builder.show();
            // getButton returns the button only after the dialog is shown, so the tint is applied
            // after show.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mActivity, R.color.primary));
        }
    }

    /**
     * Opens the cropper with guidelines on and a fixed aspect ratio of 1125 to 842, about 1.34
     * units of width per unit of height.
     */
    private void startPhotoPickerIntent() {
        Intent intent = CropImage.activity().setGuidelines(CropImageView.Guidelines.ON).setAspectRatio(1125, 842).getIntent(mActivity);
        // setClass keeps the cropper's options as extras but sends the intent to
        // PhotoPickerActivity instead of the library's own activity. The result comes back with
        // request code 203.
        intent.setClass(mActivity, PhotoPickerActivity.class);
        startActivityForResult(intent, 203);
    }

    /**
     * Asks for confirmation before deleting the pool's custom photo on the server.
     */
    private void showDeletePhotoPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.supprimer);
        final String customPhotoUrl = this.connectedPool.getCustomPhotoUrl();

        builder.setMessage(getString(R.string.areYouSure));

        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

                // Marks the fragment busy before the request. Success shows a check popup and
                // refreshes the list; failure shows the no-internet popup.
                showBusy(true);

                Networking.deleteConnectedPoolCustomPhoto(connectedPool, new Runnable() {
                    @Override
                    public void run() {
                        App.getInstance().getInfoManager().showPopupCheck(mActivity, mActivity.getString(R.string.photoDeleted));
                        updateUI();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        App.getInstance().getInfoManager().showPopupCross(mActivity, mActivity.getString(R.string.errorInternetNotAvailable));
                    }
                });
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked cancel button
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.show();
        // Delete is tinted red and cancel primary, after show for the same reason as in
        // handlePhotoSectionListClick.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mActivity, R.color.redcolor));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mActivity, R.color.primary));
    }

    /**
     * Loads the avatar for the user's id through the shared Volley ImageLoader. Without an id no
     * request is made, and the view keeps its current image.
     */
    public void refreshAvatar() {
        String clubID = "";
        try {
            // getString throws when "id" is missing, and the catch leaves clubID empty.
            clubID = App.getInstance().getUserJSON().getString("id");
        } catch (Exception e) {
            // do nothing
        }

        if(!clubID.isEmpty()) {
            ImageLoader imageLoader = App.getInstance().getImageLoader();
            String requestURL = WebConstants.getAvatarUrl(mActivity, clubID);
            // getImageListener uses the avatar drawable as both the default and the error image,
            // so a failed load still shows a placeholder.
            imageLoader.get(requestURL, ImageLoader.getImageListener(profileImageView, R.drawable.avatar, R.drawable.avatar));
        }
    }


    /*****
     * Bluetooth Events
     ****/

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(BluetoothEvent event) {

    }
    

    /*****
     * ConnectedPool events
     *****/
    
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectedPoolEvent(ConnectedPoolEvent event) {
        // The superclass handles the event first. This screen then redraws only for type 2 and
        // only while resumed, since onResume calls updateUI anyway and catches up on events
        // skipped while paused.
        super.onConnectedPoolEvent(event);

        if (this.isResumed) {
            if(event.type == 2) {
                updateUI();
            }
        }
    }

    /*****
     * ConnectedGarden events
     *****/

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectedGardenEvent(ConnectedGardenEvent event) {
        // Follows the same rule as pool events: type 2 while resumed triggers updateUI.
        super.onConnectedGardenEvent(event);

        if (this.isResumed) {
            if(event.type == 2) {
                updateUI();
            }
        }
    }

    /**
     * Runs on resume, after type 2 pool or garden events, and after a photo upload or delete
     * succeeds. It refreshes the list, reloads the avatar and recomputes the badge from the stored
     * user JSON.
     */
    @Override
    public void updateUI() {
        super.updateUI();

        // Null until onActivityCreated builds it.
        if (recyclerViewAdapter != null) {
            recyclerViewAdapter.update();
        }
        refreshAvatar();
        User user = new User(App.getInstance().getUserJSON());
        if (user.isProfessional()) {
            badgeTextView.setText("Pro");
            badgeTextView.setVisibility(View.VISIBLE);
        } else {
            badgeTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes everything each time the fragment resumes, so changes made in the activities it
     * launched appear on return.
     */
    @Override
    public void onResume() {
        super.onResume();

        updateUI();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The superclass sees every result first, including the codes this method ignores.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 203) {
            // getActivityResult reads the cropper's result from the returned intent. The result is
            // only used when the result code is RESULT_OK.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                showBusy(true);

                final Uri resultUri = result.getUri();

                // MediaStore getBitmap reads and decodes the picked file, so it runs on a new
                // thread rather than the main thread. Networking then sends the bitmap, and its
                // callbacks show the outcome and refresh the list.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(mActivity.getContentResolver(), resultUri);
                            Networking.sendConnectedPoolCustomPhoto(connectedPool, bitmap, new Runnable() {
                                        @Override
                                        public void run() {
                                            App.getInstance().getInfoManager().showPopupCheck(mActivity, getString(R.string.photoSent));
                                            updateUI();
                                        }
                                    },
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            App.getInstance().getInfoManager().showPopupCross(mActivity, getString(R.string.errorInternetNotAvailable));
                                        }
                                    });
                        } catch (IOException e) {
                            App.getInstance().getInfoManager().showPopupCross(mActivity, getString(R.string.errorInternetNotAvailable));
                        }

                    }
                });
                t.start();

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // A crop error shows the same no-internet popup used for network failures. A
                // cancelled pick does nothing.
                App.getInstance().getInfoManager().showPopupCross(mActivity, getString(R.string.errorInternetNotAvailable));
            }
        }
    }

    // TOOLBAR

    @Override
    public int getPositionInActivity() {
        // Returns the fixed value 4 to the superclass; nothing in this file reads it.
        return 4;
    }

    /**
     * Uses the application context rather than the fragment's, so the title resolves even when the
     * fragment is not attached.
     */
    @Override
    public String getTitle() {
        return App.getInstance().getString(R.string.settings);
    }
}
