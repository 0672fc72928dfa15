package com.zentetor.utils;

import android.os.AsyncTask;

/**
 * AsyncTask that limits the number of simultaneously launched tasks
 */
public abstract class SafeAsyncTask<DoInBackgroundParameterType, OnProgressUpdateParameterType, OnPostExecuteParameterType>
	extends AsyncTask<DoInBackgroundParameterType, OnProgressUpdateParameterType, OnPostExecuteParameterType> {
	
	// Constants.
	
	/**
	 * max running async tasks
	 */
	private static final int MAX_RUNNING_ASYNC_TASKS = 127;
	
	/**
	 * extra tasks to run in the queue
	 */
	private static final int MAX_QUEUED_ASYNC_TASKS = 9;
	
	// Attributes.
	
	/**
	 * number of launched async tasks
	 */
	private static int totalAsyncTasks = 0;
	
	/**
	 * the flag stating if the task was executed
	 */
	private boolean isSafeAsyncTaskLaunched = false;
	
	// Public methods.

	/** 
	 * Executes the async task if the number of currently
	 * running async tasks does not exceed the maximum
	 * Warning: always use safeExecute and not execute otherwise
	 * the number of async tasks will not be counted properly
	 */
	public synchronized void safeExecute(DoInBackgroundParameterType... doInBackgroundParameters) {
		
		// Calls over the 136 limit (127 running plus 9 queued) are silently dropped and the task
		// never runs.
		if(totalAsyncTasks < (MAX_RUNNING_ASYNC_TASKS + MAX_QUEUED_ASYNC_TASKS)) {
			// Counted before executing so concurrent callers see the slot taken; undone below if
			// the launch throws.
			increaseTotalAsyncTasksCount();
			try{
				// run on the thread pool so that tasks execute in parallel
				executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, doInBackgroundParameters);
				
				// Set only after a successful launch, so onPostExecute and onCancelled release a
				// slot only for counted tasks.
				isSafeAsyncTaskLaunched = true;
			}
			catch(IllegalStateException exception){
				decreaseTotalAsyncTasksCount();
				if(totalAsyncTasks < 0) {
				}
			}
			catch(Exception exception) {
				decreaseTotalAsyncTasksCount();
				if(totalAsyncTasks < 0) {
				}
			}
		}
	}
	
	// Override.
	
	@Override
	protected void onPostExecute(OnPostExecuteParameterType onPostExecuteParameter) {
		
		// Releases the slot taken in safeExecute; tasks started with plain execute are not
		// counted.
		if(isSafeAsyncTaskLaunched ){
			decreaseTotalAsyncTasksCount();
			if(totalAsyncTasks < 0) {
			}
		}
		
		super.onPostExecute(onPostExecuteParameter);
	}
	
	@Override
	protected void onCancelled(OnPostExecuteParameterType onPostExecuteParameter) {
		
		// A cancelled task never reaches onPostExecute, so its slot must be released here.
		if(isSafeAsyncTaskLaunched ){
			decreaseTotalAsyncTasksCount();
			if(totalAsyncTasks < 0) {
			}
		}
		
		super.onCancelled(onPostExecuteParameter);
	}
	
	// Private methods.
	
	private synchronized void increaseTotalAsyncTasksCount(){
		totalAsyncTasks ++;		
	}
	
	/**
	 * Synchronized on this instance, not on the class, so the shared static count is not guarded
	 * across different tasks.
	 */
	private synchronized void decreaseTotalAsyncTasksCount(){
		totalAsyncTasks --;
	}
}
