package com.Melsaza.music.miiiido;

/**
 * Attribute arrays of the app's custom views, in the order their constructors read them.
 */
final class ViewAttrs {

    static final class Styleable {
        // aspectMatch, heightRatio, referenceView, widthRatio
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
