package com.BelvaRix.Aghani;

/**
 * Names the place on screen that a FallbackNetwork is asked to fill in showIn.
 */
public final class AdSlot
{
}
