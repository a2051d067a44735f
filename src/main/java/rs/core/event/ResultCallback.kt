package rs.core.event

/** A callback that is told that a result is there (a Signal listener). */
typealias ResultCallback = () -> Unit

fun ResultCallback(block: () -> Unit): ResultCallback = block
