package yo.location.ui.mp.search

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * The location search as a screen of its own, opened for a result: the picked location's id goes
 * back as the "locationId" extra.
 */
class LocationPickerActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, LocationSearchFragment.create(false, true)).commitNow()
        }
        val model = (supportFragmentManager.findFragmentById(android.R.id.content) as LocationSearchFragment).viewModel()
        model.onResult.add { result ->
            setResult(RESULT_OK, Intent().putExtra("locationId", result.locationId()))
            finish()
        }
        model.onHide.add { finish() }
    }
}
