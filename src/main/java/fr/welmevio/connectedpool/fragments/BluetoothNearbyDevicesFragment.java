/*
 * Shows the Bluetooth devices found nearby, strongest signal first, and opens either a
 * firmware-update screen or a maintenance screen for the device the user taps. The adapter's
 * update clones DataManager's nearby list into nearbyDevices and sorts it. The single section
 * reads that same field for both the row count and each row, so the two agree. A tap stores the
 * chosen device and, for a non-DFU device, starts maintenanceRead. The outcome comes back as a
 * ProductEvent on the main thread, which either opens ControllerMaintenanceActivity or ends the
 * Bluetooth connection, while Bluetooth events of type 1 trigger a list refresh debounced by one
 * second.
 */
package fr.welmevio.connectedpool.fragments;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.ControllerMaintenanceActivity;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ConnectedPoolEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

//######################################################BluetoothNearbyDevices
public class BluetoothNearbyDevicesFragment extends WFBLFragment
{
	//_______________________________________________________________________________________________singleton
	private static BluetoothNearbyDevicesFragment instance;

	/**
	 * Lazily creates the single shared fragment on the first call. Every later call returns that
	 * same object until that fragment is destroyed.
	 */
	public static BluetoothNearbyDevicesFragment getInstance()
	{
		if (instance == null)
		{
			instance = new BluetoothNearbyDevicesFragment();
		}
		return instance;
	}

	//_______________________________________________________________________________________________attributes
	private ArrayList<Product> nearbyDevices;
	/**
	 * The device picked by the last tap. onProductEvent only reacts to events whose product equals
	 * it.
	 */
	private Product device;

	//_______________________________________________________________________________________private UI
	private RecyclerView recyclerView;
	/**
	 * Created in onActivityCreated, so updateUI skips the list refresh while this is still null.
	 */
	private BluetoothNearbyDevicesAdapter recyclerViewAdapter;
	private CurvesView curvesView;
	private View appBarBackground;
	/**
	 * Disabled in onCreateView and given no refresh listener, so pull-to-refresh never fires; only
	 * its colours are configured.
	 */
	protected SwipeRefreshLayout swipeLayout;

	//______________________________________________________________________________________________UI refresh
	private Handler UIRefreshHandler;
	/**
	 * Posted on UIRefreshHandler by onBluetoothEvent; when it runs it calls updateUI on the main
	 * thread.
	 */
	private Runnable UIRefreshRunnable;


