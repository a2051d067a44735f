/*
 * Fragment that shows a station's weather from the activity-scoped StationsMapViewModel: a
 * progress view while loading, then an optional title and a weather icon. The observer is added in
 * doCreateView and removed in onDestroyView, while onStart requests weather and onStop cancels the
 * load, so loading runs only while the fragment is started.
 */
package ui.station

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import app.weather.settings.StationsMapViewModel
import app.weather.settings.WeatherInfo
import app.weather.settings.getWeatherState
import ui.YoFragment
import icons.WeatherIconSet
import loading.LoadResult
import app.debug.Log
import yo.app.R
import views.ViewUtils

class StationWeatherFragment : YoFragment() {
    private lateinit var rootView: ViewGroup
    private lateinit var viewModel: StationsMapViewModel
    /**
     * Looked up on every access, so these work only after doCreateView has inflated rootView.
     */
    private val progressView: View
        get() = rootView.findViewById<View>(R.id.progress)!!
    private val titleView: TextView
        get() = rootView.findViewById<TextView>(R.id.title)!!
    private val iconView: ImageView
        get() = rootView.findViewById<ImageView>(R.id.icon)!!

    /**
     * Kept in a field so onDestroyView removes the same observer it added; a null load result
     * throws IllegalStateException.
     */
    private val stateObserver: (LoadResult?) -> Unit = { loadResult ->
        bindLoadResult(loadResult ?: error("Required value was null."))
    }

    private fun bindLoadResult(loadResult: LoadResult) {
        ViewUtils.setVisible(progressView, loadResult.isLoading)
        // Title and icon are hidden first so stale content never shows during loading or without
        // data; only bindWeatherState shows them again.
        ViewUtils.setVisible(titleView, false)
        ViewUtils.setVisible(iconView, false)
        val weatherInfo: WeatherInfo? = loadResult.data
        if (weatherInfo != null) {
            bindWeatherState(weatherInfo)
        }
    }

    private fun bindWeatherState(weatherInfo: WeatherInfo) {
        // An empty or null title stays hidden; the icon is always shown once data exists.
        var v: Boolean = !weatherInfo.title.isNullOrEmpty()
        ViewUtils.setVisible(titleView, v)
        if (v) {
            titleView.setText(weatherInfo.title)
        }
        v = true
        ViewUtils.setVisible(iconView, v)
        iconView.setImageResource(WeatherIconSet.baseResId() + weatherInfo.iconIndex)
    }

    override fun onDestroyView() {
        Log.debug("StationWeatherFragment", "onDestroyView")
        this.viewModel.getWeatherState().removeObserver(stateObserver)
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        this.viewModel.requestWeather()
    }

    override fun onStop() {
        this.viewModel.cancelWeatherLoad()
        super.onStop()
    }

    override fun doCreateView(inflater: LayoutInflater, viewGroup: ViewGroup?, savedInstanceState: Bundle?): View {
        Log.debug("StationWeatherFragment", "doCreateView")
        rootView = inflater.inflate(R.layout.station_weather_fragment, viewGroup, false) as ViewGroup
        val activity: FragmentActivity = requireActivity()
        this.viewModel = ViewModelProviders.of(activity).get(StationsMapViewModel::class.java)
        this.viewModel.getWeatherState().observe(stateObserver)
        return rootView
    }
}
