/*
 * MediaPlayer that also carries four flags that callers raise through loading, interrupt,
 * needToKill and causeException. Calling start, stop, reset or release clears the loading,
 * interrupted and exception flags after the player call returns. The kill flag is cleared only by
 * release.
 */
package com.norroza.custom;

import android.media.MediaPlayer;

public class CustomMediaplayer extends MediaPlayer {

    private boolean isLoading 						= false;
    private boolean isInterrupted 					= false;
    private boolean isKillNeeded 					= false;
    private boolean isException						= false;

    public boolean isLoading(){
        return isLoading;
    }
    public boolean isInterrupted(){
        return isInterrupted;
    }
    public boolean isKillNeeded(){
        return isKillNeeded;
    }
    public boolean isException(){
        return isException;
    }

    @Override
    public void start() {
        super.start();
        reInitialize();
    }
    @Override
    public void stop() {
        super.stop();
        reInitialize();
    }
    @Override
    public void reset() {
        super.reset();
        reInitialize();
    }
    @Override
    public void release() {
        super.release();
        reInitialize();
        // The kill flag survives start, stop and reset, so a request to kill stays pending until
        // the player is actually released.
        isKillNeeded = false;
    }

    public void loading(){
        isLoading = true;
    }
    public void interrupt(){
        isInterrupted = true;
    }
    public void needToKill(){
        isKillNeeded = true;
    }
    public void causeException(){
        isException = true;
    }

    /**
     * Leaves isKillNeeded alone so that only release can clear it.
     */
    private void reInitialize(){
        isLoading = false;
        isInterrupted = false;
        isException = false;
    }
}
