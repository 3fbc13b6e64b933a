/*
 * The overlay is built once, on the first show that can draw, and added to the activity's content
 * frame. Later shows raise and reveal the same view, and hide makes it GONE when the count reaches
 * zero.
 */
package com.lanravio.kmeter.webservices;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Spinning progress view laid over the activity's content while requests run. Calls nest: the
 * view goes away when every show has had its hide.
 */
public class ProgressBarHandler {

    private final Context mContext;
    private View mProgressView;
    /**
     * Counted even when show draws nothing (non-activity context, finishing activity, no content
     * view), so hides stay matched with shows.
     */
    private int mCount;

    public ProgressBarHandler(Context context) {
        mContext = context;
    }

    public void show() {
        mCount++;
        if (!(mContext instanceof Activity) || ((Activity) mContext).isFinishing()) {
            return;
        }
        Activity activity = (Activity) mContext;
        if (mProgressView == null) {
            ViewGroup content = activity.findViewById(android.R.id.content);
            if (content == null) {
                return;
            }
            FrameLayout layout = new FrameLayout(activity);
            ProgressBar progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleLarge);
            progressBar.setIndeterminate(true);
            layout.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            content.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            mProgressView = layout;
        }
        // Raised on each show so that views added to the content after the first show don't cover
        // it.
        mProgressView.bringToFront();
        mProgressView.setVisibility(View.VISIBLE);
    }

    public void hide() {
        // Extra hides stop the count at zero, so the next show displays the spinner.
        if (mCount > 0) {
            mCount--;
        }
        if (mCount == 0 && mProgressView != null) {
            mProgressView.setVisibility(View.GONE);
        }
    }
}
