/*
 * Runs a landscape editing session for one app window: either a single edit page for an existing
 * landscape or a wizard that goes from a photo pick page through sky cutout, an optional sky edge
 * page, and a pan page. Every page change goes through the page setter. It unhooks and cancels the
 * old page, subscribes to the new page's onFinish, and starts the new page either at once or after
 * the window resumes. State changes and callbacks run on the main thread, while bottom-bar UI
 * setup, teardown and window mode changes are posted to the GL thread controller. Saves and
 * deletions are queued and run one at a time by checkNextDiskOperation. A session begins with
 * editPage or startWizard and ends in finish, which calls the stored callback.
 */
package yo.lib.mp.window.edit

import app.preload.AppWindow
import app.preload.mode
import app.preload.paused
import app.PhotoSources
import math.Vector2
import app.landscape.hud.LandscapeHudView
import image.ImageFile
import image.MaskImage
import landscape.LandscapeContent
import landscape.LandscapeView
import layout.Layout as ContainerLayout
import layout.PaddedLayout
import app.logging.AppLogger
import photo.PhotoLandscapeContent
import photo.PhotoLandscapeView
import rs.core.RsError
import rs.core.event.Signal
import rs.core.p
import rs.core.severe
import rs.core.task.Task2 as Task
import rs.core.task.WaitScreenTask
import rs.core.thread.ThreadController
import rs.lib.mp.pixi.Size
import rs.lib.mp.ui.ButtonBox
import app.core.AppContext
import app.locale.ErrorMessages
import rs.lib.mp.ui.UiButton
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.GeoLandscapeBinding
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.SaveLandscapeToFolderTask

class EditLandscapeController(val win: AppWindow) {
    /**
     * Set by outside code; editPage and startWizard refuse to start while it is non-null, and
     * finish cancels and clears it.
     */
    @get:JvmName("waitScreenManualTaskValue") @set:JvmName("waitScreenManualTaskValue")
    var waitScreenManualTask: WaitScreenTask? = null

    /**
     * Explicit accessor pair over the property; the JvmName renames above keep these signatures
     * from clashing with the generated accessors.
     */
    fun getWaitScreenManualTask(): WaitScreenTask? = waitScreenManualTask

    fun setWaitScreenManualTask(value: WaitScreenTask?) {
        waitScreenManualTask = value
    }

    /**
     * FIFO queue of deletion tasks fed by discardCurrentLandscape and drained by
     * checkNextDiskOperation, which runs any pending save first.
     */
    private val deleteTasks = ArrayList<Task>()


    /**
     * Read through the window on every access, so it follows whatever screen the window currently
     * holds.
     */
    val screen: LandscapeHudView
        get() = win.glView.screen

    private val landscape: LandscapeContent
        get() = screen.landscape

    private val glThreadController: ThreadController
        get() = win.glThreadController

    /**
     * Created on first use; the minimum width is 120 scaled by display density, for example 240 at
     * a density scale of 2.
     */
    private val nextButton: UiButton by lazy {
        UiButton().apply {
            setName("action-button")
            init()
            setMinWidth(win.glView.stage.uiManager.densityScale * 120f)
        }
    }

    /**
     * Used to show messages
     */
    val messageLabel: UiButton by lazy {
        UiButton().apply {
            setName("message-label")
            init()
        }
    }

    /**
     * Each page is created once and reused, so moving back and forth keeps the same instance and
     * nextWizardPage can match the current page against these fields.
     */
    val horizonPage: HorizonPage by lazy {
        HorizonPage()
    }

    val skyCutoutPage: NativeSkyCutoutPage by lazy {
        NativeSkyCutoutPage()
    }

    val skyEdgePage: SkyEdgePage by lazy {
        SkyEdgePage()
    }

    val panPage: PanPage by lazy {
        PanPage()
    }

    val previewPage: PreviewPage by lazy {
        PreviewPage()
    }

