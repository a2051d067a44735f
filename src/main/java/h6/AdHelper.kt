package h6

/**
 * The ad helper of the main screen; Controller is what Host.getAdHelper hands out.
 */
class AdHelper {
    interface Controller
}
