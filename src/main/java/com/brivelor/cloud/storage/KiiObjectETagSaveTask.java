package com.brivelor.cloud.storage;

import com.brivelor.cloud.async.task.KiiObjectRefreshAsyncTask;
import com.brivelor.cloud.async.task.TaskResult;
import com.brivelor.cloud.storage.callback.KiiObjectCallBack;

/**
 * Background task for save(callback, checkETag); it runs save(boolean) on owner and reports
 * through the callback.
 */
class KiiObjectETagSaveTask extends KiiObjectRefreshAsyncTask{

	KiiObjectETagSaveTask(final KiiObject _owner,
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
		// Every exception is stored in the result instead of thrown, so the callback always
		// receives a TaskResult.
		try {
			owner.save(checkETag);
		} catch (Exception e) {
			taskResult.exception= e;
		}
		return taskResult;
		
	}
}
