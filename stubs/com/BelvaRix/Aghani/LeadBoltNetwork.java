package com.BelvaRix.Aghani;

/**
 * Stand-in for the LeadBolt ad network, which is an outside service and is not rebuilt. Never ready, it shows
 * no ad (StandInNetwork).
 */
public final class LeadBoltNetwork extends StandInNetwork
{
}
