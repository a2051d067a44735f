package sh

/**
 * The status-bar side of the ongoing notification, made by Host when the build has one.
 */
class StatusNotifier
