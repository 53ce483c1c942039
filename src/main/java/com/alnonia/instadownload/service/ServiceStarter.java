/*
 * Starts ClipboardMonitorService whenever this receiver gets a broadcast. It reuses the received
 * Intent with its component set to the service and starts it through
 * WakefulBroadcastReceiver.startWakefulService, which holds a wake lock while the service starts.
 * Exceptions from starting it are caught and logged, so they do not leave onReceive.
 */
package com.alnonia.instadownload.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;


public class ServiceStarter extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            ComponentName comp = new ComponentName(context.getPackageName(), ClipboardMonitorService.class.getName());
            WakefulBroadcastReceiver.startWakefulService(context, intent.setComponent(comp));
            Log.d("Tomas","Iniciado clipmanager");
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("Tomas","Error en ServiceStarter "+e.toString());
        }

    }
}
