/*
 * Shows the title of the IP-detected location and asks the user to confirm it. Yes and No taps go
 * to the onboarding controller held by the MainActivity. The controller's ipLocation is read when
 * the view is built, so it must already be set or view creation throws.
 */
package location.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.location.LocationId
import app.locale.ErrorMessages
import ui.YoFragment
import yo.activity.MainActivity
import yo.app.R

class ConfirmationFragment : YoFragment() {
    init {
        fragmentName = "ConfirmationFragment"
    }

    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.ip_location_confirmation_fragment, container, false)
        val activity = this.activity as MainActivity
        // checkNotNull throws IllegalStateException when the activity has no onboarding
        // controller.
        val controller = checkNotNull(activity.onboardingController)

        val okButton = view.findViewById<Button>(R.id.right_button)
        // Activating the Yes button gives it the activated-state styling, which sets it apart from
        // No.
        okButton.isActivated = true
        okButton.text = ErrorMessages["Yes"]
        okButton.setOnClickListener { onOkClick(controller, it) }

        val noButton = view.findViewById<Button>(R.id.left_button)
        noButton.text = ErrorMessages["No"]
        noButton.setOnClickListener { onNoClick(controller, it) }

        val topText = view.findViewById<TextView>(R.id.top_text)
        val ipLocation = controller.ipLocation ?: throw NullPointerException("ipLocationInfo is null")
        // LocationId.find can return null for an unknown resolvedId, which leaves the top text
        // without a title.
        topText.text = LocationId.find(ipLocation.resolvedId)?.title

        val bottomText = view.findViewById<TextView>(R.id.bottom_text)
        bottomText.text = ErrorMessages["Is this your location?"]

        return view
    }

    /**
     * Returning false leaves back presses to the controller, which treats back on this screen the
     * same as a No tap.
     */
    override val isBackHandled: Boolean
        get() {
            return false
        }

    companion object {
        private fun onOkClick(controller: LocationOnboardingController, view: View) {
            controller.onConfirmationOk()
        }

        private fun onNoClick(controller: LocationOnboardingController, view: View) {
            controller.onConfirmationNo()
        }
    }
}
