package com.PelnoNia.DJHappyAjalahMp3;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads the screens' colours from their themes.
 */
public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /**
     * The resource id that a theme attribute points at, or 0 when the theme has none.
     */
    public static int resolveAttr(Context context, int attr)
    {
        TypedValue value = new TypedValue();

        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The colour of a theme attribute.
     */
    public static int getThemeColor(Context context, int attr)
    {
        TypedValue value = new TypedValue();

        context.getTheme().resolveAttribute(attr, value, true);
        return (value.resourceId != 0) ? context.getResources().getColor(value.resourceId, context.getTheme()) : value.data;
    }

    public static Context getThemeWrapper(Context context, int styleRes)
    {
        return new ContextThemeWrapper(context, styleRes);
    }

    /**
     * The primary text colour of a themed context, such as the toolbar's.
     */
    public static int getTextColor(Context themed)
    {
        return getThemeColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The off-state colour of a control: the active colour dimmed by the theme's disabled alpha.
     */
    public static int getTintColor(Context themed, int activeColor)
    {
        TypedValue value = new TypedValue();
        float alpha = themed.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true) ? value.getFloat() : 0.5f;

        return (Math.round(Color.alpha(activeColor) * alpha) << 24) | (activeColor & 0xFFFFFF);
    }
}
