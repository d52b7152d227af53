/*
 * Builds the About dialog: strings come from resources, a layout is inflated under the AboutDialog
 * theme, and each view found in it is filled in, shown or hidden before an AlertDialog wraps the
 * content. Every view lookup is null-checked, so a layout without one of these ids just skips that
 * step. The factory keeps no state, and each call inflates a new view and returns a new dialog
 * that has not been shown.
 */
package com.BelvaRix.Aghani;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

final class AboutDialogFactory {
    /**
     * Reads versionName for the running package. If the package manager throws
     * NameNotFoundException, the starting empty value is returned instead of an exception.
     */
    private static String getVersionName(Context context) {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }

    static AlertDialog createAboutDialog(Context context) {
        String appName = context.getString(R.string.app_name);
        String title = context.getString(R.string.about_dialog_title, appName);
        // The same wrapper both inflates the content and builds the dialog, so both use the
        // AboutDialog theme.
        ContextThemeWrapper wrapper = new ContextThemeWrapper(context, R.style.AboutDialog);
        View content = View.inflate(wrapper, R.layout.about_dialog, null);
        String text;
        String buildVersion;

        TextView appVersion = (TextView)content.findViewById(R.id.app_version);
        if (appVersion != null) {
            text = getVersionName(context);
            appVersion.setText(Html.fromHtml(context.getString(R.string.about_dialog_app_version, text)));
        }

        TextView appDeveloper = (TextView)content.findViewById(R.id.app_developer);
        if (appDeveloper != null) {
            text = "<b>" + "Example Developer" + "</b>";
            appDeveloper.setText(Html.fromHtml(context.getString(R.string.about_dialog_developed_by, text)));
            appDeveloper.setVisibility(View.VISIBLE);
        }

        TextView appBuild = (TextView)content.findViewById(R.id.build_version);
        if (appBuild != null) {
            buildVersion = "4.6.2/336";
            appBuild.setText(context.getString(R.string.about_dialog_build_version, buildVersion));
        }

        TextView copyright = (TextView)content.findViewById(R.id.copyright);
        if (copyright != null) {
            text = "2016";
            copyright.setText(context.getString(R.string.about_dialog_copyright, text));
        }

        View separator = content.findViewById(R.id.about_separator);
        if (separator != null) {
            separator.setVisibility(View.VISIBLE);
        }

        View andromo = content.findViewById(R.id.about_andromo);
        if (andromo != null) {
            andromo.setVisibility(View.GONE);
        }
        View andromoLogo = content.findViewById(R.id.andromo_logo);
        if (andromoLogo != null) {
            andromoLogo.setVisibility(View.GONE);
        }
        View andromoBanner = content.findViewById(R.id.andromo_banner);
        if (andromoBanner != null) {
            andromoBanner.setVisibility(View.GONE);
        }

        TextView customText = (TextView)content.findViewById(R.id.custom_text);
        if (customText != null) {
            customText.setVisibility(View.GONE);
        }

        Analytics.isEnabled();
        View widget = content.findViewById(R.id.analytics_notice);
        if (widget != null) {
            widget.setVisibility(View.GONE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);
        // A null listener on the OK button keeps the default behaviour, which closes the dialog.
        return builder.setTitle(title)
                .setView(content)
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(R.drawable.ic_launcher_icon)
                .create();
    }
}
