package com.BelvaRix.Aghani;

/**
 * Stand-in for an outside app-promotion ad network, which is an outside service and is not rebuilt. Never ready, it shows
 * no ad (as NoOpNetwork1, the app's own placeholder network).
 */
public final class AppNetwork extends NoOpNetwork1
{
}
