package com.BelvaRix.Aghani;

/**
 * A track info lookup in progress (MetadataFetchTask, MetadataLoadTask, FileInfoTask), as a screen
 * keeps it to cancel it when the dialog is dropped or the screen goes away.
 */
interface InfoTask
{
   boolean cancel(boolean mayInterruptIfRunning);
}
