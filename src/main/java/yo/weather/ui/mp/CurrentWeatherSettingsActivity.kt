/*
 * The activity shows the settings as one list built from the view model's values, and passes list
 * clicks, back presses and map results to the view model. The view model answers through callbacks
 * registered in doCreate: it asks for dialogs, opens the stations map and finishes the screen.
 * When stations arrive or an item changes, the whole list is rebuilt. The stations map opens for a
 * result under a request id that the view model chooses, and its extras come back to the view
 * model under that same id.
 */
package yo.weather.ui.mp

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.host.ActivityResult
import app.host.DialogRequest
import app.locale.ErrorMessages
import app.ui.list.ForecastSettingsAdapter
import app.weather.settings.CurrentWeatherSettingsViewModel
import app.weather.settings.ProviderItem
import app.weather.settings.StationItem
import app.weather.settings.TaggedText
import bundle.Arguments
import g6.BundleReader
import ui.HostActivity
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.station.StationsMapActivity

/**
 * The current weather settings: the providers, each with its weather now, and the weather
 * stations near the location (CurrentWeatherSettingsViewModel). Back applies the choice; with
 * "extra_location_id" it is written to that location.
 */
class CurrentWeatherSettingsActivity : HostActivity(YoModel.buildAsyncAccess()) {
    private lateinit var viewModel: CurrentWeatherSettingsViewModel
    private val adapter = ForecastSettingsAdapter()
    /**
     * The listener is kept in a field so that onDestroy can remove this same instance; a new
     * lambda there would not match it.
     */
    private val onTitleChange: (String) -> Unit = { title = it }

    override fun doCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_forecast_weather_settings)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        viewModel = ViewModelProvider(this).get(CurrentWeatherSettingsViewModel::class.java)
        viewModel.titleValue.add(onTitleChange)
        viewModel.setOnFinish {
            setResult(RESULT_OK, Intent())
            finish()
        }
        viewModel.setOnDialogRequested(::showDialog)
        viewModel.setOnStationDialogRequested(::showDialog)
        // Dismissing this question without pressing either button calls neither handler.
        viewModel.setOnMessageRequested { message ->
            AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(ErrorMessages.get("Yes")) { _, _ -> viewModel.onForecastChosen() }
                .setNegativeButton(ErrorMessages.get("No")) { _, _ -> viewModel.onSaveWithoutForecast() }
                .show()
        }
        viewModel.setOnStationLicenseLocked {
            AlertDialog.Builder(this).setMessage(ErrorMessages.get("Unlimited")).show()
        }
        // The request's id becomes the request code, so onActivityResult can hand the map's extras
        // back under that id.
        viewModel.setOnMapRequested { request ->
            val intent = Intent(this, StationsMapActivity::class.java)
            intent.putExtras(BundleReader.write(request.args.toMap()))
            @Suppress("DEPRECATION")
            startActivityForResult(intent, request.id)
        }
        // With no extras the view model gets null. The title is read after this call, so it shows
        // whatever initFromExtras set.
        viewModel.initFromExtras(intent.extras?.let { Arguments(BundleReader.read(it)) })
        title = viewModel.titleValue.value
        // showItems at the end draws the first list; these callbacks redraw it whenever stations
        // load or an item changes.
        viewModel.setOnStationsLoaded { showItems() }
        viewModel.setOnItemChanged { showItems() }
        adapter.itemClickListener = ::onItemClick
        adapter.buttonClickListener = { viewModel.onStationMapClick() }
        showItems()
    }

    private fun showItems() {
        // The rows go header, providers, map header, stations. For example, two providers and
        // three stations give seven rows, and position 3 is the map header.
        val items = ArrayList<TaggedText>()
        items.add(viewModel.providerPageValue)
        items.addAll(viewModel.providerItemsValue)
        items.add(viewModel.mapPageValue)
        items.addAll(viewModel.stationItems)
        adapter.setItems(items)
    }

    private fun onItemClick(position: Int) {
        // Positions index the flat list built by showItems. Rows of any other type do nothing when
        // clicked.
        when (val item = adapter.getItems()[position]) {
            is ProviderItem -> viewModel.onProviderSelected(item)
            is StationItem -> viewModel.onStationClick(item)
        }
    }

    private fun showDialog(request: DialogRequest) {
        // Each action adds its button only if it is present, so a request with no actions shows
        // only the message.
        val builder = AlertDialog.Builder(this).setMessage(request.message)
        request.action1?.let { action -> builder.setPositiveButton(ErrorMessages.get("Yes")) { _, _ -> action() } }
        request.action2?.let { action -> builder.setNegativeButton(ErrorMessages.get("No")) { _, _ -> action() } }
        request.action3?.let { action -> builder.setNeutralButton(ErrorMessages.get("Never")) { _, _ -> action() } }
        builder.show()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result without data or extras is dropped, and the view model never sees it.
        val extras = data?.extras ?: return
        viewModel.onActivityResult(ActivityResult(requestCode, Arguments(BundleReader.read(extras))))
    }

    override fun onDestroy() {
        // The check keeps onDestroy from throwing when viewModel was never assigned.
        if (::viewModel.isInitialized) viewModel.titleValue.remove(onTitleChange)
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // If the view model handles back (returns true), the screen stays open. Otherwise it
        // finishes with RESULT_OK and an empty intent, the same result the finish callback sets.
        if (viewModel.onBackPressed()) return
        setResult(RESULT_OK, Intent())
        @Suppress("DEPRECATION")
        super.onBackPressed()
    }
}
