/*
 * A list entry for a weather provider, typed TYPE_PROVIDER by the secondary constructor.
 */
package app.weather.settings

open class ProviderItem(type: ItemType, id: String, name: String, providerCode: String?): ListItemBase(type, id, name, providerCode) {
    constructor(id: String, name: String, providerCode: String?): this(ItemType.TYPE_PROVIDER, id, name, providerCode)
}
