package widgetcore

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.tasks.Host
import yo.app.R
import yo.widget.WidgetConfigurator

/**
 * The configuration screen of a widget: the host of its [WidgetConfigurator], for the widget id the
 * launcher gives. A widget that already has its info is reconfigured; Create applies the settings.
 */
open class WidgetConfigActivity(private val widgetType: Int) : AppCompatActivity() {
    private lateinit var configurator: WidgetConfigurator

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.widget_config)
        val id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        // Until Create, the launcher is told the widget is not to be added.
        setResult(RESULT_CANCELED, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        configurator = WidgetConfigurator(this)
        configurator.setAppWidgetId(id)
        configurator.setWidgetType(widgetType)
        configurator.setExistingWidget(Host.instance.model.widgetInfos.getWidgetInfo(id) != null)
        configurator.setFinishAction { finish() }
        configurator.initViews()
    }

    override fun onResume() {
        super.onResume()
        configurator.onResume()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        configurator.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        configurator.onRequestPermissionsResult(requestCode, arrayOf(*permissions), grantResults)
    }

    override fun onDestroy() {
        configurator.release()
        super.onDestroy()
    }
}
