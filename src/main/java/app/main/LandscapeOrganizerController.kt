/*
 * Keeps the landscape organizer fragment in landscape_organizer_container, and the categories list
 * nested inside it, in step with the main screen. openLandscapeOrganizer either updates the args
 * of an organizer that is already visible, or calls showLandscapeOrganizer, which reuses,
 * recreates or adds the fragment. bindViewModel routes the view model's result, remove and back
 * callbacks to this class. A result hides the organizer and removes it when the landscape changed;
 * before the app is ready, the result waits in lastResult. restoreOrganizer hides a visible
 * organizer and sets pendingRestore, and onStart shows it again.
 */
package app.main

import analytics.Analytics
import app.logging.AppLogger
import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import bundleutils.bundleToMap
import bundleutils.mapToBundle
import categoriesmodel.CategoriesViewModel
import app.core.DebugFlags
import app.tasks.Host
import landscapeargs.OrganizerArgs
import landscapecategories.LandscapeCategoriesFragment
import app.location.LocationManager
import app.debug.Log
import catalog.CategoryItem
import organizer.LandscapeOrganizerViewModel
import rs.core.event.createListener
import rs.core.log
import yo.app.R
import yo.host.ui.landscape.LandscapeOrganizerFragment
import yo.host.ui.landscape.LandscapeViewModelFactory
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ui.LandscapeOrganizerResult

/**
 * All lookups go through mainFragment.childFragmentManager, and requireHostActivity uses
 * requireActivity, which throws IllegalStateException when the fragment has no activity.
 */
class LandscapeOrganizerController(val mainFragment: MainFragment) {
    /**
     * restoreOrganizer sets this after hiding a visible organizer. showPendingOrganizer shows the
     * organizer and clears the flag, and hideCurrentFragment also clears it.
     */
    var pendingRestore = false
    /**
     * This is a result that arrived before mainFragment.isAppReady. applyPendingResult replays it,
     * applyResult clears it once the result is delivered, and a later early result overwrites it.
     */
    var lastResult: LandscapeOrganizerResult? = null
    /**
     * Stored only by an openLandscapeOrganizer call that gets past the already-open check, so a
     * call on a visible organizer keeps the earlier callback.
     */
    private var openCallback: ((LandscapeOrganizerResult) -> Unit)? = null
    private var isDestroyed = false

    /**
     * Number of attached instances of the landscape organizer.
     */
    private var attachCount = 0

    /**
     * The hide step runs first, so the organizer leaves the screen even when delivery is deferred.
     * Only modified or invalidated results remove the fragment; a plain close keeps the fragment
     * and its state for the next open.
     */
    private fun applyResult(result: LandscapeOrganizerResult) {
        hideCurrentFragment()
        if (result.isLandscapeModified || result.isInvalidated) {
            removeLandscapeOrganizer()
        }

        if (!mainFragment.isAppReady) {
            lastResult = result
            return
        }

        lastResult = null
        mainFragment.onAfterNativePopupClosed()
        // setNavigationBarContrastEnforced exists from API 29. showLandscapeOrganizer turns it on
        // when opening, and this turns it back off.
        if (Build.VERSION.SDK_INT >= 29) {
            requireHostActivity().window.setNavigationBarContrastEnforced(false)
        }
        openCallback?.invoke(result)
    }

    private fun hideCurrentFragment() {
        pendingRestore = false
        Host.getAnalytics().trackScreen(requireHostActivity(), null)
        val childFragmentManager = mainFragment.childFragmentManager
        val fragment = childFragmentManager.findFragmentById(R.id.landscape_organizer_container)
        // hide keeps the fragment in the manager, so findOrganizerFragment still finds it and a
        // later open reuses it. commitNow applies the hide before this method returns.
        if (fragment != null && fragment!!.isVisible) {
            // 8194 = TRANSIT_FRAGMENT_CLOSE
            childFragmentManager.beginTransaction().hide(fragment).setTransition(8194).commitNow()
        }
    }

