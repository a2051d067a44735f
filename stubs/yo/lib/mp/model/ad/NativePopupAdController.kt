package yo.lib.mp.model.ad

/**
 * STAND-IN for the controller of the native pop-up ads a window shows (ad networks are not rebuilt
 * here): the stand-in networks never fill one.
 */
class NativePopupAdController
