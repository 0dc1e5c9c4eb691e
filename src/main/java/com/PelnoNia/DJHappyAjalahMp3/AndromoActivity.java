package com.PelnoNia.DJHappyAjalahMp3;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: lays out the subclass's content, titles the action bar, reports the
 * toolbar's colours once the subclass is built, and goes Up to the screen's parent.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Sets the subclass's layout; onCreate calls it before the subclass looks up its views.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    /**
     * The class names of the screens that this one goes Up to, the first one that the app
     * declares being taken.
     */
    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView();

        ActionBar actionBar = this.getSupportActionBar();

        if((actionBar != null) && this.isToolbarEnabled())
        {
            actionBar.setDisplayHomeAsUpEnabled(this.isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // The toolbar's colour is the theme's primary colour; -1 lets the subclass read the text
        // colour from its toolbar theme.
        this.onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary), -1);
        // Ads are loaded once the screen has shown.
        this.getWindow().getDecorView().post(new Runnable()
        {
            @Override
            public void run()
            {
                AndromoActivity.this.onDelayedAdLoad();
            }
        });
    }

    /**
     * Called once the subclass's onCreate has run, with the toolbar's colour and the colour of text
     * drawn on it; -1 means no colour.
     */
    protected void onToolbarSwatchReady(int swatch, int textColor)
    {
    }

    public void setToolbarTitle(int resId)
    {
        this.setTitle(resId);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasOwnItems)
    {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called once the screen has shown, when ads may be loaded.
     */
    public void onDelayedAdLoad()
    {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if((item.getItemId() == android.R.id.home) && this.isParentReachable())
        {
            Intent intent = new Intent().setClassName(this, ParentChecker.findParent(this));

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            this.startActivity(intent);
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen's parent is one that the app declares, so that Up can reach it.
     */
    public static class ParentChecker
    {
        public boolean isReachable(AndromoActivity activity, String style)
        {
            return findParent(activity) != null;
        }

        static String findParent(AndromoActivity activity)
        {
            for(String className : activity.getParentClassNamesArray())
            {
                try
                {
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                    return className;
                }
                catch(PackageManager.NameNotFoundException e)
                {
                    // Not declared by this app: the next name is tried.
                }
            }

            return null;
        }
    }
}
