/*
 * Holds the skip, playback and maximum-duration settings read from a VAST config JSON object.
 * createObject reads each of four keys as a string, parses it to a number and falls back to a
 * per-field default when the key is absent or its value does not parse. Only the constructor sets
 * the fields, and the getters just return them.
 */
package com.syrodex.sdk.video;

import com.syrodex.util.RFMLog;

import org.json.JSONObject;

/**
 * Class to hold data from VAST config Tags
 */
public class VASTConfigInfo {
    private int skipEnabled;
    private long skipOffset;
    private long maxDuration;
    private int playBack;

    public static final String LOG_TAG = "VASTConfigInfo";

    public static final String VAST_SKIP_ENABLED = "skipEnabled";
    public static final String VAST_SKIP_OFFSET = "skipOffset";
    public static final String VAST_PLAYBACK = "playback";
    public static final String VAST_MAXDURATION = "maxduration";



    /**
     * Callers pass playBack before maxDuration, which differs from the order the fields are
     * declared in.
     */
    public VASTConfigInfo(int skipEnabled, long skipOffset, int playBack, long maxDuration) {

        this.skipEnabled = skipEnabled;
        this.skipOffset = skipOffset;
        this.maxDuration = maxDuration;
        this.playBack = playBack;

    }

    public int getSkipEnabled(){
        return this.skipEnabled;
    }

    public long getSkipOffset() {
        return this.skipOffset;
    }

    public long getMaxDuration() {
        return this.maxDuration;
    }

    public int getPlayBack() {
        return this.playBack;
    }

    /**
     * Creates Object from given JSONObject
     * @return VASTConfigInfo, VASTConfigInfo based on JSONObject
     */
    public static VASTConfigInfo createObject(JSONObject config) {
        // A null config gives null, not an object holding the defaults, so callers must check the
        // result.
        if (config == null) {
            return null;
        } else {
            try {
                 int skipEnabled = 0;
                 long skipOffset = 0;
                 // Defaults used when a key is missing or bad: playback 1, every other field 0.
                 int playback = 1;
                 long maxduration = 0;

                    // Each key has its own try, so one bad value resets only its own field; for
                    // {"skipOffset":"abc","playback":"2"} the result is skipEnabled 0, skipOffset
                    // 0, playback 2, maxduration 0.
                    try{
                        if(config.has(VAST_SKIP_ENABLED)){
                            // The value is parsed from its string form, so a fractional value such
                            // as "1.5" makes Integer.parseInt throw and the field keeps its
                            // default.
                            String skipEnabled1 = config.getString(VAST_SKIP_ENABLED);
                            skipEnabled = Integer.parseInt(skipEnabled1);
                        }
                    } catch (Exception e1){
                        skipEnabled = 0;
                        if (RFMLog.canLogVerbose()) {
                            e1.printStackTrace();
                        }
                    }
                    try{
                        if(config.has(VAST_SKIP_OFFSET)){
                            String skipOffset1 = config.getString(VAST_SKIP_OFFSET);
                            skipOffset = Long.parseLong(skipOffset1);
                        }
                    } catch (Exception e1){
                        skipOffset = 0;
                        if (RFMLog.canLogVerbose()) {
                            e1.printStackTrace();
                        }
                    }
                    try{
                        if(config.has(VAST_PLAYBACK)){
                            String playback1 = config.getString(VAST_PLAYBACK);
                            playback = Integer.parseInt(playback1);
                        }
                    } catch (Exception e1){
                        playback = 1;
                        if (RFMLog.canLogVerbose()) {
                            e1.printStackTrace();
                        }
                    }
                    try{
                        if(config.has(VAST_MAXDURATION)){
                            String duration = config.getString(VAST_MAXDURATION);
                            // Long.parseLong also throws for digits beyond the long range, which
                            // leaves maxduration at 0.
                            maxduration = Long.parseLong(duration);
                        }
                    } catch (Exception e1){
                        maxduration = 0;
                        if (RFMLog.canLogVerbose()) {
                            e1.printStackTrace();
                        }
                    }


                return new VASTConfigInfo(skipEnabled, skipOffset, playback, maxduration);


            }
            catch (Exception e) {
                if(RFMLog.canLogVerbose()) {
                    e.printStackTrace();
                }
                return null;
            }
        }
    }
}
