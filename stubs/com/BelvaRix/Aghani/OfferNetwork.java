package com.BelvaRix.Aghani;

/**
 * Stand-in for an outside offer-wall ad network, which is an outside service and is not rebuilt. Never ready, it shows
 * no ad (StandInNetwork).
 */
public final class OfferNetwork extends StandInNetwork
{
}
