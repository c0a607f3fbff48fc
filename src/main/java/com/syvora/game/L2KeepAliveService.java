package com.syvora.game;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.Locale;

/**
 * Фоновый сервис, который держит приложение в foreground-режиме с
 * постоянным уведомлением, пока игра находится в фоне.
 * Нажатие на уведомление возвращает в GodotApp.
 */
public class L2KeepAliveService extends Service {
    private static final String TAG = "Crownfall";
    /**
     * Channel id under which the low-importance channel is registered once; the app cannot change
     * its settings afterwards.
     */
    private static final String CHANNEL = "l2m_keepalive";
    /**
     * The fixed notification id means repeated start commands replace the same notification rather
     * than adding new ones.
     */
    private static final int ID = 7101;

    @Override
    public IBinder onBind(Intent intent) {
        return null; // не bound-сервис
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            Notification n = buildNotification();
            // On API 34 and newer, the three-argument overload passes the foreground service type
            // explicitly; older versions use the two-argument call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // foregroundServiceType=specialUse (0x40000000) — на API 34+
                // тип передаётся явно при вызове startForeground.
                startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(ID, n);
            }
        } catch (Exception e) {
            Log.w(TAG, "keepalive: startForeground failed", e);
            // If the service cannot enter the foreground, it stops itself instead of running on
            // without its notification.
            stopSelf();
        }
        // The system does not recreate the service after killing it, so it only runs again when
        // something starts it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Пользователь смахнул приложение из "Недавних" — гасим сервис,
        // чтобы уведомление не осталось висеть.
        stopSelf();
    }

    private Notification buildNotification() {
        // Ukrainian and Russian locales both get the Russian strings; for example, "uk" shows
        // "Персонаж в игре" and "de" shows "Character in game".
        boolean ru = "ru".equals(Locale.getDefault().getLanguage())
                || "uk".equals(Locale.getDefault().getLanguage());
        String title = ru ? "Персонаж в игре" : "Character in game";
        String text = ru ? "Соединение с сервером сохранено. Нажмите, чтобы вернуться."
                          : "Connection kept. Tap to return.";
        Intent launch = new Intent(this, GodotApp.class);
        // Together these flags bring an existing GodotApp instance to the front instead of
        // stacking a new copy.
        launch.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // FLAG_IMMUTABLE is required for PendingIntents from API 31 on; UPDATE_CURRENT refreshes
        // the extras of an already existing intent.
        PendingIntent pi = PendingIntent.getActivity(this, 0, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm =
                    getSystemService(NotificationManager.class);
            // The channel is created only if it is missing, so settings the user changed on an
            // existing channel are kept.
            if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
                NotificationChannel ch = new NotificationChannel(CHANNEL,
                        ru ? "Игра в фоне" : "Game in background",
                        NotificationManager.IMPORTANCE_LOW);
                ch.setShowBadge(false);
                ch.setSound(null, null);
                nm.createNotificationChannel(ch);
            }
            b = new Notification.Builder(this, CHANNEL);
        } else {
            b = new Notification.Builder(this);
        }
        // An ongoing notification cannot be swiped away while the service stays in the foreground.
        b.setContentTitle(title)
         .setContentText(text)
         .setSmallIcon(getApplicationInfo().icon)
         .setContentIntent(pi)
         .setOngoing(true)
         .setShowWhen(false);
        // On API 31 and newer, this shows the notification at once instead of allowing the
        // system's usual delay for foreground-service notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        return b.build();
    }
}
