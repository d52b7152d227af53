package com.BelvaRix.Aghani;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens store links. The store that this build is published on is a setting: Google Play, the
 * Amazon Appstore, or an alternate store whose app answers market://details links.
 */
final class MarketLauncher {
    static final int GOOGLE_PLAY = 0;
    static final int AMAZON = 1;
    static final int ALTERNATE = 2;

    /** The store this build is published on. */
    static int market = GOOGLE_PLAY;

    static boolean isAmazonMarket() {
        return market == AMAZON;
    }

    static boolean isAlternateMarket() {
        return market == ALTERNATE;
    }

    /**
     * Turns a Google Play link id into the Amazon Appstore's: details?id=PACKAGE gives
     * android?p=PACKAGE, developer?id=NAME a search for NAME. Any other id gives "".
     */
    static String resolveAmazonId(String id) {
        if (id.startsWith("details?id=")) {
            return "android?p=" + id.substring("details?id=".length());
        }
        if (id.startsWith("developer?id=")) {
            return "android?s=" + id.substring("developer?id=".length());
        }
        return "";
    }

    /**
     * The alternate store's link for a Google Play link id: only an app's page (details?id=)
     * has one; any other id gives null.
     */
    static String resolveAlternateId(Context context, String id) {
        if (id.startsWith("details?id=")) {
            return "market://" + id;
        }
        return null;
    }

    /**
     * Opens link through an ACTION_VIEW intent, or webLink where no app takes link. Where nothing
     * takes either, a toast says so.
     */
    static void openLink(Context context, String link, String webLink) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webLink)));
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
