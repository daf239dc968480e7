/*
 * Lists the lighting products of the current garden or pool model, shows an empty-state panel with
 * an add button when that list is empty, and opens a controller screen for a tapped product. App
 * decides the model: garden-based apps read connectedGarden and show a floating add button, while
 * pool-based apps read connectedPool and hide it. The section reads the model's lighting list on
 * every count and bind, so the adapter's update only notifies. A tap fetches the stored device,
 * copies the route from the garden relay or pool gateway, lets Bluetooth override it, then sets
 * the online state from isAccessible before starting the controller activity.
 */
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

//##########################################################################ConnectedGardenLightingDevicesFragment
public class ConnectedGardenLightingDevicesFragment extends WFBLFragment
{
	//_______________________________________________________________________________________________singleton
	private static ConnectedGardenLightingDevicesFragment instance;

	/**
	 * Returns the shared fragment, creating it on the first call or after clearInstance has
	 * dropped the previous one.
	 */
	public static ConnectedGardenLightingDevicesFragment getInstance()
	{
		if(instance == null) instance = new ConnectedGardenLightingDevicesFragment();

		return instance;
	}

	/**
	 * Only forgets the shared reference, so the next getInstance builds a new fragment. It does
	 * nothing when no instance exists.
	 */
	public static void clearInstance()
	{
		if (instance != null)
		{
			// clear current instance

			instance = null;
		}
	}

	//_______________________________________________________________________________________private UI
	private RecyclerView recyclerView;
	/**
	 * Built in onActivityCreated. updateUI skips the list refresh until then.
	 */
	private LightingDevicesAdapter recyclerViewAdapter;
	private View appBarBackground;
	protected SwipeRefreshLayout swipeLayout;

	//_________________________________________________________________________________________FAB & holder
	public FloatingActionButton fab;
	/**
	 * Empty-state panel, shown instead of the list when the current model has no lighting
	 * products.
	 */
	public LinearLayout holder;
	protected Button holderButton;
	protected ImageView holderPicto;
	protected TextView holderTextView;

	//______________________________________________________________________________________________UI refresh
	private Handler UIRefreshHandler;
	/**
	 * Posted by onBluetoothEvent after a one-second delay; when it runs it calls updateUI on the
	 * main thread.
	 */
	private Runnable UIRefreshRunnable;

