package com.BelvaRix.Aghani;

/**
 * Attached by the loader receiver to a freshly loaded map: announces its state changes with the
 * service's STATUS_CHANGE broadcast and passes them on to the listener set on the service.
 */
final class LoaderCacheListener implements CacheStateListener {
	final AudioCacheService$AudioCacheLoaderReceiver receiver;

	LoaderCacheListener(AudioCacheService$AudioCacheLoaderReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void onCacheStateChanged(String fromUri, CacheState status) {
		this.receiver.service.broadcastStatusChange(fromUri, status);
		if (this.receiver.service.listener != null)
			this.receiver.service.listener.onCacheStateChanged(fromUri, status);
	}
}
