/*
 * Behavior that raises a FloatingActionButton inside a CoordinatorLayout while a Snackbar is shown
 * below it. The coordinator calls layoutDependsOn to find Snackbar layouts, then
 * onDependentViewChanged on each of their moves to shift the button by the snackbar's visible
 * height.
 */
package com.norroza.custom;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.util.AttributeSet;
import android.view.View;

import net.i2p.android.ext.floatingactionbutton.FloatingActionButton;

public class FloatingActionButtonBehaviour
        extends CoordinatorLayout.Behavior<FloatingActionButton> {
    /**
     * The (Context, AttributeSet) constructor lets CoordinatorLayout create this behavior when a
     * layout names it in XML.
     */
    public FloatingActionButtonBehaviour(Context context, AttributeSet attrs) {
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent,
                                   FloatingActionButton child, View dependency) {
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent,
                                          FloatingActionButton child, View dependency) {
        // Example: a 120px snackbar at rest gives 0 - 120 = -120, lifting the button 120px; as it
        // slides out to a translation of 120 the value reaches 0, and min keeps the button from
        // moving below its resting place.
        float translationY = Math.min(0, dependency.getTranslationY() - dependency.getHeight());
        child.setTranslationY(translationY);
        // Returning true tells the coordinator the child's position changed.
        return true;
    }
}
