/*
 * Abstract contract that maps a string key to a util.Item through find.
 */
package app.bind;

import util.Item;

public abstract class ItemLookup {
    public abstract Item find(String key);
}
