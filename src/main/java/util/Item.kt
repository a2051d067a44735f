package util

/**
 * An item found by key through app.bind.ItemLookup (the host's landscape lookup). No caller reads a
 * member yet.
 */
interface Item
