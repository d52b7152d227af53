/*
 * Parses the history file as XML in which the first start tag must be historical-records and every
 * later start tag must be historical-record with activity, time and weight attributes. Records are
 * collected in file order into a local list. Only after the whole file parses are they merged into
 * the model's shared list under instanceLock. An activity update is then posted to the model's
 * handler.
 */
package com.BelvaRix.Aghani;

import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the history file of a model on the model's executor. The records read go before those
 * chosen since, and the model sorts its activities again on its handler's thread. A damaged file
 * gives no records.
 */
final class HistoryReader
    implements Runnable
{
    static final String TAG_HISTORICAL_RECORDS = "historical-records";
    static final String TAG_HISTORICAL_RECORD = "historical-record";
    static final String ATTRIBUTE_ACTIVITY = "activity";
    static final String ATTRIBUTE_TIME = "time";
    static final String ATTRIBUTE_WEIGHT = "weight";

    private final IntentActivityModel model;


    HistoryReader( final IntentActivityModel model )
    {
        this.model = model;
    }


    @Override
    public final void run()
    {
        // A missing file returns before the merge, so no update is posted.
        FileInputStream in;
        try
        {
            in = model.context.openFileInput( model.historyFileName );
        }
        catch ( FileNotFoundException e )
        {
            // nothing has been chosen yet
            return;
        }
        final List records = new ArrayList();
        try
        {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput( in, null );
            int type = parser.next();
            // Skips the prolog to the first start tag; an empty document stops at END_DOCUMENT,
            // where getName gives null, so the check below throws.
            while ( type != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT )
            {
                type = parser.next();
            }
            if ( !TAG_HISTORICAL_RECORDS.equals( parser.getName() ) )
            {
                throw new XmlPullParserException( "History file does not start with "
                        + TAG_HISTORICAL_RECORDS );
            }
            while ( ( type = parser.next() ) != XmlPullParser.END_DOCUMENT )
            {
                // End tags and text are passed over, so nesting is not checked; only the names of
                // start tags matter.
                if ( type != XmlPullParser.START_TAG )
                {
                    continue;
                }
                if ( !TAG_HISTORICAL_RECORD.equals( parser.getName() ) )
                {
                    throw new XmlPullParserException( "History file not well-formed" );
                }
                // A missing time attribute makes Long.parseLong throw and a missing weight makes
                // Float.parseFloat throw; the catch below takes both. For example, time="1500"
                // weight="1.0" gives 1500L and 1.0f.
                ComponentTimeWeight record = new ComponentTimeWeight(
                    parser.getAttributeValue( null, ATTRIBUTE_ACTIVITY ),
                    Long.parseLong( parser.getAttributeValue( null, ATTRIBUTE_TIME ) ),
                    Float.parseFloat( parser.getAttributeValue( null, ATTRIBUTE_WEIGHT ) ) );
                // One record without an activity aborts the read of the whole file.
                if ( record.activity == null )
                {
                    throw new XmlPullParserException( "History file names no activity" );
                }
                records.add( record );
            }
        }
        catch ( Exception e )
        {
            // parse, read and number errors alike: the file is damaged, its records are dropped
            Log.e( IntentActivityModel.TAG, "Error reading history file " + model.historyFileName, e );
            // Returning here skips both the merge and the update post, so one bad record drops
            // every record of the file; finally still closes the stream.
            return;
        }
        finally
        {
            try
            {
                in.close();
            }
            catch ( IOException e )
            {
                // nothing left to do
            }
        }
        // Inserting at index 0 keeps the file's records ahead of any the model added while the
        // file was being read.
        synchronized ( model.instanceLock )
        {
            model.historicalRecords.addAll( 0, records );
            model.trimHistoricalRecords();
        }
        // Posted only after the lock is released, so updateActivities runs on the handler's
        // thread.
        model.handler.post( new Runnable()
        {
            @Override
            public void run()
            {
                model.updateActivities();
            }
        } );
    }
}
