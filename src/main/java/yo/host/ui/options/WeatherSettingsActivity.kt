/*
 * Shows the weather settings as rows rebuilt from WeatherSettingsViewModel2 whenever any of its
 * seven row properties changes, in a fixed order: summary rows, the "Fix Weather" row, then
 * toggles. A summary row's click goes to the view model, which answers with an action event that
 * opens the matching screen for the selected location. That screen's result goes back to the view
 * model, and if the view model applies it, this screen reports RESULT_OK. The view model can ask
 * for a yes/no dialog through two callbacks, and a "Yes" runs the follow-up call.
 */
package yo.host.ui.options

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import app.locale.ErrorMessages
import app.weather.settings.SummaryItem
import app.weather.settings.WeatherSettingsViewModel2
import ui.ActionEvent
import ui.DialogData
import ui.HostActivity
import ui.ParameterItem
import ui.ToggleItem
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.location.ui.mp.properties.LocationPropertiesActivity
import yo.weather.ui.mp.CurrentWeatherSettingsActivity
import yo.weather.ui.mp.ForecastWeatherSettingsActivity

/**
 * The weather settings screen: the rows of WeatherSettingsViewModel2 (current weather, forecast,
 * the location's summary, "Fix Weather", the Rallelix-only parameters). A row's action opens its
 * screen with the selected location, whose result the view model applies; "Fix Weather" closes
 * the screen with result 1, which opens the weather report on the main screen.
 */
class WeatherSettingsActivity : HostActivity(YoModel.buildAsyncAccess()) {
    private lateinit var viewModel: WeatherSettingsViewModel2
    private lateinit var rows: LinearLayout

    override fun doCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_weather_settings)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = ErrorMessages.get("Weather")
        rows = findViewById(R.id.rows)
        viewModel = ViewModelProvider(this).get(WeatherSettingsViewModel2::class.java)
        // Each listener rebuilds every row, not only the one that changed.
        for (property in listOf(viewModel.currentWeather, viewModel.forecastWeather, viewModel.locationSummary)) {
            property.add { showRows() }
        }
        for (property in listOf(viewModel.fixWeather, viewModel.waterTemperature, viewModel.uvIndex, viewModel.rainChance)) {
            property.add { showRows() }
        }
        // The action and dialog callbacks are attached before onViewCreated, so anything the view
        // model sends during it reaches this screen.
        viewModel.actions.add(::onAction)
        viewModel.onWeatherConfirm = { showDialog(it) { viewModel.confirmSourceChange() } }
        viewModel.onSourceConfirm = { showDialog(it) { viewModel.refresh() } }
        viewModel.onViewCreated()
        showRows()
    }

    private fun showRows() {
        // Clearing first keeps each rebuild from adding its rows a second time.
        rows.removeAllViews()
        for (item in listOf(viewModel.currentWeather.value, viewModel.forecastWeather.value, viewModel.locationSummary.value)) {
            // Null and hidden items get no row.
            if (item == null || !item.isVisible) continue
            addSummaryRow(item)
        }
        val fix = viewModel.fixWeather.value
        if (fix != null && fix.isVisible) {
            addRow(fix.title.toString()).setOnClickListener {
                // Result 1 closes this screen and asks the caller to open the weather report.
                setResult(1, Intent())
                finish()
            }
        }
        for (item in listOf(viewModel.waterTemperature.value, viewModel.uvIndex.value, viewModel.rainChance.value)) {
            if (item == null || !item.isVisible) continue
            addToggle(item)
        }
    }

    private fun addRow(text: String): TextView {
        // Inflated without being attached, so the inflated view is this TextView and can be
        // returned before it is added.
        val view = layoutInflater.inflate(R.layout.settings_text_item, rows, false) as TextView
        view.text = text
        rows.addView(view)
        return view
    }

    private fun addSummaryRow(item: SummaryItem) {
        // The title goes on the first line and the summary on the second, which is blank when the
        // summary is null.
        addRow(item.title + "\n" + (item.summary ?: "")).setOnClickListener { viewModel.onPropertyClick(item.id) }
    }

    private fun addToggle(item: ToggleItem) {
        val view = Switch(this)
        view.text = item.title
        view.isChecked = item.selected
        // An unselected toggle can always be switched on, but a selected one stays on when its
        // item is disabled.
        view.isEnabled = item.isEnabled || !item.selected
        view.setOnCheckedChangeListener { _, checked ->
            item.selected = checked
            viewModel.showRallelixOnlyWarning(checked, item as ParameterItem)
        }
        rows.addView(view)
    }

    private fun showDialog(data: DialogData, onYes: () -> Unit) {
        // "No" only closes the dialog.
        AlertDialog.Builder(this)
            .setMessage(data.message)
            .setPositiveButton(ErrorMessages.get("Yes")) { _, _ -> onYes() }
            .setNegativeButton(ErrorMessages.get("No"), null)
            .show()
    }

    private fun onAction(e: ActionEvent) {
        val screen = when (e.id) {
            1 -> CurrentWeatherSettingsActivity::class.java
            2 -> ForecastWeatherSettingsActivity::class.java
            3 -> LocationPropertiesActivity::class.java
            else -> return
        }
        val intent = Intent(this, screen)
        intent.putExtra("extra_location_id", viewModel.requireLocation().id)
        @Suppress("DEPRECATION")
        startActivityForResult(intent, e.id)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (viewModel.onActivityResult(requestCode)) {
            // The screen stays open; the OK result only tells the caller that settings changed.
            setResult(RESULT_OK, Intent())
        }
    }
}