    /**
     * The view model is scoped to the given fragment, so repeated calls get the same instance
     * while that fragment lives. The two callbacks are plain assignments that replace earlier
     * ones. The contains check stops categoryClickListener from being added twice when binding
     * repeats.
     */
    private fun bindViewModel(fragment: Fragment) {
        val model = ViewModelProvider(fragment, LandscapeViewModelFactory.get()).get(LandscapeOrganizerViewModel::class.java)
        model.resultCallback = this::onResultCallback
        model.removeCallback = this::onRemoveRequest
        if (!model.backListeners.contains(categoryClickListener)) {
            model.backListeners.add(categoryClickListener)
        }
    }

    private fun onResultCallback(result: LandscapeOrganizerResult) {
        applyResult(result)
    }

    private fun onRemoveRequest() {
        removeLandscapeOrganizer()
    }

    /**
     * checkNotNull throws IllegalStateException if the organizer reports a null args.
     */
    private fun onMoreClickCallback(args: OrganizerArgs?) {
        showCategories(checkNotNull(args))
    }

    /**
     * The organizer's menu stays hidden while the list is shown, and handleBackPress turns it back
     * on. The categories fragment sits in a container inside the organizer, so it belongs to the
     * organizer's childFragmentManager.
     */
    private fun showCategories(args: OrganizerArgs) {
        findOrganizerFragment()?.setMenuVisibility(false)
        val fragment = LandscapeCategoriesFragment()
        val arguments = mapToBundle(args.toMap())
        if (DebugFlags.verboseLogging) {
            // Logs only the UTF-8 byte size of the categoryItem string. The size falls back to
            // "[]" when the key is absent.
            log(LOG_TAG, "onMoreClick: parcel size=${args.getString("categoryItem", "[]").encodeToByteArray().size}")
        }
        fragment.arguments = arguments
        // commitNow makes the list findable before bindCategoriesViewModel looks it up.
        checkNotNull(findOrganizerFragment()).childFragmentManager
            .beginTransaction()
            .replace(R.id.landscape_categories_fragment, fragment)
            .commitNow()
        bindCategoriesViewModel()
    }

    /**
     * When an organizer is visible, only its view model's state is updated from bundle, with
     * Bundle.EMPTY when bundle is null, and nothing new is shown.
     */
    fun openLandscapeOrganizer(bundle: Bundle?, callback: ((LandscapeOrganizerResult) -> Unit)?) {
        Log.i(LOG_TAG,"openLandscapeOrganizer")
        val existingFragment = findOrganizerFragment()
        if (existingFragment != null && !existingFragment.isHidden) {
            existingFragment!!.setMenuVisibility(true)
            Log.w(LOG_TAG,"openLandscapeOrganizer: skipping. Already opened!")
            val model = ViewModelProvider(existingFragment, LandscapeViewModelFactory.get()).get(LandscapeOrganizerViewModel::class.java)
            val arguments = bundle ?: Bundle.EMPTY
            val args = OrganizerArgs(bundleToMap(arguments))
            model.updateArgs(LandscapeOrganizerViewModel.createState(args))
            return
        }
        this.openCallback = callback
        Analytics.logEvent("open_landscape_organizer", null)
        val locationManager: LocationManager = Host.getModel().locationManager
        // checkNotNull throws when no location is selected. bundle is added after
        // selectedLandscapeId, so a bundle that carries that key overrides the computed id.
        val selectedLandscapeId: String = YoModel.landscapeManager.findLandscapeIdForLocationId(checkNotNull(locationManager.selectedLocationId))
        val organizerArguments = Bundle()
        organizerArguments.putString("selectedLandscapeId", selectedLandscapeId)
        if (bundle != null) {
            organizerArguments.putAll(bundle)
        }
        log("openLandscapeOrganizer(), before native-window open")
        // This pairs with the onAfterNativePopupClosed calls in applyResult and handleBackPress.
        mainFragment.onBeforeNativeWindowOpen()
        showLandscapeOrganizer(organizerArguments)
    }

