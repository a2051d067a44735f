package yo.lib.mp.window.edit

import image.ImageFile
import rs.core.log
import yo.lib.mp.model.server.ml.SkyMaskInferenceServerTask

/**
 * The editor step that cuts the sky out of the new landscape's photo: the sky-mask service
 * (SkyMaskInferenceServerTask) makes the mask from the photo, and it is saved with the landscape,
 * which then opens in the window. When the service fails, the wizard goes on without a mask.
 */
class NativeSkyCutoutPage : NativePage() {
    override val isNextButtonRequired = false

    private var task: SkyMaskInferenceServerTask? = null

    override fun doStart() {
        val host = getHost()
        host.maskPng = null
        val task = SkyMaskInferenceServerTask(checkNotNull(host.photoJpg).bytes())
        this.task = task
        task.onFinishSignal.once {
            this.task = null
            if (!isRunning || task.isCancelled) return@once
            val mask = task.maskByteArray
            if (mask == null) {
                log("NativeSkyCutoutPage, no sky mask, error=" + task.error)
            } else {
                host.maskPng = ImageFile(mask)
                host.requestPendingSaveTask().setMaskPng(mask)
                host.checkNextDiskOperation()
            }
            host.openLandscape { done() }
        }
        task.start()
    }

    override fun doFinish() {
        task?.cancel()
        task = null
    }
}
