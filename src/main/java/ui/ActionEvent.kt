package ui

/** A view model's request for the screen to act: [id] names the action (-1 none). */
class ActionEvent(val id: Int)
