package com.BelvaRix.Aghani;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sorts the list of resolvers retrieved from the PackageManager by adding up
 * the weights of the component time weights.
 * 
 */
final class AppRankingSorter implements ListsUpdateListener {

	private final IntentActivityModel rankingContext;
	private final Map scoresByPackage;

	/**
	 * Sorter able to sort a list
	 * 
	 * @param rankingContext the owning model
	 */

	private AppRankingSorter(IntentActivityModel rankingContext) {
		super();
		this.rankingContext = rankingContext;
		this.scoresByPackage = new HashMap();
	}

	/**
	 * The byte is ignored, and this only calls the private constructor.
	 */
	AppRankingSorter(IntentActivityModel rankingContext, byte marker) {
		this(rankingContext);
	}

	/**
	 * Sorts the list. A HashMap makes searching for the package easier, and every
	 * resolver starts at a weight of 0.0. Then the recent uses are walked and their
	 * weights added, scaled down the further back they lie. More recent usage is better.
	 */
	@Override
	public final void onListsUpdated(final List oldArrayList, final List frequentList) {
		// The frequent list is walked from its end, which gets the full weight

		// Put old list in a map
		final Map scoresByPackage = this.scoresByPackage;
		// The map is reused, so it is cleared first. Every weight restarts at 0. A package listed
		// twice keeps only its later entry in the map, and the earlier one stays at 0.
		scoresByPackage.clear();
		final int oldSize = oldArrayList.size();
		for (int i = 0; i < oldSize; i++) {
			final WeightedResolveInfo rit = (WeightedResolveInfo) oldArrayList.get(i);
			rit.weight = 0;
			scoresByPackage.put(rit.resolveInfo.activityInfo.packageName, rit);
		}

		// Update weights
		final int frequentListSize = frequentList.size();

		float curScale = 1.0f;
		for (int frequentListIndex = frequentListSize - 1; frequentListIndex >= 0; --frequentListIndex) {
			final ComponentTimeWeight componentTimeWeight = (ComponentTimeWeight) frequentList.get(frequentListIndex);
	
			final WeightedResolveInfo weightedResolveInfo = (WeightedResolveInfo) scoresByPackage.get(componentTimeWeight.activity.getPackageName());

			if (weightedResolveInfo != null) {
				weightedResolveInfo.weight += curScale * componentTimeWeight.weight;
				// The scale drops only on a match, so unknown packages cost nothing. For example,
				// three matches of weight 2 add 2, 1.9 and 1.805.
				curScale *= 0.95F;
			}
		}

		// Relies on the natural order of WeightedResolveInfo.
		Collections.sort(oldArrayList);
	}

}
