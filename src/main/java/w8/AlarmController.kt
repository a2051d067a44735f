package w8

/**
 * The app-wide side of the alarm clock, made by Host on load.
 */
class AlarmController
