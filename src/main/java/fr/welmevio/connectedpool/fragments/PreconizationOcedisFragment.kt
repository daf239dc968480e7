/*
 * Shows the steps of the pool's current water chemistry correction protocol, which is held as JSON
 * on the connected pool, and lets the user finish a step, abort, pause or resume the protocol.
 * updateUI is the central refresh: it re-parses the JSON into mList, switches between the
 * placeholder and the step list, and sets the pause button's label and visibility. The sectioned
 * adapter has no data of its own and reads mList straight from the fragment. Each user action
 * sends one Networking request and, on success, re-fetches the pool status and calls updateUI;
 * failures show a network error popup. A swipe refresh and a connected pool event of type 2 also
 * lead to updateUI.
 */
package fr.welmevio.connectedpool.fragments

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.com.events.ConnectedPoolEvent
import fr.welmevio.connectedpool.com.web.Networking
import fr.welmevio.connectedpool.custom_views.Section
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.models.Preconization
import fr.welmevio.connectedpool.data_model.models.WFBLUtils
import java.util.ArrayList
import java.util.Calendar
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.json.JSONObject

class PreconizationOcedisFragment : ProtocolFragment() {
    private var mHolder: ConstraintLayout? = null
    private var mRecyclerView: RecyclerView? = null
    private var mRecyclerViewAdapter: PreconizationOcedisRecyclerViewAdapter? = null
    private var mDiagnosisTextView: TextView? = null
    /**
     * Replaced by a new list on every parse; PreconizationSection reads it for both item count and
     * binding, so it must be parsed before the adapter first asks for items.
     */
    private var mList: MutableList<Preconization>? = null
    private var mSwipeRefreshLayout: SwipeRefreshLayout? = null
    private var pauseButton: Button? = null
    private var placeHolderTextView: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Only looks up views here; listeners and the adapter are attached in onActivityCreated,
        // after the first parse.
        val view = inflater.inflate(R.layout.preconization_ocedis_fragment, container, false)
        mRecyclerView = view.findViewById<View>(R.id.recyclerView) as RecyclerView
        mDiagnosisTextView = view.findViewById<View>(R.id.diagnosisTextView) as TextView
        mHolder = view.findViewById<View>(R.id.placeHolderLayout) as ConstraintLayout
        mSwipeRefreshLayout = view.findViewById<View>(R.id.swipe_container) as SwipeRefreshLayout
        mSwipeRefreshLayout!!.setColorSchemeResources(R.color.primary, R.color.primary_dark)
        pauseButton = view.findViewById<View>(R.id.pause_button) as Button
        placeHolderTextView = view.findViewById<View>(R.id.placeHolderTextView) as TextView

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Parsing first guarantees mList is non-null before the adapter below is created and
        // queried for its size.
        parseWaterChemistryCorrectionProtocol()

        mRecyclerViewAdapter = PreconizationOcedisRecyclerViewAdapter(this)
        mRecyclerView!!.layoutManager = LinearLayoutManager(mActivity)
        mRecyclerView!!.adapter = mRecyclerViewAdapter
        // A pull-to-refresh fetches the pool status from the server instead of only re-reading
        // local data.
        mSwipeRefreshLayout!!.setOnRefreshListener { this.onRefresh() }

