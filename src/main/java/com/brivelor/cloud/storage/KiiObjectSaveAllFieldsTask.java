package com.brivelor.cloud.storage;

import com.brivelor.cloud.async.task.KiiObjectRefreshAsyncTask;
import com.brivelor.cloud.async.task.TaskResult;
import com.brivelor.cloud.storage.callback.KiiObjectCallBack;

/**
 * Background task for saveAllFields(callback, checkETag); it runs the full-field save on owner.
 */
class KiiObjectSaveAllFieldsTask extends KiiObjectRefreshAsyncTask{

	KiiObjectSaveAllFieldsTask(final KiiObject _owner,
			final int _operationFlag,
			final KiiObjectCallBack _callback,
			final KiiObject _result,
			final boolean _check)
		{
		super(_operationFlag, _callback);
		owner = _owner;
		result = _result;
		checkETag =_check;
	}

	final KiiObject owner;
	final KiiObject result;
	final boolean checkETag;
	@Override
	public TaskResult executeTask() {
		TaskResult taskResult = new TaskResult();
		taskResult.result=result;
		// Exceptions are captured in the TaskResult for the callback instead of propagating off
		// the worker.
		try {
			owner.saveAllFields(checkETag);
		} catch (Exception e) {
			taskResult.exception= e;
		}
		return taskResult;
		
	}
}
