/*
 * Lists all weather alerts for one location, given as a required string extra. The flow matches
 * the single-alert screen: toolbar, view model title, an alertsMessage subtitle that stays
 * updated, and an alertsState observer attached before loadAlerts. Each response installs a new
 * adapter with one row per alert, taken from sortedAlerts. Rows whose alert has text open
 * WeatherAlertActivity with the location id and that alert's id. doDestroy sets stopped and
 * detaches the listeners so late responses are dropped.
 */
package yo.weather.ui.mp

import ui.HostActivity
import android.content.Intent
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
import app.weather.settings.WeatherAlertsViewModel
import app.alerts.Alert
import app.alerts.AlertResponse
import yo.lib.mp.model.YoModel

class WeatherAlertListActivity : HostActivity(YoModel.buildAsyncAccess()) {
    private lateinit var viewModel: WeatherAlertsViewModel
    private var stopped = false

    override fun doCreate(savedInstanceState: Bundle?) {
        setContentView(LayoutIds.activity_weather_alert_list)

        // Throws if the "abstractId" extra is missing.
        val abstractId = this.intent.getStringExtra(ID_ABSTRACT) as String
        val toolbar = this.findViewById<Toolbar>(R.id.toolbar)!!
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        viewModel = ViewModelProvider(this).get(WeatherAlertsViewModel::class.java)
        title = viewModel.title
        titleView.text = viewModel.alertsMessage.value
        viewModel.alertsMessage.addListener(::onAreaNameChange)

        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)!!
        recyclerView.setLayoutManager(LinearLayoutManager(this))
        recyclerView.addItemDecoration(ReportSpacingDecoration(Assertions.dpToPx(0)))

        // Attached before loadAlerts so the loaded state reaches showAlerts.
        viewModel.alertsState.observe {
            showAlerts(recyclerView, abstractId, it)
        }

        viewModel.loadAlerts(abstractId)
    }

    override fun doDestroy() {
        stopped = true
        viewModel.alertsMessage.removeListener(::onAreaNameChange)
        viewModel.alertsState.removeAll()
    }

    private val titleView: TextView get() = findViewById<TextView>(R.id.area_name)!!

    private fun onAreaNameChange(value: String?) {
        titleView.text = value
    }

    private fun showAlerts(recyclerView: RecyclerView, locationId: String, response: AlertResponse?) {
        // Ignores responses that arrive after doDestroy.
        if (stopped) {
            return
        }
        SourceInfoPanel.bindSource(this, response?.provider)
        // With a null response, the elvis return leaves before the assignment, so the previous
        // adapter, if any, stays in place.
        recyclerView.adapter = response?.let { AlertReportAdapter(it, locationId) } ?: return
    }

    /**
     * Same rule as in the single-alert screen: spacing goes below each row except the last, and
     * nothing is added without an adapter.
     */
    class ReportSpacingDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val adapter = parent.adapter
            if (adapter == null || parent.getChildAdapterPosition(view) == adapter.itemCount - 1) {
                return
            }

            outRect.top = 0
            outRect.bottom = spacing
        }
    }

    class AlertReportAdapter(private val alertReport: AlertResponse, private val abstractId: String) : RecyclerView.Adapter<ReportViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReportViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(LayoutIds.weather_alert_item, parent, false)
            return ReportViewHolder(view!!)
        }

        override fun onBindViewHolder(holder: ReportViewHolder, i: Int) {
            val itemView = holder.itemView

            // Row i shows the i-th entry of sortedAlerts, not of alerts.
            val alert = alertReport.sortedAlerts[i]
            val alertView = WeatherAlertView(alert)
            // The listener is also cleared when there is no text, because a recycled holder may
            // still carry the click listener from an earlier alert.
            if (alertView.hasText) {
                val listener = View.OnClickListener { onAlertClick(alert, holder, it) }
                holder.itemView.setOnClickListener(listener)
            } else {
                holder.itemView.setOnClickListener(null)
            }

            AlertViewBinder.bindAlert(itemView, alertView)

            val summaryView = itemView.findViewById<TextView>(R.id.headline)!!
            // When the summary is null the row is hidden and its text is left as it was, so stale
            // text on a recycled view stays invisible.
            summaryView.setVisibility(if (alert.summary != null) View.VISIBLE else View.GONE)
            alert.summary?.let { summaryView.text = it }
        }

        /**
         * The count comes from alerts while rows read sortedAlerts, so sortedAlerts needs at least
         * this many entries.
         */
        override fun getItemCount() = alertReport.alerts.size

        /**
         * Opens the detail screen using its keys, passing this list's location id and the tapped
         * alert's id.
         */
        private fun onAlertClick(alert: Alert, holder: ReportViewHolder, view: View) {
            val intent = Intent(view.context, WeatherAlertActivity::class.java)
            intent.putExtra(WeatherAlertActivity.ID_ABSTRACT, abstractId)
            intent.putExtra(WeatherAlertActivity.ID_ALERT, alert.id)
            holder.itemView.context.startActivity(intent)
        }
    }

    class ReportViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    companion object {
        /**
         * Private, but it has the same value as WeatherAlertActivity.ID_ABSTRACT.
         */
        private const val ID_ABSTRACT = "abstractId"
    }
}
