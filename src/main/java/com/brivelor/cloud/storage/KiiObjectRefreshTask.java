package com.brivelor.cloud.storage;

import com.brivelor.cloud.async.task.KiiObjectRefreshAsyncTask;
import com.brivelor.cloud.async.task.TaskResult;
import com.brivelor.cloud.storage.callback.KiiObjectCallBack;

/**
 * Background task for refresh(callback); after a successful refresh, result holds the updated
 * object.
 */
class KiiObjectRefreshTask extends KiiObjectRefreshAsyncTask {

	KiiObjectRefreshTask(final KiiObject _owner, final int _operationFlag,
			final KiiObjectCallBack _callback, final KiiObject _result) {
		super(_operationFlag, _callback);
		owner = _owner;
		result = _result;
	}

	final KiiObject owner;
	final KiiObject result;

	@Override
	public TaskResult executeTask() {
		TaskResult taskResult = new TaskResult();
		taskResult.result = result;
		// Errors are captured instead of thrown, so the callback always receives a TaskResult.
		try {
			owner.refresh();
		} catch (Exception e) {
			taskResult.exception = e;
		}
		return taskResult;
	}
}