    /**
     * Reached through beforeOpenListener on the organizer's beforeOpenSignal; unbindViewModel
     * detaches it.
     */
    private fun onActivityOpening(event: Any?) {
        log("LandscapeOrganizerController.onBeforeActivityOpen()")
        mainFragment.onBeforeNativeWindowOpen()
    }

    /**
     * Reached through afterCloseListener on the organizer's afterCloseSignal; unbindViewModel
     * detaches it.
     */
    private fun onActivityClosed(event: Any?) {
        log("LandscapeOrganizerController.onAfterActivityClosed()")
        mainFragment.onAfterNativeActivityClosed()
    }

    /**
     * Reached from the categories list's openSignal. The organizer fragment must exist, or
     * checkNotNull throws.
     */
    private fun openItem(item: CategoryItem) {
        val organizerFragment = checkNotNull(findOrganizerFragment())
        val model = ViewModelProvider(organizerFragment, LandscapeViewModelFactory.get()).get(LandscapeOrganizerViewModel::class.java)
        model.selectCategory(item)
    }

    /**
     * There are three outcomes. An existing fragment that takes the new state is rebound and
     * shown. One that needs recreation is removed and rebuilt. With no fragment, a new one is
     * added unless attachCount already counts one.
     */
    private fun showLandscapeOrganizer(arguments: Bundle) {
        Log.i(LOG_TAG,"showLandscapeOrganizer")
        Host.getAnalytics().trackScreen(requireHostActivity(), "Landscape Organizer")
        val childFragmentManager = mainFragment.childFragmentManager
        var fragment = childFragmentManager.findFragmentById(R.id.landscape_organizer_container)
        if (fragment != null) {
            val args = OrganizerArgs(bundleToMap(arguments))
            val state = LandscapeOrganizerViewModel.createState(args)
            val organizerViewModel = ViewModelProvider(fragment!!, LandscapeViewModelFactory.get()).get(LandscapeOrganizerViewModel::class.java)
            // A true result means the existing fragment cannot take the new state, so it is
            // removed and a new one is built below.
            val isRecreationRequired = organizerViewModel.restoreFromState(state)
            if (isRecreationRequired && fragment != null) {
                removeLandscapeOrganizer()
                fragment = null
            }
        }

        if (Build.VERSION.SDK_INT >= 29) {
            mainFragment.requireActivity().window.setNavigationBarContrastEnforced(true)
        }
        if (fragment != null) {
            bindViewModel(fragment)
            updateOrganizer(arguments)
            return
        }
        // A count of 1 or more means an organizer was already added and not yet removed, so this
        // call adds nothing.
        val createFragment = attachCount >= 1
        if (createFragment) {
            return
        }
        // The count rises before the transaction, because commit runs later and findFragmentById
        // would not yet see the new fragment on a quick second call.
        attachCount++
        val organizerFragment = LandscapeOrganizerFragment()
        YoModel.ad.consentController
        // personalized ads are always disabled for the organizer
        arguments.putBoolean("enable_personalized_ads", false)
        organizerFragment.arguments = arguments
        // Binding waits until the fragment fires resultEvent. The view model is then scoped to
        // organizerFragment, not to the event's fragment argument.
        organizerFragment.resultEvent.subscribe(createListener { attached: Fragment ->
            onOrganizerAttached(organizerFragment, attached)
        })

        // attachCount is decremented through this moreClickEvent handler and reset when the organizer is removed.
        organizerFragment.moreClickEvent.add({ onOrganizerDetached(it) })
        // The field instances are used so that unbindViewModel can remove the same objects later.
        organizerFragment.beforeOpenSignal.add(beforeOpenListener)
        organizerFragment.afterCloseSignal.add(afterCloseListener)
        // 4097 = TRANSIT_FRAGMENT_OPEN
        childFragmentManager.beginTransaction().setTransition(4097)
            .add(R.id.landscape_organizer_container, organizerFragment!!).commit()
    }

    private fun onOrganizerAttached(organizerFragment: LandscapeOrganizerFragment, it: Fragment) {
        bindViewModel(organizerFragment)
    }

