package requests

/** A view model's question for a yes/no dialog. */
typealias ConfirmRequest = ui.DialogData
