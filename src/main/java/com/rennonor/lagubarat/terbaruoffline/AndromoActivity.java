/*
 * Base activity that the app's screens extend. onCreate lets the subclass set its layout first,
 * then either installs the view with id toolbar as the support action bar or hides it. A
 * one-second delayed post on a main-thread Handler calls onDelayedAdLoad, and onDestroy withdraws
 * that same post. onPostCreate reads the toolbar's solid colour and passes it, with a contrasting
 * colour, to onToolbarSwatchReady. When up is pressed, ParentResolver picks the parent class,
 * which is started with CLEAR_TOP before this screen finishes.
 */
package com.rennonor.lagubarat.terbaruoffline;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import java.util.Arrays;

/**
 * Base of the app's screens. It sets the screen's content, puts up the toolbar, hands the
 * toolbar's colours to the screen once the screen is built, loads the ad a moment after start and
 * offers up navigation to a parent screen where one is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Wait before onDelayedAdLoad, so the screen shows before the ad loads. */
    private static final long AD_LOAD_DELAY_MILLISECS = 1000L;

    /**
     * Made while the activity is constructed on the main thread, so adLoader runs on the main
     * thread.
     */
    private final Handler adHandler = new Handler();

    /**
     * A single Runnable instance, so removeCallbacks in onDestroy can find and cancel the exact
     * post made in onCreate.
     */
    private final Runnable adLoader = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Finds this screen's parent: the first class of getParentClassNamesArray() that is an
     * activity of this app. A screen that is itself among those names is a top screen: it has no
     * parent.
     */
    public static class ParentResolver {
        /**
         * True if the screen has a parent to go up to. Up navigation only exists in the "material"
         * style, where it is the toolbar's up arrow.
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            return "material".equals(navigationStyle) && findParent(activity) != null;
        }

        /**
         * Returns the first listed name that the package manager knows as an activity of this app.
         * Returns null when the list is null, when it holds this screen's own class, or when no
         * name resolves. For example, names {A, B} where A is not a declared activity give B.
         */
        static ComponentName findParent(AndromoActivity activity) {
            String[] names = activity.getParentClassNamesArray();
            if (names != null && !Arrays.asList(names).contains(activity.getClass().getName())) {
                for (String name : names) {
                    ComponentName parent = new ComponentName(activity, name);
                    try {
                        // getActivityInfo throws NameNotFoundException for a class not declared as
                        // an activity, so that name is skipped. The flags 0 ask for no extra info.
                        activity.getPackageManager().getActivityInfo(parent, 0);
                        return parent;
                    } catch (PackageManager.NameNotFoundException e) {
                        // Not an activity of this app
                    }
                }
            }
            return null;
        }
    }

    /** Sets the screen's layout, which holds the toolbar. */
    protected abstract void setContentView();

    /** Class names of the screens that may be this screen's parent. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    /** True if the screen shows the details of another screen's item: up goes back to it. */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    /** True if the screen colours the window itself; else the theme's colours stay. */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Called once the screen is built with the toolbar's background colour and a colour readable
     * on it; -1 for either means none.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    /** Called a moment after the screen is created; screens put up their ads here. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById, since the toolbar lives in the layout the subclass sets
        // here.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                // After this call getSupportActionBar returns the bar built on this toolbar.
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    // Up shows for detail screens, whose up only finishes, and for screens whose
                    // parent ParentResolver can find.
                    actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
                }
            } else {
                toolbar.setVisibility(View.GONE);
            }
        }
        adHandler.postDelayed(adLoader, AD_LOAD_DELAY_MILLISECS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen has built its views by now, so the colours can be applied to them.
        int toolbarColor = -1;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        Drawable background = toolbar != null && isToolbarEnabled() ? toolbar.getBackground() : null;
        // Only a plain ColorDrawable has one colour to read. A gradient or image background, a
        // disabled toolbar or no toolbar leaves -1.
        if (background instanceof ColorDrawable) {
            toolbarColor = ((ColorDrawable) background).getColor();
        }
        // The contrasting colour is worked out only when there is a toolbar colour; otherwise both
        // arguments are -1.
        onToolbarSwatchReady(toolbarColor, toolbarColor != -1 ? ThemeUtils.contrastingColor(toolbarColor) : -1);
    }

    @Override
    protected void onDestroy() {
        // Cancels the ad load if the screen is destroyed within the first second, so
        // onDelayedAdLoad never runs on a destroyed screen.
        adHandler.removeCallbacks(adLoader);
        super.onDestroy();
    }

    /** Sets the title shown in the toolbar. */
    protected void setToolbarTitle(int titleResId) {
        // Without a support action bar (toolbar disabled or missing), the activity's own title is
        // set instead.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /**
     * Ends the screens' onCreateOptionsMenu after they inflated their own items.
     * @param addAppItems true to add the app's own items; this app's base has none.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addAppItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Detail screens start nothing, and finishing returns to the screen below them in the
            // back stack. Other screens start the resolved parent: FLAG_ACTIVITY_CLEAR_TOP brings
            // an existing instance forward and drops the screens above it. With no parent found,
            // up only finishes.
            ComponentName parent = isDetailActivity() ? null : ParentResolver.findParent(this);
            if (parent != null) {
                startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
