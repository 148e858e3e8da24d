package com.ebay.android.frlib.mts;

import android.util.Pair;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * A single batched entry that may be sent to the server.
 * 
 *
 */
public class TrackingEventParams
    {
        /**
         * One formatter shared by all events. The pattern gives milliseconds and a numeric zone
         * offset such as +0100, in the device default zone.
         */
        private static SimpleDateFormat m_dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        
        private List<Pair<String,String>>  m_tags = new ArrayList<Pair<String,String>>();
                
        private String m_eventName;
        private long mTimeStamp;
        
        /**
         * Constructor.
         * 
         * @param eventName         String value to stratify the event stream
         */
        public TrackingEventParams(String eventName)
        {
            // Stamped at creation, not at send. BatchingMTSClient measures batch age from this
            // value.
            mTimeStamp = System.currentTimeMillis();
            
            m_eventName = eventName;
        }
        
        /**
         * Get the time in the expected output format
         * 
         */
        public String getTime()
        {
            return m_dateFormat.format(mTimeStamp);
        }
        
        /**
         * Get the name for this event
         *
         */
        public String getName()
        {
            return m_eventName;
        }
        
        /**
         * Add a key / value tag to this event.
         * 
         * @param key         Tag name
         * @param value         TagType / value
         */
        public void addTag(String key, String value)
        {
            // Tags keep insertion order, and duplicate keys are kept as separate pairs.
            m_tags.add(new Pair<String,String>(key, value));
        }

        /**
         * Get the tags being used for this request.
         * 
         * @return      A set of key / value tuples 
         */
        public List<Pair<String,String>> getTags()
        {
            // Returns the live list, not a copy.
            return m_tags;
        }
        
        /**
         * Get the time stamp
         * @return
         */
        public long getTimeStamp()
        {
            return mTimeStamp;
        }
    }
