/*
 * Restarts the widget from a clean state, after making sure a long-lived work request exists.
 */
package com.melvoto.android.mousehunt.widget;

import android.content.Context;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public class WidgetUtil {

    public static void enableWidget(Context context){
        // keep a work request pending practically forever
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(DummyWidgetWorker.class).setInitialDelay(5475, TimeUnit.DAYS).addTag("ALWAYS_PENDING_WORK").build();
        // KEEP leaves an existing request under this unique name untouched, so repeated enables
        // still keep just one pending request.
        WorkManager.getInstance(context).enqueueUniqueWork("ALWAYS_PENDING_WORK",ExistingWorkPolicy.KEEP,request);

        // The saved config file is deleted before the controller starts, so its update finds no
        // user state and shows the kick-out view when online.
        UserStateHandler.getInstance(context).invalidateAndDestroyInstance(context);
        new WidgetController(context).startWidget();
    }

}
