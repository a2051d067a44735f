package yo.lib.mp.model;

import app.core.OrganizerArgs;

/**
 * Static build flags; both fields are mutable.
 */
public final class Version {

	public static boolean RELEASE = false;

	public static OrganizerArgs store = OrganizerArgs.PLAY_STORE;

	public static final Version INSTANCE = new Version();

	private Version() {
	}
}