    /**
     * Example: one attached organizer has a count of 1, which drops to 0 with no report. A count
     * of 2 drops to 1, which throws under strictMode and otherwise logs the count. After
     * removeLandscapeOrganizer resets the count to 0, the count here drops to -1, which throws
     * only under strictMode.
     */
    private fun onOrganizerDetached(it: Fragment) {
        attachCount--
        if (attachCount != 0 && DebugFlags.strictMode) {
            throw IllegalStateException("Check failed.")
        }
        if (attachCount > 0) {
            AppLogger.setInt("fragmentCounter", attachCount)
            AppLogger.logError(IllegalStateException("More than one fragment attached to the model"))
        }
    }

    /*
     * MainFragment's names for the calls below.
     */
    fun onAppReady() = applyPendingResult()

    fun onStart() = showPendingOrganizer()

    /**
     * A landscape update removes the organizer outright, so the next open builds a new fragment.
     */
    fun onLandscapeUpdated() = removeLandscapeOrganizer()

    fun restore() = restoreOrganizer()

    fun dispose() = onDestroyView()

    fun handleBackPressed(): Boolean = handleBackPress()

    /**
     * Returns true when back was consumed. A shown categories list is removed first; otherwise the
     * organizer's own onBackPressed gets a turn. Failing both, the popup close is reported, the
     * organizer is hidden and false is returned. No organizer, or a hidden one, also gives false.
     */
    fun handleBackPress(): Boolean {
        val organizerFragment = findOrganizerFragment() ?: return false
        val fragment = organizerFragment!!.isVisible
        if (!fragment) return false
        val categoriesFragment = findCategoriesFragment()
        if (categoriesFragment != null) {
            findOrganizerFragment()?.setMenuVisibility(true)
            organizerFragment.childFragmentManager
                .beginTransaction()
                .remove(categoriesFragment)
                .commitNow()
            return true
        } else if (organizerFragment.onBackPressed()) return true
        mainFragment.onAfterNativePopupClosed()
        hideCurrentFragment()
        return false
    }

    /**
     * Does nothing when there is no organizer. An empty Bundle, as from showPendingOrganizer,
     * gives args with no keys. show is committed with commit, so it takes effect later.
     */
    private fun updateOrganizer(arguments: Bundle) {
        val organizerFragment = findOrganizerFragment()
        if (organizerFragment == null) return
        val organizerViewModel = ViewModelProvider(organizerFragment, LandscapeViewModelFactory.get()).get(LandscapeOrganizerViewModel::class.java)
        val args = OrganizerArgs(bundleToMap(arguments))
        organizerViewModel.applyArgs(LandscapeOrganizerViewModel.createState(args))
        if (findCategoriesFragment() != null) {
            bindCategoriesViewModel()
        }
        mainFragment.childFragmentManager
            .beginTransaction()
            .show(organizerFragment)
            .commit()
    }

    /**
     * Forwards categories-list events to the organizer view model. The add-based signals drop the
     * listeners of an earlier run first, so each event is forwarded once.
     */
    private fun bindCategoriesViewModel() {
        val categoriesFragment = findCategoriesFragment() ?: return
        // The categories model uses the default factory and the categories fragment's scope, while
        // the organizer model uses LandscapeViewModelFactory.
        val viewModel = ViewModelProvider(categoriesFragment).get(CategoriesViewModel::class.java)
        val organizer = ViewModelProvider(checkNotNull(findOrganizerFragment()), LandscapeViewModelFactory.get()).get(LandscapeOrganizerViewModel::class.java)
        // openSignal and searchSignal are set rather than added, so they are not cleared here.
        viewModel.itemsSignal.removeAll()
        viewModel.selectSignal.removeAll()
        viewModel.clickSignal.removeAll()
        viewModel.itemsSignal.add{ organizer.updateItems(it) }
        viewModel.selectSignal.add{organizer.selectItem(it)}
        viewModel.openSignal.setListener(createListener { item: CategoryItem -> openItem(item) })
        viewModel.searchSignal.setCallback { organizer.applySearchText(it) }
        viewModel.clickSignal.add { organizer.clickItem(it) }
    }

