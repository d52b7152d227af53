package com.BelvaRix.Aghani;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.DataSetObservable;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Model for a set of activities that can perform an intent. The activities are
 * ranked according to a pluggable ranking scheme and the historical choice of
 * activities is taken into account. When a new activity is chosen, a record
 * for the chosen activity is added to the historical records.
 */
class IntentActivityModel
    extends DataSetObservable
{
    /** Preserves the data set for each xml file */
    private final static Map instances = new HashMap();

    /** Used to make this class thread safe */
    final Object instanceLock = new Object();

    /** Preserves historical operations for a given file */
    final List historicalRecords = new ArrayList();

    /** Tag for logging */
    static final String TAG = IntentActivityModel.class.getSimpleName();

    /** synchronize access to the instance map */
    private static final Object INSTANCES_LOCK = new Object();

    /** Context for loading and saving the data */
    final Context context;

    /** Handler for posting events */
    final Handler handler = new Handler();

    /** Data for activity choice events */
    private final List activities = new ArrayList();

    /** Executor for asynchronous reading and writing of the history file */
    private static final Executor executor = Executors.newSingleThreadExecutor();

    /** Listener for choice change events */
    private OnChooseActivityListener onChooseActivityListener;

    /** Intent event we are modeling */
    private Intent historyIntent;

    /** Activity ranking policy */
    private ListsUpdateListener sorter = new AppRankingSorter( this, (byte) 0 );

    /** file name for reading and writing */
    final String historyFileName;

    /** History size we can handle, defaults to 50 */
    private int historyLimit = DEFAULT_HISTORY_MAX_SIZE;

    /** set while the historical data may be read */
    private boolean historyRead = true;

    /** set when the historical records have changed */
    boolean needRefreshAction = true;

    /** set once reading of the historical data has been scheduled */
    private boolean historyChanged = false;

    /** default maximum number of historical records */
    private static final int DEFAULT_HISTORY_MAX_SIZE = 50;

    /**
     * Gets the data model backed by the contents of the provided file.
     * @param context context for loading and saving the data.
     * @param historyFileName The file from which to create backing model.
     * @return A data model for the provided file.
     */
    public static IntentActivityModel
            getInstance( Context context, String historyFileName )
    {
        // There is one model per history file name. It is created on the first request and kept in
        // the static map, which never removes entries.
        synchronized ( INSTANCES_LOCK )
        {
            IntentActivityModel dataModel =
                (IntentActivityModel) instances.get( historyFileName );
            if ( dataModel == null )
            {
                dataModel =
                    new IntentActivityModel( context, historyFileName );
                instances.put( historyFileName,
                               dataModel );
            }
            // Locks are taken in the order INSTANCES_LOCK, then instanceLock. Any code holding
            // both must use the same order.
            synchronized ( dataModel.instanceLock )
            {
                // schedule reading the history file when it is due
                if ( dataModel.historyRead &&
                     dataModel.needRefreshAction )
                {
                    // A read is scheduled only when historyRead and needRefreshAction are both
                    // true. Setting historyChanged allows addHistoricalRecord to proceed later.
                    dataModel.historyRead = false;
                    dataModel.historyChanged = true;
                    // With an empty file name nothing is read, but the flags still change.
                    if ( !TextUtils.isEmpty( dataModel.historyFileName ) )
                    {
                        // The static single-thread executor runs reads and writes for all models
                        // in submission order, so a later write cannot overtake this read.
                        executor.execute( new HistoryReader( dataModel ) );
                    }
                }
            }
            return dataModel;
        }
    }


    /**
     * Hidden constructor. {@link #getInstance(Context, String)}
     */
    private IntentActivityModel( Context context,
                                 String historyFileName )
    {
        // The application context is kept so the static map does not hold on to an Activity.
        this.context = context.getApplicationContext();

        // append the xml extension if needed
        if ( !TextUtils.isEmpty( historyFileName ) &&
             !historyFileName.endsWith( HISTORY_FILE_EXTENSION ) )
        {
            // "history" becomes "history.xml", "history.xml" stays as it is, and a null or empty
            // name is kept unchanged.
            this.historyFileName = historyFileName + HISTORY_FILE_EXTENSION;
        }
        else
        {
            this.historyFileName = historyFileName;
        }
    }


    /**
     * Adds a historical record.
     * @param historicalRecord The record to add.
     * @return True if the record was added.
     */
    private boolean addHistoricalRecord( ComponentTimeWeight historicalRecord )
    {
        synchronized ( instanceLock )
        {
            final boolean added = historicalRecords.add( historicalRecord );
            if ( added )
            {
                needRefreshAction = true;
                // Trimming runs before the write is queued, so the written list holds at most
                // historyLimit records.
                trimHistoricalRecords();
                synchronized ( instanceLock )
                {
                    // Adding a record before getInstance has scheduled a read throws
                    // IllegalStateException.
                    if ( !historyChanged )
                    {
                        throw new IllegalStateException( "No preceding call"
                                + " to #readHistoricalData" );
                    }
                    // write the file when we have changed the list
                    if ( needRefreshAction )
                    {
                        needRefreshAction = false;
                        historyRead = true;
                        if ( !TextUtils.isEmpty( historyFileName ) )
                        {
                            // Queued on the same executor as reads, so it runs after any read
                            // queued before it.
                            executor.execute( new HistoryWriter( this ) );
                        }
                    }
                }
                // Re-sorts with the new record and notifies observers while instanceLock is still
                // held.
                updateActivities();
            }
            return added;
        }
    }


    /**
     * Sorts the activities and notifies that the data set has changed.
     */
    final void updateActivities()
    {
        // The history is handed over read-only, so the sorter cannot change the records.
        synchronized ( instanceLock )
        {
            // With no sorter or no activities, observers are not notified.
            if ( ( sorter == null ) || activities.isEmpty() )
            {
                return;
            }
            // Let's sort
            sorter.onListsUpdated(
                activities,
                Collections.unmodifiableList( historicalRecords ) );

            // Notify.
            notifyChanged();
        }
    }


    /**
     * Trims the historical records if needed.
     */
    final void trimHistoricalRecords()
    {
        // Takes no lock itself and is called from addHistoricalRecord with instanceLock held.
        List records = historicalRecords;
        // Prune old records.
        final int totalRecordCount = records.size();
        // With 53 records and a limit of 50 this gives 3, and the three oldest records at the
        // front are removed.
        final int recordsOverLimit = totalRecordCount - historyLimit;
        if ( recordsOverLimit <= 0 )
        {
            // nothing to do, leave list unchanged
            return;
        }
        // Remove the older excessive records.
        needRefreshAction = true;
        for ( int ii = 0; ii < recordsOverLimit; ii++ )
        {
            // Index 0 holds the oldest record, because records are appended at the end.
            records.remove( 0 );
        }
    }


    /**
     * @return The number of activities this model contains.
     */
    public int getActivityCount()
    {
        synchronized ( instanceLock )
        {
            return activities.size();
        }
    }


    /**
     * Gets the <code>ResolveInfo</code> for an activity at a specified index.
     * @param index The activity index which must be between 0 and
     *            {@link #getActivityCount()} - 1.
     * @return The activity <code>ResolveInfo</code>.
     */
    public ResolveInfo getActivity( int index )
    {
        synchronized ( instanceLock )
        {
            return ( (WeightedResolveInfo) activities.get( index ) ).resolveInfo;
        }
    }


    /**
     * Gets the index of the activity with the given <code>ResolveInfo</code>.
     * @param resolveInfo The <code>ResolveInfo</code> of the activity.
     * @return The index of the found activity or -1 if not found.
     */
    public int indexOfActivity( ResolveInfo resolveInfo )
    {
        final List activities = this.activities;
        final int activityCount = activities.size();
        for ( int ii = 0; ii < activityCount; ++ii )
        {
            WeightedResolveInfo currentActivity =
                (WeightedResolveInfo) activities.get( ii );
            // Matches by reference, so only ResolveInfo objects taken from this model are found.
            if ( currentActivity.resolveInfo == resolveInfo )
            {
                return ii;
            }
        }
        return -1;
    }


    /**
     * Sets the intent for which activities are resolved.
     * @param intent The intent whose activities are going to be modeled.
     */
    public void setIntent( Intent intent )
    {
        synchronized ( instanceLock )
        {
            // Passing the same intent object again does nothing. A different object rebuilds the
            // list even if it is equal.
            if ( historyIntent != intent )
            {
                historyIntent = intent;
                activities.clear();
                // A null intent leaves the list empty and notifies directly, because
                // updateActivities returns early on an empty list.
                if ( historyIntent != null )
                {
                    // One holder is added per activity the package manager resolves, and the list
                    // is then sorted by history.
                    List resolveInfos =
                        context.getPackageManager()
                            .queryIntentActivities( historyIntent, 0 );
                    final int resolveInfoCount = resolveInfos.size();
                    for ( int ii = 0; ii < resolveInfoCount; ii++ )
                    {
                        ResolveInfo resolveInfo = (ResolveInfo) resolveInfos.get( ii );
                        activities.add( new WeightedResolveInfo( this, resolveInfo ) );
                    }
                    // update the sort order
                    updateActivities();
                }
                else
                {
                    // nothing to do, just let the method notify clients
                    notifyChanged();
                }
            }
        }
    }


    /**
     * Sets the on choose activity listener.
     * @param listener The listener.
     */
    public void setOnChooseActivityListener( OnChooseActivityListener listener )
    {
        onChooseActivityListener = listener;
    }


    /**
     * Chooses an activity to serve as the default for the model.
     * @param index The activity index which must be between 0 and
     *            {@link #getActivityCount()} - 1.
     * @return An {@link Intent} to launch the activity or null if the activity
     *         is not chosen.
     */
    public Intent chooseActivity( int index )
    {
        synchronized ( instanceLock )
        {
            WeightedResolveInfo chosenActivity =
                (WeightedResolveInfo) activities.get( index );
            ComponentName chosenName =
                new ComponentName( chosenActivity.resolveInfo.activityInfo.packageName,
                                   chosenActivity.resolveInfo.activityInfo.name );

            // The returned intent copies the modeled intent and targets the chosen component
            // explicitly.
            Intent choiceIntent = new Intent( historyIntent );
            choiceIntent.setComponent( chosenName );

            if ( onChooseActivityListener != null )
            {
                Intent chooseIntent = new Intent( choiceIntent );
                final boolean handled =
                    onChooseActivityListener.onChooseActivity();
                // When the listener reports the choice as handled, null is returned and no history
                // record is added.
                if ( handled )
                {
                    return null;
                }
            }

            // Every choice that reaches this point adds a record with the default weight of 1.0,
            // stamped with the current time.
            addHistoricalRecord( new ComponentTimeWeight( chosenName,
                                                System.currentTimeMillis(),
                                                DEFAULT_ACTIVITY_WEIGHT ) );

            return choiceIntent;
        }
    }


    /**
     * Returns the default activity for the bound intent.
     * @return The default activity <code>ResolveInfo</code>.
     */
    public ResolveInfo getDefaultActivity()
    {
        synchronized ( instanceLock )
        {
            if ( !activities.isEmpty() )
            {
                return ( (WeightedResolveInfo) activities.get( 0 ) ).resolveInfo;
            }
        }
        return null;
    }


    /**
     * Sets the default activity for this model.
     * @param index The index to explicitly set.
     */
    public void setDefaultActivity( int index )
    {
        synchronized ( instanceLock )
        {
            // The new weight is derived from the weight of the current default.
            WeightedResolveInfo firstActivity =
                (WeightedResolveInfo) activities.get( index );
            WeightedResolveInfo defaultActivity =
                (WeightedResolveInfo) activities.get( 0 );

            // With the current default at weight 3 and the chosen activity at 1, the new record weighs
            // 3 - 1 + 5 = 7.
            final float weight =
                defaultActivity != null ?
                    defaultActivity.weight - firstActivity.weight + 5.0F :
                    DEFAULT_ACTIVITY_WEIGHT;

            ComponentName defaultName =
                new ComponentName( firstActivity.resolveInfo.activityInfo.packageName,
                                   firstActivity.resolveInfo.activityInfo.name );

            // The record names the activity at index, not the current default.
            addHistoricalRecord( new ComponentTimeWeight( defaultName,
                                                System.currentTimeMillis(),
                                                weight ) );
        }
    }

    /// file extension for historical record
    private static final String HISTORY_FILE_EXTENSION = ".xml";

    /**
     * Default weight for a choice record.
     */
    private static final float DEFAULT_ACTIVITY_WEIGHT = 1.0f;
}
