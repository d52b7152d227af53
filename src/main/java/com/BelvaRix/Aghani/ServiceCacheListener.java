package com.BelvaRix.Aghani;

/**
 * Announces the cache map's state changes with the service's STATUS_CHANGE broadcast and passes
 * them on to the listener set on the service.
 */
final class ServiceCacheListener implements CacheStateListener {
	final AudioCacheService service;

	ServiceCacheListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onCacheStateChanged(String fromUri, CacheState status) {
		this.service.broadcastStatusChange(fromUri, status);
		if (this.service.listener != null)
			this.service.listener.onCacheStateChanged(fromUri, status);
	}
}
