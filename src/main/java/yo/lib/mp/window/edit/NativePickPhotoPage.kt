/*
 * Asks the platform UI for a photo from the given source, then starts a new landscape from it.
 * When a photo comes back, a composite task first acquires a new landscape id from the disk
 * repository. When the id arrives, it is stored in the host, and the host's pending save task gets
 * the JPEG and a nomedia file and is added wrapped to the composite. When the composite finishes
 * without being cancelled and the page is still running, done() ends the page. A missing photo
 * sends the host back. A failed id shows an error dialog and reopens the picker.
 */
package yo.lib.mp.window.edit

import dialog.DialogButton
import app.locale.ErrorMessages
import app.logging.AppLogger
import photo.PickedPhoto
import app.PhotoSources as ImagePicker
import rs.core.log
import rs.core.logTagged
import rs.core.task.CompositeTask
import rs.core.task.TaskWrapper
import rs.core.task.WaitScreenTask
import yo.lib.mp.model.YoModel

class NativePickPhotoPage(val source: ImagePicker.ImageSource) : NativePage() {

    override fun doFinish() {

    }

    override fun doStart() {
        getHost().setMaskPng(null)
        // The wait screen is made non-cancelable and reset on the GL thread.
        getGlThreadController().post {
            val waitScreen = getHost().getWin().getGlRoot().getWaitScreen()
            waitScreen.setCancelable(false)
            waitScreen.getIndicator().setState(waitScreen.getIndicator().getDefaultState())
        }

        var task = getHost().getWaitScreenManualTask()
        // The manual wait task is created only when the host has none, so repeated starts reuse
        // one task.
        if (task == null) {
            task = WaitScreenTask()
            getHost().setWaitScreenManualTask(task)
            getGlThreadController().post {
                val waitScreen = getHost().getWin().getGlRoot().getWaitScreen()
                log("NativePickPhotoPage.doStart(), before toCheckStuck=false")
                waitScreen.addTask(task, true)
            }
        }
        pickImage()
    }

    private fun onImagePicked(photo: PickedPhoto?) {
        getHost().setPhotoJpg(photo)
        val photoJpeg = photo?.bytes()
        log("photoJpg=$photoJpeg")
        // A null photo, or one without bytes, counts as a cancelled pick and returns to the
        // previous step.
        if (photoJpeg == null) {
            getHost().onBackAction()
            return
        }
        val createFilesTask = CompositeTask()
        createFilesTask.setName("NativePickPhotoPage, create files")

        val landscapeIdTask = YoModel.getLandscapeManager().getDiskRepo().acquireNewId()
        landscapeIdTask.onFinishSignal.listen {
            val landscapeId = landscapeIdTask.getId()
            if (landscapeId == null) {
                AppLogger.reportError(IllegalStateException("acquireNewId() failed"))
                // Cancelling makes the composite's finish listener return early, so done() is not
                // called. Closing the dialog opens the picker again.
                createFilesTask.cancel()
                val dialog = getHost().getWin().getPlatformUi().createDialog()
                dialog.setTitle(ErrorMessages.getString("Error"))
                dialog.setMessage("acquireNewId()")
                dialog.addButton(DialogButton("OK"))
                dialog.setOnClose {
                    pickImage()
                }
                dialog.show()
                return@listen
            }
            getHost().setLandscapeId(landscapeId)
            log("landscapeIdTask.onFinish(), landscapeId=$landscapeId")

            // The save task is configured only after the new id is stored in the host, and reads
            // the photo back from the host.
            val saveTask = getHost().requestPendingSaveTask()
            saveTask.setIncludeNomediaFile(true)
            saveTask.setPhotoJpg(checkNotNull(getHost().getPhotoJpg()).bytes())

            val wrapper = TaskWrapper(saveTask)
            wrapper.setWatcher(true)
            createFilesTask.add(wrapper)
            getHost().checkNextDiskOperation()
        }
        createFilesTask.add(landscapeIdTask)

        createFilesTask.onFinishSignal.listen {
            log("NativePickPhotoPage.onFinish saving")
            if (createFilesTask.isCancelled()) return@listen
            // Skips done() if the page was left while the files were being created.
            if (isRunning) {
                getHost().requireLandscapeId()
                done()
            }
        }
        createFilesTask.start()
    }

    private fun pickImage() {
        getHost().getWin().getPlatformUi().pickImage(source, PickedPhoto.Format.JPEG) {
            logTagged("AuthorLandscape.Wizard", "received image from $source")
            onImagePicked(it)
        }
    }
}
