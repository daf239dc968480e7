/*
 * Lists alarm names that arrive as a JSON array string under the key "alarms", taken from the
 * launching intent or, after recreation, from the saved state that onSaveInstanceState writes
 * back. The parsed array is kept in a field that the single list section reads for its row count
 * and for each row's title. Rows reuse a list-item layout whose image and status views are hidden,
 * leaving just the name.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;

import org.json.JSONArray;
import org.json.JSONException;

public class ElectrolyzerAlarmsActivity extends WFBLActivity
{

	private RecyclerView recyclerView;
	private CurvesView curvesView;
	/**
	 * Parsed from the "alarms" string; each element is read as a string name, and its length sets
	 * the number of rows.
	 */
	private JSONArray alarms;
	private AdaptModeRecyclerViewAdapter recyclerViewAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.electrolyzer_alarms_activity);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if(getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}

		curvesView = (CurvesView) findViewById(R.id.blueCurves);
		curvesView.setType(CurvesView.CurvesType.toolbar_blue);


		// Saved state is preferred to the intent, so a recreated screen keeps the list it was
		// first given.
		if(savedInstanceState != null)
			try
			{
				alarms = new JSONArray(savedInstanceState.getString("alarms"));
			}
			catch(JSONException e)
			{
				// It should never pass
			}
		else
		{
			Intent intent = getIntent();
			if(intent != null)
			{
				try
				{
					alarms = new JSONArray(getIntent()
						.getStringExtra("alarms"));
				}
				catch(JSONException e)
				{
					// It should never pass
				}
			}
		}

		mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
		mEnteteTextView.setText(getString(R.string.alarms));

		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				onBackPressed();
			}
		});

		recyclerView = findViewById(R.id.recyclerView);
		// The section reads the alarms array through this activity reference.
		recyclerViewAdapter = new AdaptModeRecyclerViewAdapter((ElectrolyzerAlarmsActivity) mThisActivity);
		recyclerView.setAdapter(recyclerViewAdapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));

		// No divider under header rows
		recyclerView.addItemDecoration(
			new DividerItemDecoration(mThisActivity, ((LinearLayoutManager) recyclerView.getLayoutManager()).getOrientation())
			{
				@Override
				public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
					// Only rows whose section item type is not 1 get the divider's offset; rows of
					// type 1 are given no space for a divider.
					if (recyclerViewAdapter.getSectionItemViewType(parent.getChildAdapterPosition(view)) != 1) {
						super.getItemOffsets(outRect, view, parent, state);
					}
				}
			}
		);

	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// Stored as JSON text, which onCreate parses back with new JSONArray on recreation.
		savedInstanceState.putString("alarms",
		                             alarms.toString());
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		updateUI();
	}

	@Override
	protected void updateUI()
	{
		super.updateUI();
		if ((recyclerViewAdapter != null))
		{
			recyclerViewAdapter.update();
		}
	}

	private class AdaptModeRecyclerViewAdapter extends SectionedRecyclerViewAdapter
	{
		public AdaptModeRecyclerViewAdapter(ElectrolyzerAlarmsActivity activity)
		{
			// A single section keyed "0" with an empty title holds every alarm.
			addSection(String.valueOf(0), new AlarmsSection(activity, "", 0));
		}

		public void update()
		{
			// Rebinds every row from the current alarms array.
			recyclerViewAdapter.notifyDataSetChanged();
		}
	}

	static class AlarmsSection extends Section
	{
		ElectrolyzerAlarmsActivity activity;
		String title;
		int index;

		public AlarmsSection(ElectrolyzerAlarmsActivity activity,
		                     String title,
		                     int index)
		{
			// Passes Section both a header layout and a row layout.
			super(R.layout.custom_header, R.layout.custom_half_listitem);
			this.activity = activity;
			this.title = title;
			this.index = index;
		}

		@Override
		public int getContentItemsTotal()
		{
			// One row per array element; an empty array gives a section with no rows.
			return activity.alarms.length();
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
		}

		@Override
		public RecyclerView.ViewHolder getItemViewHolder(View view, final int viewType)
		{
			return new AlarmsViewHolder(view);
		}

		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder holder,
		                                 final int position)
		{
			final AlarmsViewHolder itemHolder = (AlarmsViewHolder) holder;
			try
			{
				// The row position within the section is used directly as the array index.
				String alarmName = activity.alarms.getString(position);
				itemHolder.tvTitle.setText(alarmName);
			}
			catch (JSONException e)
			{
				//should never happen
			}
			itemHolder.container.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
				}
			});
		}

		@Override
		public int getItemViewTypeForPosition(int nbItem)
		{
			// Every alarm row uses the same view type.
			return 0;
		}

		class AlarmsViewHolder extends RecyclerView.ViewHolder
		{
			private final ImageView ivProduct;
			private final ImageView ivAlert;
			private final TextView tvTitle;
			private final TextView tvStatus;
			private final LinearLayout container;

			/**
			 * Looks up every view of the shared row layout, then hides all but the title.
			 */
			public AlarmsViewHolder(View itemView)
			{
				super(itemView);

				ivProduct = (ImageView) itemView.findViewById(R.id.productImageView);
				ivAlert = (ImageView) itemView.findViewById(R.id.alertImageView);
				tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);
				tvStatus = (TextView) itemView.findViewById(R.id.infoTextView);
				container = (LinearLayout) itemView.findViewById(R.id.container);

				// The checkmark is tinted with the primary colour on a mutated drawable, so other
				// views using the same drawable keep their own colour.
				Drawable drawableIc = ContextCompat.getDrawable(activity, R.drawable.checkmark);
				drawableIc.mutate();
				drawableIc.setColorFilter(ContextCompat.getColor(activity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
				ivAlert.setImageDrawable(drawableIc);
				// After these calls only the title stays visible in each row.
				ivProduct.setVisibility(View.GONE);
				tvStatus.setVisibility(View.GONE);
				ivAlert.setVisibility(View.GONE);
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
