package yo.location.ui.mp.properties

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import app.locale.ErrorMessages
import app.location.LocationId
import yo.app.R
import yo.lib.mp.model.YoModel

/**
 * A location's properties screen, opened with the location's extras ("locationId"): it shows the
 * location's name; OK renames it and hands the extras back, for the main screen to apply.
 */
class LocationPropertiesActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = ErrorMessages["Location"]
        setContentView(R.layout.location_properties)
        val extras = checkNotNull(intent.extras) { "no extras" }
        val locationId = checkNotNull(YoModel.locationManager.resolveId(extras.getString("locationId")))
        val info = LocationId.getOrThrow(locationId)
        val nameView = findViewById<EditText>(R.id.name)
        nameView.setText(info.name)
        val ok = findViewById<Button>(R.id.ok)
        ok.text = ErrorMessages["OK"]
        ok.setOnClickListener {
            val name = nameView.text.toString().trim()
            if (name.isNotEmpty() && name != info.name) {
                info.setName(name)
                info.apply()
            }
            setResult(Activity.RESULT_OK, Intent().putExtras(extras))
            finish()
        }
    }
}
