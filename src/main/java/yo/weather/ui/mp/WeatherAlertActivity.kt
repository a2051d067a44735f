/*
 * Shows the details of one weather alert. Two required string extras give the location id and the
 * alert id. doCreate sets up the toolbar and shows the controller's title and subtitle, and keeps
 * the subtitle updated. It starts observing reportSignal before calling load. When a report
 * arrives, showAlerts binds the provider's source panel and shows the controller's alert as a
 * single row. doDestroy sets stopped and detaches the listeners, so any report that arrives later
 * is ignored.
 */
package yo.weather.ui.mp

import ui.HostActivity
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import util.Assertions
import app.ui.list.AlertViewBinder
import app.ui.list.SourceInfoPanel
import yo.app.R
import yo.app.R.layout as LayoutIds
import app.weather.settings.WeatherAlertView
import app.weather.settings.WeatherAlertsController
import app.alerts.Alert
import app.alerts.AlertResponse
import yo.lib.mp.model.YoModel
import app.weather.settings.alert

class WeatherAlertActivity : HostActivity(YoModel.buildAsyncAccess()) {
    private lateinit var viewModel: WeatherAlertsController
    /**
     * Set in doDestroy, after which showAlerts does nothing.
     */
    private var stopped = false

    override fun doCreate(savedInstanceState: Bundle?) {
        setContentView(LayoutIds.activity_weather_alert)

        // Casting the nullable extra to String throws if the extra is missing, so both ids must be
        // present in the intent.
        val abstractId = intent.getStringExtra(ID_ABSTRACT) as String
        val alertId = intent.getStringExtra(ID_ALERT) as String

        val toolbar = findViewById<Toolbar>(R.id.toolbar)!!
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        viewModel = ViewModelProvider(this).get(WeatherAlertsController::class.java)
        title = viewModel.title
        titleView.text = viewModel.subtitleSignal.value
        viewModel.subtitleSignal.addListener(::onAreaNameChange)

        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)!!
        recyclerView.setLayoutManager(LinearLayoutManager(this))
        recyclerView.addItemDecoration(SpacingDecoration(Assertions.dpToPx(0)))

        // The observer is attached before load starts, so the report that load produces reaches
        // showAlerts.
        viewModel.reportSignal.observe {
            showAlerts(recyclerView, abstractId, it)
        }

        viewModel.load(abstractId, alertId)
    }

    override fun doDestroy() {
        stopped = true
        viewModel.subtitleSignal.removeListener(::onAreaNameChange)
        viewModel.reportSignal.removeAll()
    }

    private fun showAlerts(recyclerView: RecyclerView, locationId: String, response: AlertResponse?) {
        // Stops a report that arrives after destruction from touching views.
        if (stopped) return
        SourceInfoPanel.bindSource(this, response?.provider)
        // The source panel is bound even when the controller has no alert, in which case the list
        // keeps its current adapter.
        val alert = viewModel.alert ?: return
        recyclerView.setAdapter(AlertAdapter(locationId, alert))
    }

    private fun onAreaNameChange(value: String?) {
        titleView.text = value
    }

    private val titleView: TextView
        get() = findViewById<TextView>(R.id.area_name)!!

    /**
     * Always shows exactly one row, built from the single alert passed in.
     */
    class AlertAdapter(private val locationId: String, private val alert: Alert) : RecyclerView.Adapter<AlertViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlertViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(LayoutIds.weather_alert_item, parent, false)
            return AlertViewHolder(view!!)
        }

        override fun onBindViewHolder(holder: AlertViewHolder, i: Int) {
            val itemView = holder.itemView
            val alertView = WeatherAlertView(alert)
            AlertViewBinder.bindAlert(itemView, alertView)

            val headlineView = itemView.findViewById<TextView>(R.id.headline)!!
            // The headline row is hidden when there is none, and its text is cleared so a recycled
            // view does not show old text.
            headlineView.setVisibility(if (alertView.headline != null) View.VISIBLE else View.GONE)
            headlineView.text = alertView.headline ?: ""

            val instructionView = itemView.findViewById<TextView>(R.id.instruction)!!
            // Instruction is read straight from the alert, not from WeatherAlertView.
            instructionView.setVisibility(if (alert.instruction != null) View.VISIBLE else View.GONE)
            instructionView.text = alert.instruction ?: ""
        }

        override fun getItemCount() = 1
    }

    /**
     * Adds bottom spacing below every row except the last. For example, with three rows, positions
     * 0 and 1 get spacing and position 2 gets none. Nothing is added while the list has no
     * adapter.
     */
    class SpacingDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val adapter = parent.getAdapter()
            if (adapter == null || parent.getChildAdapterPosition(view) == adapter.itemCount - 1) {
                return
            }

            outRect.top = 0
            outRect.bottom = spacing
        }
    }

    class AlertViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    companion object {
        /**
         * Intent keys read in doCreate, which WeatherAlertListActivity also uses when it opens
         * this screen.
         */
        const val ID_ABSTRACT = "abstractId"
        const val ID_ALERT = "alertId"
    }
}
