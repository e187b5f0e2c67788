/*
 * Turns a comma-separated list of seconds into retry delays in milliseconds. Each call to
 * getNextExponentialBackOffWait uses the entry at the current try count, then advances the count.
 * The count starts over after more than ten tries or after a minute with no call.
 */
package com.calsalin.repost.helpers;

public class ExponentialBackoff {
    private final int RESET_MILLIS_TIME=1 * 60 * 1000;
    private final int RESET_MAX_RETRY=10;
    private int millisDelay;
    private int currentTryNo=0;
    private String[] exponentialBackoffInterval;
    private long lastExecutedAt;


    public ExponentialBackoff(String exponentialBackoffIntervalString){
        // The string must be non-null; the entries are parsed only when they are used.
        exponentialBackoffInterval=exponentialBackoffIntervalString.split(",");
        millisDelay=0;
    }

    public int getNextExponentialBackOffWait(){

        // Start over after too many tries or after a quiet period
        if(currentTryNo<=RESET_MAX_RETRY){
            // A zero lastExecutedAt means there has been no earlier call, so a first call never
            // resets.
            if(lastExecutedAt!=0 && lastExecutedAt<System.currentTimeMillis()-RESET_MILLIS_TIME){
                currentTryNo=0;
            }
        }else{
            // Reached once the count passes 10, so tries 0 to 10 run before the sequence restarts.
            currentTryNo=0;
        }
        millisDelay = (getValueFromExponentialBackoffInterval(currentTryNo))*1000;
        currentTryNo++;
        lastExecutedAt=System.currentTimeMillis();
        return (millisDelay);
    }

    private int getValueFromExponentialBackoffInterval(int tryNo) {
        try {
            // Tries past the end reuse the last entry; for "1,2,4", try 5 picks index 2, giving 4
            // s or 4000 ms.
            int index = Math.min(tryNo, (exponentialBackoffInterval.length - 1));
            return Integer.parseInt(exponentialBackoffInterval[index].trim());
        }catch (Exception ex){
            // An empty or non-numeric entry yields a zero delay rather than an exception.
            return 0;
        }
    }

    public int getMillisDelay(){
        return millisDelay;
    }

}
