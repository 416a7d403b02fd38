/*
 * Computes a width and height that keep a given width-to-height ratio within Android measure
 * specs. measure stores both results, and the getters return them. Either getter throws until
 * measure has run once, and each later call replaces both values.
 */
package com.raldefen.apps.usbremote.utils;

import android.view.View;

public class ViewAspectRatioMeasurer {
    private Integer measuredWidth = null;
    private Integer measuredHeight = null;

    /**
     * aspectRatio is width divided by height and must not be zero. An UNSPECIFIED dimension is
     * treated as unbounded.
     */
    public void measure(int widthMeasureSpec, int heightMeasureSpec, float aspectRatio) {
        int widthSize;
        int heightSize;

        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        if (widthMode == View.MeasureSpec.UNSPECIFIED) {
            widthSize = Integer.MAX_VALUE; //a large number
        } else {
            widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        }

        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode == View.MeasureSpec.UNSPECIFIED) {
            heightSize = Integer.MAX_VALUE; //a large number
        } else {
            heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        }

        /* Cases: both exact, only height exact, only width exact, neither exact.
         * In any case, measuredWidth and measuredHeight are assigned below.
         */
        if (heightMode == View.MeasureSpec.EXACTLY &&
                widthMode == View.MeasureSpec.EXACTLY) {
            measuredWidth = widthSize;
            measuredHeight = heightSize;
        } else if (heightMode == View.MeasureSpec.EXACTLY) {
            //width is not exact:
            measuredWidth = (int) Math.min(widthSize, heightSize * aspectRatio);
            measuredHeight = (int) (measuredWidth / aspectRatio);
        } else if (widthMode == View.MeasureSpec.EXACTLY) {
                //height is not exact:
            measuredHeight = (int) Math.min(heightSize, widthSize / aspectRatio);
            measuredWidth = (int) (measuredHeight * aspectRatio);
        } else {
            //neither is exact, fit the aspect ratio within the available size:
            if (widthSize > heightSize * aspectRatio) {
                measuredHeight = heightSize;
                measuredWidth = (int) (measuredHeight * aspectRatio);
            } else {
                measuredWidth = widthSize;
                measuredHeight = (int) (measuredWidth / aspectRatio);
            }
        }
    }

    public int getMeasuredWidth() {
        if (measuredWidth == null) {
            throw new IllegalStateException("You need to run measure() before trying to get measured dimensions");
        }
        return measuredWidth;
    }

    public int getMeasuredHeight() {
        if (measuredHeight == null) {
            throw new IllegalStateException("You need to run measure() before trying to get measured dimensions");
        }
        return measuredHeight;
    }
}
