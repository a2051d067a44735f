/*
 * Deletes cached app data at most once per purge period. A call to purge checks a stored
 * next-purge time, moves it forward by 24 hours, and then hands a composite task to the file task
 * runner. That task can run the generic appdata purge, which is gated by a remote-config flag. It
 * can also remove server photo landscape directories from the landscape cache that no location,
 * default, selected or random landscape still refers to. The set of directories to delete is fixed
 * when the task is built, not when it runs.
 */
package app.tasks;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import app.location.LocationData;
import app.location.LocationId;
import app.location.LocationIds;
import app.location.LocationInfo;

import app.core.AppContext;
import app.debug.Log;
import app.logging.AppLogger;

import kotlin.io.FilesKt;

import rs.core.file.FileTaskRunner;
import rs.core.task.CompositeTask;
import rs.core.task.ExecutableTask;
import rs.core.task.Task2;

import time.TimeUtil;

import yo.core.options.AppPrefs;
import yo.lib.mp.model.LandscapeManager;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.appdata.PurgeAppdataFilesTask;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeInfoCollection;
import yo.lib.mp.model.landscape.LandscapeServer;
import yo.lib.mp.model.landscape.RandomLandscapeController;

public class AppDataPurger {
    /**
     * 24 hours in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static long PURGE_PERIOD = 24L * 60L * 60L * 1000L;

    /**
     * The composite can end up with no children when the flag is off and the cache directory is
     * missing or cannot be listed.
     */
    private Task2 createPurgeTask() {
        CompositeTask result = new CompositeTask();
        if (YoModel.remoteConfig.getBoolean("purge_appdata")) {
            result.add(new PurgeAppdataFilesTask());
        }
        Task2 unusedLandscapes = createUnusedLandscapesTask(LocationId.getIds());
        if (unusedLandscapes != null) result.add(unusedLandscapes);

        return result;
    }

    /**
     * Returns null when the landscape cache directory is missing or cannot be listed. Otherwise it
     * returns a task that deletes every subdirectory whose name is not the short photo id of a
     * landscape still in use. Each element of locations is cast to String, so the set must hold
     * location id strings.
     */
    private Task2 createUnusedLandscapesTask(Set locations) {
        File d = new File(LandscapeServer.getCachePath());
        if (!d.exists()) {
            return null;
        }

        Set validPhotoLandscapeIds = new HashSet<>();
        for (Object o : locations) {
            String locationId = (String) o;
            LocationInfo info = LocationId.getInfo(locationId);
            LocationData data = info.getData();
            String cityId = null;
            if (data.hasCity()) {
                cityId = LocationIds.normalizeId(data.getCityId());
                // A location whose city has no city info is logged with both ids and then skipped,
                // so nothing from it enters the keep set.
                if (LocationId.findCityInfo(cityId) == null) {
                    AppLogger.setParam("locationId", locationId);
                    AppLogger.setParam("cityId", cityId);
                    AppLogger.logError(new IllegalStateException("cityInfo missing"));
                    continue;
                }
            }
            String landscapeId = LandscapeManager.Companion.findLandscapeId(info);
            if (landscapeId != null) {
                // Only remote landscape ids are parsed; their short photo id is what
                // isUnusedLandscapeDir compares each subdirectory name against.
                if (LandscapeInfo.isRemote(landscapeId)) {
                    String photoId = LandscapeServer.parseShortId(landscapeId);
                    validPhotoLandscapeIds.add(photoId);
                }
            }
        }

        YoModel model = YoModel.INSTANCE;

        // The default, selected, current random and next random landscapes are also kept, even
        // when no location uses them.
        String landscapeId = model.getLandscapeManager().getDefaultLandscapeId();
        if (LandscapeInfo.isRemote(landscapeId)) {
            String photoId = LandscapeServer.parseShortId(landscapeId);
            validPhotoLandscapeIds.add(photoId);
        }

        landscapeId = Host.getInstance().getModel().getLocationManager().getSelectedLocation().getLandscapeId();
        if (landscapeId != null) {
            if (LandscapeInfo.isRemote(landscapeId)) {
                String photoId = LandscapeServer.parseShortId(landscapeId);
                validPhotoLandscapeIds.add(photoId);
            }
        }

        RandomLandscapeController randomController = model.getLandscapeManager().getRandomController();
        landscapeId = randomController.getCurrentId();
        if (LandscapeInfo.isRemote(landscapeId)) {
            String photoId = LandscapeServer.parseShortId(landscapeId);
            validPhotoLandscapeIds.add(photoId);
        }

        landscapeId = randomController.getNextId();
        if (landscapeId != null) {
            if (LandscapeInfo.isRemote(landscapeId)) {
                String photoId = LandscapeServer.parseShortId(landscapeId);
                validPhotoLandscapeIds.add(photoId);
            }
        }

        // listFiles returns null on an I/O error or when d is not a directory, and this step is
        // then skipped.
        File[] dirs = d.listFiles((dir, name) -> isUnusedLandscapeDir(validPhotoLandscapeIds, dir, name));
        if (dirs == null) {
            return null;
        }

        if (dirs.length > 0) {
            Log.info("createPurgeUnusedServerPhotoLandscapesTask: total to remove " + dirs.length);
        }
        // Deletion runs later on the app executor, over the dirs array captured at this point.
        return new ExecutableTask(AppContext.INSTANCE.getExecutor()) {
            @Override
            public void doRun() {
                for (File dir : dirs) {
                    Log.info("createPurgeUnusedServerPhotoLandscapesTask: removing " + dir.getAbsolutePath());
                    FilesKt.deleteRecursively(dir);
                }
            }
        };
    }

    /**
     * Accepts only directories whose name is absent from ids, so plain files in the cache are
     * never selected for deletion.
     */
    private static boolean isUnusedLandscapeDir(Set ids, File dir, String name) {
        File file = new File(dir, name);
        if (!file.isDirectory()) {
            return false;
        }
        if (ids.contains(name)) {
            return false;
        }
        String id = LandscapeServer.resolvePhotoLandscapeId(name);
        LandscapeInfoCollection.getOrNull(id);
        return true;
    }

    public void purge() {
        onPurgeTime2();
    }

    /**
     * The stored time is set to unset on a first run, which lets the purge proceed. Example: with
     * the next purge stored as T, a call at T returns early, while a call at T+1 stores
     * T+1+86,400,000 and starts the purge. The next time is written before the task starts, so a
     * purge that fails still waits a full period.
     */
    public void onPurgeTime2() {
        Log.info("onPurgeTime()");
        long duePeriod = AppPrefs.getNextFilesPurgeGmt();
        long moment = TimeUtil.getGmtNow();
        if (!TimeUtil.isUnset(duePeriod) && moment <= duePeriod) return;
        AppPrefs.setNextFilesPurgeGmt(moment + PURGE_PERIOD);
        Task2 task = createPurgeTask();
        FileTaskRunner.instance.start(task);
    }
}
