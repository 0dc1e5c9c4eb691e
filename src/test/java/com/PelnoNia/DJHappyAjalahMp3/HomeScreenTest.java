/*
 * Starts the app the way the launcher does, then checks that the home screen's list shows one
 * titled row per entry of Activity000.SCREENS and that tapping a row opens that row's screen.
 * ScreenJobsTest reuses launch to reach each screen from home.
 */
package com.PelnoNia.DJHappyAjalahMp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest
{
    /** Starts the activity that the launcher resolves, as a user's tap on the app icon does. */
    static Activity launch()
    {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first activity that the package manager resolves for the launcher intent; its name
        // is copied onto the intent below.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);

        main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        // The activity built is Activity000, with the launcher intent as its starting intent.
        return (Activity)Robolectric.buildActivity(Activity000.class, main).setup().get();
    }

    @Test
    public void launcherStartsHomeScreenListingScreens()
    {
        Activity home = launch();
        ListView list = (ListView)home.findViewById(R.id.screens);

        assertEquals(home.getString(R.string.app_name), home.getTitle().toString());
        assertEquals(Activity000.SCREENS.length, list.getAdapter().getCount());

        // Row i must read TITLES[i], and a tap on it must start SCREENS[i], so the two arrays line
        // up by index.
        for(int i = 0; i < Activity000.SCREENS.length; i++)
        {
            assertEquals(home.getString(Activity000.TITLES[i]), list.getAdapter().getItem(i));
            shadowOf(list).performItemClick(i);
            assertEquals(Activity000.SCREENS[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
