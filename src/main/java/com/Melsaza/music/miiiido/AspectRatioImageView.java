/*
 * Sizes an ImageView so its drawable keeps its own width-to-height proportion inside the space the
 * parent offers. The constructor reads the XML attributes once into final fields, and onMeasure
 * uses them on every measure pass. onMeasure first takes the space left after padding, then may
 * shrink it to a fraction of a named ancestor's size. It then picks both, one or neither dimension
 * to derive from the drawable's intrinsic shape. In every fallback case it hands the original
 * specs to ImageView unchanged.
 */
package com.Melsaza.music.miiiido;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * Decoded from the aspectMatch bit mask; which of the two is set selects the measuring branch
     * in onMeasure.
     */
    private final boolean matchWidth;
    private final boolean matchHeight;
    /**
     * -1 means no reference view was given, and the ancestor search is then skipped.
     */
    private final int referenceViewId;
    /**
     * Fractions of the reference view's size; both default to 1, and if both stay 1 the reference
     * view is ignored even when it is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        // The TypedArray must be recycled once the values are copied out, which happens after all
        // five fields are read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // aspectMatch is a bit mask: bit 1 sets matchWidth, bit 2 sets matchHeight, so a value of
        // 3 sets both.
        matchWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 1) == 1;
        matchHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 2) == 2;
        referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
                
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int paddingLeftRight = getPaddingLeft() + getPaddingRight();
        int paddingTopBottom = getPaddingTop() + getPaddingBottom();
        
        // An unspecified dimension, as in a scrolling list, sets no limit.
        double maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : widthSize - paddingLeftRight;
        double maxHeight = heightMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : heightSize - paddingTopBottom;
        
        // The search runs only with a reference id and at least one ratio other than 1, so a plain
        // id with default ratios costs nothing.
        if (referenceViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            // Climb the view hierarchy looking for the reference view; stop at the first non-View parent.
            ViewParent parent = getParent();
            View root = parent instanceof View ? (View) parent : null;
            while (root != null) {
                if (root.getId() == referenceViewId) {
                    ViewGroup.LayoutParams rootLayoutParams = root.getLayoutParams();
                    if (rootLayoutParams != null) {
                        // A fixed layout width is preferred; MATCH_PARENT and WRAP_CONTENT are not
                        // positive, so the view's last measured width is used instead.
                        double rootWidth = rootLayoutParams.width > 0 ? rootLayoutParams.width : root.getMeasuredWidth();
                        // For example, a 600 px wide reference, widthRatio 0.5 and 20 px of
                        // horizontal padding give 600 * 0.5 - 20 = 280 px.
                        double usableWidth = rootWidth * widthRatio - paddingLeftRight;
                        double usableHeight = rootLayoutParams.height > 0 ? 
                        		rootLayoutParams.height * heightRatio - paddingTopBottom :
                        			root.getMeasuredHeight() * heightRatio - paddingTopBottom;
                        // The reference can only tighten the limit: a non-positive result or one
                        // larger than the parent's offer is ignored.
                        if (usableWidth > 0 && maxWidth > usableWidth)
                            maxWidth = usableWidth;
                        if (usableHeight > 0 && maxHeight > usableHeight)
                            maxHeight = usableHeight;
                    }
                    break;
                }
                parent = root.getParent();
                root = parent instanceof View ? (View) parent : null;
            }
        }
        
        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (matchWidth && matchHeight) {
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();
                // Drawables with no intrinsic size report -1, and with both limits unbounded no
                // scale can be chosen, so ImageView measures normally; if only one limit is
                // infinite, the min below picks the finite one.
                if (drawableWidth <= 0 || drawableHeight <= 0 || Double.isInfinite(maxWidth) && Double.isInfinite(maxHeight)) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                // These locals shadow the reference-view ratio fields and hold the scale that
                // would fill each limit.
                double widthRatio = Math.abs(maxWidth / drawableWidth);
                double heightRatio = Math.abs(maxHeight / drawableHeight);
                double ratio = Math.min(widthRatio, heightRatio);

                // Adding 0.5 before the int cast rounds to nearest: a 200x100 drawable in a
                // 300x300 limit gives ratios 1.5 and 3, so scale 1.5 and a content size of
                // 300x150, with padding added back on.
                super.onMeasure(
                    MeasureSpec.makeMeasureSpec((int)(drawableWidth * ratio + 0.5) + paddingLeftRight, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((int)(drawableHeight * ratio + 0.5) + paddingTopBottom, MeasureSpec.EXACTLY));
            } else if (matchWidth) {
                double drawableWidth = drawable.getIntrinsicWidth();
                if (drawableWidth <= 0 || Double.isInfinite(maxWidth)) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                // Width keeps the parent's spec, and height follows from the drawable's shape:
                // with maxWidth 400 and a 200x100 drawable the content height is 400 * 100 / 200 =
                // 200.
                super.onMeasure(
                    widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec((int)(0.5 + maxWidth * drawable.getIntrinsicHeight() / drawableWidth) + paddingTopBottom, MeasureSpec.EXACTLY));
            } else if (matchHeight) {
                double drawableHeight = drawable.getIntrinsicHeight();
                if (drawableHeight <= 0 || Double.isInfinite(maxHeight)) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                // The mirror case: the parent's height spec is kept and width is derived from
                // maxHeight times the drawable's width-to-height ratio.
                super.onMeasure(
                    MeasureSpec.makeMeasureSpec((int)(0.5 + maxHeight * drawable.getIntrinsicWidth() / drawableHeight) + paddingLeftRight, MeasureSpec.EXACTLY),
                    heightMeasureSpec);
            } else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
