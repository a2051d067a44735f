/*
 * Holds mutable global build settings: a release flag, false by default, and the store, PLAY_STORE
 * by default.
 */
package yo.lib.mp.model;

import app.core.Store;

public final class Version {

	public static boolean RELEASE = false;

	public static Store store = Store.PLAY_STORE;

	public static final Version INSTANCE = new Version();

	private Version() {
	}
}
