/*
 * Countdown timer whose onTick and onFinish do nothing, so on its own it only counts down. It
 * carries a list position, a TextView and a tag string for subclasses or callers to read. Which of
 * these are set depends on the constructor used.
 */
package com.norroza.custom;

import android.os.CountDownTimer;
import android.widget.TextView;

public class CustomCountDownTimer extends CountDownTimer {

    public int position;
    public TextView textview;
    public boolean showTicking                      = true;
    public String TAG;

    public CustomCountDownTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }

    public CustomCountDownTimer(long millisInFuture, long countDownInterval, int position, TextView textview) {
        super(millisInFuture, countDownInterval);
        this.position = position;
        this.textview = textview;
        // The view must already carry a tag; a view with a null tag makes toString throw
        // NullPointerException here.
        this.TAG = this.textview.getTag().toString();
    }

    /**
     * Leaves position at 0 and TAG null.
     */
    public CustomCountDownTimer(long millisInFuture, long countDownInterval, TextView textview) {
        super(millisInFuture, countDownInterval);
        this.textview = textview;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {

    }
}
