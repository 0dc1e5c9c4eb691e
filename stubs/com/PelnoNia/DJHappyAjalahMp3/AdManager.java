package com.PelnoNia.DJHappyAjalahMp3;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it shows no ads and leaves the ad
 * container empty.
 */
public final class AdManager
{
    private AdManager()
    {
    }

    public static void loadContentAd(Activity activity, LinearLayout container)
    {
        if(container != null)
        {
            container.removeAllViews();
        }
    }

    public static void refresh()
    {
    }
}
