/*
 * Reads and records two timestamps kept as strings in the model settings, under the keys
 * psiDisplayTimestamp and psiBuyUnlimitedTimestamp. The writers format the current time with
 * Settings, and the readers parse the stored string back into a long.
 */
package yo.lib.mp.model.options;

import app.time.Settings;

import yo.lib.mp.model.YoModel;

public final class AdsSettings {
	public static final AdsSettings INSTANCE = new AdsSettings();

	public final long getPsiDisplayTimestamp() {
		return Settings.parseTimestamp(YoModel.getSettings().getString("psiDisplayTimestamp"));
	}

	public final long getPsiBuyUnlimitedTimestamp() {
		return Settings.parseTimestamp(YoModel.getSettings().getString("psiBuyUnlimitedTimestamp"));
	}

	public final void timestampPsiDisplay() {
		String timestamp = Settings.formatTimestamp(Settings.now());
		// A null formatted value throws before anything is written, so the earlier stored
		// timestamp stays in place.
		if (timestamp == null) throw new IllegalStateException("Required value was null.".toString());
		YoModel.getSettings().putString("psiDisplayTimestamp", timestamp);
	}

	public final void timestampPsiBuyUnlimited() {
		String timestamp = Settings.formatTimestamp(Settings.now());
		if (timestamp == null) throw new IllegalStateException("Required value was null.".toString());
		YoModel.getSettings().putString("psiBuyUnlimitedTimestamp", timestamp);
	}

	private AdsSettings() {
	}
}