    /**
     * Created in start's GL post and detached in finish's GL post, so teardown assumes that
     * start's post has already run.
     */
    lateinit var hContainer: ButtonBox
    /**
     * Set by editPage or startWizard, invoked once by finish with isComplete and the error, then
     * cleared.
     */
    private var callback: ((Boolean, RsError?) -> Unit)? = null
    /**
     * Saved in start before the bottom container gets its padded layout, and restored in finish.
     */
    private lateinit var oldBottomContainerLayout: ContainerLayout
    lateinit var firstPage: Page
    /**
     * Only done sets this, so the callback gets true only when the last page was passed, and false
     * on back-out or error.
     */
    private var isComplete = false
    /**
     * True from editPage or startWizard until finish; onBackAction and the open-landscape
     * listeners do nothing while it is false.
     */
    @get:JvmName("openValue")
    var isOpen: Boolean = false

    fun isOpen(): Boolean = isOpen

    /**
     * Guards start against a second start and decides whether the page setter starts a newly
     * assigned page right away.
     */
    private var isRunning: Boolean = false
    /**
     * Photo source the wizard was started with.
     */
    var imageSource: PhotoSources.ImageSource? = null
    /**
     * When false, nextWizardPage is always null, so Next finishes after the single edit page.
     */
    var isWizardMode: Boolean = false
    @get:JvmName("photoJpgValue") @set:JvmName("photoJpgValue")
    var photoJpg: ImageFile? = null

    fun getPhotoJpg(): ImageFile? = photoJpg

    fun setPhotoJpg(value: ImageFile?) {
        photoJpg = value
    }

    /**
     * Sky mask image; when present the wizard goes on to the sky edge page.
     */
    @get:JvmName("maskPngValue") @set:JvmName("maskPngValue")
    var maskPng: ImageFile? = null

    fun getMaskPng(): ImageFile? = maskPng

    fun setMaskPng(value: ImageFile?) {
        maskPng = value
    }

    var page: Page? = null
        set(value) {
            AppContext.mainThreadController.checkThread()
            val pendingPage = this.pendingPage
            // Assignment is rejected while a page waits for the window to resume, because that
            // page would otherwise start later on top of the new one.
            check(pendingPage == null) { "pendingPage is not null, value=$pendingPage" }
            // Assigning the current page again is a no-op, so it is not cancelled and restarted.
            if (field == value) return
            // The listener is removed before cancelling so the old page's cancellation cannot
            // reach onPageFinish and advance the flow.
            field?.onFinish?.remove(::onPageFinish)
            val oldPage = field
            if (oldPage != null && oldPage.isRunning) {
                oldPage.cancel()
            }
            field = value
            value?.onFinish?.add(::onPageFinish)
            value?.setHost(this)
            // Before start sets isRunning, assignment only records the page; start then launches
            // it directly.
            if (isRunning && value != null) {
                startPageWhenResumed(value)
            }
        }

    /**
     * Dispatched after each page starts, since glTitle, showTitle and showUpButton all derive from
     * the current page.
     */
    val onTitleChange = Signal()


    @get:JvmName("landscapeIdValue") @set:JvmName("landscapeIdValue")
    var landscapeId: String? = null

    fun getLandscapeId(): String? = landscapeId

    fun setLandscapeId(value: String?) {
        landscapeId = value
    }

    /**
     * Id of the landscape the window was told to show; discardCurrentLandscape deletes by this id
     * and clears it, so a second discard does nothing.
     */
    var openedLandscapeId: String? = null
        private set

    /**
     * Pages left through Next, popped by onBackAction; start clears it.
     */
    private val wizardPageStack = ArrayList<Page>()
    /**
     * Set by startPageWhenResumed, consumed by onResume, dropped by dispose.
     */
    private var pendingPage: Page? = null

    /**
     * At most one queued save; requestPendingSaveTask returns it again, so repeated requests
     * before it starts merge into one task.
     */
    private var pendingSaveTask: SaveLandscapeToFolderTask? = null
    /**
     * The save or delete now running; while non-null, checkNextDiskOperation starts nothing else.
     */
    private var currentDiskTask: Task? = null
    /**
     * Page to return to after a detour opened by pushPage; Next or Back switches back to it. Only
     * one level is kept.
     */
    private var popPage: Page? = null
    /**
     * Name of the last delete task started, compared with save ids so that a save after a delete
     * is logged as severe.
     */
    private var lastDeletedLandscapeId: String? = null
    /**
     * Null unless the current page is a GlPage.
     */
    val glTitle: String?
        get() {
            val glPage = page as? GlPage
            return glPage?.title
        }

