package weatherreport

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import app.locale.ErrorMessages
import app.location.LocationId
import app.tasks.Host
import app.weather.WeatherState
import weather.WeatherReportState
import yo.host.worker.ReportWeatherWorker
import yo.host.worker.WeatherRequestLoadTaskOptions

/**
 * Lets the user report the weather outside (the precipitation); a sent report is kept in
 * WeatherReportState and sent to the server. onDismiss is called when the dialog goes away.
 */
class ReportWeatherDialog : DialogFragment() {
    var onDismiss: ((DialogInterface) -> Unit)? = null

    var isSent = false
        private set

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val labels = MODES.map { ErrorMessages.getString(it.second) }.toTypedArray()
        val builder = AlertDialog.Builder(requireActivity())
        builder.setTitle(ErrorMessages.getString("What is the weather outside?"))
        builder.setItems(labels) { _, which -> send(MODES[which].first) }
        return builder.create()
    }

    private fun send(mode: String) {
        val weather = WeatherState.Current()
        weather.precipitation.mode = mode
        WeatherReportState.reportedWeather = weather
        // The report goes to the server as work (ReportWeatherWorker), for the selected location.
        val locationId = Host.instance.locationModel().manager().getSelectedId()
        val position = checkNotNull(LocationId.get(locationId)).earthPosition
        val values = mapOf("location" to locationId, "lat" to position.latitude.toDouble(),
            "lon" to position.longitude.toDouble(), "utc_observed" to System.currentTimeMillis(), "precipitation" to mode)
        ReportWeatherWorker.enqueue(requireContext(), WeatherRequestLoadTaskOptions(values))
        isSent = true
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismiss?.invoke(dialog)
    }

    companion object {
        private val MODES = listOf("no" to "No precipitation", "rain" to "Rain", "snow" to "Snow")
    }
}
