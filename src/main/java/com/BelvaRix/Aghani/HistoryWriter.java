/*
 * Saves the model's historical records as XML in the format HistoryReader parses, using its tag
 * and attribute names. The list is copied under instanceLock, and the file is written from that
 * copy outside the lock. Records go out in list order, one historical-record element each.
 */
package com.BelvaRix.Aghani;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the historical records of a model to its history file, on the model's executor.
 */
final class HistoryWriter
    implements Runnable
{
    private final IntentActivityModel model;


    HistoryWriter( final IntentActivityModel model )
    {
        this.model = model;
    }


    @Override
    public final void run()
    {
        final List records;
        synchronized ( model.instanceLock )
        {
            // Copying lets the serializer run without holding the lock while other threads change
            // the list.
            records = new ArrayList( model.historicalRecords );
        }
        FileOutputStream out = null;
        try
        {
            // MODE_PRIVATE replaces the whole file, so each run writes the complete list.
            out = model.context.openFileOutput( model.historyFileName, Context.MODE_PRIVATE );
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput( out, null );
            serializer.startDocument( "UTF-8", Boolean.TRUE );
            serializer.startTag( null, HistoryReader.TAG_HISTORICAL_RECORDS );
            final int recordCount = records.size();
            for ( int ii = 0; ii < recordCount; ii++ )
            {
                ComponentTimeWeight record = (ComponentTimeWeight) records.get( ii );
                serializer.startTag( null, HistoryReader.TAG_HISTORICAL_RECORD );
                // activity is stored in ComponentName's flattened string form.
                serializer.attribute( null, HistoryReader.ATTRIBUTE_ACTIVITY,
                                      record.activity.flattenToString() );
                // time and weight are written as decimal text, which the reader parses back with
                // Long.parseLong and Float.parseFloat; a weight of 1.0f is written as "1.0".
                serializer.attribute( null, HistoryReader.ATTRIBUTE_TIME,
                                      String.valueOf( record.time ) );
                serializer.attribute( null, HistoryReader.ATTRIBUTE_WEIGHT,
                                      String.valueOf( record.weight ) );
                serializer.endTag( null, HistoryReader.TAG_HISTORICAL_RECORD );
            }
            serializer.endTag( null, HistoryReader.TAG_HISTORICAL_RECORDS );
            serializer.endDocument();
        }
        catch ( IOException e )
        {
            Log.e( IntentActivityModel.TAG, "Error writing history file " + model.historyFileName, e );
        }
        finally
        {
            // out stays null when openFileOutput itself threw.
            if ( out != null )
            {
                try
                {
                    out.close();
                }
                catch ( IOException e )
                {
                    // nothing left to do
                }
            }
        }
    }
}
