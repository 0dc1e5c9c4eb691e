package com.PelnoNia.DJHappyAjalahMp3;

/**
 * The styleable attribute sets that the app's views read.
 */
public final class AppResources
{
    private AppResources()
    {
    }

    public static final class StyleableAttrs
    {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private StyleableAttrs()
        {
        }
    }
}