    /**
     * Both flags default to true when no page is set.
     */
    val showTitle: Boolean
        get() = page?.showTitle ?: true

    val showUpButton: Boolean
        get() = page?.showUpButton ?: true

    /**
     * Set first in dispose; every posted block checks it so work queued earlier does nothing
     * afterwards.
     */
    var isDisposing: Boolean = false


    /**
     * Registered on screen.onAfterLayout by start. The page is captured now and forwarded on the
     * GL thread only if it is still GL-running, so a layout that arrives after the page stopped is
     * dropped.
     */
    internal fun onAfterScreenLayout(value: Any?) {
        val page = this.page
        if (page !is GlPage) return
        glThreadController.post {
            if (isDisposing) return@post
            if (page.isGlRunning) {
                page.onAfterScreenLayout()
            }
        }
    }

    /**
     * Resume listener added by startPageWhenResumed; it removes itself so it fires once. It clears
     * pendingPage before starting, so later page assignments pass the setter's check.
     */
    internal fun onResume() {
        p("EditLandscapeController.onResume()")
        win.resumeSignal.remove(::onResume)
        check(!win.paused)
        val page = checkNotNull(pendingPage)
        pendingPage = null
        startPage(page)
    }

    /**
     * Reposts to the main thread, where onNextOrFinishAction must run; the button argument is
     * unused.
     */
    internal fun onNextButtonAction(button: UiButton?) {
        AppContext.mainThreadController.post {
            if (isDisposing) return@post
            onNextOrFinishAction()
        }
    }

    /**
     * User clicked on the next or finish button
     */
    private fun onNextOrFinishAction() {
        // Precedence: a pushed detour returns first, then the wizard's next page, otherwise done.
        // Example: in wizard mode on skyEdgePage the next page is panPage; on panPage it is null,
        // so done binds the landscape and finishes.
        AppContext.mainThreadController.checkThread()
        p("onNextOrFinishAction(), page=" + page)
        p("AuthorLandscape.Wizard", "onNextOrFinishAction: " + page)
        val popPage = this.popPage
        if (popPage != null) {
            this.popPage = null
            page = popPage
            return
        }
        val nextPage = nextWizardPage
        p("nextPage=$nextPage")
        p("AuthorLandscape.Wizard", "next page $nextPage")
        if (nextPage == null) {
            done()
            return
        }
        openWizardNextPage(nextPage)
    }

    /**
     * A page that finishes with an error ends the whole session with that error; a clean finish
     * acts like pressing Next.
     */
    internal fun onPageFinish(error: RsError?) {
        if (error != null) {
            finish(error)
            return
        }
        onNextOrFinishAction()
    }

    private val nextWizardPage: Page?
        /**
         * Returns null if done
         */
            get() {
                // Mapping: firstPage to skyCutoutPage; skyCutoutPage to skyEdgePage when maskPng
                // is set, else panPage; horizonPage to skyEdgePage; skyEdgePage to panPage. Any
                // other page, panPage included, gives null.
                var result: Page? = null
                if (!isWizardMode) return null
                if (page == firstPage) {
                    result = skyCutoutPage
                } else if (page == skyCutoutPage) {
                    result = if (maskPng != null) {
                        skyEdgePage
                    } else {
                        panPage
                    }
                } else if (page == horizonPage) {
                    result = skyEdgePage
                } else if (page == skyEdgePage) {
                    result = panPage
                }
                return result
            }

