/*
 * Opens a store page for the link held in a string resource. The store is Amazon, an alternate
 * store or Google Play, chosen by MarketLauncher's checks. Each branch hands
 * MarketLauncher.openLink an app-scheme link plus a web link.
 */
package com.BelvaRix.Aghani;

import android.content.Context;
import android.widget.Toast;

public class Market61534 {
    public void runIntent(Context activity) {
        Context context = activity.getApplicationContext();
        String id = context.getResources().getString(R.string.Market61534_sublink);

        if (MarketLauncher.isAmazonMarket()) {
            id = MarketLauncher.resolveAmazonId(id);
            // An empty resolved id shows a short toast and opens nothing.
            if (id.length() > 0) {
                MarketLauncher.openLink(activity, "amzn://apps/" + id, "http://www.amazon.com/gp/mas/dl/" + id);
            } else {
                Toast.makeText(activity, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketLauncher.isAlternateMarket()) {
            String linkId = MarketLauncher.resolveAlternateId(activity, id);
            // A null or empty alternate link silently opens nothing.
            if (linkId != null && !linkId.equals(""))
                MarketLauncher.openLink(activity, linkId, linkId);
        } else {
            String pageUrl;
            // For example, "details?id=x" maps under store/apps/, while any other id maps directly
            // under store/.
            if (id.startsWith("details?") || id.startsWith("developer?")) {
                pageUrl = "http://play.google.com/store/apps/" + id;
            } else {
                pageUrl = "http://play.google.com/store/" + id;
            }
            MarketLauncher.openLink(activity, "market://" + id, pageUrl);
        }
    }
}
