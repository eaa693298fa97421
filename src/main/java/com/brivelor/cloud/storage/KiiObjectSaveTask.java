package com.brivelor.cloud.storage;

import com.brivelor.cloud.async.task.KiiObjectRefreshAsyncTask;
import com.brivelor.cloud.async.task.TaskResult;
import com.brivelor.cloud.storage.callback.KiiObjectCallBack;

/**
 * Background task for save(callback); it runs the no-argument save on owner.
 */
class KiiObjectSaveTask extends KiiObjectRefreshAsyncTask{

	KiiObjectSaveTask(final KiiObject _owner,
			final int _operationFlag,
			final KiiObjectCallBack _callback,
			final KiiObject _result)
		{
		super(_operationFlag, _callback);
		owner = _owner;
		result = _result;
	}

	final KiiObject owner;
	final KiiObject result;
	@Override
	public TaskResult executeTask() {
		TaskResult taskResult = new TaskResult();
		taskResult.result=result;
		// Failures are stored in the TaskResult; result is set beforehand, so it is present even
		// on error.
		try {
			owner.save();
		} catch (Exception e) {
			taskResult.exception= e;
		}
		return taskResult;
		
	}
}
