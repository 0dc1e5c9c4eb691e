package com.PelnoNia.DJHappyAjalahMp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The start command: launches the app in Robolectric and prints what its screens show. */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
    @Test
    public void start()
    {
        // Robolectric only records bindService: the host's part, starting the services that the
        // screens bind, is played here.
        bind(new Intent("com.PelnoNia.DJHappyAjalahMp3.audio.action.START"), AudioService.class);
        bind(new Intent(), AudioCacheService.class);
        Activity home = HomeScreenTest.launch();

        print(home);
        String open = System.getProperty("open", System.getenv("OPEN"));
        ListView list = (ListView)home.findViewById(R.id.screens);

        for(int i = 0; (open != null) && (i < list.getAdapter().getCount()); i++)
        {
            if(open.equals(list.getAdapter().getItem(i)))
            {
                shadowOf(list).performItemClick(i);
                Intent intent = shadowOf(home).getNextStartedActivity();
                Activity screen = Robolectric.buildActivity(Activity000.SCREENS[i].asSubclass(Activity.class), intent).setup().get();

                ShadowLooper.idleMainLooper();
                print(screen);
            }
        }
    }

    private static void bind(Intent intent, Class<? extends Service> service)
    {
        Application app = RuntimeEnvironment.getApplication();

        intent.setClass(app, service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                                                                       Robolectric.buildService(service, intent).create().get().onBind(intent));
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
