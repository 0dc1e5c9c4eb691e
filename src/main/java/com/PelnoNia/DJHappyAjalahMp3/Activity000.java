/*
 * Builds the launcher's list of audio screens and opens the one tapped. setContentView turns each
 * string id in TITLES into text and hands the titles to a ListView through a plain ArrayAdapter.
 * onItemClick then uses the tapped row's position to pick the class at the same index of SCREENS.
 * The remaining overrides describe a root screen that has a toolbar but no Up arrow and no parent.
 */
package com.PelnoNia.DJHappyAjalahMp3;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen that the launcher starts: lists the audio screens by their titles and opens
 * the one chosen. It is the parent that every screen goes Up to.
 */
public class Activity000 extends AndromoActivity implements AdapterView.OnItemClickListener
{
    /**
     * SCREENS and TITLES are parallel arrays: row i is labelled by TITLES[i] and opens SCREENS[i].
     * An entry must be added or removed at the same index in both. If SCREENS were shorter,
     * tapping one of the trailing rows would throw ArrayIndexOutOfBoundsException.
     */
    static final Class<?>[] SCREENS = {Audio371462.class, Audio371463.class, Audio371466.class, Audio371467.class, Audio371468.class, Audio371469.class, Audio371473.class, Audio371479.class, Audio371481.class, Audio371464.class, Audio371471.class, Audio371474.class};
    static final int[] TITLES = {R.string.Audio371462_activity_title, R.string.Audio371463_activity_title, R.string.Audio371466_activity_title, R.string.Audio371467_activity_title, R.string.Audio371468_activity_title, R.string.Audio371469_activity_title, R.string.Audio371473_activity_title, R.string.Audio371479_activity_title, R.string.Audio371481_activity_title, R.string.Audio371464_activity_title, R.string.Audio371471_activity_title, R.string.Audio371474_activity_title};

    @Override
    protected void setContentView()
    {
        this.setContentView(R.layout.home);

        String[] titles = new String[TITLES.length];

        for(int i = 0; i < titles.length; i++)
        {
            titles[i] = this.getString(TITLES[i]);
        }

        ListView list = (ListView)this.findViewById(R.id.screens);

        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // position counts rows from 0 in TITLES order, so tapping the third row starts SCREENS[2],
        // Audio371466.
        this.startActivity(new Intent(this, SCREENS[position]));
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Home";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return new String[0];
    }
}
