/*
 * Lets the user pick one of a controller's inputs and read its current value over Bluetooth,
 * showing the result in a large text view. onCreate resolves the device, and a list with one
 * button per input calls readSensorValue, which asks the device to start a pre-feed. A product
 * event reporting the pre-feed as started runs a countdown and schedules device.readSensorValue
 * after the announced delay. One reporting it stopped ends the connection, sets hasBeenRead and
 * refreshes the display. onResume creates, and onPause tears down, the handler and timer this
 * scheduling relies on.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Log;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ControllerInputsValueReadingActivity extends WFBLActivity
{

	private RecyclerView recyclerView;
	private CurvesView curvesView;
	private String deviceSerialNumber;
	private Product device;
	/**
	 * Index of the input last chosen in the list; set by readSensorValue and used later by the
	 * delayed read, the log line and updateValue, so it must be set before any pre-feed event is
	 * handled.
	 */
	private int inputIndex;
	private SensorsValuesRecyclerViewAdapter recyclerViewAdapter;
	private TextView bigValueTextView;
	/**
	 * Created in onResume and nulled in onPause; while it is null, onProductEvent skips scheduling
	 * the delayed read.
	 */
	private Handler readHandler;
	private CountDownTimer countDownTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.controller_inputs_value_reading_activity);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if(getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}

		curvesView = (CurvesView) findViewById(R.id.blueCurves);
		curvesView.setType(CurvesView.CurvesType.toolbar_blue);

		// A saved serial number takes priority over the launching intent, so a recreated screen
		// reopens the same device; with neither, or with an empty string, the inherited device is
		// used instead.
		if(savedInstanceState != null)
			deviceSerialNumber = savedInstanceState.getString("deviceSerialNumber");
		else
		{
			Intent intent = getIntent();
			if(intent != null)
				deviceSerialNumber = getIntent().getStringExtra("deviceSerialNumber");
		}
		if((deviceSerialNumber == null) || deviceSerialNumber.isEmpty())
		{
			device = super.device;
		}
		else
		{
			device = DataManager.getInstance().getDevice(deviceSerialNumber);
		}
		// Later methods dereference device without checking, so the screen closes here rather than
		// run without one.
		if (device == null)
		{
			finish();
			return;
		}

		mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
		mEnteteTextView.setText(getString(R.string.sensorsReading));
		bigValueTextView = (TextView) findViewById(R.id.bigValueTextView);

		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				onBackPressed();
			}
		});

		recyclerView = findViewById(R.id.recyclerView);
		// The adapter's single section reaches back into this activity for the device and to start
		// reads.
		recyclerViewAdapter = new SensorsValuesRecyclerViewAdapter(
			(ControllerInputsValueReadingActivity) mThisActivity);
		recyclerView.setAdapter(recyclerViewAdapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("deviceSerialNumber", deviceSerialNumber);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// A fresh handler on each resume, since onPause discards the previous one along with any
		// read still pending on it.
		readHandler =  new Handler();

		updateUI();

		ensureBleIsAvailable();
	}

	@Override
	protected void onPause()
	{
		// Dropping all pending callbacks cancels a scheduled device.readSensorValue, and
		// cancelling the timer stops its progress text updates, so neither fires after the screen
		// leaves the foreground.
		readHandler.removeCallbacksAndMessages(null);
		readHandler = null;
		if(countDownTimer != null)
		{
			countDownTimer.cancel();
		}

		super.onPause();
	}

	@Override
	protected void updateUI()
	{
		super.updateUI();
		if((recyclerViewAdapter != null))
		{
			recyclerViewAdapter.update();
		}
		updateValue();
	}

	/**
	 * Does nothing until hasBeenRead is set; then shows the chosen input's calculated value with
	 * one decimal, e.g. 23.46 becomes "23.5" followed by the unit's text, using the default
	 * locale's decimal separator.
	 */
	private void updateValue()
	{
		if(hasBeenRead)
		{
			final fr.welmevio.connectedpool.data_model.models.Input input
				= device.inputsData.mInputs[inputIndex];
			float value = (float) input.getCalculatedCurrentValue();
			String unit = input.getUnitType().toString();
			// Sentinel value for a sensor with no reading
			if(value == 2.1474836E09F)
			{
				bigValueTextView.setText(("--" + unit));
			}
			else
			{
				bigValueTextView.setText((String.format("%.1f", value) + unit));
			}
		}
	}

	/**
	 * Starts the read sequence for one input: remembers the index, shows a progress message and
	 * asks the device to start its pre-feed; the rest happens in onProductEvent as events arrive.
	 */
	private void readSensorValue(final int inputIndex)
	{
		this.inputIndex = inputIndex;
		App.getInstance().getInfoManager().showProgress(mThisActivity,
																	getString(R.string.readingInProgress));
		device.sensorPreFeed(this.inputIndex, true);
	}

	/**
	 * Callback when an device event is received
	 *
	 * @param event device event
	 */
	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onProductEvent(ProductEvent event)
	{
		// Events are ignored while paused or when they concern another product.
		if (isResumed && (event.product != null) && event.product.equals(device))
		{
			switch (event.type)
			{
				case 1:
					// A type 1 event plays the sound, closes the connection and clears the busy
					// state, then asks the user to turn Bluetooth on if LE is not started.
					SoundPlayer.getInstance().playSound(false);
					BleManager.getInstance().endConnection();
					showBusy(false);
					if(!App.getInstance().isBluetoothLEStarted())
					{
						askBTActivation();
					}
					break;
				case 4:
					if ((event.body != null) && event.body.containsKey("sensorPreFeedStarted"))
					{
						final boolean running = event.body.getBoolean("sensorPreFeedStarted", false);
						if (running)
						{
							if (readHandler != null)
							{
								// The body gives the delay in seconds, converted here to
								// milliseconds; a missing value gives 0, so no countdown is shown
								// and the read is posted with no wait.
								final int delay = event.body.getInt("sensorPreFeedDelay", 0) * 1000;
								if (delay > 0)
								{
									// Ticks once a second to rewrite the progress message with the
									// remaining time; a tick with 89500 ms left gives 89 s, shown
									// as "(01:29)".
									countDownTimer = new CountDownTimer(delay, 1000)
									{
										public void onTick(long millisUntilFinished)
										{
											long millis = millisUntilFinished / 1000;
											int minutes = (int) (millis / 60);
											int seconds = (int) (millis % 60);
											App.getInstance().getInfoManager().showProgress(
												mThisActivity,
												(getString(R.string.readingInProgress)
												 + " (" + String.format("%02d:%02d", minutes, seconds)
												 + ")"));
										}

										public void onFinish(){}
									}.start();
								}
								// Because it is posted on readHandler, onPause's
								// removeCallbacksAndMessages cancels it if the screen is left
								// before the delay ends; it reads the inputIndex field when it
								// runs.
								readHandler.postDelayed(new Runnable(){
									public void run() {
										// This method will be executed once the timer is over
										device.readSensorValue(inputIndex);
									}
								}, delay);
							}
						}
						else
						{
							// A pre-feed reported as stopped closes the sequence: the connection
							// is ended, busy cleared, and hasBeenRead set so updateUI now shows
							// the value.
							BleManager.getInstance().endConnection();
							showBusy(false);
							hasBeenRead = true;
							updateUI();
						}
					}
					else
					{
						// A type 4 event without the pre-feed flag logs the current input's raw
						// value, then asks the device to stop the pre-feed.
						Log.e("Value read",
						      String.valueOf(device.inputsData.mInputs[inputIndex].getCurrentRawValue()));
						device.sensorPreFeed(inputIndex, false);
					}
					break;
			}
		}
	}

	/**
	 * Callback when an BLE event is received
	 *
	 * @param event BLE event
	 */
	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onBluetoothEvent(BluetoothEvent event)
	{
		super.onBluetoothEvent(event);
		if (isResumed && (event.product != null) && event.product.equals(device))
		{
			switch (event.type)
			{
				// The base class handles the event first; a type 1 event for this device then only
				// redraws the input list.
				case 1:
					if (recyclerViewAdapter != null)
						recyclerViewAdapter.update();
					break;
			}
		}
	}

	/**
	 * Holds one section, keyed "0" and built with index 0.
	 */
	private class SensorsValuesRecyclerViewAdapter extends SectionedRecyclerViewAdapter
	{
		public SensorsValuesRecyclerViewAdapter(ControllerInputsValueReadingActivity activity)
		{
			addSection(String.valueOf(0), new SensorsSection(activity, "", 0));
		}

		/**
		 * Rebinds every row, so the labels and the row count are read again from the device.
		 */
		public void update()
		{
			recyclerViewAdapter.notifyDataSetChanged();
		}
	}

	static class SensorsSection extends Section
	{
		ControllerInputsValueReadingActivity activity;
		String title;
		int index;

		public SensorsSection(ControllerInputsValueReadingActivity activity,
			String title,
			int index)
		{
			super(R.layout.button_listitem);
			this.activity = activity;
			this.title = title;
			this.index = index;
		}

		@Override
		public int getContentItemsTotal()
		{
			// One row per input, as counted by the manufacturer data.
			return activity.device.manufacturerData.getNbIn();
		}

		@Override
		public RecyclerView.ViewHolder getHeaderViewHolder(View view)
		{
			return new HeaderViewHolder(view);
		}

		@Override
		public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder)
		{
			final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
			headerHolder.tvTitle.setText(title);
			headerHolder.tvTitle.setAllCaps(true);
		}

		@Override
		public RecyclerView.ViewHolder getItemViewHolder(View view, final int viewType)
		{
			return new ControllerInformationViewHolder(view);
		}

		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder holder,
			final int position)
		{
			final ControllerInformationViewHolder itemHolder
				= (ControllerInformationViewHolder) holder;
			// The adapter only builds this section with index 0, so this branch runs for each row.
			if(index == 0)
			{
				// Product types 148 and 55 have fixed sensor labels
				if(activity.device.manufacturerData.getType() == 148
				   || activity.device.manufacturerData.getType() == 55)
				{
					// Only positions 0 to 2 get a label in this branch.
					switch(position)
					{
						case 0:
							itemHolder.button.setText(activity.getString(R.string.compactWaterTemperature));
							break;
						case 1:
							itemHolder.button.setText(activity.getString(R.string.pH));
							break;
						case 2:
							itemHolder.button.setText(activity.getString(R.string.chlorine));
							break;
					}
				}
				else
				{
					// Other products label each row from the matching input's sensor type, with a
					// dedicated string for pressure sensors.
					if(activity.device.inputsData.mInputs[position].getType() == fr.welmevio.connectedpool.data_model.models.Input.SensorType.pressureSensor)
					{
						itemHolder.button.setText(activity.getString(R.string.absolutePressure));
					}
					else
					{
						itemHolder.button.setText(activity.device.inputsData.mInputs[position].getType().toString());
					}
				}
				itemHolder.button.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The row position doubles as the input index passed to readSensorValue.
						activity.readSensorValue(position);
					}
				});
			}
		}

		@Override
		public int getItemViewTypeForPosition(int nbItem)
		{
			// All rows share one view type.
			return 0;
		}

		class ControllerInformationViewHolder extends RecyclerView.ViewHolder
		{
			private final Button button;

			public ControllerInformationViewHolder(View itemView)
			{
				super(itemView);
				button = (Button) itemView.findViewById(R.id.button);
			}
		}

		class HeaderViewHolder extends RecyclerView.ViewHolder
		{
			private final TextView tvTitle;

			public HeaderViewHolder(View itemView)
			{
				super(itemView);

				tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
			}
		}
	}
}
