/*
 * Runs on each alarm broadcast. If the service registration is active, it starts a cache fill
 * unless a sync is already in progress. If not, it cancels the alarm so it stops firing.
 */
package com.akamai.android.sdk.internal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.VocService;

/**
 * Receiver class that gets evoked by the android Alarm Service
 * at scheduled times and triggers the cache fill operation
 *
 */
public class VocContentScheduler extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d("VocContentScheduler:  VocContentScheduler");
        VocService voc = VocService.createVocService(context);
        try {
            if (voc.getRegistrationStatus().isActive()) {
                if (!voc.isSyncInProgress()) {
                    voc.performCacheFill();
                }
            }else{
                //Voc is not registered/active, cancel the alarm
                AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                // Cancelling needs a PendingIntent equal to the one the alarm was set with, so
                // this action and request code 1 must stay in step with the code that schedules
                // it.
                Intent i = new Intent("com.akamai.android.sdk.internal.VocContentScheduler");
                PendingIntent pi = PendingIntent.getBroadcast(context, 1, i, PendingIntent.FLAG_UPDATE_CURRENT);
                // Cancels both the PendingIntent and any alarm registered with it.
                pi.cancel();
                alarmMgr.cancel(pi);
            }
        } catch (Exception e) {
            // Any failure, including from the service calls, is logged and not rethrown.
            Logger.e("VocContentScheduler: Exception triggering cache fill", e);
        }
    }
}
