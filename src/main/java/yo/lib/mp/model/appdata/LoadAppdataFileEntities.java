/*
 * A task run on the app's worker thread that copies every file entity from the current appdata
 * session storage into a list. getEntities hands out that same list, which stays empty until doRun
 * has run.
 */
package yo.lib.mp.model.appdata;

import java.util.ArrayList;
import java.util.List;

import app.core.AppContext;

import k3.AppdataHolder;

import rs.core.task.ExecutableTask;

import entity.FileEntity;

public final class LoadAppdataFileEntities extends ExecutableTask {
	private final List<FileEntity> entities = new ArrayList<>();

	public LoadAppdataFileEntities() {
		super(AppContext.getWorkerThread());
	}

	@Override
	public void doRun() {
		Iterable<FileEntity> list = AppdataHolder.INSTANCE.getSession().getStorage().getFileEntities().getList();
		for (FileEntity entity: list) {
			entities.add(entity);
		}
	}

	public final List<FileEntity> getEntities() {
		return entities;
	}
}
