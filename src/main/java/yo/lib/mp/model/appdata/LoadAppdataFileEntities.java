package yo.lib.mp.model.appdata;

import java.util.ArrayList;
import java.util.List;

import i5.AppContext;

import k3.AppdataHolder;

import rs.core.task.ExecutableTask;

import si.AppdataEntity;

/**
 * Copies the storage's file entities into a list on the worker thread.
 */
public final class LoadAppdataFileEntities extends ExecutableTask {
	private final List<AppdataEntity> entities = new ArrayList<>();

	public LoadAppdataFileEntities() {
		super(AppContext.getWorkerThread());
	}

	@Override
	public void doRun() {
		Iterable<AppdataEntity> list = AppdataHolder.INSTANCE.getSession().getStorage().getFileEntities().getList();
		for (AppdataEntity entity: list) {
			entities.add(entity);
		}
	}

	/**
	 * Returns the live internal list, filled only after doRun has finished.
	 */
	public final List<AppdataEntity> getEntities() {
		return entities;
	}
}
