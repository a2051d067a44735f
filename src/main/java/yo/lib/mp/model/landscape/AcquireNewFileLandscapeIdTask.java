package yo.lib.mp.model.landscape;

import app.core.AppContext;

import rs.core.file.FsPath;

import yo.lib.mp.model.Disk;

public final class AcquireNewFileLandscapeIdTask extends AcquireNewLandscapeIdTask {
	@Override
    public void doRun() {
		String storage = Disk.getStorageDirPath(Disk.STORAGE_AUTHORED_LANDSCAPES_FILES);

        setLandscapeName("p" + AppContext.generateUniqueId());


		String landscapePath = storage + '/' + getLandscapeName();
		String landscapeId = "file://" + landscapePath;
		// The id is set only when that folder could be made; otherwise it is null.
		landscapePath = new FsPath(landscapePath).mkdirs() ? landscapeId : null;
		setId(landscapePath);
    }
}
