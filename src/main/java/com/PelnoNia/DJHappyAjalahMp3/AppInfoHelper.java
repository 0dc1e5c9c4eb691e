package com.PelnoNia.DJHappyAjalahMp3;

import android.content.Context;

/**
 * The app's name, as shared text names it.
 */
public final class AppInfoHelper
{
    private AppInfoHelper()
    {
    }

    public static int getAppNameResId(Context context)
    {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int resId)
    {
        return context.getString(resId);
    }
}
