package com.BelvaRix.Aghani;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.actionbarsherlock.view.ActionProvider;

/**
 * Action provider of the share menu item. Its action view lists the apps that answer the share
 * intent, ranked by the choices kept in the history file; choosing one starts it.
 */
public class ShareActionProvider
    extends ActionProvider
{
    private final Context context;

    private String shareHistoryFileName;


    public ShareActionProvider( Context context )
    {
        super( context );
        this.context = context;
    }


    @Override
    public View onCreateActionView()
    {
        ActivityChooserView chooserView = new ActivityChooserView( context,
            IntentActivityModel.getInstance( context, shareHistoryFileName ) );
        chooserView.a = this;
        return chooserView;
    }


    /**
     * Sets the file, in the app's private files, that keeps the history of choices.
     * @param shareHistoryFile The file name.
     */
    public void setShareHistoryFileName( String shareHistoryFile )
    {
        shareHistoryFileName = shareHistoryFile;
    }


    /**
     * Sets the intent whose answering apps are listed and started.
     * @param shareIntent The share intent.
     */
    public void setShareIntent( Intent shareIntent )
    {
        IntentActivityModel.getInstance( context, shareHistoryFileName ).setIntent( shareIntent );
    }
}
