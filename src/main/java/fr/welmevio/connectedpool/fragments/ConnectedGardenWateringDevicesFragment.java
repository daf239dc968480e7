package fr.welmevio.connectedpool.fragments;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.HelpBlActivity;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ConnectedGardenWateringDevicesFragment extends WFBLFragment {

	private static ConnectedGardenWateringDevicesFragment instance = null;

	// UI widgets
	private RecyclerView recyclerView;
	private WateringDevicesAdapter recyclerViewAdapter;
	protected SwipeRefreshLayout swipeLayout;
	private View appBarBackground;
	public LinearLayout holder;
	protected Button holderButton;
	protected TextView holderTextView;
	protected ImageView holderPicto;
	public FloatingActionButton fab;

	// UI refresh helper
	private Handler UIRefreshHandler;
	private Runnable UIRefreshRunnable;

	/** Return the unique instance of the fragment */
	public static ConnectedGardenWateringDevicesFragment getInstance() {
		if (instance == null)
			instance = new ConnectedGardenWateringDevicesFragment();

		return instance;
	}

	/** Clear the unique instance of the fragment */
	public static void clearInstance() {
		if (instance != null) {
			// The next getInstance call then builds a fresh fragment instead of reusing the old
			// one.
			instance = null;
		}
	}

	/** Create UI from XML markup */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.connected_garden_watering_devices_fragment, container, false);

		this.recyclerView = v.findViewById(R.id.recyclerView);
		this.swipeLayout = v.findViewById(R.id.swipe_container);
		// Pull-to-refresh stays disabled and has no listener, so the color scheme set later only
		// affects the look if it is enabled.
		this.swipeLayout.setEnabled(false);
		this.appBarBackground = v.findViewById(R.id.appBarBackground);
		this.holder = v.findViewById(R.id.holder);
		this.holderButton = v.findViewById(R.id.holder_button);
		this.holderPicto = v.findViewById(R.id.holder_imageView);
		this.holderTextView = v.findViewById(R.id.holder_textView);
		this.fab = v.findViewById(R.id.FAB);

		return v;
	}

	/**
	 * Called once the fragments view is instantiated, to do more specific setup of
	 * the each of the view.
	 *
	 * @param savedInstanceState
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		this.recyclerViewAdapter = new WateringDevicesAdapter(this);

		// Recycler view
		this.recyclerView.setAdapter(this.recyclerViewAdapter);
		this.recyclerView.setLayoutManager(new LinearLayoutManager(this.mActivity));
		this.recyclerView.addItemDecoration(new DividerItemDecoration(this.mActivity,
				((LinearLayoutManager) this.recyclerView.getLayoutManager()).getOrientation()));

		// Background view
		ViewGroup.LayoutParams params = this.appBarBackground.getLayoutParams();
		// Adds the status bar height so the background also covers the status bar area, e.g. 56 +
		// 24 = 80 px. This assumes the layout gives an exact pixel height, since MATCH_PARENT and
		// WRAP_CONTENT are negative constants.
		params.height = params.height + Utilitaires.getStatusBarHeight(this.mActivity);
		this.appBarBackground.setLayoutParams(params);

		// Swip refresh layout
		this.swipeLayout.setOnRefreshListener(null);
		this.swipeLayout.setColorSchemeResources(R.color.primary, R.color.primary_dark);

		// UI Refresh handler
		this.UIRefreshHandler = new Handler(Looper.getMainLooper());
		this.UIRefreshRunnable = new Runnable() {

			@Override
			public void run() {
				ConnectedGardenWateringDevicesFragment.this.updateUI();
			}
		};

		// FAB click listener
		this.fab.getDrawable().mutate();
		// The drawable was mutated above so this tint applies only to the FAB, not to other views
		// that load the same drawable resource.
		this.fab.getDrawable().setColorFilter(ContextCompat.getColor(this.mActivity, R.color.whitecolor),
				PorterDuff.Mode.SRC_ATOP);
		this.fab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				ConnectedGardenWateringDevicesFragment.this.onClickAddProduct();
			}
		});

		// Holder views
		this.holderButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			    ConnectedGardenWateringDevicesFragment.this.onClickAddProduct();
			}
		});
	}

	/** Start help BL activity to add new product */
    private void onClickAddProduct(){

        Intent intent = new Intent(this.mActivity, HelpBlActivity.class);
        intent.putIntegerArrayListExtra("fr.welmevio.connectedpool.types", Product.getWateringTypes());
        // The help screen's result comes back to onActivityResult under request code 4846.
        startActivityForResult(intent, 4846);
        this.mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

	// Called when the fragment is visible and actively running
	@Override
	public void onResume() {
		super.onResume();

		this.ensureBleIsAvailable();
		this.updateUI();
		// Cleared after each return to the fragment. handleListClick sets it again before opening
		// the controller screen.
		this.device = null;
	}

	/**
	 * Use for handling click event on the recycler's view items
	 *
	 * @param product
	 */
	public void handleListClick(Product product) {

		/**
		 * When the click is on a device, alter its state regarding the state of the
		 * connected garden : if the connected garden has a relay product, the
		 * connection data is taken from this relay product
		 *
		 * Also set the state to OnLine if BT device defined for this device
		 */
		this.device = DataManager.getInstance().getDevice(product);

		// The garden here comes from the activity, while updateUI and the section read the
		// fragment's own connectedGarden field.
		if (this.mActivity.connectedGarden != null) {

			if (this.mActivity.connectedGarden.getRelayProduct() != null) {

				// Set parent serial number and connection metadata
				this.device.generalData
						.setParentSN(this.mActivity.connectedGarden.getRelayProduct().manufacturerData.getSN());

				this.device.communicationData
						.setByNet(this.mActivity.connectedGarden.getRelayProduct().communicationData.isByNet());
				this.device.communicationData
						.setByWebSrv(this.mActivity.connectedGarden.getRelayProduct().communicationData.isByWebSrv());

				this.device.communicationData.setByParent(true);

				// The device is marked online only if the relay is online
				if (this.mActivity.connectedGarden.getRelayProduct().communicationData.isOnline()) {
					this.device.communicationData.setOnline();
				}
			} else {
				this.device.communicationData.setByParent(false);
			}

			// A device with a BT device is marked online and no longer reached through its parent
			if (this.device.communicationData.isByBluetooth() && this.device.communicationData.getBluetoothDevice() != null) {
				this.device.communicationData.setOnline();
				this.device.communicationData.setByParent(false);
			}
		}

		// Update the device's online state from its accessibility
		if (this.device.communicationData.isAccessible()) {
			this.device.communicationData.setOnline();
		}
		else {
			this.device.communicationData.setOffLine();
		}

		// The controller screen receives the DataManager device adjusted above, not the clicked
		// product itself.
		this.startActivity(App.getControllerViewIntent(this.mActivity, device));
		this.mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}

	@Override
	public void updateUI() {
		super.updateUI();

		// The placeholder appears only when a garden exists and has no watering products. With no
		// garden, the FAB is shown and the list is empty.
		if (this.connectedGarden != null && this.connectedGarden.getWateringProducts().isEmpty()) {
			this.holder.setVisibility(View.VISIBLE);
			this.fab.setVisibility(View.GONE);
		} else {
			this.holder.setVisibility(View.GONE);
			this.fab.setVisibility(View.VISIBLE);
		}

		// The adapter is created in onActivityCreated, so calls to updateUI that come before it
		// only refresh the placeholder and FAB.
		if (this.recyclerViewAdapter != null)
			this.recyclerViewAdapter.update();
	}

	/**
	 * Subscribing here allow the UI to be update by{@link ProductEvent}
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onProductEvent(ProductEvent e) {

		// Ignored while not resumed; onResume calls updateUI anyway, which covers events missed in
		// the meantime.
		if (this.isResumed && (e.type == 15)) {

			this.updateUI();
		}
	}

	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onBluetoothEvent(BluetoothEvent e) {

		super.onBluetoothEvent(e);

		// Schedule a delayed UI refresh, replacing any pending one
		if (this.isResumed && (e.type == 1)) {

			// Removing every pending callback before posting means a burst of type 1 events yields
			// a single refresh 1000 ms after the last one. Events at 0, 400 and 900 ms give one
			// updateUI at about 1900 ms.
			this.UIRefreshHandler.removeCallbacksAndMessages(null);
			this.UIRefreshHandler.postDelayed(this.UIRefreshRunnable, 1000);
		}
	}

	@Override
	public String getTitle() {
		return App.getInstance().getString(R.string.watering);
	}

	@Override
	public int getPositionInActivity() {
		return 1;
	}

	/**
	 * Implementation of the {@link Section} for the {@link RecyclerView}
	 */
	static class WateringDevicesSection extends Section {

		// To access the local datas of the section
		ConnectedGardenWateringDevicesFragment fragment;
		// The index of the section
		int index;

		/** Create a new section object */
		public WateringDevicesSection(ConnectedGardenWateringDevicesFragment fragment, int index) {

			super(/** Item layout */
					R.layout.custom_listitem);

			this.fragment = fragment;
			this.index = index;
		}

		/** Return the number of watering products of the connected garden */
		@Override
		public int getContentItemsTotal() {

			// No garden means no rows, so onBindItemViewHolder is never called with a null garden.
			if (this.fragment.connectedGarden == null)
				return 0;

			return this.fragment.connectedGarden.getWateringProducts().size();
		}

		/** Return the items view holder */
		public RecyclerView.ViewHolder getItemViewHolder(View view, int index) {
			return new DevicesViewHolder(view);
		}

		/** Update the items content */
		public void onBindItemViewHolder(final RecyclerView.ViewHolder holder, int position) {

			DevicesViewHolder devicesViewHolder = (DevicesViewHolder) holder;

			// The position is relative to this section. The list must still match the count from
			// getContentItemsTotal, so changes to it must be followed by update().
			final Product device = this.fragment.connectedGarden.getWateringProducts().get(position);

			int whiteColor = ContextCompat.getColor(this.fragment.mActivity, R.color.blackcolor);
			devicesViewHolder.productImageView.setImageDrawable(device.getPhoto(true));
			devicesViewHolder.titleTextView.setText(device.generalData.getName());
			devicesViewHolder.titleTextView.setTextColor(whiteColor);

			// Use the cached device's name when a cache entry exists
			if (DataManager.getInstance().getDeviceCache(device) != null) {
				devicesViewHolder.titleTextView
						.setText(DataManager.getInstance().getDeviceCache(device).generalData.getName());
			}

			devicesViewHolder.container.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Captures the product bound at this position. Rebinding the row replaces the
					// listener, so a recycled view never opens a stale product.
					WateringDevicesSection.this.fragment.handleListClick(device);
				}
			});
		}

		/** Single view type for all items */
		@Override
		public int getItemViewTypeForPosition(int position) {
			return 0;
		}

		/**
		 * View holder of a device item
		 */
		class DevicesViewHolder extends RecyclerView.ViewHolder {

			// UI
			View container;
			TextView titleTextView;
			TextView infoTextView;
			ImageView productImageView;
			ImageView alertImageView;

			/**
			 * Constructor : it receives a View object and looks up the item's views
			 *
			 * @param itemView
			 *            is the view passed by the adapter to this constructor
			 */
			public DevicesViewHolder(View itemView) {
				super(itemView);

				this.container = itemView.findViewById(R.id.container);
				this.titleTextView = itemView.findViewById(R.id.titleTextView);
				this.infoTextView = itemView.findViewById(R.id.infoTextView);
				this.productImageView = itemView.findViewById(R.id.productImageView);
				this.alertImageView = itemView.findViewById(R.id.alertImageView);
				// The arrow is the same for every row, so it is set once per holder rather than on
				// each bind.
				this.alertImageView.setImageDrawable(
						ContextCompat.getDrawable(App.getInstance(), R.drawable.action_arrow));
			}
		}
	}

	/**
	 * Adapter of the {@link SectionedRecyclerViewAdapter} type holding the
	 * devices section
	 */
	private class WateringDevicesAdapter extends SectionedRecyclerViewAdapter {

		/** Constructor, here there is only one section for all devices */
		public WateringDevicesAdapter(ConnectedGardenWateringDevicesFragment fragment) {

			// A single section, keyed "0", holds every watering product.
			this.addSection(String.valueOf(0), new WateringDevicesSection(fragment, 0));
		}

		/** Update the UI of section, so upper the recyclerview */
		public void update() {

			// This goes through the fragment's field, which holds this same adapter once
			// onActivityCreated has run.
			ConnectedGardenWateringDevicesFragment.this.recyclerViewAdapter.notifyDataSetChanged();
		}
	}
}
