/*
 * Maps integer storage ids to directory paths under the app's internal, external, app-data or root
 * directories, and picks a storage folder name by edition. getStorageDir only wraps the string
 * from getStorageDirPath in an FsPath. Any id without a case in that switch throws
 * IllegalArgumentException.
 */
package yo.lib.mp.model;

import j9.Edition;
import app.core.LocationIdResolver;

import rs.core.file.AppDirs;
import rs.core.file.FsPath;

public final class Disk {
	public static final String FREE_STORAGE_PATH = "YoWindow";
	public static final String UNLIMITED_STORAGE_PATH = "YoWindowWeather";

	/**
	 * Resolves to "landscape/my"; the STORAGE_AUTHORED_LANDSCAPES_FILES case appends it under the
	 * app-data directory.
	 */
	public static final String AUTHORED_LANDSCAPES_PATH = "landscape" + '/' + "my";
	public static final String IMPORTED_DIR = "imported_landscapes";

	public static final String THUMBNAIL_DIR = ".thumbnails";
	public static final String LANDSCAPE_TEMP_DIR = ".landscapes_temp";
	public static final String LANDSCAPE_DIR_NAME = "landscape";
	/**
	 * Storage ids passed to getStorageDir and getStorageDirPath.
	 */
	public static final int STORAGE_AUTHORED_LANDSCAPES_LEGACY = 1;
	public static final int STORAGE_IMPORTED_FILES = 4;
	public static final int STORAGE_THUMBNAIL_CACHE = 3;
	public static final int STORAGE_LANDSCAPE_TEMP_FILES = 5;
	public static final int STORAGE_AUTHORED_LANDSCAPES_FILES = 6;

	public static final Disk INSTANCE = new Disk();

	/**
	 * Returns the storage folder for the given storage id
	 */
	public static final FsPath getStorageDir(int id) {
		String path = getStorageDirPath(id);
		return new FsPath(path);
	}

	public static final String getStorageDirPath(int id) {
        String path;
        switch (id) {
		case STORAGE_THUMBNAIL_CACHE:
			// The literal equals THUMBNAIL_DIR, so a change to one must be made to the other as
			// well.
			FsPath thumbnailPath = new FsPath(AppDirs.INSTANCE.getInternalDir(), ".thumbnails");
			path = thumbnailPath.getAbsolutePath();
			break;
		case STORAGE_AUTHORED_LANDSCAPES_FILES:
			// Joined with '/', unlike the legacy case, which asks FsPath.Separator for the
			// separator.
			path = AppDirs.INSTANCE.getAppDataDir() + '/' + AUTHORED_LANDSCAPES_PATH;
            break;
		case STORAGE_AUTHORED_LANDSCAPES_LEGACY:
			// Root directory, then the edition folder from getStoragePath, then
			// LANDSCAPE_DIR_NAME; the resulting path therefore changes with the edition.
			path = AppDirs.INSTANCE.getRootDir() + FsPath.Separator.INSTANCE.get() + getStoragePath()
                    + FsPath.Separator.INSTANCE.get() + LANDSCAPE_DIR_NAME;
			break;
		case STORAGE_IMPORTED_FILES:
			// The external directory is preferred; when it is null the internal directory is used,
			// and IMPORTED_DIR is appended in both cases.
			String folderPath = AppDirs.INSTANCE.getExternalDirOrNull();
			if (folderPath == null) {
				folderPath = AppDirs.INSTANCE.getInternalDir();
			}
			path = new FsPath(folderPath, IMPORTED_DIR).getAbsolutePath();
			break;
		default:
			throw new IllegalArgumentException("Not implemented yet");
		}
		return path;
    }

	public static final String getStoragePath() {
		// The UNLIMITED edition gets UNLIMITED_STORAGE_PATH and every other edition gets
		// FREE_STORAGE_PATH.
		return LocationIdResolver.INSTANCE.getEdition() == Edition.UNLIMITED ? UNLIMITED_STORAGE_PATH : FREE_STORAGE_PATH;
	}

	private Disk() {
    }
}
