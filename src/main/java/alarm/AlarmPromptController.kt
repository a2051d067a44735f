package alarm

/** Offers the alarm clock from the HUD. */
class AlarmPromptController
