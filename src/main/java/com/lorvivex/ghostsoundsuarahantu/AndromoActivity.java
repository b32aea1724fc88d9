package com.lorvivex.ghostsoundsuarahantu;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens. onCreate lays the screen out through the subclass's
 * setContentView() and sets up its action bar, which offers Up to a parent screen only when
 * isParentReachable().
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether any of a screen's parent screens is one that the app declares. */
    public static class ParentChecker {

        /**
         * True when the activity's parent class names (getParentClassNamesArray) name another
         * activity of the app. style names the app's navigation style; every style reaches parents
         * through Up.
         */
        public boolean isReachable(Activity activity, String style) {
            // The answer depends only on parentOf; no style changes it.
            return parentOf(activity) != null;
        }
    }

    /** The first of the screen's parents that the app declares, other than the screen itself. */
    static ComponentName parentOf(Activity activity) {
        // Only AndromoActivity screens list parent class names, so any other activity has no
        // parent here.
        if (!(activity instanceof AndromoActivity)) {
            return null;
        }
        for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
            ComponentName parent = new ComponentName(activity, name);
            // A screen that names itself as a parent is skipped, so Up never reopens the same
            // screen.
            if (name.equals(activity.getClass().getName())) {
                continue;
            }
            try {
                // getActivityInfo throws NameNotFoundException for a class the app does not
                // declare. The first declared name wins, in the array's order of preference.
                activity.getPackageManager().getActivityInfo(parent, 0);
                return parent;
            } catch (PackageManager.NameNotFoundException e) {
                // not a screen of this app
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before the action bar is read, so the subclass's layout is in place first.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        TypedArray colors = obtainStyledAttributes(new int[]{R.attr.colorPrimary, R.attr.colorAccent});
        // getColor gives -1 where the theme lacks the attribute. The array has to be recycled once
        // it is read.
        onToolbarSwatchReady(colors.getColor(0, -1), colors.getColor(1, -1));
        colors.recycle();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted so the ad load runs on the main thread after onResume has returned.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /** Lays the screen out; onCreate calls it. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
        setTitle(titleResId);
    }

    /** The class names of the screens that Up may lead to, in order of preference. */
    public String[] getParentClassNamesArray() {
        // By default a screen has no parents, so parentOf returns null and Up stays hidden.
        return new String[0];
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** True when the screen colours its window itself. */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** The action bar's colours, primary and accent, or -1 where the theme has none. */
    protected void onToolbarSwatchReady(int primary, int accent) {
    }

    /** Called once the screen is shown, when ads may load. */
    public void onDelayedAdLoad() {
    }

    /**
     * Finishes the screen's options menu. withCommonItems asks for the items every screen shares;
     * this app has none.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up leads to a parent only when the screen allows it. Otherwise the base class handles
        // home.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            ComponentName parent = parentOf(this);
            if (parent != null) {
                // CLEAR_TOP brings back the parent if it is already on the back stack and drops
                // the screens above it. finish() keeps Back from returning here.
                startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
