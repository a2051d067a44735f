package grandma

/**
 * The grandma's script as the village runs it: her brain, village/cow2's CowController.
 */
typealias GrandmaController = village.cow2.CowController