    /**
     * If no horizon defined, detects it and sets view manifest horizon accordingly.
     */
    private fun glAutoHorizonAndPan() {
        // Reads the view's sizes and the mask here and defers all manifest writes to a main-thread
        // post. -1 means no horizon, both stored and detected.
        val info = checkNotNull(landscape.info)
        val manifest = info.manifest
        val viewManifest = info.defaultView.manifest
        val index: Int = landscape.orientation
        val panInfo = manifest.getOrientationInfo(index)
        var newPanInfo: LandscapeManifest.OrientationInfo? = null
        var autoDetectedHorizonLevel = -1
        p("viewManifest.horizonLevel=${viewManifest.horizonLevel}")
        if (viewManifest.horizonLevel == -1) {
            autoDetectedHorizonLevel = glDetectHorizonLevel()
            p("autoHorizonLevel=$autoDetectedHorizonLevel")
        }
        // A pan is proposed only when this orientation has no stored pan info.
        if (panInfo == null) {
            val xPanLength = landscape.view.photoScale
            val scaleX = screen.width.toFloat() / landscape.view.contentWidth
            var horizonLevel = if (viewManifest.horizonLevel != -1) viewManifest.horizonLevel else autoDetectedHorizonLevel
            if (horizonLevel != -1) {
                // scaleX fits the content width to the screen. Example: screen 1000x2000, content
                // 500x1200, photoScale 1, horizon 100 gives scaleX 2 and yPan 2000-2400+200 =
                // -200, so a pan is added. With content height 800 and horizon 300, yPan is 1000
                // and the ratio is 0.5, so nothing is added.
                val yPan = screen.height - landscape.view.contentHeight * scaleX + horizonLevel * xPanLength * scaleX
                if (yPan < 0 || yPan / screen.height < 0.2) {
                    // New pan info covers the full content size, with its pivot at the left edge
                    // and at half the content height.
                    val builder = LandscapeManifest.OrientationInfo()
                    builder.undisclosedSize = Size(landscape.view.contentWidth, landscape.view.contentHeight)
                    builder.pivot = Vector2(0f, landscape.view.contentHeight * .5f)
                    newPanInfo = builder
                }
            }
        }
        // Each change goes inside modifySealed on its manifest; one manifest delta is requested
        // and applied only if something changed.
        AppContext.mainThreadController.post {
            var wasModified = false
            if (autoDetectedHorizonLevel != -1) {
                viewManifest.modifySealed {
                    viewManifest.horizonLevel = autoDetectedHorizonLevel
                    p("horizonLevel modified, new value=${viewManifest.horizonLevel}")
                }
                wasModified = true
            }
            if (newPanInfo != null) {
                manifest.modifySealed {
                    manifest.setOrientationInfo(index, newPanInfo)
                }
                wasModified = true
            }
            p("wasModified=$wasModified")
            if (wasModified) {
                p("updating horizon")
                val delta = info
                delta.requestDelta().manifest = true;
                delta.apply()
            }
        }
    }

    /**
     * Returns -1 if unknown
     */
    private fun glDetectHorizonLevel(): Int {
        // Returns -1 when the view is not a PhotoLandscapeView or has no mask or pixels.
        var result = -1
        val photoView = landscape.view as? PhotoLandscapeView ?: return result
        val maskImage: MaskImage? = photoView.mask
        if (maskImage == null) {
            return result
        }
        val imageMask = maskImage.pixels ?: return result
        var x = 0
        val width: Int = maskImage.width
        val height: Int = maskImage.height
        var y = 0
        p("glDetectHorizonLevel(), mask=${photoView.mask}, view=$photoView, width=$width, height=$height")
        var iterationCount = 0
        // Samples columns spaced width / 10 apart, for example columns 0, 100, … 900 for width
        // 1000.
        val xStep = width / 10
        while (x < width) {
            // Each column is scanned upward from 6 rows above the bottom to the first 0xFF mask
            // byte. The lower bound y+1 rises with each hit, so the result ends as the largest
            // such row among the columns. Example: first hits at rows 400, 350 and 420 give 400,
            // then no change, then 420.
            for (yLoop in (height - 6) downTo y + 1) {
                iterationCount++
                val index = yLoop * width + x
                if (index < 0) error("index < 0 unexpectedly, index=$index")
                val byte = imageMask[index]
                if (byte == 0xFF.toByte()) {
                    p("result, y=$yLoop")
                    y = yLoop
                    result = y
                    break
                }
                if (result != 0) {
                    if (result == yLoop) {
                        p("break because of y match, y=$yLoop")
                        break
                    }
                }
            }
            x += xStep
            p("x=$x")
        }
        p("iterations count=$iterationCount")
        // The iteration cap is 12 times the height, for example 12000 for height 1000; the
        // dimensions are logged before throwing.
        val allowedMaxIterationCount = height * 12
        if (iterationCount > allowedMaxIterationCount) {
            AppLogger.putInt("width", width)
            AppLogger.putInt("height", height)
            throw IllegalStateException("Too many iterations > $allowedMaxIterationCount")
        }
        return result
    }

