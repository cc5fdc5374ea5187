/*
 * Releases a RecyclerView's adapter when the view leaves its window, so a detached list keeps no
 * adapter or item views alive.
 */
package com.mivorio.dev672877.app1011889;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing null with true removes and recycles the current item views and unhooks the
        // adapter; it runs after the superclass has finished its own detach work.
        swapAdapter(null, true);
    }
}
