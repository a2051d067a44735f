// Stand-in for the stations map screen, which needs a map SDK that is not served: the stations
// near the location (StationsMapViewModel) are a list in place of the map's markers. A click
// picks a station and shows its card (StationWeatherFragment); a click on the picked one chooses
// it and hands "station_id" back.
package yo.station

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.list.ForecastSettingsAdapter
import app.weather.settings.StationItem
import app.weather.settings.StationsMapViewModel
import bundle.Arguments
import g6.BundleReader
import result.LoadResult
import ui.HostActivity
import ui.station.StationWeatherFragment
import yo.app.R
import yo.lib.mp.model.YoModel

class StationsMapActivity : HostActivity(YoModel.buildAsyncAccess()) {
    private lateinit var viewModel: StationsMapViewModel
    private val adapter = ForecastSettingsAdapter()

    override fun doCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_forecast_weather_settings)
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        viewModel = ViewModelProvider(this).get(StationsMapViewModel::class.java)
        viewModel.args = Arguments(BundleReader.read(checkNotNull(intent.extras)))
        viewModel.stationsState.add(::onStations)
        viewModel.navigateListener = { args ->
            setResult(RESULT_OK, Intent().putExtras(BundleReader.write(args.toMap())))
            finish()
        }
        viewModel.selectionListener = { _, _ -> adapter.notifyDataSetChanged() }
        adapter.itemClickListener = ::onStationClick
        viewModel.loadStations()
    }

    private fun onStations(result: LoadResult<List<StationItem>>?) {
        adapter.setItems(result?.data ?: emptyList())
    }

    private fun onStationClick(position: Int) {
        val item = adapter.getItems()[position] as StationItem
        if (viewModel.selectedStation === item) {
            viewModel.onStationChosen(item)
            return
        }
        viewModel.selectStation(item.providerId)
        supportFragmentManager.beginTransaction().replace(R.id.station_card, StationWeatherFragment()).commitNow()
    }
}
