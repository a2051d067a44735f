package controller

/**
 * Base of the app's controllers (app.base.AbstractPresenter).
 */
abstract class Controller