    /**
     * Listeners are detached while the fragment can still be found. commitNowAllowingStateLoss
     * runs even after the state was saved. attachCount goes back to 0 so the next
     * showLandscapeOrganizer may add a fragment.
     */
    fun removeLandscapeOrganizer() {
        Log.w(LOG_TAG,"removeLandscapeOrganizer")

        if (findOrganizerFragment() == null) {
            return
        }
        unbindViewModel()
        val transaction = mainFragment.childFragmentManager.beginTransaction()
        transaction.remove(checkNotNull(findOrganizerFragment())).commitNowAllowingStateLoss()
        attachCount = 0
    }

    /**
     * Detaches the hooks but leaves the fragment in place, so restoreOrganizer can rebind it.
     */
    fun onDestroyView() {
        Log.i(LOG_TAG, "onDestroyView")
        isDestroyed = true
        unbindViewModel()
    }

    fun showPendingOrganizer() {
        if (pendingRestore) {
            // Shown again, it is a child window of this screen, as when it was first opened.
            mainFragment.onBeforeNativeWindowOpen()
            updateOrganizer(Bundle())
            pendingRestore = false
        }
    }

    /**
     * If the app is still not ready, applyResult stores the result again instead of delivering it.
     */
    fun applyPendingResult() {
        val result = lastResult
        if (result != null) {
            applyResult(result)
        }
    }

    /**
     * Only the back listeners and the open and close hooks are dropped; resultCallback and
     * removeCallback still point to this controller.
     */
    private fun unbindViewModel() {
        val fragment = findOrganizerFragment() ?: return
        val model = ViewModelProvider(fragment!!, LandscapeViewModelFactory.get()).get(LandscapeOrganizerViewModel::class.java)
        model.backListeners.clear()
        fragment.beforeOpenSignal.remove(beforeOpenListener)
        fragment.afterCloseSignal.remove(afterCloseListener)
    }

    /**
     * Rebinding comes first, so results from the restored fragment reach this controller. A
     * visible organizer is hidden at once and reappears only through showPendingOrganizer.
     */
    fun restoreOrganizer() {
        val fragment: LandscapeOrganizerFragment? = findOrganizerFragment()
        if (fragment != null) {
            bindViewModel(fragment)
            if (!fragment.isHidden) {
                if (DebugFlags.showDebugToasts) {
                    Toast.makeText(requireHostActivity(), "Landscape organizer restored and visible", Toast.LENGTH_LONG).show()
                }
                mainFragment.childFragmentManager.beginTransaction().hide(fragment).commitNow()
                pendingRestore = true
            }
        }

        if (findCategoriesFragment() != null) {
            bindCategoriesViewModel()
        }
    }

    private fun findCategoriesFragment(): LandscapeCategoriesFragment? {
        val parent = findOrganizerFragment() ?: return null
        // Returns null when there is no organizer or no list. The cast throws ClassCastException
        // if another fragment type sits in that container.
        return parent.childFragmentManager.findFragmentById(R.id.landscape_categories_fragment) as LandscapeCategoriesFragment?
    }

    /**
     * These are kept as fields so that contains and remove see the same instances that were added.
     */
    private val categoryClickListener: (OrganizerArgs?)->Unit = {onMoreClickCallback(it)}
    private val beforeOpenListener: (Any?)->Unit = { onActivityOpening(it) }
    private val afterCloseListener: (Any?)->Unit = { onActivityClosed(it) }

    private fun findOrganizerFragment(): LandscapeOrganizerFragment? {
        val fragment = mainFragment.childFragmentManager.findFragmentById(R.id.landscape_organizer_container)
        return fragment as LandscapeOrganizerFragment?
    }

    private fun requireHostActivity(): Activity {
        val activity = mainFragment.requireActivity()
        return activity
    }

    companion object {
        private const val LOG_TAG = "LandscapeOrganizerController"
    }
}
