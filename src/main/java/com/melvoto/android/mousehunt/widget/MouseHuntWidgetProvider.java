/*
 * The regular home-screen widget. Placing or updating a widget restarts the widget through
 * WidgetUtil; the broadcasts named by WidgetController's actions (the WidgetWorker tick, horn and
 * refresh) run the matching WidgetController method. The small and tiny providers do the same.
 */
package com.melvoto.android.mousehunt.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

public class MouseHuntWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        WidgetUtil.enableWidget(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (WidgetController.ACTION_AUTO_UPDATE.equals(action)) {
            new WidgetController(context).update();
        } else if (WidgetController.ACTION_HORN.equals(action)) {
            new WidgetController(context).actionHorn(context);
        } else if (WidgetController.ACTION_REFRESH.equals(action)) {
            new WidgetController(context).startWidget();
        }
    }
}
