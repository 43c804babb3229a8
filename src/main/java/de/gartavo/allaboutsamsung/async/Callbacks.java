/*
 * Callback interfaces for a boolean result and for completion or failure.
 */
package de.gartavo.allaboutsamsung.async;

public class Callbacks {

	public interface StateListener {
		public void onResult(boolean state);
	}

	public interface ProcessCallback {
		public void onComplete();

		public void onError(Exception e);
	}
}
