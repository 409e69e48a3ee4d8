/*
 * An ImageView that blinks when asked. startTimer starts a Timer that fires every 180 ms, and each
 * tick posts its work to a Handler, so visibility changes run on the thread that built the view,
 * not on the Timer thread. The shared count makes the first four ticks flip visibility, and the
 * fifth tick stops the timer and leaves the view visible.
 */
package com.torsavia.hijikatakun.Characters;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

public class CharaImageView extends ImageView {
	
	private MyTimerTask timerTask = null;
	private Timer timer = null;
    private Handler handler = new Handler();
    private int count = 0;	
	
	public CharaImageView(Context context) {
		super(context);
	}

	public CharaImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CharaImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Cancelling an earlier timer first means a second tap restarts the blink instead of running
	 * two overlapping ones. count is reset after scheduling, which is fine because the first tick
	 * comes 180 ms later.
	 */
	public void startTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new Timer();
        timerTask = new MyTimerTask();
        timer.schedule(timerTask, 180, 180);
        count = 0;
	}
	
	//タイマーの実態
	class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            handler.post(new Runnable() {
                public void run() {
                    count++;
                    // Trace from visible: ticks 1 to 4 give invisible, visible, invisible,
                    // visible, and tick 5 (count 5) cancels the timer and forces VISIBLE, so the
                    // blink always ends shown.
                    if(count > 4) {
                        if (timer != null) {
                            timer.cancel();
                            timer = null;
                            setVisibility(View.VISIBLE);
                        }
                    }else changeView();
                }
            });
        }
	}
	
	public void changeView() {
		if(getVisibility() == View.VISIBLE) setVisibility(View.INVISIBLE);
		else setVisibility(View.VISIBLE);
	}
}