	//===============================================================================================
	//===============================================================================================
	//___________________________________________________________________________________________LifeCycle
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.connected_garden_lighting_devices_fragment, container, false);
        this.recyclerView = v.findViewById(R.id.recyclerView);
        this.swipeLayout = v.findViewById(R.id.swipe_container);
        // Pull-to-refresh is off, and no refresh listener is attached later either.
        this.swipeLayout.setEnabled(false);
		this.appBarBackground = v.findViewById(R.id.appBarBackground);

        //_____________________________________________________________________
        this.holder= v.findViewById(R.id.holder);
        this.holderButton= v.findViewById(R.id.holder_button);
        this.holderPicto= v.findViewById(R.id.holder_imageView);
        this.holderTextView= v.findViewById(R.id.holder_textView);

        this.fab = v.findViewById(R.id.FAB);
		//_____________________________________________________________________

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// create an adapter
		this.recyclerViewAdapter = new LightingDevicesAdapter(this);

		this.recyclerView.setAdapter(this.recyclerViewAdapter);// and assign the adapter to the recycler view
		this.recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
		this.recyclerView.addItemDecoration(new DividerItemDecoration(mActivity,
				((LinearLayoutManager)this.recyclerView.getLayoutManager()).getOrientation()));

		// extend the app bar background under the status bar
		ViewGroup.LayoutParams layoutParams = appBarBackground.getLayoutParams();
		// For example, a 56 px tall background over a 24 px status bar becomes 80 px tall.
		layoutParams.height += Utilitaires.getStatusBarHeight(this.mActivity);

		this.appBarBackground.setLayoutParams(layoutParams);

		this.swipeLayout.setOnRefreshListener(null);
		this.swipeLayout.setColorSchemeResources(R.color.primary, R.color.primary_dark);
		//___________________________________________________________________________

		//______________________________________________________________________________________________UI refresh
		this.UIRefreshHandler= new Handler(Looper.getMainLooper());
		// Keeping one Runnable object lets each new post first cancel the pending one.
		this.UIRefreshRunnable= new Runnable()
		{
			@Override
			public void run()
			{
				updateUI();
			}
		};

		// only connected garden based apps show the add button
		if (App.getInstance().isConnectedGardenBased())
		{
			// mutate gives the FAB icon its own drawable state, so the white filter set next does
			// not tint other users of the same resource.
			this.fab.getDrawable().mutate();
			this.fab.getDrawable().setColorFilter(ContextCompat.getColor(mActivity,R.color.whitecolor), PorterDuff.Mode.SRC_ATOP);
			this.fab.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					onClickAddProduct();
				}
			});
		}
		else
		{
			// Pool-based apps never show the FAB, because updateUI changes its visibility only in
			// garden-based apps.
			this.fab.setVisibility(View.GONE);
		}
		
		// The empty-state button starts the same add flow as the FAB, so pool-based apps can still
		// declare a lighting product from here.
		this.holderButton.setOnClickListener(new View.OnClickListener()
		{
			@Override final
			public void onClick(View v)
			{
				onClickAddProduct();
			}
		});


	}

	//===============================================================================================
	//___________________________________________________________________declare a lighting product
	private void onClickAddProduct()
	{
		Intent intent;

		// Declare the product  starting HelpBlActivity for results
		intent = new Intent(this.mActivity, HelpBlActivity.class);
		intent.putIntegerArrayListExtra("fr.welmevio.connectedpool.types", Product.getLightingTypes());
		// The request code is 4846; the started activity gets the lighting type list put in the
		// extra above.
		startActivityForResult(intent, 4846);
		// Uses the same slide animation as the controller screens opened from the list.
		mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

	}

	@Override
	public void onResume()
	{
		super.onResume();

		ensureBleIsAvailable();

		// Refreshes on return because the event handlers ignore events while the fragment is not
		// resumed.
		updateUI();

		// Forgets the product chosen by the last tap once the fragment is in front again.
		this.device= null;
	}

	//===============================================================================================
	//===============================================================================================
	//_________________________________________________________________________________________UI events
	public void handleListClick(Product p)
	{
		// we don't need the device retrieved from scanned device... we need the device stored in cache
		// in order to extract various information previously stored.
		this.device = DataManager.getInstance().getDevice(p);

		//___________________________________________________________________________connectedGarden
		// adding connectedGardenBased routes where needed

		if (App.getInstance().isConnectedGardenBased() && this.mActivity.connectedGarden != null)
		{
			// The garden branch wins when the app is garden-based and a garden is loaded; the pool
			// branch is tried only otherwise. With a relay, the device takes the relay's serial as
			// parent and its network and web-server flags, and is set online only if the relay is
			// online.
			if (this.mActivity.connectedGarden.getRelayProduct() != null)
			{
				this.device.generalData.setParentSN(this.mActivity.connectedGarden.getRelayProduct().manufacturerData.getSN());
				this.device.communicationData.setByNet(this.mActivity.connectedGarden.getRelayProduct().communicationData.isByNet()); // net Ap or SrvWeb close route...
				this.device.communicationData.setByWebSrv(this.mActivity.connectedGarden.getRelayProduct().communicationData.isByWebSrv());
				this.device.communicationData.setByParent(true);
				if (this.mActivity.connectedGarden.getRelayProduct().communicationData.isOnline()) this.device.communicationData.setOnline();
			}
			else
			{
				// Without a relay, the device is not reached through a parent.
				this.device.communicationData.setByParent(false);
			}
		}
		//___________________________________________________________________________connectedPool
		// adding connectedPoolBased routes where needed

		else if (App.getInstance().isConnectedPoolBased() && this.mActivity.connectedPool != null)
		{
			// Same routing as the garden branch, with the pool gateway as the parent.
			if (this.mActivity.connectedPool.getGateway() != null)
			{
				this.device.generalData.setParentSN(this.mActivity.connectedPool.getGateway().manufacturerData.getSN());
				this.device.communicationData.setByNet(this.mActivity.connectedPool.getGateway().communicationData.isByNet());// net Ap or SrvWeb close route...
				this.device.communicationData.setByWebSrv(this.mActivity.connectedPool.getGateway().communicationData.isByWebSrv());
				this.device.communicationData.setByParent(true);
				if (this.mActivity.connectedPool.getGateway().communicationData.isOnline())
					this.device.communicationData.setOnline();
			}
			else
			{
				this.device.communicationData.setByParent(false);
			}
		}
		//___________________________________________________________________________bluetooth
		// adding bluetooth routes where needed

		if (this.device.communicationData.isByBluetooth() && this.device.communicationData.getBluetoothDevice() != null)
		{
			// Runs after the parent routing, so a device with a known Bluetooth link is reached
			// directly, undoing any byParent set above.
			this.device.communicationData.setOnline();
			this.device.communicationData.setByParent(false);
		}
		//___________________________________________________________________ online or not

		if (this.device.communicationData.isAccessible())this.device.communicationData.setOnline();
		else this.device.communicationData.setOffLine();

		// The controller screen opens with the online flag decided last by isAccessible, which
		// overrides the earlier setOnline calls. For example, a device routed through an online
		// relay is still set offline when isAccessible returns false.
		startActivity(App.getControllerViewIntent(this.mActivity, this.device));

		mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}


	//===============================================================================================
	//===============================================================================================
	//_______________________________________________________________________________________UI updates
    @Override
    public void updateUI()
    {
		super.updateUI();

		// The panel shows only when the model for the app type exists and has no lighting
		// products. With no model loaded, both tests fail, so the panel hides and the list holds
		// zero rows.
		if ((App.getInstance().isConnectedGardenBased() && this.connectedGarden != null && this.connectedGarden.getLightingProducts().isEmpty()) ||
				(App.getInstance().isConnectedPoolBased() && this.connectedPool != null && this.connectedPool.getLightingProducts().isEmpty()))
		{
			this.holder.setVisibility(View.VISIBLE);

			// In garden apps the FAB hides while the panel shows, leaving the panel's button as
			// the only add control.
			if (App.getInstance().isConnectedGardenBased())
				this.fab.setVisibility(View.GONE);
		}
		else
		{
			this.holder.setVisibility(View.GONE);

			if (App.getInstance().isConnectedGardenBased())
				this.fab.setVisibility(View.VISIBLE);
		}

		if (this.recyclerViewAdapter != null)
		{
			// Called from updateUI, so every redraw also rebinds the rows from the model's current
			// list.
			this.recyclerViewAdapter.update();
		}

    }

	//____________________________________________________________________________________Product Events
	@Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event)
    {
        // Only type 15 while resumed redraws the list. Other types, and any event while paused,
        // are ignored.
        if (this.isResumed)
		{
			switch (event.type)
			{
				case 15:
					updateUI();
					break;
				default:
					break;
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
			// Cancels any refresh still pending and schedules one 1000 ms later. With events at 0,
			// 400 and 800 ms, a single refresh runs, at 1800 ms.
			this.UIRefreshHandler.removeCallbacksAndMessages(null);
			this.UIRefreshHandler.postDelayed(this.UIRefreshRunnable,1000);
		}
	}


	//===============================================================================================
	//===============================================================================================
	//_________________________________________________________________________________________SPECIFIC
	private class LightingDevicesAdapter extends SectionedRecyclerViewAdapter
	{
		public LightingDevicesAdapter(ConnectedGardenLightingDevicesFragment fragment)
		{
			super();
			this.addSection(String.valueOf(0), new LightingDevicesSection(fragment,0));
		}

		public void update()
		{
			// The section reads the model's list on each count and bind, so notifying the change
			// is all the refresh needs.
			ConnectedGardenLightingDevicesFragment.this.recyclerViewAdapter.notifyDataSetChanged();
		}
	}
	//===============================================================================================
	static class LightingDevicesSection extends Section
	{
		ConnectedGardenLightingDevicesFragment fragment;
		int index;

		public LightingDevicesSection(ConnectedGardenLightingDevicesFragment fragment, int index)
		{
			super(R.layout.custom_listitem);
			this.fragment = fragment;
			this.index = index;
		}

		//_______________________________________________________________________________________________
		@Override
		public int getContentItemsTotal()
		{
			// Uses the same garden-then-pool choice as updateUI. The count is 0 when the matching
			// model is not loaded, so no row is bound then.
			if (App.getInstance().isConnectedGardenBased() && fragment.connectedGarden != null)
				return this.fragment.connectedGarden.getLightingProducts().size();
			else if (App.getInstance().isConnectedPoolBased() && fragment.connectedPool != null)
				return this.fragment.connectedPool.getLightingProducts().size();
			else return 0;
		}

		//_______________________________________________________________________________________________
		@Override
		public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType)
		{
			return new ConnectedGardenLightingDevicesFragment.LightingDevicesSection.DevicesViewHolder(view);
		}

		//_______________________________________________________________________________________________
		@Override
		public void onBindItemViewHolder(final RecyclerView.ViewHolder holder, int position)
		{
			final ConnectedGardenLightingDevicesFragment.LightingDevicesSection.DevicesViewHolder devicesHolder = (ConnectedGardenLightingDevicesFragment.LightingDevicesSection.DevicesViewHolder) holder;
			final Product device;

			// Picks the list by app type alone. A row is bound only when getContentItemsTotal gave
			// a non-zero count, which needed that model to be loaded.
			if (App.getInstance().isConnectedGardenBased())
				device = this.fragment.connectedGarden.getLightingProducts().get(position);
			else
				device = this.fragment.connectedPool.getLightingProducts().get(position);

			// Colour and text are set on every bind because row views are reused for other
			// products.
			int color = ContextCompat.getColor(this.fragment.mActivity, R.color.blackcolor);

			devicesHolder.productImageView.setImageDrawable(device.getPhoto(true));
			devicesHolder.titleTextView.setText(device.generalData.getName());
			devicesHolder.titleTextView.setTextColor(color);

			// A cached entry's name replaces the product's own name when DataManager has one.
			if (DataManager.getInstance().getDeviceCache(device) != null)
			{
				devicesHolder.titleTextView.setText(DataManager.getInstance().getDeviceCache(device).generalData.getName());
			}

			// Each bind installs a new listener that captures this row's product, replacing the
			// listener from the view's earlier use.
			devicesHolder.container.setOnClickListener(new View.OnClickListener() //UI event
			{
				@Override
				public void onClick(View view)
				{
					ConnectedGardenLightingDevicesFragment.LightingDevicesSection.this.fragment.handleListClick(device);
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
			TextView titleTextView;
			TextView infoTextView;
			ImageView productImageView;
			ImageView alertImageView;

			public DevicesViewHolder(View itemView)
			{
				super(itemView);

				this.container = itemView.findViewById(R.id.container);
				this.titleTextView = itemView.findViewById(R.id.titleTextView);
				this.infoTextView = itemView.findViewById(R.id.infoTextView);
				this.productImageView = itemView.findViewById(R.id.productImageView);
				this.alertImageView = itemView.findViewById(R.id.alertImageView);
				// The arrow icon is the same for every row, so it is set once per holder rather
				// than on each bind.
				this.alertImageView.setImageDrawable(ContextCompat.getDrawable(App.getInstance(), R.drawable.action_arrow));
			}
		}
	}

	//=============================================================================================
	//_________________________________________________________________________________________Overrides
	@Override
	public String getTitle()
	{
		// Garden-based apps show the lighting title; every other app shows the Automatisme string.
		if (App.getInstance().isConnectedGardenBased())
			return App.getInstance().getString(R.string.lighting);
		else
			return App.getInstance().getString(R.string.Automatisme);
	}

	@Override
	public int getPositionInActivity()
	{
		// Fixed position 1, after the nearby Bluetooth devices fragment's 0.
		return 1;
	}


}//########################################################end of ConnectedGardenLightingDevicesFragment
