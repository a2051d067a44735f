package rs.core.event.raw

import rs.core.event.EventListener as TypedEventListener
import rs.core.event.ObservableValue as TypedObservableValue

/*
 * ObservableValue and EventListener for callers that name no type argument. They are in a
 * package of their own: a file imports them by name where it needs them, while typed calls
 * elsewhere (`val x: ObservableValue<Foo> = ObservableValue()`) keep reaching the constructors.
 */

fun ObservableValue(): TypedObservableValue<Any?> = TypedObservableValue(null)

fun EventListener(block: (Any?) -> Unit): TypedEventListener<Any?> = TypedEventListener { block(it) }
