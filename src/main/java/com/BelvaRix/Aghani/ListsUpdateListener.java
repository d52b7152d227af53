/*
 * Callback interface with one method that receives two raw List arguments.
 */
package com.BelvaRix.Aghani;

import java.util.List;

public interface ListsUpdateListener {
	void onListsUpdated(List list1, List list2);
}
