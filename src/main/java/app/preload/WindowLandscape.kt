/*
 * Shows a landscape clipped to the view's safe area, with the content disabled on low-end devices.
 * While a landscape is attached, `eggHuntListener` is registered on its egg hunt. Each change
 * serialises the host context's egg hunt state to JSON text, which is stored in `EggHuntOptions`
 * on the app thread. `updateContextFlags` pushes the egg-hunt enabled flag into the host context
 * on the host's thread.
 */
package app.preload

import yo.lib.mp.gl.landscape.context.LandscapeContext
import platform.Settings
import app.json.JsonHelper
import landscape.LandscapeContent
import app.landscape.LandscapeNest
import app.landscape.LandscapeWindow
import app.core.AppContext
import app.core.DebugFlags
import app.core.GlCallback
import app.gl.GlView as ScreenView
import java.util.LinkedHashMap
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.event.EventListener
import yo.core.options.Options
import yo.lib.mp.model.options.EggHuntOptions

class WindowLandscape(
    private val view: ScreenView,
    host: LandscapeNest,
    landscapeContext: LandscapeContext
) : LandscapeWindow(host, landscapeContext) {
    var callback: (String, Boolean) -> Unit = { _, _ -> }

    override fun attachLandscape(landscape: LandscapeContent) {
        super.attachLandscape(landscape)
        host.name = "Window.host"
        val eggHunt = content.eggHunt
        eggHunt.onChange.add(eggHuntListener)
    }

    override fun detachLandscape() {
        val content = content
        val eggHunt = content.eggHunt
        // Removal happens only if the listener is registered, so a detach without a matching
        // attach does not call `remove`.
        if (eggHunt.onChange.has(eggHuntListener)) {
            eggHunt.onChange.remove(eggHuntListener)
        }
        super.detachLandscape()
    }

    init {
        content.name = "Window"
        content.clipping = "clip"
        content.view = view.safeArea
        content.enabled = !Settings.isLowEndDevice()
    }

    /**
     * State is written into a `LinkedHashMap`, so the keys keep the order `writeJson` added them.
     * The string is built on the calling thread, and only the store is posted to the app thread.
     */
    class EggHuntListener(private val host: LandscapeNest) : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            val localContext = host.context
            val eggHunt = localContext.eggHunt
            val properties = LinkedHashMap<String, JsonElement>()
            eggHunt.writeJson(properties)
            val json = JsonObject(properties)
            val string = JsonHelper.toJsonText(json)
            AppContext.threadController.post { EggHuntOptions.setJsonString(string) }
        }
    }

    private val eggHuntListener = EggHuntListener(host)

    override fun updateContextFlags() {
        val eggHuntOptions = Options.eggHuntOptions
        // The egg hunt is enabled only when the options allow it and the debug flag does not
        // disable it. For example, options enabled with `eggHuntDisabled` true gives false.
        val eggHuntEnabled = eggHuntOptions.isEnabled() && !DebugFlags.eggHuntDisabled
        // On low-end devices nothing is queued, so the host context's `enabled` value is left
        // unchanged.
        if (!Settings.isLowEndDevice()) {
            host.threadController.queueEvent(object : GlCallback {
                override fun run() {
                    host.context.enabled = eggHuntEnabled
                }
            })
        }
    }

    /**
     * The background brush comes from the view's scene host.
     */
    override fun createBackground() = view.sceneHost.createBrush()

}
