/*
 * Shows a full-screen window whose single view fills itself with opaque blue. The view sizes
 * itself to the display's exact pixel dimensions, ignoring its parent's measure specs, and sets
 * its RelativeLayout margins to zero.
 */
package com.renletor.sdk;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public class TestActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Passing FLAG_FULLSCREEN as both value and mask turns fullscreen on for this window
        // without changing other flags.
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(new TestView(this));
    }

    static class TestView extends View {
        Paint paint;
        RelativeLayout.LayoutParams layoutParams;

        TestView(Activity activity) {
            super(activity);

            paint = new Paint();
            layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            setLayoutParams(layoutParams);
        }

        @Override
        public void onDraw(Canvas canvas) {
            int w = canvas.getWidth();
            int h = canvas.getHeight();

                // The colour int is ARGB: full alpha, no red or green and full blue, drawn over
                // the whole canvas.
                paint.setColor(0xff0000ff);
                canvas.drawRect(0, 0, w, h, paint);
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;
            layoutParams.leftMargin = 0;
            layoutParams.topMargin = 0;
            // The incoming specs are replaced by EXACTLY specs built from the display size; on a
            // 1080 by 1920 screen, for example, the view measures 1080 by 1920 whatever the parent
            // offers.
            super.onMeasure(
                View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screenHeight, View.MeasureSpec.EXACTLY)
            );
        }
    }
}
