/*
 * Builds a debug settings screen of toggles and choice lists inside one group. Each item is seeded
 * from the current value in DebugOptions or GeoLocationDebugOptions and gets a listener that
 * writes any change straight back through a static apply helper. build clears the screen and adds
 * items in a fixed order. The geolocation server list is considered only when the monitor setting
 * is on, and the minimal-hours list is added only when debug flags are enabled.
 */
package app.debug;

import properties.ChooseBooleanArgs;
import properties.ChooseListArgs;
import properties.OrganizerArgs;

import app.core.DebugFlags;

import app.core.LocationIdResolver;
import app.core.Store;

import kotlin.Unit;

import app.locale.ErrorMessages;

import settings.Settings;

import yo.lib.mp.model.options.DebugOptions;

import app.location.GeoLocationMonitor;

public final class DebugScreen extends PropertiesScreen {
    /**
     * Looked up once, when the screen is constructed, and handed back unchanged by getTitle.
     */
    private final String title = ErrorMessages.get("Debug");

    /**
     * Each apply helper returns Unit.INSTANCE so the listener lambda can yield it as its result.
     */
    private static final Unit applyNanoMonitorVisible(boolean newValue) {
        DebugOptions.INSTANCE.setNanoMonitorVisible(newValue);
        return Unit.INSTANCE;
    }

    private static final Unit applySplashAdsDisabled(boolean newValue) {
        DebugOptions.INSTANCE.setSplashAdsDisabled(newValue);
        return Unit.INSTANCE;
    }

    /**
     * A null selection throws IllegalStateException rather than storing null as the service id.
     */
    private static final Unit applyDebugServer(String newValue) {
        if (newValue == null) {
            throw new IllegalStateException("Required value was null.");
        }
        yo.core.options.GeoLocationDebugOptions.instance.setLocationServiceId(newValue);
        return Unit.INSTANCE;
    }

    /**
     * Options are the strings "6" to "24", so parseInt succeeds for them; null throws
     * IllegalStateException and a non-numeric string would throw NumberFormatException.
     */
    private static final Unit applyMinHoursToFillScreen(String newValue) {
        if (newValue == null) {
            throw new IllegalStateException("Required value was null.");
        }
        DebugOptions.INSTANCE.setMinHoursToFillScreen(Integer.parseInt(newValue));
        return Unit.INSTANCE;
    }

    private static final Unit applyPanelVisible(boolean newValue) {
        DebugOptions.INSTANCE.setPanelVisible(newValue);
        return Unit.INSTANCE;
    }

    private static final Unit applyParallaxPanelVisible(boolean newValue) {
        DebugOptions.parallax.setPanelVisible(newValue);
        return Unit.INSTANCE;
    }

    private static final Unit applyVisibilityVisible(boolean newValue) {
        DebugOptions.INSTANCE.setVisibilityVisible(newValue);
        return Unit.INSTANCE;
    }

    private static final Unit applyLandscapesLockingDisabled(boolean newValue) {
        DebugOptions.INSTANCE.setLandscapesLockingDisabled(newValue);
        return Unit.INSTANCE;
    }

