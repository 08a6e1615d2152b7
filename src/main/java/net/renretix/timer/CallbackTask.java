/*
 * Runs a background computation supplied by a subclass as an AsyncTask and reports the start and
 * the result to an optional listener on the UI thread. Subclasses override runInBackground. The
 * listener must be set before execution, or onStart is missed.
 */
package net.renretix.timer;

import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.Executors;

public class CallbackTask extends AsyncTask<Integer, Integer, Object> {
	
	public void setListener(TaskCallback l) {
		listener = l;
	}
	
	public AsyncTask<Integer, Integer, Object> executeTask(Integer ... args) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Each call creates a fresh cached thread pool, so tasks run in parallel instead of
			// queuing on the default serial executor.
			return executeOnExecutor(Executors.newCachedThreadPool(), args);
		} else {
			return execute(args);
		}
	}
	
	/* Override Methods */
	@Override
	protected Object doInBackground(Integer... params) {
		return runInBackground(params);
	}
	
	protected Object runInBackground(Integer ... params) {
		// The base version computes nothing, so listeners receive null unless a subclass overrides
		// this.
		return null;
	}
	
	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		
		if(listener != null)
			listener.onResult(result);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		if(listener != null)
			listener.onStart();
	}
	
	/* Interface */
	public interface TaskCallback {
		public void onStart();
		public void onResult(Object result);
	}
	
	
	/* Private Attributes */
	private TaskCallback listener = null;
	
}
