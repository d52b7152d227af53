package com.BelvaRix.Aghani;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;

/**
 * The launcher: a row for each screen and for the store link, each opened through
 * ActivityLauncher by its class name (R.array.launcher_classes, titled by R.array.launcher_titles).
 */
public class Main extends SherlockListActivity {

	@Override
	protected void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.launcher_titles)));
	}

	@Override
	protected void onListItemClick(final ListView listView, final View view, final int position,
			final long id) {
		ActivityLauncher.launchActivityByName(this,
				getResources().getStringArray(R.array.launcher_classes)[position],
				(String) listView.getItemAtPosition(position));
	}
}
