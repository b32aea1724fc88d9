package com.lorvivex.ghostsoundsuarahantu;

/**
 * Resource ids that widgets read through this class instead of R.
 */
final class ResourceIds {

    private ResourceIds() {}

    static final class Styleable {

        private Styleable() {}

        /** Indexes: 0 adjust flags, 1 heightRatio, 2 parentId, 3 widthRatio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
