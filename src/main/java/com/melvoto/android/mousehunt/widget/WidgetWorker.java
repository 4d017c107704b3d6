/*
 * Worker run by WidgetController's refresh requests. Each run sends an explicit ACTION_AUTO_UPDATE
 * broadcast to MouseHuntWidgetProvider and reports success without waiting for the widget to
 * update.
 */
package com.melvoto.android.mousehunt.widget;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class WidgetWorker extends Worker {

    Context context;

    public WidgetWorker(Context context, WorkerParameters params) {
        super(context, params);
        this.context = context;
    }

    @NonNull
    @Override
    public Result doWork() {

        Intent intent = new Intent(context, MouseHuntWidgetProvider.class).setAction(WidgetController.ACTION_AUTO_UPDATE);
        context.sendBroadcast(intent);

        return Result.success();
    }
}
