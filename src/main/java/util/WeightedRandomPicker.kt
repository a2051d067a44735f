package util

import kotlin.random.Random

/** One of a picker's items: its weight and value. */
typealias WeightedItem<T> = Pair<Float, T>

/** Picks one of [items] (weight, value) at random, each as likely as its weight. */
class WeightedRandomPicker<T>(private val items: Array<Pair<Float, T>>) {
    fun pick(): T {
        var r = Random.nextFloat() * items.sumOf { it.first.toDouble() }.toFloat()
        for ((weight, value) in items) {
            r -= weight
            if (r < 0f) return value
        }
        return items.last().second
    }
}

/** A picker of [items] given one by one. */
fun <T> WeightedRandomPicker(vararg items: Pair<Float, T>): WeightedRandomPicker<T> = WeightedRandomPicker(arrayOf(*items))
