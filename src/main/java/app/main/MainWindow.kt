package app.main

/**
 * MainFragment's name for its window: the "app" client window, MainPermissionsController.
 */
typealias MainWindow = MainPermissionsController
