package yo.lib.mp.window.edit

/**
 * An editor step shown by the Android side (a picker or a dialog) rather than on the GL stage.
 */
abstract class NativePage : Page()
