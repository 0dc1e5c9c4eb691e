package com.PelnoNia.DJHappyAjalahMp3;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command: launches the app in Robolectric and prints what the home screen shows; with
 * -Dopen=<title> (or OPEN=<title>) it then taps that entry and prints the screen it opens, with
 * the services run and the screen's remote tracks served on this machine as in ScreenJobsTest.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
    @Test
    public void start() throws Exception
    {
        Activity home = HomeScreenTest.launch();

        print(home);
        String open = System.getProperty("open", System.getenv("OPEN"));
        ListView list = (ListView)home.findViewById(R.id.screens);

        for(int i = 0; (open != null) && (i < list.getAdapter().getCount()); i++)
        {
            if(open.equals(list.getAdapter().getItem(i)))
            {
                ScreenJobsTest host = new ScreenJobsTest(Activity000.SCREENS[i].asSubclass(Activity.class));

                host.setUp();
                host.open(host.fromHome());
                print(host.screen);
                host.tearDown();
            }
        }
    }

    static void print(Activity activity)
    {
        System.out.println("== " + activity.getTitle());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view)
    {
        if(view.getVisibility() != View.VISIBLE)
        {
            return;
        }

        if((view instanceof TextView) && (((TextView)view).getText().length() > 0))
        {
            System.out.println("  " + ((TextView)view).getText());
        }

        if(view instanceof ViewGroup)
        {
            for(int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
            {
                print(((ViewGroup)view).getChildAt(i));
            }
        }
    }
}
