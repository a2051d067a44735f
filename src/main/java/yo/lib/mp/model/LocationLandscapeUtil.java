/*
 * Works with the landscapes attached to a location record. One method lists the landscape ids
 * whose info entry is not yet marked notified, and the other marks those entries notified and
 * saves them. Both first ensure AppContext is initialized. Both return early for a null location
 * id or a record without landscape items. Each raw id is resolved through
 * LandscapeServer.resolvePhotoLandscapeId before it is looked up in LandscapeInfoCollection. Ids
 * with no info entry are skipped.
 */
package yo.lib.mp.model;

import app.core.AppContext;

import java.util.ArrayList;

import app.location.LocationData;
import app.location.LocationId;

import rs.core.MpLoggerKt;

import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeInfoCollection;
import yo.lib.mp.model.landscape.LandscapeServer;

public final class LocationLandscapeUtil {
	public static final LocationLandscapeUtil INSTANCE = new LocationLandscapeUtil();

	/**
	 * Returns the raw ids, not the resolved ones used for the lookup. An item with a null
	 * landscape id throws IllegalStateException and stops the whole scan.
	 */
	public static final String[] findLandscapesToNotifyAbout(String locationId) {
		AppContext.getInstance().ensureInitialized();
		if (locationId == null) return new String[0];
		LocationData.Landscape[] items = LocationId.getData(locationId).getRecord().getLandscapeItems();
		if (items == null || items.length == 0) return new String[0];
		ArrayList<String> ids = new ArrayList<>();
		for (LocationData.Landscape item: items) {
			String id = item.getLandscapeId();
			if (id == null) throw new IllegalStateException("Required value was null.".toString());
			LandscapeInfo infoEntry = LandscapeInfoCollection.getOrNull(LandscapeServer.resolvePhotoLandscapeId(id));
			if (infoEntry == null) continue;
			if (infoEntry.isNotified()) continue;
			ids.add(id);
		}
		return ids.toArray(new String[0]);
	}

	/**
	 * Uses the same lookup as findLandscapesToNotifyAbout, so the entries it marks are the ones
	 * that method would have returned.
	 */
	public static final void markAllLandscapesNotified(String locationId) {
		AppContext.getInstance().ensureInitialized();
		if (locationId == null) return;
		LocationData.Landscape[] items = LocationId.getData(locationId).getRecord().getLandscapeItems();
		if (items == null || items.length == 0) return;
		for (LocationData.Landscape item: items) {
			String id = item.getLandscapeId();
			if (id == null) throw new IllegalStateException("Required value was null.".toString());
			String resolvedLandscapeId = LandscapeServer.resolvePhotoLandscapeId(id);
			LandscapeInfo infoEntry = LandscapeInfoCollection.getOrNull(resolvedLandscapeId);
			if (infoEntry == null) continue;
			if (infoEntry.isNotified()) continue;
			// Each changed entry is applied on its own. The collection is then applied once after
			// the loop, even when no entry changed.
			infoEntry.setNotified(true);
			MpLoggerKt.p(resolvedLandscapeId + " isNotified=true");
			infoEntry.apply();
		}
		LandscapeInfoCollection.apply();
	}

	private LocationLandscapeUtil() {
	}
}
