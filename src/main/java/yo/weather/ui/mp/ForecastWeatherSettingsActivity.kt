/*
 * Shows the forecast provider settings screen. doCreate sets up the toolbar and gets the view
 * model, then wires its confirm and done callbacks and its title property. It passes the intent
 * extras to the view model and lists the view model's items in a vertical RecyclerView. Item taps
 * go back to the view model, which can ask for a Yes/No dialog through confirmListener or close
 * the screen through doneListener. Back presses first go through the view model's confirmChanges.
 */
package yo.weather.ui.mp

import ui.HostActivity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import g6.BundleReader
import ui.DialogData
import app.ui.list.ForecastSettingsAdapter
import yo.app.R.layout as LayoutIds
import yo.app.R.id as ViewIds
import app.locale.ErrorMessages
import app.weather.settings.ForecastSettingsViewModel
import app.weather.settings.ProviderItem
import bundle.Arguments as LocationArgs
import yo.lib.mp.model.YoModel

class ForecastWeatherSettingsActivity : HostActivity(YoModel.buildAsyncAccess()) {
    private lateinit var viewModel: ForecastSettingsViewModel
    private lateinit var recyclerView: RecyclerView
    /**
     * Held in a field so the same instance added in doCreate is the one removed in doDestroy.
     */
    private val titleListener: (String?) -> Unit = ::onTitleChanged

    override fun doCreate(bundle: Bundle?) {
        setContentView(LayoutIds.activity_forecast_weather_settings)
        val toolbar = findViewById<Toolbar>(ViewIds.toolbar)
        setSupportActionBar(toolbar)

        toolbar.setNavigationOnClickListener(::onNavigationClick)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        viewModel = ViewModelProviders.of(this).get(ForecastSettingsViewModel::class.java)
        // The view model calls this with dialog data when a selection needs the user's
        // confirmation.
        viewModel.confirmListener = ::onStateChanged
        viewModel.doneListener = ::onFinishRequested

        viewModel.titleProperty.addListener(titleListener)

        val arguments = this.intent.getExtras()
        // With no extras, null is passed on to readArguments.
        val locationArgs = arguments?.let { LocationArgs(BundleReader.read(it)) }
        viewModel.readArguments(locationArgs)

        val recyclerView = findViewById<RecyclerView>(ViewIds.recycler_view)
        this.recyclerView = recyclerView
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = layoutManager

        val adapter = ForecastSettingsAdapter()
        recyclerView.adapter = adapter
        // The adapter gets the items only after readArguments has run on the view model.
        adapter.setItems(viewModel.items)
        adapter.itemClickListener = ::onItemClick
    }

    private fun onStateChanged(state: DialogData) {
        showStateDialog(state)
    }

    private fun onNavigationClick(view: View) {
        onBackPressed()
    }

    private fun onFinishRequested() {
        finish()
    }


    override fun doDestroy() {
        viewModel.titleProperty.removeListener(titleListener)
    }

    private fun onItemClick(position: Int) {
        // Assumes every row in items is a ProviderItem; any other type at that position throws
        // ClassCastException.
        val item = viewModel.items.get(position) as ProviderItem
        viewModel.onItemSelected(item)
    }

    private fun onTitleChanged(title: String?)  {
        setTitle(title)
    }

    private fun showStateDialog(stateMessage: DialogData) {
        val activity = this
        AlertDialog.Builder(activity).apply {
            this.setMessage(stateMessage.message)

            // Yes applies the choice and resets the location, and No applies it and keeps the
            // location. Cancelling the dialog without pressing a button calls neither.
            this.setPositiveButton(
                ErrorMessages.getString("Yes"),
                { dialog, which -> this@ForecastWeatherSettingsActivity.onConfirm(dialog, which) }
                )

            this.setNegativeButton(
                ErrorMessages.getString("No"),
                { dialog, which -> this@ForecastWeatherSettingsActivity.onDismissChoice(dialog, which) }
                )
        }.create().show()
    }

    private fun onConfirm(dialog: DialogInterface?, which: Int) {
        viewModel.applyAndResetLocation()
    }

    private fun onDismissChoice(dialog: DialogInterface?, which: Int) {
        viewModel.applyKeepLocation()
    }

    override fun onBackPressed() {
        // The view model may consume the back press itself
        if (this.viewModel.confirmChanges()) {
            return
        }
        // Reached only when confirmChanges returns false.
        super.onBackPressed()
    }
}