	//===============================================================================================
	//===============================================================================================
	//___________________________________________________________________________________________LifeCycle
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.bluetooth_nearby_devices_fragment, container, false);
        this.recyclerView = v.findViewById(R.id.recyclerView);
        this.swipeLayout = v.findViewById(R.id.swipe_container);
        this.swipeLayout.setEnabled(false);
		this.curvesView = v.findViewById(R.id.blueCurves);
		this.curvesView.setType(CurvesView.CurvesType.toolbar_blue);
		this.appBarBackground = v.findViewById(R.id.appBarBackground);
		// Starting with an empty list keeps the section's row count at zero until the adapter's
		// first update replaces it.
		this.nearbyDevices = new ArrayList<>();

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// The adapter's only section reads nearbyDevices, which onCreateView has already created,
		// so the first layout pass finds zero rows rather than a null list.
		this.recyclerViewAdapter = new BluetoothNearbyDevicesAdapter(this);
		this.recyclerView.setAdapter(this.recyclerViewAdapter);
		this.recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
		this.recyclerView.addItemDecoration(new DividerItemDecoration(mActivity,
				((LinearLayoutManager)this.recyclerView.getLayoutManager()).getOrientation()));

		// extend the app bar background under the status bar
		ViewGroup.LayoutParams layoutParams = appBarBackground.getLayoutParams();
		// For example, a 56 px tall background over a 24 px status bar becomes 80 px tall.
		layoutParams.height += Utilitaires.getStatusBarHeight(this.mActivity);

		this.appBarBackground.setLayoutParams(layoutParams);

		// No listener is attached, so a swipe gesture triggers nothing here.
		this.swipeLayout.setOnRefreshListener(null);
		this.swipeLayout.setColorSchemeResources(R.color.primary,
				R.color.primary_dark);
		//______________________________________________________________________________________________UI refresh
		this.UIRefreshHandler= new Handler(Looper.getMainLooper());
		// Keeping one Runnable object lets each new post first cancel the pending one through
		// removeCallbacksAndMessages.
		this.UIRefreshRunnable= new Runnable()
		{
			@Override
			public void run()
			{
				updateUI();
			}
		};
		//_____________________________________________________________________
	}

	@Override
	public void onResume()
	{
		super.onResume();

		ensureBleIsAvailable();

		// Refreshes as soon as the fragment returns, because the event handlers below ignore
		// events while it is not resumed.
		updateUI();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Clears the shared reference only when it still points at this fragment, so destroying an
		// older fragment does not drop a newer one that getInstance has since created.
		if (instance == this)
		{
			instance = null;
		}
	}


	//===============================================================================================
	//===============================================================================================
	//_________________________________________________________________________________________UI events
	public void handleListClick(Product p)
	{
		// Takes DataManager's own record matching the tapped item. If none is found, the tap does
		// nothing.
		this.device= DataManager.getInstance().getNearbyBluetoothDevice(p);

		if (this.device != null)
		{
			//_________________________________________________________________DFU device
			if (this.device.communicationData.bluetoothMode == CommunicationData.BluetoothMode.DFU)
			{
				// A device advertising DFU mode goes straight to the firmware-update activity,
				// with no maintenance read.
				this.launchBleDfuActivity(this.device);
			}
			//_________________________________________________________________pool device
			else
			{
				// The busy indicator is cleared by onProductEvent on type 1 or by
				// onConnectedPoolEvent on type 2.
				this.showBusy(true);
				// Its outcome is handled in onProductEvent, which matches incoming events against
				// the device field stored above.
				this.device.maintenanceRead();
			}
		}
	}

	//===============================================================================================
	//===============================================================================================
	//_______________________________________________________________________________________UI updates
    @Override
    public void updateUI()
    {
		super.updateUI();

		// The adapter exists only after onActivityCreated, so an earlier call runs just the
		// base-class refresh.
		if (this.recyclerViewAdapter != null)
		{
			this.recyclerViewAdapter.update();
		}
    }

	//===============================================================================================
	//===============================================================================================
	//________________________________________________________________________________________UI Events
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectedPoolEvent(ConnectedPoolEvent event)
    {
        super.onConnectedPoolEvent(event);

		// The base class sees every event first. Here only a type 2 event while resumed clears the
		// busy indicator and rebuilds the sorted list.
		if (this.isResumed && event.type == 2)
		{
			this.showBusy(false);
			updateUI();
		}
	}

	//===============================================================================================
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event)
    {
        if (this.isResumed && event.product != null)
        {
			// Compares against the device from the last tap, so events for other nearby products
			// are ignored. Before any tap, device is null and by the equals contract nothing
			// matches.
			if (event.product.equals(this.device))
			{
				switch (event.type)
				{
					//___________________________________________________________________________________
					case 1:
						SoundPlayer.getInstance().playSound(false);
						BleManager.getInstance().endConnection(); // ensure end of bluetooth connection
						this.showBusy(false);
						// After a type 1 event, the user is asked to activate Bluetooth if
						// Bluetooth LE is not started.
						if (!App.getInstance().isBluetoothLEStarted())
							askBTActivation();
						break;
					//___________________________________________________________________________________
					case 4:
						// Adds the device to DataManager's device list only when getDevice finds
						// no entry, so reopening the same device adds no duplicate.
						if (DataManager.getInstance().getDevice(this.device) == null)
							DataManager.getInstance().addProductToDevicesList(this.device);
						Intent intent = new Intent(this.mActivity, ControllerMaintenanceActivity.class);
						// Only the serial number travels in the intent. The product itself is the
						// entry in DataManager's list, ensured just above.
						intent.putExtra("deviceSerialNumber", this.device.manufacturerData.getSN());
						startActivity(intent);
						mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
						break;
					default:
						break;
				}
			}
        }
    }

	//===============================================================================================
	@Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(BluetoothEvent event)
    {
        super.onBluetoothEvent(event);

		if (this.isResumed && event.type == 1)
        {
			// Cancels any refresh still pending, then schedules one 1000 ms later. With events at
			// 0, 300 and 700 ms, only one refresh runs, at 1700 ms.
			this.UIRefreshHandler.removeCallbacksAndMessages(null);
			this.UIRefreshHandler.postDelayed(this.UIRefreshRunnable,1000);
		}
	}



	//===============================================================================================
	//===============================================================================================
	//_________________________________________________________________________________________SPECIFIC
	private class BluetoothNearbyDevicesAdapter extends SectionedRecyclerViewAdapter
	{
		public BluetoothNearbyDevicesAdapter(BluetoothNearbyDevicesFragment fragment)
		{
			super();
			// One section keyed "0" holds every row.
			this.addSection(String.valueOf(0), new BluetoothNearbyDevicesSection(fragment,0));
		}

		public void update()
		{

			// Replaces the fragment's list with a clone of DataManager's nearby list, so the sort
			// below reorders this copy only.
			BluetoothNearbyDevicesFragment.this.nearbyDevices = (ArrayList<Product>) DataManager.getInstance().getNearbyBluetoothDevicesList().clone();

			Collections.sort(nearbyDevices, new Comparator<Product>() //Sort ArrayList using a Comparator
			{
				@Override
				public int compare(Product device1, Product device2)
				{
					// Gives descending RSSI order. For levels 3 and 1, compare returns -1 and the
					// level-3 device is listed first. Equal levels return 0 and keep their
					// relative order, since Collections.sort is stable.
					return Integer.valueOf(device1.generalData.getRssi()).compareTo(device2.generalData.getRssi()) > 0
							? -1 : (Integer.valueOf(device1.generalData.getRssi()).compareTo(device2.generalData.getRssi()) < 0 ?  1 : 0); // desc order
				}
			});

			// The section reads nearbyDevices directly, so a full data-set change is enough to
			// show the new order and count.
			BluetoothNearbyDevicesFragment.this.recyclerViewAdapter.notifyDataSetChanged();
		}
	}

	//===============================================================================================
	static class BluetoothNearbyDevicesSection extends Section
	{
		BluetoothNearbyDevicesFragment fragment;
		int index;

		public BluetoothNearbyDevicesSection(BluetoothNearbyDevicesFragment fragment, int index)
		{
			super(R.layout.nearby_device_listitem);
			this.fragment = fragment;
			this.index = index;
		}

		//_______________________________________________________________________________________________
		@Override
		public int getContentItemsTotal()
		{
			// Reads the list the adapter's update last stored, so the count matches the rows bound
			// below.
			return this.fragment.nearbyDevices.size();
		}

		//_______________________________________________________________________________________________
		@Override
		public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType)
		{
			return new DevicesViewHolder(view);
		}

		//_______________________________________________________________________________________________
		@Override
		public void onBindItemViewHolder(final RecyclerView.ViewHolder holder, int position)
		{
			final DevicesViewHolder devicesHolder = (DevicesViewHolder) holder;
			final Product device = this.fragment.nearbyDevices.get(position);

			// Colour and text are set on every bind because row views are reused for other
			// devices.
			int color = ContextCompat.getColor(fragment.mActivity, R.color.blackcolor);
			devicesHolder.nameTextView.setText(device.generalData.getName());
			devicesHolder.nameTextView.setTextColor(color);

			// A cached entry's name replaces the name from the scan when DataManager has one;
			// otherwise the scanned name stays.
			if (DataManager.getInstance().getDeviceCache(device) != null)
			{
				devicesHolder.nameTextView.setText(DataManager.getInstance().getDeviceCache(device).generalData.getName());
			}

			// The drawable name comes from the RSSI level 0 to 4 that the scan stores
			// (GeneralData.RssiRawToLevel), e.g. 3 gives "rssi3". A fixed locale
			// keeps the digits independent of the phone's language. A drawable must exist for
			// every RSSI value that can appear, because getIdentifier returns 0 for an unknown
			// name.
			String descriptionResourceID = String.format(Locale.FRANCE, "rssi%d", device.generalData.getRssi());
			int resourceId = fragment.getResources().getIdentifier(descriptionResourceID, "drawable", App.getInstance().getPackageName());
			Drawable pictoRes = ContextCompat.getDrawable(fragment.mActivity, resourceId);
			devicesHolder.rssiImageView.setImageDrawable(pictoRes);

			// Each bind installs a new listener that captures this row's product, replacing the
			// listener from the view's earlier use.
			devicesHolder.container.setOnClickListener(new View.OnClickListener() //UI event
			{
				@Override
				public void onClick(View v)
				{
					BluetoothNearbyDevicesSection.this.fragment.handleListClick(device);
				}
			});
		}

		//_______________________________________________________________________________________________
		@Override
		public int getItemViewTypeForPosition(int position)
		{
			// Every row uses the same item layout, so one view type is enough.
			return 0;
		}

		//===============================================================================================
		//_________________________________________________________________ViewHolder internal class
		class DevicesViewHolder extends RecyclerView.ViewHolder
		{
			View container;
			TextView nameTextView;
			ImageView rssiImageView;

			public DevicesViewHolder(View itemView)
			{
				super(itemView);

				this.container = itemView.findViewById(R.id.container);
				this.nameTextView = itemView.findViewById(R.id.nameTextView);
				this.rssiImageView = itemView.findViewById(R.id.rssiImageView);
			}
		}
	}

	//=============================================================================================
	//_________________________________________________________________________________________Overrides
	@Override
	public String getTitle()
	{
		// The title comes from string resources, so it follows the device language.
		return App.getInstance().getString(R.string.maintenance);
	}

	@Override
	public int getPositionInActivity()
	{
		// Fixed position 0; the lighting devices fragment reports 1.
		return 0;
	}

}//####################################################### end of BluetoothNearbyDevicesFragment
