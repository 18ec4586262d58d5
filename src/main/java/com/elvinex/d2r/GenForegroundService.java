package com.elvinex.d2r;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

/**
 * Keeps the process in the foreground while the pack generation runs, so generation goes on
 * when the app leaves the screen. Started and stopped by DmActivity.applyGenService.
 */
public final class GenForegroundService extends Service {
  private static final String CHANNEL = "gen";
  private static final int NOTIFICATION_ID = 1;
  private static final String STOP = "com.elvinex.d2r.GEN_STOP";

  static void start(Context c) {
    c.startForegroundService(new Intent(c, GenForegroundService.class));
  }

  /**
   * Sent as a command, not through stopService: commands reach the service in order, so the
   * start has called startForeground first. Android ends the app when a service started with
   * startForegroundService is stopped before that.
   */
  static void stop(Context c) {
    c.startService(new Intent(c, GenForegroundService.class).setAction(STOP));
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && STOP.equals(intent.getAction())) {
      stopForeground(STOP_FOREGROUND_REMOVE);
      // Only when no later start is waiting: a new generation keeps the service.
      stopSelf(startId);
      return START_NOT_STICKY;
    }
    NotificationManager nm = getSystemService(NotificationManager.class);
    nm.createNotificationChannel(
        new NotificationChannel(
            CHANNEL,
            getString(R.string.dmAndroidGenServiceChannel),
            NotificationManager.IMPORTANCE_LOW));
    Notification n =
        new Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(getString(R.string.dmAndroidGenServiceTitle))
            .setContentText(getString(R.string.dmAndroidGenServiceText))
            .setOngoing(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    this, 0, new Intent(this, DmActivity.class), PendingIntent.FLAG_IMMUTABLE))
            .build();
    startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    // A process that died mid-run lost its generation too: nothing to restart.
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
