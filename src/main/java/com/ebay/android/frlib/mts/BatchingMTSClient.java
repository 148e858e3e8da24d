package com.ebay.android.frlib.mts;

import android.os.Handler;

import com.ebay.android.frlib.FrontierLib;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The Batching client takes in events, and will batch them up to send to a server.  
 * 
 *
 */
public class BatchingMTSClient extends AbstractTrackingClient
{
    private static final String TAG = BatchingMTSClient.class.getSimpleName();

    /**
     * Pending events, oldest first. On flush the list is replaced, not cleared, so the list handed
     * to a request is never touched again here.
     */
    private List<TrackingEventParams> mEvents = new ArrayList<TrackingEventParams>();
    /**
     * 300000 ms is 5 minutes. An event older than that forces a flush at the next check.
     */
    private long mBatchMaxAge = 300000L;                                // if we have events that hang around more than this
                                                                                       // signal a full dump
    private int mBatchMaxSize = 12;                                     // the maximum number of events before we want to start sending these out the door
    /**
     * An overdue event is noticed within roughly this long after it ages out, provided a tick is
     * armed.
     */
    private long mAgingTickleFrequency = 1060L;                         // interval in ms between age checks

    private final Runnable mTickleTask = new Runnable() 
    {
        @Override
        public void run() 
        {   
            maybeFlush();
        }
    };

    /**
     * Bound to the looper of the thread that constructs the client. The tick runs on that thread,
     * so that thread needs a looper.
     */
    private final Handler tickleHandler = new Handler();
    
    public BatchingMTSClient(FrontierLib fr)
    {
        super(fr);
    }
    
    public BatchingMTSClient(FrontierLib fr, TrackingSessionParams params)
    {
        super(fr, params);
    }

    /**
     * Set the maximum age while the events are held in the collection
     * 
     * @param maxAge            maximum age in milliseconds that the events are held before being sent to the server
     */
    public void setBatchMaxAge(long maxAge)
    {
        mBatchMaxAge = maxAge;
    }
    
    /**
     * Set the maximum event batch size.
     * 
     * @param maxSize       Number of events that is collected prior to send up
     */
    public void setBatchMaxSize(int maxSize)
    {
        mBatchMaxSize = maxSize;
    }
    
    /**
     * Send an individual item
     * 
     * @param event      Event to queue for sending
     */
    public void send(TrackingEventParams event)
    {
        mEvents.add(event);
        maybeFlush();
    }

    /**
     * Send this new items into the system, will flush if the total number of items exceeds
     * the maximum
     * 
     * @param items
     */
    @Override
    protected void send(List<TrackingEventParams> items)
    {
        mEvents.addAll(items);
        maybeFlush();
    }
    
    /**
     * Guarenteed flush of events
     */
    public void flush()
    {
        // An empty batch sends nothing, so the base class never builds a request with no events.
        if(mEvents.size() < 1)
            return;
        
        // flush, flush flush
        tickleHandler.removeCallbacks(mTickleTask);
        // Swap before sending: events queued during or after super.send land in a fresh batch.
        // super.send bypasses this class's send override, which would only queue them again.
        List<TrackingEventParams> toSend = mEvents;
        mEvents = new ArrayList<TrackingEventParams>();
        super.send(toSend);
    }

    /**
     * Flush if the batch is too large or holds an event older than the maximum age, otherwise re-arm the timer
     */
    private void maybeFlush()
    {
        // With no events, returning here without re-arming stops the ticks.
        if(mEvents.size() < 1)
            return;
        
        // The test is strictly greater, so with the default of 12 the 13th queued event triggers
        // the flush.
        if(mEvents.size() > mBatchMaxSize)
        {
            flush();
        }
        else
        {
            long now = System.currentTimeMillis();
            
            for(TrackingEventParams event : mEvents)
            {
                if((now - event.getTimeStamp()) > mBatchMaxAge)
                {
                    flush();
                    return;
                }
            }
            
            // reset the timer
            tickleHandler.removeCallbacks(mTickleTask);
            // Re-armed on every check that does not flush, so ticks keep coming every 1060 ms
            // while events wait.
            tickleHandler.postDelayed(mTickleTask, mAgingTickleFrequency);
        }
    }
}
