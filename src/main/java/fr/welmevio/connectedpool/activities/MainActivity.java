/*
 * Runs the app's main screen: a bottom navigation bar swaps singleton fragments into one
 * container, and a header shows the current fragment's title. onCreate picks one of three menus
 * (garden, maintenance user, regular pool user) and wires a listener that maps item ids to
 * fragments under the same three-way split. initFromUser then shows the default dashboard and
 * registers the push token. onResume refreshes tab visibility through updateUI and asks the base
 * class for platform data, with a blocking retry popup on failure. Main-thread EventBus handlers
 * react to user, pool and garden events: they either send the user to login or setup screens and
 * finish, or end in updateUI.
 */
package fr.welmevio.connectedpool.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.ConnectedGardenEvent;
import fr.welmevio.connectedpool.com.events.ConnectedPoolEvent;
import fr.welmevio.connectedpool.com.events.UserEvent;
import fr.welmevio.connectedpool.com.fcm.MyFcmListenerService;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.User;
import fr.welmevio.connectedpool.fragments.AccountFragment;
import fr.welmevio.connectedpool.fragments.BaseFragment;
import fr.welmevio.connectedpool.fragments.BluetoothNearbyDevicesFragment;
import fr.welmevio.connectedpool.fragments.ConnectedGardenDashboardFragment;
import fr.welmevio.connectedpool.fragments.ConnectedGardenLightingDevicesFragment;
import fr.welmevio.connectedpool.fragments.ConnectedGardenWateringDevicesFragment;
import fr.welmevio.connectedpool.fragments.DashboardFragment;
import fr.welmevio.connectedpool.fragments.IndicatorsFragment;
import fr.welmevio.connectedpool.fragments.MergedPoolFragment;
import fr.welmevio.connectedpool.fragments.PoolProgrammingFragment;
import fr.welmevio.connectedpool.fragments.ProtocolFragment;
import fr.welmevio.connectedpool.fragments.WaterairDashboardFragment;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragments are reached through their static getInstance/clearInstance pairs, so the same fragment
 * objects outlive a tab switch and are dropped only by clearFragments on logout.
 */
public class MainActivity extends BaseActivity
{
	// static public
	static public	MainActivity	mainActivityInstance;

	// UI references
	public BottomNavigationView	bottomNavigationView;
	/**
	 * Header title, rewritten by setFragment from the shown fragment's getTitle and reset to full
	 * opacity there.
	 */
	public TextView				mEnteteTextView;
	/**
	 * Kept so showErrorNetworkNotAvailablePopup never stacks a second copy and onDestroy can
	 * dismiss a still-visible one before the window goes away.
	 */
	private AlertDialog 		networkNotAvailablePopup;

	// popup error google play services
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	// current fragment
	public BaseFragment		fragment;

	// ---------------------------------------------------------------------------------------------
	// - Access
	// ---------------------------------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The base class must be set up first, since the lines below overwrite fields it owns.
		super.onCreate(savedInstanceState);

		// clear data to refresh
		device = null;
		// The shared device and pool/garden selections are reset so nothing from an earlier screen
		// survives; the menu checks further down therefore see whatever is set again after this
		// point.
		deviceToReplace = null;
		connectedPool = null;
		connectedGarden = null;

		// retrieve the right interface
		Window window = getWindow();

		// API 5+ solution
		if (Build.VERSION.SDK_INT >= 21)
		{
			// On API 21+ the status bar is drawn by the app and made fully transparent instead of
			// using the older translucent flag.
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(ContextCompat.getColor(mThisActivity, android.R.color.transparent));
		}
		else if (Build.VERSION.SDK_INT >= 19)
		{
			// API 19 and 20 have no setStatusBarColor, so only the translucent status bar flag is
			// available.
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}

		// Setup view
		setContentView(R.layout.activity_main);

		/****** Transparent Status Bar & Navigation Bar ******/
		if (Build.VERSION.SDK_INT >= 26)
			window.getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
		else if (Build.VERSION.SDK_INT >= 16)
			window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		// The layout-fullscreen flags above let content run under the status bar, so the app bar
		// is pushed down by exactly the status bar height to stay visible.
		findViewById(R.id.appBarLayout).setPadding(
				0, Utilitaires.getStatusBarHeight(mThisActivity), 0, 0);

