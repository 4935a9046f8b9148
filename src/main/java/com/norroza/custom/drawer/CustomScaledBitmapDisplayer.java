/*
 * Scales a bitmap into a target canvas size with a Matrix whose factors depend on whether the
 * source is tall, wide or square. A single Matrix is cached in a static slot and borrowed under a
 * lock on Bitmap.class, so concurrent callers never share one instance and most calls avoid
 * allocating.
 */
package com.norroza.custom.drawer;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;

public class CustomScaledBitmapDisplayer implements BitmapDisplayer {
	private static volatile android.graphics.Matrix sScaleMatrix;
    public CustomScaledBitmapDisplayer() {

    }

    public Bitmap display(Bitmap bitmap, ImageView imageView, LoadedFrom loadedFrom) {
        return null;
    }
    
    public static Bitmap createScaledBitmap(Bitmap src, int dstWidth, int dstHeight, boolean filter) {
        Matrix m;
        // Taking the matrix and nulling the slot in one locked step hands it to just this caller.
        synchronized (Bitmap.class) {
            // small pool of just 1 matrix
            m = sScaleMatrix;
            sScaleMatrix = null;
        }

        // The slot is empty on the first call or while another thread holds the matrix, so a fresh
        // one is made.
        if (m == null) {
            m = new Matrix();
        }

        final int width = src.getWidth();
        final int height = src.getHeight();
        final float srcWidth = width;
        final float srcHeight = height;
        // Width over height as a float: below 1 is tall, above 1 is wide, and exactly 1 is square.
        final float ratioXY = srcWidth / srcHeight;
        
        Log.d("debug", "canvas width: "+dstWidth+" - height: "+dstHeight+" -- srcWidth: "+srcWidth+" - height: "+srcHeight+" - ratioXY: "+ratioXY);
        
        // Tall source, e.g. 100x200 into 300x300: ratio 0.5, sx 3, sy 1.5/0.5 = 3, giving
        // 300x600.
        if(ratioXY < 1) {
            //in tall picture case
            float sx = dstWidth / srcWidth;
            float sy = dstHeight / srcHeight / ratioXY;
            m.setScale(sx, sy);
            Log.d("ratioXY < 1: debug", "sx: "+sx+" - sy: "+sy);
        } else if(ratioXY > 1) {
            //in wide picture case
            float sx = dstWidth / srcWidth * ratioXY;
            float sy = dstHeight / srcHeight;
            m.setScale(sx, sy);
            Log.d("ratioXY > 1: debug", "sx: "+sx+" - sy: "+sy);
        } else {
            //in square picture case
            float sx = dstWidth / srcWidth;
            float sy = dstHeight / srcHeight;
            m.setScale(sx, sy);
            Log.d("ratio = 1: debug", "sx: "+sx+" - sy: "+sy);
        }

        
        // Applies the matrix to the whole source; filter turns on smoothing while scaling.
        Bitmap b = Bitmap.createBitmap(src, 0, 0, width, height, m, filter);

        // The matrix goes back only if the slot is still empty, so at most one is ever kept.
        synchronized (Bitmap.class) {
            if (sScaleMatrix == null) {
                sScaleMatrix = m;
            }
        }

        return b;
    }  
}
