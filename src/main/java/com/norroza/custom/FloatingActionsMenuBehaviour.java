/*
 * Behavior that raises a FloatingActionsMenu inside a CoordinatorLayout while a Snackbar is shown,
 * using the same offset rule as the single-button behavior. The coordinator finds Snackbar layouts
 * through layoutDependsOn and calls onDependentViewChanged on each of their moves.
 */
package com.norroza.custom;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.util.AttributeSet;
import android.view.View;

import net.i2p.android.ext.floatingactionbutton.FloatingActionsMenu;

public class FloatingActionsMenuBehaviour
        extends CoordinatorLayout.Behavior<FloatingActionsMenu> {
    /**
     * This constructor signature lets CoordinatorLayout create the behavior from an XML layout
     * attribute.
     */
    public FloatingActionsMenuBehaviour(Context context, AttributeSet attrs) {
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent,
                                   FloatingActionsMenu child, View dependency) {
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent,
                                          FloatingActionsMenu child, View dependency) {
        // The snackbar translation minus its height gives the part still on screen, e.g. 40 - 100
        // = -60 lifts the menu 60px, clamped at 0.
        float translationY = Math.min(0, dependency.getTranslationY() - dependency.getHeight());
        child.setTranslationY(translationY);
        return true;
    }
}
