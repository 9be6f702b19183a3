package com.ralteza.schlagerantenne;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It sets the content view through the setContentView() hook, shows
 * the title and Up in the action bar, and offers the other top-level screens
 * (R.array.activity_000_classes) in the options menu.
 */
public abstract class AndromoActivity extends Activity {
    /**
     * Set on the first onResume, so onDelayedAdLoad is posted only once for each instance of the
     * screen.
     */
    private boolean adLoadPosted;

    /** Decides whether a screen can go up to the launcher screen in the app's navigation style. */
    public static class NavigationHelper {
        public boolean isReachable(Context context, String navigationStyle) {
            // Modes are indexes into the style list, so an unknown style gives -1 on either side
            // of the comparison.
            return AppUtils.getNavigationMode(context) == AppUtils.getNavigationMode(navigationStyle)
                && !AppUtils.getLauncherClassName(context).equals(context.getClass().getName());
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    /** Called once the screen is created, with the action bar colour and -1 for "no swatch". */
    protected void onToolbarSwatchReady(int textColor, int swatchTextColor) {
    }

    /** Called once after the screen is first shown; no ad is loaded in this app. */
    public void onDelayedAdLoad() {
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /**
     * Final, so subclasses hand over retained state through onRetainCustomNonConfigurationInstance
     * instead.
     */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen's layout is set before the action bar is read and configured.
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            // Up is shown only when a parent is reachable, and this is set even when the bar is
            // hidden.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The first -1 is the colour passed as the default; the second means no swatch.
        onToolbarSwatchReady(ThemeUtils.getColor(this, android.R.attr.colorPrimary, -1), -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!adLoadPosted) {
            adLoadPosted = true;
            // Posting to the decor view runs the hook on the main thread after onResume has
            // returned, not inside it.
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    onDelayedAdLoad();
                }
            });
        }
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateOptionsMenu(getMenuInflater(), menu, isDetailActivity());
    }

    /** A detail screen offers no other top-level screens. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        if (!detail) {
            for (String name : getParentClassNamesArray()) {
                Intent intent = new Intent().setClassName(this, AppUtils.getClassName(this, name));
                ActivityInfo info = intent.resolveActivityInfo(getPackageManager(), 0);
                // Names that resolve to no activity are skipped, and so is the screen that is
                // showing.
                if (info != null && !info.name.equals(getClass().getName())) {
                    // The attached intent lets onOptionsItemSelected start the entry without
                    // knowing its id.
                    menu.add(Menu.NONE, Menu.NONE, Menu.CATEGORY_SECONDARY, info.loadLabel(getPackageManager()))
                        .setIntent(intent);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // CLEAR_TOP brings back a launcher screen already in the task and drops the screens
            // above it. Finishing this screen then removes it as well.
            startActivity(new Intent().setClassName(this, AppUtils.getLauncherClassName(this))
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        // Entries added in onCreateOptionsMenu carry their target intent.
        if (item.getIntent() != null) {
            startActivity(item.getIntent());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
