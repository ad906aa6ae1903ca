/*
 * Stand-in for the support library's MediaRouteButton (served only as an AAR): a view that shows
 * the remote indicator drawable and keeps its route selector.
 */
package android.support.v7.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.media.MediaRouteSelector;
import android.util.AttributeSet;
import android.view.View;

public class MediaRouteButton extends View {
    private MediaRouteSelector mSelector;
    private Drawable mRemoteIndicator;

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        mSelector = selector;
    }

    public void setRemoteIndicatorDrawable(Drawable d) {
        mRemoteIndicator = d;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mRemoteIndicator != null) {
            mRemoteIndicator.setBounds(0, 0, getWidth(), getHeight());
            mRemoteIndicator.draw(canvas);
        }
    }
}