    /**
     * The current page goes onto the back stack before switching, so onBackAction can return to
     * it.
     */
    private fun openWizardNextPage(nextPage: Page) {
        val currentPage = page
        if (currentPage != null) {
            wizardPageStack.add(currentPage)
        }
        page = nextPage
    }

    /**
     * Marks disposing first so queued posts do nothing. It drops any page waiting for resume, then
     * finishes a running session, which still invokes the callback.
     */
    fun dispose() {
        p("EditLandscapeController.dispose()")
        isDisposing = true
        if (pendingPage != null) {
            pendingPage = null
            p("dispose(), onResume listener removed")
            win.resumeSignal.remove(::onResume)
        }
        AppContext.mainThreadController.checkThread()
        // pendingPage was cleared above, which finish needs because its page = null assignment
        // fails while a page is pending.
        if (isRunning) finish()
    }

    /**
     * Starts editing page for a given landscape.
     */
    fun editPage(page: Page, landscapeId: String? = null, callback: (Boolean, RsError?) -> Unit) {
        // With an id, the landscape is opened first and the page is set and started only in the
        // open callback. Without one, the selected landscape id is used.
        AppContext.mainThreadController.checkThread()
        if (waitScreenManualTask != null) error("Check failed.")
        this.callback = callback
        isOpen = true
        // The window mode switch is posted to the GL thread.
        glThreadController.post {
            win.mode = AppWindow.WindowMode.EDIT_LANDSCAPE
        }
        isWizardMode = false
        isComplete = false
        if (landscapeId != null) {
            this.landscapeId = landscapeId
            this.openLandscape { editLandscapeError: RsError?
                ->
                this.page = page
                start()
            }
        } else {
            this.landscapeId = YoModel.landscapeManager.selectedLandscapeId
            // The parameter is null on this branch, so openedLandscapeId is cleared and
            // discardCurrentLandscape will not delete the selected landscape.
            openedLandscapeId = landscapeId
            this.page = page
            start()
        }
    }

    fun finish(error: RsError? = null) {
        // State is reset and the callback runs on the main thread before the GL-side UI teardown
        // is posted.
        AppContext.mainThreadController.checkThread()
        if (!isRunning) throw Error("Already running")
        isOpen = false
        isRunning = false
        isWizardMode = false
        popPage = null
        // Runs the setter, which detaches onFinish and cancels a running page.
        this.page = null
        maskPng = null
        callback?.invoke(isComplete, error)
        callback = null
        if (waitScreenManualTask != null) {
            waitScreenManualTask!!.cancel()
            waitScreenManualTask = null
        }
        // Mirrors start: removes the listeners and bottom-bar children, restores the saved layout,
        // returns the scene moment to live, and resets the camera pan.
        glThreadController.post {
            if (isDisposing) return@post
            val bottomContainer = screen.bottomContainer
            screen.onAfterLayout.remove(::onAfterScreenLayout)
            nextButton.onAction.remove(::onNextButtonAction)
            bottomContainer.removeChild(hContainer)
            bottomContainer.removeChild(messageLabel)
            bottomContainer.layout = oldBottomContainerLayout
            win.sceneState.moment.goLive()
            win.mode = AppWindow.WindowMode.REGULAR
            val view = win.glView.sceneView
            view.camera.setPan(view.camera.defaultPan)
        }
    }

