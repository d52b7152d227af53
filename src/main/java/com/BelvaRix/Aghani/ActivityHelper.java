package com.BelvaRix.Aghani;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * The action bar and options menu parts that every screen shares. A screen keeps the id that
 * getThemeId gives it: the string resource of its title (its label in the manifest, else the
 * app's), which the action bar shows and which names the screen in the share text.
 */
final class ActivityHelper {
    /**
     * Returns the title resource of the screen, or 0 when neither the screen nor the app has one.
     */
    static int getThemeId(Context context) {
        int titleId = 0;
        if (context instanceof Activity) {
            try {
                titleId = context.getPackageManager().getActivityInfo(((Activity) context).getComponentName(), 0).labelRes;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return titleId != 0 ? titleId : context.getApplicationInfo().labelRes;
    }

    /**
     * The title for a title id from getThemeId; 0 gives the app's label.
     */
    static String getAppTitle(Context context, int titleId) {
        if (titleId != 0) {
            return context.getString(titleId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    static void setupActionBar(ActionBar actionBar, boolean useLogo, boolean homeAsUp) {
        actionBar.setDisplayUseLogoEnabled(useLogo);
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    /**
     * Called from onCreate: shows the screen's title in its action bar.
     */
    static void applyTheme(Activity activity, ActionBar actionBar, int titleId) {
        actionBar.setTitle(getAppTitle(activity, titleId));
    }

    /**
     * Called from onStart, where the action bar may not exist: shows the title again.
     */
    static void applyActionBarTheme(ActionBar actionBar, int titleId) {
        if (actionBar != null && titleId != 0) {
            actionBar.setTitle(titleId);
        }
    }

    /**
     * The items that every screen's menu shares: About opens dialog 0, which each screen's
     * onCreateDialog makes with AboutDialogFactory; the up button closes the screen, going back to
     * the launcher. Other items return false.
     */
    static boolean handleOptionsItem(Activity activity, MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.about) {
            activity.showDialog(0);
            return true;
        }
        if (id == android.R.id.home) {
            activity.finish();
            return true;
        }
        return false;
    }

    /**
     * The view of the action bar's home (up) button, or null where the action bar shows none.
     */
    static View getUpButton(Activity activity) {
        return activity.findViewById(android.R.id.home);
    }
}
