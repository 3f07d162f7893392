package com.mivorio.dev241278.app329489;

/**
 * Marker interface for tasks that can be cancelled.
 */
public interface CancellableTask extends Cancellable {
	
}
