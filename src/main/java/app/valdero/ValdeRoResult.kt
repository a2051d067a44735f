/*
 * A mutable result holding two flags that default to false and an optional landscape id.
 */
package app.valdero

data class ValdeRoResult(
    var newLandscape: Boolean = false,
    var landscapeUpdated: Boolean = false,
    var landscapeId: String? = null,
)