    /**
     * Creates one save task for the current id on demand; a save of the id last deleted is logged
     * as severe but still created.
     */
    fun requestPendingSaveTask(): SaveLandscapeToFolderTask {
        AppContext.mainThreadController.checkThread()
        var result = pendingSaveTask
        if (result == null) {
            if (requireLandscapeId() == lastDeletedLandscapeId) {
                severe("save after delete, lastDeletedLandscapeId=" + lastDeletedLandscapeId)
            }
            result = SaveLandscapeToFolderTask(YoModel.landscapeManager.diskRepo, requireLandscapeId())
            pendingSaveTask = result
        }
        return result
    }

    /**
     * Queues a save and starts it if no disk task is running.
     */
    fun requestSave() {
        requestPendingSaveTask()
        checkNextDiskOperation()
    }

    /**
     * Throws IllegalStateException when no id is set.
     */
    fun requireLandscapeId(): String {
        return checkNotNull(landscapeId)
    }

    /**
     * Returns false only when no session is open. Order: return from a pushPage detour, then pop
     * the back stack, otherwise finish.
     */
    fun onBackAction(): Boolean {
        p("AuthorLandscape.Wizard", "onBackAction")
        AppContext.mainThreadController.checkThread()
        if (!isOpen) return false
        val popPage = this.popPage
        if (popPage != null) {
            this.popPage = null
            this.page = popPage
            return true
        }
        if (wizardPageStack.size > 0) {
            val prevPage = wizardPageStack.removeLast()
            // Crossing the sky cutout page in either direction deletes the opened landscape. A
            // picked image ends the session; other sources restart at firstPage with an empty
            // stack.
            if (page == skyCutoutPage || prevPage == skyCutoutPage) {
                // Going back from or to the sky cutout page discards the landscape
                if (imageSource is PhotoSources.ImageSource.Picked) {
                    finish()
                } else {
                    wizardPageStack.clear()
                    this.page = firstPage
                }
                discardCurrentLandscape()
                return true
            }
            p("onBackAction(), prevPage=$prevPage")
            this.page = prevPage
            return true
        }
        finish()
        return true
    }

    /**
     * Queues deletion of openedLandscapeId, kicks the disk queue, clears the id and refreshes the
     * window; it does nothing when no id is open.
     */
    private fun discardCurrentLandscape() {
        val repo = YoModel.landscapeManager.diskRepo
        val id = openedLandscapeId
        if (id != null) {
            p("AuthorLandscape.Wizard", "deleting:  landscape $landscapeId")
            val deleteTask = repo.deleteLandscape(id)
            deleteTasks.add(deleteTask)
            checkNextDiskOperation()
            openedLandscapeId = null
            win.refreshLandscape(true)
        }
    }

    fun openLandscape(callback: (RsError?) -> Unit) {
        // Marks landscapeId as opened and has the window refresh. On the GL thread it then waits
        // for the window's open task and the view's photo load before reporting through
        // onLandscapeReady.
        openedLandscapeId = landscapeId
        p("AuthorLandscape.Wizard", "openLandscape: $openedLandscapeId")
        win.refreshLandscape(true)
        win.glThreadController.post {
            val lsOpenTask = win.landscapeOpenTask
            if (lsOpenTask == null) {
                onLandscapeReady(callback, null)
                return@post
            }
            p("openTask.isRunning=" + lsOpenTask.isRunning + ", isFinished=" + lsOpenTask.isFinished)
            // A running open task is awaited. If the session closed or the task was cancelled by
            // then, the callback is never called.
            if (lsOpenTask.isRunning) {
                lsOpenTask.onFinishSignal.once {
                    if (!isOpen) return@once
                    if (lsOpenTask.isCancelled) return@once
                    if (lsOpenTask.error != null) {
                        onLandscapeReady(callback, lsOpenTask.error)
                        return@once
                    }

                    val landscape: LandscapeContent? = screen.landscape
                    // A content or view that is not photo-based is reported as a landscapeType
                    // error instead of continuing.
                    if (landscape !is PhotoLandscapeContent) {
                        onLandscapeReady(callback, RsError("landscapeType", "Unexpected landscape type: $landscape"))
                        return@once
                    }

                    val view: LandscapeView? = landscape.viewsController.defaultView
                    if (view == null) {
                        val landscapeInfo = landscape.infoOrNull
                        error("landscape.viewsController.defaultView is null, landscape.isDisposed="
                                + landscape.isDisposed + ", landscape.hasManifest=" + landscapeInfo?.hasManifest)
                    }

                    if (view !is PhotoLandscapeView) {
                        onLandscapeReady(callback, RsError("landscapeType", "Unexpected landscape view type: $view"))
                        return@once
                    }

                    val photoLoadTask = view.photoLoadTask
                    if (photoLoadTask == null) {
                        onLandscapeReady(callback, null)
                        return@once
                    }
                    // A non-null photo load task must still be running; its finish signal then
                    // delivers the final result.
                    check(photoLoadTask.isRunning) { "photoLoadTask is not running, but not null" }
                    photoLoadTask.onFinishSignal.once {
                        if (!isOpen) return@once
                        onLandscapeReady(callback, photoLoadTask.error)
                    }
                }
            } else {
                // An already finished task reports its own error, or null on success.
                onLandscapeReady(callback, lsOpenTask.error)
            }
        }
    }

