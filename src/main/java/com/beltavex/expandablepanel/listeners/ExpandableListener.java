package com.beltavex.expandablepanel.listeners;

import android.view.MotionEvent;

/**
 * This listener is for delegating actions to third classes when panel is Expanding, shrinking or touchEvents are called
 *
 */
public interface ExpandableListener {

  /**
   * Implementers must write a body for every callback below, even an empty one, because the
   * interface gives no defaults.
   */
  public void onExpandingStartToFinish();

  public void onExpandingStarted();

  public void onExpandingFinished();

  public void onShrinkStartToFinish();

  public void onShrinkStarted();

  public void onShrinkFinished();

  public void onExpandingTouchEvent(MotionEvent event);
}
