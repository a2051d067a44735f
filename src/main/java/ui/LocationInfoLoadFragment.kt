/*
 * Shows a leanback screen while the details of one location are loaded, then reports completion
 * through eventBus and removes itself. onCreate adds a spinner child fragment, and onStart starts
 * a LocationInfoLoadTask for locationId. The finish signal routes to handleResult, which removes
 * the spinner and then drops a cancelled task, shows a retry screen on error, or finishes. onStop
 * forces finish if no result has ended the screen yet.
 */
package ui

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.leanback.app.ErrorSupportFragment
import app.core.DebugFlags
import app.location.LocationInfo
import app.location.LocationInfoLoadTask
import app.location.ServerLocationInfoRequest
import app.locale.ErrorMessages
import rs.core.event.EventListener
import rs.core.event.Signal
import rs.core.formatStackTrace
import rs.core.task.TaskEvent
import yo.app.R

class LocationInfoLoadFragment : ErrorSupportFragment() {
    /**
     * Dispatched once, by finish, when loading ends or is abandoned.
     */
    @JvmField
    var eventBus = Signal()

    /**
     * Required
     */
    @JvmField
    var locationId: String? = null

    /**
     * Required
     */
    @JvmField
    var title: String? = null

    /**
     * Handle, available when finished
     */
    @JvmField
    var locationInfo: LocationInfo? = null
    private var infoLoadTask: LocationInfoLoadTask? = null
    private var finished = false
    private val loadListener: EventListener<Any> =
        rs.core.event.EventListener { e: Any -> handleResult(e as TaskEvent) }
    private lateinit var spinnerFragment: SpinnerFragment

    /**
     * The spinner is removed and locationInfo is read on every result, including cancelled and
     * failed ones. On error the listener stays attached, so the result of a retry comes back here.
     */
    private fun handleResult(event: TaskEvent) {
        val fm = requireActivity().getSupportFragmentManager()
        val t = fm.beginTransaction()
        t.remove(spinnerFragment).commitAllowingStateLoss()
        val task = checkNotNull(infoLoadTask)
        locationInfo = task.locationInfo
        if (task.isCancelled) {
            task.onFinishSignal.remove(loadListener)
            infoLoadTask = null
            return
        }
        val error = task.error
        if (error != null) {
            event.consume()
            showError(event.retryCallback(), error)
            return
        }
        task.onFinishSignal.remove(loadListener)
        infoLoadTask = null
        finish()
    }

    /**
     * The flag is set first so that onStop does not finish a second time. Popping the back stack
     * after state is saved would throw, so it is only done while state is not saved.
     */
    private fun finish() {
        finished = true
        val task = infoLoadTask
        if (task != null && task.isRunning) {
            task.cancel()
        }
        eventBus.dispatch()
        val fragmentManager = requireActivity().getSupportFragmentManager()
        val transaction = fragmentManager.beginTransaction()
        transaction.remove(this@LocationInfoLoadFragment).commitAllowingStateLoss()
        if (!fragmentManager.isStateSaved) {
            fragmentManager.popBackStack()
        }
    }

    /**
     * For a title of "Paris", this gives "Paris - Loading..." with the translated word.
     */
    private fun loadingTitle(): String {
        return title + " - " + ErrorMessages.translate("Loading") + "..."
    }

    private fun showError(eventType: TaskEvent.RetryCallback?, exception: Exception?) {
        setTitle(title)
        setImageDrawable(resources.getDrawable(androidx.leanback.R.drawable.lb_ic_sad_cloud, null))
        setMessage(ErrorMessages.translate("Network error"))
        setDefaultBackground(true)
        setButtonText(ErrorMessages.translate("Retry"))
        // Retrying switches the title back to the loading text before asking the task to run
        // again.
        setButtonClickListener { view: View? ->
            setTitle(loadingTitle())
            eventType?.retry(true, true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(loadingTitle())
        spinnerFragment = SpinnerFragment()
        val t = requireActivity().getSupportFragmentManager().beginTransaction()
        t.add(R.id.search_fragment, spinnerFragment).commit()
    }

    /**
     * A task left over from an earlier start is treated as an error. A missing locationId throws
     * in debug builds; otherwise it is logged, the spinner is removed and the screen finishes at
     * once.
     */
    override fun onStart() {
        super.onStart()
        val task = infoLoadTask
        if (task != null) {
            throw RuntimeException("infoLoadTask is not null")
        }

        if (locationId == null) {
            if (DebugFlags.isDebug) {
                throw RuntimeException("locationId is null, unexpected")
            }
            DebugFlags.logError("LocationInfoLoadFragment.doStart(), locationId=null", formatStackTrace())
            requireActivity().getSupportFragmentManager().beginTransaction()
                .remove(spinnerFragment).commit()
            finish()
            return
        }
        val request = ServerLocationInfoRequest(locationId!!)
        request.clientItem = "LocationInfoLoadFragment"
        val newTask = LocationInfoLoadTask(request)
        newTask.onFinishSignal.add(
            loadListener
        )
        infoLoadTask = newTask
        newTask.start()
    }

    /**
     * Leaving the screen before a result arrives still cancels the task and fires eventBus.
     */
    override fun onStop() {
        super.onStop()
        if (!finished) {
            finish()
        }
    }

    /**
     * A progress bar sized from dimens and centered, but only when its container is a FrameLayout.
     */
    class SpinnerFragment : Fragment() {
        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View {
            val containerViewGroup = checkNotNull(container)
            val spinnerView = ProgressBar(containerViewGroup.getContext())
            if (containerViewGroup is FrameLayout) {
                val r = getResources()
                val spinnerWidth = r.getDimensionPixelSize(R.dimen.spinner_width)
                val spinnerHeight = r.getDimensionPixelSize(R.dimen.spinner_height)
                spinnerView.layoutParams = FrameLayout.LayoutParams(
                    spinnerWidth,
                    spinnerHeight,
                    Gravity.CENTER
                )
            }
            return spinnerView
        }
    }

    companion object
}