    /**
     * Errors are logged and delivered on the main thread. On success glAutoHorizonAndPan runs
     * first, so its manifest post is queued before the success callback's post.
     */
    private fun onLandscapeReady(callback: (RsError?) -> Unit, error: RsError?) {
        p("openLandscape.onLandscapeReady(), error=$error")
        if (error != null) {
            AppLogger.logException(IllegalStateException("EditLandscapeController is not able to open the landscape " + error.details))
            AppContext.mainThreadController.post {
                callback.invoke(error)
            }
            return
        }
        glAutoHorizonAndPan()
        AppContext.mainThreadController.post {
            callback.invoke(null)
        }
    }

    /**
     * Opens a temporary detour; Next or Back returns to the page shown before. A second push
     * overwrites the saved page.
     */
    fun pushPage(page: Page) {
        popPage = this.page
        this.page = page
    }

    private fun start() {
        // Requires page to be set. The GL post builds the bottom bar; the page is then started
        // directly, without the title dispatch that startPage does.
        if (isRunning) throw Error("Already running")
        isRunning = true
        glThreadController.post {
            if (isDisposing) return@post
            val densityScale = win.glView.stage.uiManager.densityScale
            screen.onAfterLayout.add(::onAfterScreenLayout);
            nextButton.onAction.add(::onNextButtonAction);
            val bottomContainer = screen.bottomContainer
            oldBottomContainerLayout = checkNotNull(bottomContainer.layout)
            val layout = PaddedLayout()
            // Padding and gap are 8 scaled by density, for example 16 at a scale of 2; the message
            // label is capped at 400 scaled.
            val padding = 8 * densityScale
            layout.setPadding(padding)
            layout.setGap(padding)
            layout.setAlignment(7)
            bottomContainer.layout = layout
            bottomContainer.addChild(messageLabel)
            messageLabel.setMaxWidth(400 * densityScale)
            messageLabel.setVisible(false);
            hContainer = ButtonBox()
            hContainer.setAlignment(4)
            hContainer.addButton(nextButton, 2)
            bottomContainer.addChild(hContainer)
            screen.invalidate()
        }
        updateNextButton()
        wizardPageStack.clear()
        val page = checkNotNull(this.page)
        if (page.isRunning) error("page is already running page=$page")
        page.start()
    }

    /**
     * Starts the page, then refreshes the title and the next button for it.
     */
    private fun startPage(page: Page) {
        page.start()
        onTitleChange.dispatch()
        updateNextButton()
    }

    /**
     * When the window is paused, the page is parked in pendingPage until onResume starts it.
     */
    private fun startPageWhenResumed(pendingPage: Page) {
        if (win.paused) {
            p("EditLandscapeController, started waiting for resume...")
            this.pendingPage = pendingPage
            win.resumeSignal.add(::onResume)
            return
        }
        startPage(pendingPage)
    }