        pauseButton!!.setOnClickListener { view -> this.onClickPause(view) }
    }

    override fun onResume() {
        super.onResume()
        updateUI()
    }

    /**
     * Order matters: parsing must run before showHolderView and the adapter update, since both
     * read the freshly built mList. A non-empty protocolDelayDate means the protocol is paused, so
     * the button offers resume; otherwise it offers pause only while a protocol exists, and it is
     * hidden when there is no pool.
     */
    override fun updateUI() {
        super.updateUI()
        parseWaterChemistryCorrectionProtocol()
        showHolderView()
        mRecyclerViewAdapter!!.update()
        if (connectedPool != null) {
            if (connectedPool.protocolDelayDate.length != 0) {
                this.pauseButton!!.text = getString(R.string.resumeAnalysis)
                this.pauseButton!!.visibility = View.VISIBLE
            } else {
                // Don't show pause button if no current protocol
                if (connectedPool.waterChemistryCorrectionProtocol != null) {
                    this.pauseButton!!.text = getString(R.string.pause)
                    this.pauseButton!!.visibility = View.VISIBLE
                } else this.pauseButton!!.visibility = View.GONE
            }
        } else this.pauseButton!!.visibility = View.GONE
    }

    /**
     * Always starts from an empty list, so steps of an older protocol never linger. With no
     * protocol the list stays empty and the diagnosis text keeps its previous value.
     */
    private fun parseWaterChemistryCorrectionProtocol() {
        mList = ArrayList()
        if (connectedPool.waterChemistryCorrectionProtocol != null) {
            val jsonObject = connectedPool.waterChemistryCorrectionProtocol
            val diagnosis = jsonObject.optJSONObject("diagnosis")
            // A missing diagnosis object sets the text to null; a diagnosis without a message key
            // gives an empty string from optString.
            mDiagnosisTextView!!.text = diagnosis?.optString("message")

            val jsonArray = jsonObject.optJSONArray("steps")
            if (jsonArray != null) {
                for (i in 0 until jsonArray.length()) {
                    // Each entry of steps is expected to be a JSON object; the cast makes that a
                    // precondition.
                    val step = jsonArray.get(i) as JSONObject
                    mList!!.add(Preconization.parseFromJson(step))
                }
            }
        }
    }

    /**
     * Chooses between the placeholder and the list from mList alone, so it must run after parsing.
     * With no steps, the placeholder explains why: either the paused-until date or a no-action
     * message.
     */
    private fun showHolderView() {
        if (mList!!.isEmpty()) {
            // Empty View
            if (connectedPool.protocolDelayDate.length != 0) {
                // The stored delay date string is turned into milliseconds and then into a display
                // form, on its own line below the paused label.
                val message = getString(R.string.analysisPausedUntil) + "\n" + WFBLUtils.getRepresentation(WFBLUtils.getDateMillis(connectedPool.protocolDelayDate))
                placeHolderTextView!!.text = message
            } else {
                placeHolderTextView!!.text = getString(R.string.enjoyYourPoolNoActionToTake)
            }
            mDiagnosisTextView!!.visibility = View.GONE
            mHolder!!.visibility = View.VISIBLE
            mRecyclerView!!.visibility = View.GONE
        } else {
            mDiagnosisTextView!!.visibility = View.VISIBLE
            mHolder!!.visibility = View.GONE
            mRecyclerView!!.visibility = View.VISIBLE
        }
    }

    //region Refresh

    private fun onRefresh() {
        // Both the success and failure callbacks stop the refresh spinner; only success redraws
        // from the reloaded status.
        Networking.getConnectedPoolStatus(connectedPool, { mSwipeRefreshLayout!!.isRefreshing = false; updateUI() }, {
            mSwipeRefreshLayout!!.isRefreshing = false
            App.getInstance().infoManager.showPopupCross(mActivity as AppCompatActivity, mActivity.getString(R.string.errorInternetNotAvailable))
        })
    }

    //endregion

    override fun getTitle(): String {
        return App.getInstance().getString(R.string.correctionProtocol)
    }

    //region Eventbus

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onConnectedPoolEvent(event: ConnectedPoolEvent) {
        super.onConnectedPoolEvent(event)
        // Other event types are only passed to the parent class; only type 2 redraws this screen.
        if (event.type == 2) {
            updateUI()
        }
    }

    //endregion

    //region Clicks

    /**
     * Abort whole protocol
     */
    private fun onClickAbort(v: View) {
        // Does nothing without a pool or an active protocol. On success the cancel is followed by
        // a status reload so the screen reflects the server's state rather than a local guess.
        if (connectedPool != null) {
            if (connectedPool.waterChemistryCorrectionProtocol != null) {
                showBusy(true)
                val params = JSONObject()
                try {
                    params.put("id", connectedPool.remoteIdentifier)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                Networking.cancelCurrentWaterChemistryCorrectionProtocol(params, {
                    Networking.getConnectedPoolStatus(connectedPool, {
                        showBusy(false)
                        updateUI()
                    }, { App.getInstance().infoManager.showPopupCross(mActivity as AppCompatActivity, mActivity.getString(R.string.errorInternetNotAvailable)) })
                }, { App.getInstance().infoManager.showPopupCross(mActivity as AppCompatActivity, mActivity.getString(R.string.errorInternetNotAvailable)) })
            }
        }
    }

    /**
     * Pause whole protocol
     */
    private fun onClickPause(v: View) {
        if (connectedPool != null) {
            // Same button, two meanings, decided by the delay date: paused pools are resumed at
            // once, while running ones get the duration picker.
            if (connectedPool.protocolDelayDate.length != 0) {
                // Resume protocols
                showBusy(true)
                val params = JSONObject()
                try {
                    params.put("id", connectedPool.remoteIdentifier)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                Networking.restartWaterChemistryCorrectionProtocolTriggering(params, {
                    Networking.getConnectedPoolStatus(connectedPool, {
                        showBusy(false)
                        updateUI()
                    }, { App.getInstance().infoManager.showPopupCross(mActivity as AppCompatActivity, mActivity.getString(R.string.errorInternetNotAvailable)) })
                }, { App.getInstance().infoManager.showPopupCross(mActivity as AppCompatActivity, mActivity.getString(R.string.errorInternetNotAvailable)) })
            } else {
                // Pause menu
                showPausePopup()
            }
        }
    }

    /**
     * Called from the Done button of the current step; the request body holds only the pool's
     * remote identifier.
     */
    private fun onClickDone(v: View) {
        if (connectedPool != null) {
            showBusy(true)
            val params = JSONObject()
            try {
                params.put("id", connectedPool.remoteIdentifier)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            answerToProtocol(params)
        }
    }

    /**
     * Make next step in current protocol
     */
    private fun answerToProtocol(params: JSONObject) {
        // Sends no request when no protocol is loaded. On success the status is reloaded so the
        // next step becomes current in the re-parsed list.
        showBusy(true)
        if (connectedPool.waterChemistryCorrectionProtocol != null) {
            Networking.executeNextWaterChemistryCorrectionProtocolStep(params, {
                Networking.getConnectedPoolStatus(connectedPool, {
                    showBusy(false)
                    updateUI()
                }, { App.getInstance().infoManager.showPopupCross(mActivity as AppCompatActivity, mActivity.getString(R.string.errorInternetNotAvailable)) })
            }, { App.getInstance().infoManager.showPopupCross(mActivity as AppCompatActivity, mActivity.getString(R.string.errorInternetNotAvailable)) })
        }
    }

    /**
     * Offers four fixed pause lengths. The chosen index is kept in the list view's tag because the
     * positive button's listener is not told which item was picked, and OK stays disabled until a
     * choice is made.
     */
    private fun showPausePopup() {
        val builder = AlertDialog.Builder(mActivity)
        builder.setTitle(R.string.pause)
        val items = ArrayList<String>()

        // The quantity argument picks the plural form and the second argument fills the number
        // into it, so 1 and 2 use different forms.
        items.add(getString(R.string.suspend) + " " + resources.getQuantityString(R.plurals.xDays, 1, 1))
        items.add(getString(R.string.suspend) + " " + resources.getQuantityString(R.plurals.xDays, 2, 2))
        items.add(getString(R.string.suspend) + " " + resources.getQuantityString(R.plurals.xWeeks, 1, 1))
        items.add(getString(R.string.suspend) + " " + resources.getQuantityString(R.plurals.xWeeks, 2, 2))

        // Passing -1 starts with no item checked; each tap records the index and enables OK.
        builder.setSingleChoiceItems(items.toTypedArray(), -1) { dialog, which ->
            val dialog = dialog as AlertDialog
            val lv = dialog.listView
            lv.tag = which
            val okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            okButton.isEnabled = true
        }
        builder.setNegativeButton(R.string.cancel) { _, _ -> }
        builder.setPositiveButton(R.string.ok) { dialog, _ ->
            val dialog = dialog as AlertDialog
            val lv = dialog.listView
            // Safe to read only because OK is disabled until a tap has stored an index in the tag.
            val which = lv.tag as Int
            showBusy(true)
            val params = JSONObject()
            try {
                params.put("id", connectedPool.remoteIdentifier)

                // The target date is computed from the current time when OK is pressed.
                // Calendar.add carries into larger fields, so adding one day to December 31 gives
                // January 1 of the next year.
                val c = Calendar.getInstance()
                when (which) {
                    0 // One day
                    -> {
                        c.add(Calendar.DAY_OF_YEAR, 1)
                        params.put("date", WFBLUtils.getTimeRepresentation(c.timeInMillis))
                    }
                    1 // Two days
                    -> {
                        c.add(Calendar.DAY_OF_YEAR, 2)
                        params.put("date", WFBLUtils.getTimeRepresentation(c.timeInMillis))
                    }
                    2 // One week
                    -> {
                        // One week of WEEK_OF_YEAR moves the date seven days ahead, even across a
                        // year boundary.
                        c.add(Calendar.WEEK_OF_YEAR, 1)
                        params.put("date", WFBLUtils.getTimeRepresentation(c.timeInMillis))
                    }
                    3 // Two weeks
                    -> {
                        c.add(Calendar.WEEK_OF_YEAR, 2)
                        params.put("date", WFBLUtils.getTimeRepresentation(c.timeInMillis))
                    }
                    else -> {
                    }
                }

                // Sends the pool identifier and the resume date; on success the reloaded status
                // carries the new delay date, which flips the button to resume.
                Networking.preventWaterChemistryCorrectionProtocolTriggering(params, {
                    Networking.getConnectedPoolStatus(connectedPool, {
                        showBusy(false)
                        updateUI()
                    }, { App.getInstance().infoManager.showPopupCross(mActivity as AppCompatActivity, mActivity.getString(R.string.errorInternetNotAvailable)) })
                }, { App.getInstance().infoManager.showPopupCross(mActivity as AppCompatActivity, mActivity.getString(R.string.errorInternetNotAvailable)) })

            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        // Not cancelable, so only Cancel or OK can close it and no half-made choice is left
        // behind.
        builder.setCancelable(false)
        val dialog = builder.show()
        // Buttons of an AlertDialog exist only once it is shown, so disabling OK has to follow
        // show().
        val okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        okButton.isEnabled = false

        val lv = dialog.listView
        // Covers selection by focus or keys, which does not go through the tap listener; any real
        // position enables OK.
        lv.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                val dialog = dialog
                val okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                okButton.isEnabled = position != -1
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }

        // Button colors are applied after show for the same reason: the buttons exist only then.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mActivity, R.color.primary))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mActivity, R.color.primary))
    }

    //endregion

    //region Sectioned Recyclerview

    class PreconizationOcedisRecyclerViewAdapter(context: PreconizationOcedisFragment) : SectionedRecyclerViewAdapter() {

        /**
         * All steps live in one section keyed "1"; no other sections are added.
         */
        init {
            addSection("1", PreconizationSection(context))
        }

        /**
         * Rebinds every row, which is needed because each parse creates new Preconization objects.
         */
        fun update() {
            notifyDataSetChanged()
        }
    }

    /**
     * Holds the fragment rather than a list so it always sees the latest mList after a re-parse.
     */
    class PreconizationSection(val mPreconizationOcedisFragment: PreconizationOcedisFragment) : Section(R.layout.preconization_listitem) {

        override fun getContentItemsTotal(): Int {
            // Throws if called before the first parse, which onActivityCreated prevents by parsing
            // before creating the adapter.
            return mPreconizationOcedisFragment.mList!!.size
        }

        override fun getItemViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
            return PreconizationItemViewHolder(view, mPreconizationOcedisFragment)
        }

        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
            val preconization = mPreconizationOcedisFragment.mList!![position]
            (holder as PreconizationItemViewHolder).bind(preconization)

            // Only non-current steps toggle; the current step keeps the expanded state it was
            // parsed with. The toggle lives on the shared object, so it is lost on the next parse.
            holder.itemView.setOnClickListener {
                if (!preconization.isCurrent) {
                    preconization.expanded = !preconization.expanded
                    mPreconizationOcedisFragment.mRecyclerViewAdapter!!.notifyItemChanged(position)
                }
            }
        }

        override fun getItemViewTypeForPosition(position: Int): Int {
            // Every row uses the same layout, so a single view type is enough.
            return 0
        }

        class PreconizationItemViewHolder(view: View, private val mPreconizationOcedisFragment: PreconizationOcedisFragment) : RecyclerView.ViewHolder(view) {
            private val mTitle: TextView = view.findViewById<View>(R.id.titleTextView) as TextView
            private val mMessage: TextView = view.findViewById<View>(R.id.messageTextView) as TextView
            private val mSubItem: ConstraintLayout = view.findViewById<View>(R.id.subItemLayout) as ConstraintLayout
            private val mAbortButton: Button = view.findViewById<View>(R.id.abort_button) as Button
            private val mDoneButton: Button = view.findViewById<View>(R.id.done_button) as Button
            private val mIndexLayout: ConstraintLayout = view.findViewById<View>(R.id.index_layout) as ConstraintLayout
            private val mIndex: TextView = view.findViewById<View>(R.id.indexTextView) as TextView
            private val mPreconizatioContainer: ConstraintLayout = view.findViewById<View>(R.id.containerPreconization) as ConstraintLayout

            /**
             * Expanded rows are drawn fully opaque, collapsed ones at 0.35, and the sub-item with
             * the buttons is shown only when expanded. A background alpha of 90 on the 0 to 255
             * scale makes the card tint faint.
             */
            fun bind(preconization: Preconization) {
                val isExpanded = preconization.expanded

                val bg = mPreconizatioContainer.background
                bg.alpha = 90

                this.mPreconizatioContainer.alpha = if (isExpanded) 1.0f else 0.35f

                // indexStep is zero-based, so step 0 is shown as "1".
                this.mIndex.text = (preconization.indexStep + 1).toString()
                this.mIndexLayout.alpha = if (isExpanded) 1.0f else 0.35f
                this.mTitle.text = preconization.title

                // An empty message hides the text view entirely instead of leaving a blank gap.
                if (preconization.message.isEmpty()) {
                    this.mMessage.visibility = View.GONE
                } else {
                    this.mMessage.visibility = View.VISIBLE
                    this.mMessage.text = preconization.message
                }

                this.mSubItem.visibility = if (isExpanded) View.VISIBLE else View.GONE

                val bgAbort = mAbortButton.background
                bgAbort.alpha = 90

                // Done and Abort appear only on the current step; their listeners are set on every
                // bind because the holder can be reused for any row.
                this.mDoneButton.visibility = if (preconization.isCurrent) View.VISIBLE else View.GONE
                this.mDoneButton.setOnClickListener { view -> mPreconizationOcedisFragment.onClickDone(view) }

                this.mAbortButton.visibility = if (preconization.isCurrent) View.VISIBLE else View.GONE
                this.mAbortButton.setOnClickListener { view -> mPreconizationOcedisFragment.onClickAbort(view) }
            }
        }
    }

    //endregion

    companion object {
        /**
         * One cached fragment: initInstance creates it lazily on first call, and clearInstance
         * drops it so the next call builds a fresh one.
         */
        var instance: PreconizationOcedisFragment? = null

        fun initInstance(): PreconizationOcedisFragment {
            if (instance == null) {
                instance = PreconizationOcedisFragment()
            }
            return instance as PreconizationOcedisFragment
        }

        fun clearInstance() {
            if (instance != null) {
                instance = null
            }
        }
    }
}
