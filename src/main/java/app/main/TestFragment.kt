/*
 * Builds the test panel in code: a vertical LinearLayout with one button per entry of an ordered
 * title-to-action map, each button calling a TestController method. The controller comes from the
 * parent fragment, so the panel must sit inside MainFragment.
 */
package app.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.fragment.app.Fragment

/**
 * The main screen's test panel (TestController.toggle): a button for each of TestController's
 * test runs.
 */
class TestFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // requireParentFragment throws when this fragment is not nested, and the cast throws when
        // the parent is not MainFragment.
        val controller = (requireParentFragment() as MainFragment).testController
        val panel = LinearLayout(inflater.context)
        panel.orientation = LinearLayout.VERTICAL
        panel.setBackgroundColor(0xFFFFF8E1.toInt())
        // linkedMapOf keeps insertion order, so the buttons appear top to bottom in this order.
        val tests = linkedMapOf<String, () -> Unit>(
            "Tasks" to controller::runTests,
            "Location" to controller::runLocationTest,
            "Guide" to controller::openGuide,
            "App page" to controller::openAppPage,
            "Landscape link" to controller::openLandscapeLink,
            "Organizer scroll" to controller::openScrollTest
        )
        for ((title, test) in tests) {
            val button = Button(inflater.context)
            button.text = title
            button.setOnClickListener { test() }
            panel.addView(button)
        }
        return panel
    }
}