    /**
     * Starts the landscape creation wizard.
     */
    fun startWizard(imageSource: PhotoSources.ImageSource, callback: ((Boolean, RsError?) -> Unit)? = null) {
        // Uses a photo pick page for the given source as firstPage and clears both ids, so
        // requireLandscapeId throws until landscapeId is set again.
        AppContext.mainThreadController.checkThread()
        if (waitScreenManualTask != null) error("Check failed.")
        this.callback = callback
        isOpen = true
        glThreadController.post {
            win.mode = AppWindow.WindowMode.EDIT_LANDSCAPE
        }
        this.imageSource = imageSource
        isWizardMode = true
        isComplete = false
        firstPage = NativePickPhotoPage(imageSource)
        page = firstPage
        landscapeId = null
        openedLandscapeId = null
        start()
    }

    /**
     * Marks the session complete. In wizard mode it binds the landscape to the current location's
     * geo binding, then notifies the native UI and finishes with a true result.
     */
    private fun done() {
        isComplete = true
        p("AuthorLandscape.Wizard", "done: isWizardMode=$isWizardMode")
        if (isWizardMode) {
            val geoBinding = GeoLandscapeBinding.read(win.getSceneState().location.requireMainInfo().id)
            win.bindLandscape(requireLandscapeId(), geoBinding)
        }
        win.nativeUi.notifyComplete()
        finish()
    }

    private fun updateNextButton() {
        AppContext.mainThreadController.checkThread()
        // The label reads Next when the wizard has a further page and Finish otherwise; a pending
        // detour overrides it with Done. The text is computed here, and visibility is set later on
        // the GL thread.
        val isNextPage = isWizardMode && nextWizardPage !== null
        var text = ErrorMessages.translate(if (isNextPage) "Next" else "Finish")
        if (popPage != null) {
            text = ErrorMessages.translate("Done")
        }
        glThreadController.post {
            if (isDisposing) return@post
            val page = this.page
            nextButton.setVisible(page != null && page.isNextButtonRequired || popPage != null)
            nextButton.label.setText(text)
            nextButton.validate()
        }
    }

    /**
     * Check for/wait pending disk operations.
     */
    fun checkNextDiskOperation() {
        // Runs one disk task at a time, saves before deletes, and each finish re-enters to start
        // the next. Example: one pending save and two queued deletes run as the save, delete one,
        // then delete two.
        AppContext.mainThreadController.checkThread()
        if (currentDiskTask != null) return
        val pendingSaveTask1 = pendingSaveTask
        if (pendingSaveTask1 != null) {
            if (pendingSaveTask1.landscapeId == lastDeletedLandscapeId) {
                severe("save after delete")
            }
            pendingSaveTask = null
            currentDiskTask = pendingSaveTask1
            pendingSaveTask1.onFinishSignal.once {
                p("Disk", "Author landscape save finished. landscapeId=$landscapeId")
                currentDiskTask = null
                checkNextDiskOperation()
            }
            p("Disk", "Before saveTask.start(), landscapeId=$landscapeId")
            pendingSaveTask1.start()
        } else if (deleteTasks.isNotEmpty()) {
            val task = deleteTasks.removeAt(0)
            // The delete task's name is used as the deleted landscape id.
            lastDeletedLandscapeId = task.name
            currentDiskTask = task
            task.onFinishSignal.once {
                p("Disk", "deleteTask finished, task.name=" + task.name)
                currentDiskTask = null
                checkNextDiskOperation()
            }
            p("Disk", "before deleteTask.start(), task.name=" + task.name)
            task.start()
        }
    }

}

/**
 * Top-level functions callable from Java as static methods; Kotlin calls with these names resolve
 * to the members, which take precedence over extensions.
 */
fun EditLandscapeController.getWin(): AppWindow = win

fun EditLandscapeController.getPhotoJpg(): ImageFile? = photoJpg

fun EditLandscapeController.setPhotoJpg(value: ImageFile?) {
    photoJpg = value
}
