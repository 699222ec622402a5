/*
 * Checks, under Robolectric, how AspectRatioImageView sizes itself when it must match both width
 * and height against a reference view scaled by a width ratio. The view is placed inside the
 * reference and given a 100 by 50 drawable. It is then measured once with both sides bounded and
 * once with the height unbounded, and it must come out 100 by 50 both times.
 */
package com.Melsaza.music.miiiido;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * Builds a drawable that carries nothing but an intrinsic size, so its ratio is exactly width
     * over height.
     */
    private static ShapeDrawable drawable(int width, int height) {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        return drawable;
    }

    /**
     * AT_MOST gives only upper bounds, so the view may pick a smaller size than it is offered.
     */
    private static void measure(AspectRatioImageView view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void matchingBothFitsTheDrawableInsideTheReferenceViewTimesItsRatio() {
        Application context = RuntimeEnvironment.getApplication();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMatch, "width|height")
                .addAttribute(R.attr.referenceView, "@id/tracks")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build();
        // The reference gets its 200 by 400 only through its layout params; it is never measured
        // itself, and it is also the parent the view is added to.
        FrameLayout reference = new FrameLayout(context);
        reference.setId(R.id.tracks);
        reference.setLayoutParams(new FrameLayout.LayoutParams(200, 400));
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        reference.addView(view);
        view.setImageDrawable(drawable(100, 50));

        measure(view, 400, 400);

        // 400 wide would fit, but the reference bounds it to 200 * 0.5.
        assertEquals(100, view.getMeasuredWidth());
        assertEquals(50, view.getMeasuredHeight());

        // In a scrolling list the height is unbounded: the width alone decides.
        view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(100, view.getMeasuredWidth());
        assertEquals(50, view.getMeasuredHeight());
    }
}
