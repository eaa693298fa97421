package com.brivelor.cloud.storage;

import com.brivelor.cloud.async.task.KiiObjectRefreshAsyncTask;
import com.brivelor.cloud.async.task.TaskResult;
import com.brivelor.cloud.storage.callback.KiiObjectCallBack;

/**
 * Background task for delete(callback); no result object is set, only a possible exception.
 */
class KiiObjectDeleteTask extends KiiObjectRefreshAsyncTask{

	KiiObjectDeleteTask(final KiiObject _owner,
			final int _operationFlag,
			final KiiObjectCallBack _callback)
		{
		super(_operationFlag, _callback);
		owner = _owner;
	}

	final KiiObject owner;
	@Override
	public TaskResult executeTask() {
		TaskResult taskResult = new TaskResult();
		// Any failure reaches the callback through taskResult.exception.
		try {
			owner.delete();
		} catch (Exception e) {
			taskResult.exception= e;
		}
		return taskResult;
	}
}
