/*
 * Worker that WidgetUtil enqueues with a 5475-day delay, so that one work request always stays
 * pending.
 */
package com.melvoto.android.mousehunt.widget;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class DummyWidgetWorker extends Worker {
    public DummyWidgetWorker(Context context, WorkerParameters params){
        super(context, params);
    }

    @Override
    public Result doWork() {
        return null;
    }
}
