package app.showcase

import rs.core.task.CompositeTask
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LoadShowcaseTask

/**
 * The host load's showcase step: the landscape showcase is read from its cache or downloaded. A
 * failed download does not fail the host load.
 */
class ShowcaseTask : CompositeTask() {
    override fun doInit() {
        add(LoadShowcaseTask(YoModel.showcaseRepo), true)
    }
}
