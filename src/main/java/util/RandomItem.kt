package util

/** One of [items], drawn at random. */
fun <T> randomItem(items: Array<T>): T = items.random()