    @Override
    public void build() {
        // Clearing first means a repeated build starts from an empty screen instead of adding to
        // the old items.
        clear();
        OrganizerArgs groupItem = new OrganizerArgs("main", null);
        addGroup(groupItem);

        ChooseBooleanArgs nanoMonitorItem = new ChooseBooleanArgs("nano_monitor", ErrorMessages.get("Nano monitor"));
        // The value is set before the listener is attached, so seeding from DebugOptions does not
        // itself call the apply helper; the same order is kept for every item below.
        nanoMonitorItem.getChecked().setValue(DebugOptions.INSTANCE.isNanoMonitorVisible());
        // The listener gets an untyped value, so it is cast to Boolean and unboxed.
        nanoMonitorItem.getChecked().addListener((x) -> DebugScreen.applyNanoMonitorVisible(((Boolean) x).booleanValue()));
        groupItem.add(nanoMonitorItem);

        ChooseBooleanArgs debugPanelItem = new ChooseBooleanArgs("debug_panel", ErrorMessages.get("Debug panel"));
        debugPanelItem.getChecked().setValue(DebugOptions.INSTANCE.isPanelVisible());
        debugPanelItem.getChecked().addListener((x) -> DebugScreen.applyPanelVisible(((Boolean) x).booleanValue()));
        groupItem.add(debugPanelItem);

        ChooseBooleanArgs parallaxDebugPanelItem = new ChooseBooleanArgs("parallax_panel", ErrorMessages.get("Parallax panel"));
        parallaxDebugPanelItem.getChecked().setValue(DebugOptions.parallax.isPanelVisible());
        parallaxDebugPanelItem.getChecked().addListener((x) -> DebugScreen.applyParallaxPanelVisible(((Boolean) x).booleanValue()));
        groupItem.add(parallaxDebugPanelItem);

        ChooseBooleanArgs visibilityItem = new ChooseBooleanArgs("debug_visibility", ErrorMessages.get("Visibility"));
        visibilityItem.getChecked().setValue(DebugOptions.INSTANCE.isVisibilityVisible());
        visibilityItem.getChecked().addListener((x) -> DebugScreen.applyVisibilityVisible(((Boolean) x).booleanValue()));
        groupItem.add(visibilityItem);

        ChooseBooleanArgs doNotLockLandscapesItem = new ChooseBooleanArgs("do_not_lock_landscapes", ErrorMessages.get("Do not lock landscapes"));
        doNotLockLandscapesItem.getChecked().setValue(DebugOptions.INSTANCE.isLandscapesLockingDisabled());
        doNotLockLandscapesItem.getChecked().addListener((x) -> DebugScreen.applyLandscapesLockingDisabled(((Boolean) x).booleanValue()));
        groupItem.add(doNotLockLandscapesItem);

        ChooseBooleanArgs disableSplashAdsItem = new ChooseBooleanArgs("disable_splash_ads", ErrorMessages.get("No splash-ads"));
        disableSplashAdsItem.getChecked().setValue(DebugOptions.INSTANCE.isSplashAdsDisabled());
        disableSplashAdsItem.getChecked().addListener((x) -> DebugScreen.applySplashAdsDisabled(((Boolean) x).booleanValue()));
        groupItem.add(disableSplashAdsItem);
        // When the monitor setting is off, this whole block is skipped and the build goes on to
        // the minimal-hours item.
        if (Settings.INSTANCE.isGeoLocationMonitorEnabled()) {
            ChooseListArgs serverItem = new ChooseListArgs("geo_location_monitor", ErrorMessages.get("GeoLocation monitor"));
            // With debug flags off on a non-Huawei store, the item is disabled and build returns
            // here, so neither this list nor the minimal-hours list is added to the group.
            if (!DebugFlags.INSTANCE.getEnabled() && LocationIdResolver.store != Store.HUAWEI) {
                serverItem.setEnabled(false);
                return;
            }
            String debugServerId = yo.core.options.GeoLocationDebugOptions.instance.getLocationServiceId();
            // When no id has been stored yet, the selection falls back to the monitor's default
            // service id.
            if (debugServerId == null) {
                debugServerId = GeoLocationMonitor.Companion.getDefaultLocationServiceId();
            }
            // "pure_android" is always offered; the store then decides whether the second option
            // is the Huawei or the Google fused provider.
            serverItem.getOptions().put("pure_android", "Pure Android");
            if (LocationIdResolver.store == Store.HUAWEI) {
                serverItem.getOptions().put("huawei_fused", "Huawei Fused");
            } else {
                serverItem.getOptions().put("google_fused", "Google Fused");
            }
            serverItem.getSelected().setValue(debugServerId);
            serverItem.getSelected().addListener((x) -> DebugScreen.applyDebugServer((String) x));
            groupItem.add(serverItem);
        }

        ChooseListArgs minHoursItem = new ChooseListArgs("minimal_hours_to_fill_screen", ErrorMessages.get("Minimal hours to fill screen"));
        // Turned into a string so it can match the option keys, e.g. 12 becomes "12".
        String currentMinHours = String.valueOf(DebugOptions.INSTANCE.getMinHoursToFillScreen());
        // Runs from 6 to 24 inclusive, giving 19 options whose key and label are the same string.
        for (int minHours = 6; minHours < 25; minHours++) {
            String hourId = String.valueOf(minHours);
            minHoursItem.getOptions().put(hourId, hourId);
        }
        minHoursItem.getSelected().setValue(currentMinHours);
        minHoursItem.getSelected().addListener((x) -> DebugScreen.applyMinHoursToFillScreen((String) x));

        // The listener is already attached above, but with debug flags off the disabled item is
        // never added to the group.
        if (!DebugFlags.INSTANCE.getEnabled()) {
            minHoursItem.setEnabled(false);
            return;
        }
        groupItem.add(minHoursItem);
    }

    @Override
    public String getTitle() {
        return this.title;
    }
}
