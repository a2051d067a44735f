package landscapeedit

import rs.core.task.Task2

/**
 * A running edit of a landscape (the photo-landscape wizard or the sky editor).
 */
abstract class EditLandscapeTask : Task2()
