package com.helpshift.view;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;
import android.view.View;

import com.helpshift.app.ActionViewMenuItem;

@TargetApi(14)
public class ActionViewCompat {

    private static boolean NATIVE_ACTION_VIEW = Build.VERSION.SDK_INT >= 14;

    /**
     * Callbacks for expand and collapse events.
     */
    public interface ActionExpandListener {
        boolean onExpand();
        boolean onCollapse();
    }

    /**
     * Callbacks for changes to the query text.
     */
    public interface QueryTextListener {
        boolean onQueryTextSubmit(String query);
        boolean onQueryTextChange(String newText);
    }

    /**
     * Callbacks for visibility changes.
     */
    public interface VisibilityListener {
        void onVisibilityChanged(boolean visible);
    }

    /**
     * Items of type ActionViewMenuItem supply their own action view, so this check must come
     * first; every other MenuItem goes to MenuItemCompat.getActionView and its result is returned
     * as is.
     */
    public static View getActionView2(MenuItem item) {
        if(item instanceof ActionViewMenuItem) {
            return ((ActionViewMenuItem) item).getActionView();
        }

        return MenuItemCompat.getActionView(item);
    }

}
