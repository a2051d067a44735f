/*
 * Explains why location access is wanted, and on Next asks the onboarding controller to request
 * the permission. All text comes from ErrorMessages lookups. The note about background access is
 * hidden from API level 30 upward, and for free licenses it gets an extra sentence about ads. The
 * illustration can be hidden in landscape through a setting, and this is checked again on each
 * configuration change so that rotation updates it without rebuilding the view.
 */
package location.onboarding

import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.locale.ErrorMessages
import settings.Settings
import ui.YoFragment
import yo.activity.MainActivity
import yo.app.R
import yo.lib.mp.model.YoModel

class ExplanationFragment : YoFragment() {
    init {
        fragmentName = "ExplanationFragment"
    }

    /**
     * The image stays visible in portrait, and in landscape only while
     * Settings.isLandscapeImageHidden() is false. For example, landscape with the setting on gives
     * GONE.
     */
    private fun updateImageVisibility(view: View) {
        val portrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        view.findViewById<ImageView>(R.id.image).visibility = if (portrait || !Settings.isLandscapeImageHidden()) View.VISIBLE else View.GONE
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // requireView throws IllegalStateException if this runs while the fragment has no view.
        val view = requireView()
        updateImageVisibility(view)
    }

    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.location_permission_explanation_fragment, container, false)
        val button = view.findViewById<Button>(R.id.button)
        button.text = ErrorMessages["Next"]
        val activity = this.activity as MainActivity
        val controller = checkNotNull(activity.onboardingController)

        button.setOnClickListener { onNextClick(controller, it) }

        val topText = view.findViewById<TextView>(R.id.top_text)
        topText.text = ErrorMessages["Allow YoWindow to access your location"]

        val bottomText = view.findViewById<TextView>(R.id.bottom_text)
        bottomText.text = ErrorMessages["Get accurate weather forecast right for your location."]

        val background = view.findViewById<TextView>(R.id.background_info)
        // On API 30 and above the note is GONE, although its text is still filled in below.
        background.visibility = if (Build.VERSION.SDK_INT >= 30) View.GONE else View.VISIBLE
        var text = ErrorMessages["YoWindow accesses device location in the background to display the weather at your current location inside the widgets and the live wallpaper."]
        // The ads sentence is appended with a separating space only when the license is free.
        if (YoModel.licenseManager.isFree) {
            text += " " + ErrorMessages["This data is also used to support ads."]
        }
        background.text = text

        // The image visibility is applied once at creation, because onConfigurationChanged only
        // fires on later changes.
        updateImageVisibility(view)
        return view
    }

    /**
     * Back is not handled here, so the controller takes it and treats it like pressing Next.
     */
    override val isBackHandled: Boolean
        get() {
            return false
        }

    companion object {
        private fun onNextClick(controller: LocationOnboardingController, view: View) {
            controller.onExplanationNext()
        }
    }
}