		// Save static information on the instance
		mainActivityInstance = this;

		// UI references
		Toolbar toolbar = findViewById(R.id.toolbar);
		// Home/up buttons are turned off because this screen is a navigation root with no parent
		// to return to.
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getSupportActionBar().setDisplayShowHomeEnabled(false);
		}
		mEnteteTextView = findViewById(R.id.enteteTextView);
		// Initial title; setFragment replaces it as soon as initFromUser shows the first fragment.
		mEnteteTextView.setText(R.string.myPool);

		// bottom bar navigation view settings
		bottomNavigationView = findViewById(R.id.bottomNavigationView);

		// initialize your menu accordinf the user rights
		if (App.getInstance().isConnectedGardenBased())
		{
			// Garden accounts get their own menu regardless of the user's maintenance rights.
			bottomNavigationView.inflateMenu(R.menu.menu_connected_garden_bottom_navigation_view);
		}
		else
		{
			// The user is rebuilt from the stored JSON on each use rather than cached, so a
			// changed user is picked up on the next read.
			User user = new User(App.getInstance().getUserJSON());

			// if this is a maintenance user, we do not display the regular screens
			if (user.getHasMaintenanceRights())
			{
				// Maintenance users only get the maintenance and settings entries the listener
				// handles for them.
				bottomNavigationView.inflateMenu(R.menu.menu_maintenance_bottom_navigation_view);
			}
			else
			{
				// The regular menu is then trimmed item by item according to the current pool's
				// devices.
				bottomNavigationView.inflateMenu(R.menu.menu_bottom_navigation_view);
				// Indicators need a gateway plus at least one of sensor, pressure analyzer or
				// controller; updateUI recomputes this later with its own rule.
				if (connectedPool != null &&
						connectedPool.getGateway() != null &&
						(connectedPool.getPoolSensor() != null || connectedPool.getPressureAnalyzer() != null || connectedPool.getPoolController() != null))
				{
					bottomNavigationView.getMenu().findItem(R.id.item_indicators).setVisible(true);
				} else {
					bottomNavigationView.getMenu().findItem(R.id.item_indicators).setVisible(false);
				}
				// The bar holds five items at most, so this menu has no lighting item: the pool home opens the lights.
				if (bottomNavigationView.getMenu().findItem(R.id.item_lighting) != null)
					bottomNavigationView.getMenu().findItem(R.id.item_lighting).setVisible(false);
				// hide filtering if we have no pool controller
				if (connectedPool != null &&
						connectedPool.getPoolController() != null)
				{
					// Filtering is tied to the pool controller alone.
					bottomNavigationView.getMenu().findItem(R.id.item_filtering).setVisible(true);
				} else {
					bottomNavigationView.getMenu().findItem(R.id.item_filtering).setVisible(false);
				}
			}
		}
		// Labels are forced on for every item, not only the selected one.
		bottomNavigationView.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
		// The listener repeats the three-way garden/maintenance/regular split of the menu setup,
		// so each branch only needs the ids its own menu holds.
		bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
			@Override
			public boolean onNavigationItemSelected(@NonNull MenuItem item) {
				// if we are in a connected garden
				if (App.getInstance().isConnectedGardenBased())
				{
					switch (item.getItemId()) {
						case R.id.item_home:
							setFragment(ConnectedGardenDashboardFragment.getInstance());
							break;
						case R.id.item_watering:
							setFragment(ConnectedGardenWateringDevicesFragment.getInstance());
							break;
						case R.id.item_pool:
							setFragment(MergedPoolFragment.getInstance());
							break;
						case R.id.item_lighting:
							setFragment(ConnectedGardenLightingDevicesFragment.getInstance());
							// Returning true here has the same effect as the break followed by the
							// final return true.
							return true;
						case R.id.item_settings:
							setFragment(AccountFragment.getInstance());
							break;
					}
				}
				// classic connected pool navigation
				else
				{
					// Rights are read again on each tap, matching the user data stored at that
					// moment.
					User user = new User(App.getInstance().getUserJSON());
					if (user.getHasMaintenanceRights())
					{
						switch (item.getItemId()) {
							case R.id.item_maintenance:
								setFragment(BluetoothNearbyDevicesFragment.getInstance());
								break;
							case R.id.item_settings:
								setFragment(AccountFragment.getInstance());
								break;
						}
					}
					else
					{
						switch (item.getItemId()) {
							case R.id.item_myPool:
								// Ids that a branch does not list fall through and change nothing.
								setFragment(DashboardFragment.getInstance());
								break;
							case R.id.item_indicators:
								setFragment(IndicatorsFragment.getInstance());
								break;
							case R.id.item_filtering:
								setFragment(PoolProgrammingFragment.getInstance());
								break;
							case R.id.item_pool:
								setFragment(MergedPoolFragment.getInstance());
								break;
							case R.id.item_settings:
								setFragment(AccountFragment.getInstance());
								break;
							case R.id.item_lighting:
								// only show me lighting if something inside
								if (connectedPool.getLightingProducts().size() > 0)
									setFragment(ConnectedGardenLightingDevicesFragment.getInstance());
								break;
						}
					}
				}
				// Returning true tells BottomNavigationView to mark the tapped item as selected,
				// even for ids no case matched.
				return true;
			}
		});

		// init from user
		this.initFromUser();

		// Setup soft input properties
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}


	@Override
	protected void onPause()
	{
		super.onPause();

	}


	@Override
	protected void onDestroy()
	{
		// BaseActivity's consent popup goes to the login screen itself only while no main screen lives.
		if (networkNotAvailablePopup != null && networkNotAvailablePopup.isShowing())
			networkNotAvailablePopup.dismiss();
		// A newer MainActivity may already have registered itself, so the static field is cleared
		// only when it still points here.
		if (mainActivityInstance == this)
			mainActivityInstance = null;
		// Popup and static cleanup come before super.onDestroy so they run while the activity is
		// still intact.
		super.onDestroy();
	}


	@Override
	protected void onResume()
	{
		// updateUI runs first with the data already held, so tabs are corrected before the
		// platform fetch answers.
		super.onResume();

		// update UI
		updateUI();



		// retrieve data from the platform
		retrievePlatformData(null, new Runnable() {
			@Override
			public void run() {
				// The network popup, reached through the second runnable handed to
				// retrievePlatformData, puts a retry loop behind every resume.
				showErrorNetworkNotAvailablePopup();
			}
		});
	}


	// ---------------------------------------------------------------------------------------------
	// - Action
	// ---------------------------------------------------------------------------------------------

	public void showErrorNetworkNotAvailablePopup()
	{
		// Failure callbacks can arrive while the popup is still open; this guard keeps one dialog
		// at a time.
		if (networkNotAvailablePopup != null && networkNotAvailablePopup.isShowing())
			return;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.errorInternetNotAvailable));
		builder.setMessage(getString(R.string.errorInternetNotAvailableMessage));
		builder.setPositiveButton(R.string.tryAgain, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.dismiss();

				// retrieve data from the platform
				new Handler().post(new Runnable() {
					public void run() {
						retrievePlatformData(null, new Runnable() {
							@Override
							public void run() {
								showErrorNetworkNotAvailablePopup();
							}
						});
					}
				});
			}
		});
		// Not cancelable, so back or an outside tap cannot close it; only the retry button does.
		builder.setCancelable(false);
		AlertDialog alert = builder.show();
		networkNotAvailablePopup = alert;
		// AlertDialog buttons exist only after the dialog is shown, which is why the color is
		// applied after show().
		alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
	}



	/**
	 * Called from onCreate and again after a login event, so it must cope with being run on an
	 * already built screen.
	 */
	public void initFromUser()
	{
		if (App.getInstance().isConnectedGardenBased())
			setFragment(ConnectedGardenDashboardFragment.getInstance());
		else
			setFragment(DashboardFragment.getInstance());
		// Selecting the first menu item fires the navigation listener, which can replace the
		// fragment just set with the one mapped to that item, for example the maintenance screen
		// for a maintenance user.
		bottomNavigationView.setSelectedItemId(bottomNavigationView.getMenu().getItem(0).getItemId());

		// FCM: retrieve the token and send it to the server
		if (App.getInstance().getUserJSON().length() != 0)
		{
			// check that we have all google play services at last version
			if (checkPlayServices())
			{
				// The token arrives asynchronously; on failure nothing happens and the next
				// initFromUser call tries again.
				FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
					@Override
					public void onSuccess(InstanceIdResult instanceIdResult) {
						String token = instanceIdResult.getToken();
						// The token goes to MyFcmListenerService.checkNewToken with this activity
						// as context.
						MyFcmListenerService.checkNewToken(token, mThisActivity);
					}
				});
			}
		}
	}


	@Override
	public void	onBackPressed()
	{
		// Both flags are reset before the app goes to the background.
		App.getInstance().mJustAskedBTActivation = false;
		App.getInstance().mJustAskedGPSActivation = false;
		// Back sends the whole task to the background instead of finishing this root screen.
		moveTaskToBack(true);
	}



	/**
	 * Returns true only for ConnectionResult.SUCCESS; any other code returns false, and when the
	 * user can fix it a Play services dialog is also shown.
	 */
	private boolean checkPlayServices()
	{
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS)
		{
			if (apiAvailability.isUserResolvableError(resultCode))
			{
				// The dialog is shown but the method still returns false, so the token is not
				// requested during this call.
				apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			}
			return false;
		}
		return true;
	}

	// ---------------------------------------------------------------------------------------------
	// - BROADCAST Sub Receivers
	// ---------------------------------------------------------------------------------------------

	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void	onUserEvent(UserEvent batch)
	{
		// The base handler runs first, then this screen applies its own reaction.
		super.onUserEvent(batch);

		// now if there's some change in the user
		if (batch.type.equals("login") || batch.type.equals("logout"))
		{
			// no more user, rollback to the login page
			if (App.getInstance().getUserJSON().length() == 0)
			{
				// pass to the login activity
				Intent loginAct = new Intent(mThisActivity, LoginActivity.class);
				// NEW_TASK together with CLEAR_TASK empties the back stack, so back from login
				// cannot return to this screen.
				loginAct.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

				// Fragment singletons are dropped before leaving so the next login starts with
				// fresh fragments built for the new user.
				this.clearFragments();

				startActivity(loginAct);
				overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
				// finish follows startActivity so this screen leaves after the login screen is
				// launched.
				finish();
			}
			else
				this.initFromUser();
		}
	}


	/**
	 * Which set is cleared depends on the current garden/pool mode; AccountFragment is shared by
	 * both menus and is cleared in either case.
	 */
	private void clearFragments()
	{
		// remove fragments
		if (App.getInstance().isConnectedGardenBased())
		{
			ConnectedGardenDashboardFragment.clearInstance();
			ConnectedGardenWateringDevicesFragment.clearInstance();
			MergedPoolFragment.clearInstance();
			ConnectedGardenLightingDevicesFragment.clearInstance();
		}
		else
		{
			DashboardFragment.clearInstance();
			IndicatorsFragment.clearInstance();
			PoolProgrammingFragment.clearInstance();
			MergedPoolFragment.clearInstance();
		}
		AccountFragment.clearInstance();
	}


	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void	onConnectedPoolEvent(final ConnectedPoolEvent event)
	{
		super.onConnectedPoolEvent(event);

		// Events are ignored while the activity is not resumed; onResume's updateUI and data fetch
		// cover what was missed.
		if (isResumed)
		{
			switch (event.type)
			{
				// Type 1: a pool-based account with an empty pool list is sent to
				// PoolSettingsActivity; otherwise the current pool's status is fetched again.
				case 1:
				{
					// if we are in a classic pool environment
					if (DataManager.getInstance().getConnectedPoolsList().isEmpty() && App.getInstance().isConnectedPoolBased())
					{
						// no more pool, rollback to the setup page
						this.connectedPool = null;

						// pass to the onboarding activity
						Intent onboardingAct = new Intent(mThisActivity, PoolSettingsActivity.class);
						// Unlike the no-product path below, this intent sets no task flags, so
						// finish() alone removes this screen.
						onboardingAct.putExtra("fromInstallation", true);
						ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> testFeatureSteps = new ArrayList<>();
						testFeatureSteps.add(ConnectedGardenOnboardingActivity.FeatureStep.pool);
						onboardingAct.putExtra("featureSteps", testFeatureSteps);

						startActivity(onboardingAct);
						overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
						finish();
					}
					else if (this.connectedPool != null)
					{
						// Status is refreshed first, then the product list is checked in the
						// success callback.
						Networking.getConnectedPoolStatus(this.connectedPool,
								new Runnable() {
									@Override
									public void run() {
										// if we have no products, we return in the installation activity
										if (connectedPool.getProducts().isEmpty())
										{
											// The selected device is cleared so the setup screen
											// does not act on a product that no longer exists.
											device = null;

											// no more product, rollback to the installation activity
											Intent regAct = new Intent(mThisActivity, StartSetupActivity.class);
											regAct.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
											regAct.putExtra("fromInstallation", true);
											ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> testFeatureSteps = new ArrayList<>();
											testFeatureSteps.add(ConnectedGardenOnboardingActivity.FeatureStep.pool);
											regAct.putExtra("featureSteps", testFeatureSteps);
											startActivity(regAct);
											overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
											finish();
										}
									}
								},
								new Runnable() {
									// The failure path posts a type 2 pool event, which reaches
									// case 2 below and refreshes the tabs from the data already
									// held.
									@Override
									public void run() {
										// on error, we just have to update the UI
										EventBus.getDefault().post(new ConnectedPoolEvent(connectedPool, 2));
									}
								});
					}
					break;
				}

				case 2:
				{
					updateUI();
					break;
				}
			}
		}
	}



	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void	onConnectedGardenEvent(ConnectedGardenEvent event)
	{
		super.onConnectedGardenEvent(event);

		if (isResumed)
		{
			switch (event.type)
			{
				// Type 1 for gardens follows the pool handler: an empty garden list leads to
				// garden onboarding, otherwise the garden's status is fetched again.
				case 1:
				{
					// if we are in a classic connected garden environment
					if (DataManager.getInstance().getConnectedGardensList().isEmpty() && App.getInstance().isConnectedGardenBased())
					{
						// no more garden, rollback to the setup page
						this.connectedGarden = null;

						// pass to the onboarding activity
						Intent onboardingAct = new Intent(mThisActivity, ConnectedGardenOnboardingActivity.class);
						// Only the fromInstallation flag is passed here; the feature steps are
						// sent only on the no-product path below.
						onboardingAct.putExtra("fromInstallation", true);
						startActivity(onboardingAct);
						overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
						finish();
					}
					else if (this.connectedGarden != null)
					{
						Networking.getConnectedGardenStatus(this.connectedGarden,
								new Runnable() {
									// A garden counts as empty only when it has neither products
									// nor linked pools; a garden holding just a pool stays on this
									// screen.
									@Override
									public void run() {
										// if we have no products, we return in the installation activity
										if (connectedGarden.getProducts().isEmpty() && connectedGarden.getConnectedPools().isEmpty())
										{
											// no more product, rollback to the onboarding activity
											Intent regAct = new Intent(mThisActivity, ConnectedGardenOnboardingActivity.class);
											regAct.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
											regAct.putExtra("fromInstallation", true);
											ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> testFeatureSteps = new ArrayList<>();
											testFeatureSteps.add(ConnectedGardenOnboardingActivity.FeatureStep.pool);
											testFeatureSteps.add(ConnectedGardenOnboardingActivity.FeatureStep.watering);
											// All three feature steps are queued so onboarding can
											// set up pool, watering and lighting again.
											testFeatureSteps.add(ConnectedGardenOnboardingActivity.FeatureStep.lighting);

											regAct.putExtra("featureSteps", testFeatureSteps);
											startActivity(regAct);
											overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
											finish();
										}
										else
										{
											// we just have to update the UI
											EventBus.getDefault().post(new ConnectedGardenEvent(connectedGarden, 2));
										}
									}
								},
								new Runnable() {
									@Override
									public void run() {
										// on error, we just have to update the UI
										EventBus.getDefault().post(new ConnectedGardenEvent(connectedGarden, 2));
									}
								});
					}
					break;
				}

				// Type 2 also refreshes the linked pool's status when one is selected, then
				// redraws the tabs at once without waiting for that call.
				case 2:
				{
					if (this.connectedPool != null)
					{
						Networking.getConnectedPoolStatus(this.connectedPool,
								new Runnable() {
									@Override
									public void run() {
										// if we have no products, we return in the installation activity
										if (connectedPool.getProducts().isEmpty())
										{
											device = null;

											// no more product, rollback to the installation activity
											Intent regAct = new Intent(mThisActivity, StartSetupActivity.class);
											regAct.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
											regAct.putExtra("fromInstallation", true);
											ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> testFeatureSteps = new ArrayList<>();
											testFeatureSteps.add(ConnectedGardenOnboardingActivity.FeatureStep.pool);
											regAct.putExtra("featureSteps", testFeatureSteps);
											startActivity(regAct);
											overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
											finish();
										}
									}
								},
								new Runnable() {
									@Override
									public void run() {
										// on error, we just have to update the UI
										EventBus.getDefault().post(new ConnectedPoolEvent(connectedPool, 2));
									}
								});
					}
					// updateUI does nothing in garden mode, so this call only affects a pool-based
					// menu.
					this.updateUI();
					break;
				}
			}

		}
	}




	// ---------------------------------------------------------------------------------------------
	// - Fragment Management
	// ---------------------------------------------------------------------------------------------

	public boolean setFragment(BaseFragment fragment)
	{
		// A null fragment leaves the current screen and header untouched and returns false.
		if (fragment != null)
		{
			this.fragment = fragment;
			// replace removes whatever fragment sits in the container before adding this one.
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, this.fragment).commit();

			// update header
			mEnteteTextView.setText(this.fragment.getTitle());
			// Alpha is reset to fully opaque whatever value the header held before.
			mEnteteTextView.setAlpha(1);
			return true;
		}
		return false;
	}


	public void	updateUI()
	{
		// Garden accounts and maintenance users have fixed menus, so only regular pool users get
		// tab visibility rework here.
		if (!App.getInstance().isConnectedGardenBased())
		{
			if (new User(App.getInstance().getUserJSON()).getHasMaintenanceRights())
			{
				// nothing to update for maintenance users
			}
			else
			{
				// if we have at least one peripherals for indicators tab
				if (connectedPool != null &&
						((connectedPool.getPoolSensor() != null &&
								!connectedPool.getPoolSensor().generalData.isWintered())
						|| connectedPool.getPressureAnalyzer() != null || connectedPool.getPoolController() != null))
				{
					bottomNavigationView.getMenu().findItem(R.id.item_indicators).setVisible(true);
				} else {
					bottomNavigationView.getMenu().findItem(R.id.item_indicators).setVisible(false);
					// if we are in the indicators tab, set the dashboard
					if (fragment instanceof IndicatorsFragment)
					{
						setFragment(DashboardFragment.getInstance());
						bottomNavigationView.setSelectedItemId(R.id.item_myPool);
					}
				}

				// special case for the protocol screen
				if (fragment instanceof ProtocolFragment)
				{
					// The protocol screen is never left open after a refresh; the Waterair
					// dashboard replaces it under the my-pool tab.
					setFragment(WaterairDashboardFragment.getInstance());
					bottomNavigationView.setSelectedItemId(R.id.item_myPool);
				}

				// hide filtering if we have no pool controller
				if (connectedPool != null && connectedPool.getPoolController() != null)
				{
					// Same controller rule as in onCreate; losing the controller also moves an
					// open programming screen back to the dashboard.
					bottomNavigationView.getMenu().findItem(R.id.item_filtering).setVisible(true);
				} else {
					bottomNavigationView.getMenu().findItem(R.id.item_filtering).setVisible(false);
					// if we are in the programming tab, set the dashboard
					if (fragment instanceof PoolProgrammingFragment)
					{
						setFragment(DashboardFragment.getInstance());
						bottomNavigationView.setSelectedItemId(R.id.item_myPool);
					}
				}
			}

		}
	}
}
