/*
 * Sends the activity to the background under Robolectric, takes the service intent it issued, and
 * builds the service from that same intent, so every test follows the app's real start path.
 * Fields are rebuilt before each test. The tests check the foreground notification and its
 * channel, the locale-dependent title, the tap back into the game, and the service stopping itself
 * on task removal or a refused foreground start.
 */
package com.syvora.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import java.util.Locale;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {
    private static final String KEEP_ALIVE = L2KeepAliveService.class.getName();
    private ActivityController<GodotApp> game;
    private Intent intent;
    private L2KeepAliveService service;

    @Before
    public void gameToBackground() {
        // setup() runs create, start and resume; pause and stop then reach onStop, which queues
        // the service start read on the next line.
        game = Robolectric.buildActivity(GodotApp.class).setup().pause().stop();
        intent = shadowOf(game.get()).getNextStartedService();
        assertEquals(KEEP_ALIVE, intent.getComponent().getClassName());
        service = Robolectric.buildService(L2KeepAliveService.class, intent).create().get();
    }

    private Notification start() {
        // Calls onStartCommand directly with flags 0 and startId 1; START_NOT_STICKY keeps the
        // system from recreating the service after killing it.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(intent, 0, 1));
        return shadowOf(service).getLastForegroundNotification();
    }

    @Test
    public void backgroundShowsOngoingNotification() {
        Notification n = start();
        assertEquals(7101, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("l2m_keepalive", n.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_LOW, service.getSystemService(
                NotificationManager.class).getNotificationChannel("l2m_keepalive").getImportance());
        assertEquals("Character in game", n.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals("Connection kept. Tap to return.", n.extras.getCharSequence(Notification.EXTRA_TEXT));
        // The ongoing flag stops the user from swiping the notification away.
        assertNotEquals(0, n.flags & Notification.FLAG_ONGOING_EVENT);
        assertNotEquals(0, n.getSmallIcon().getResId());
    }

    @Test
    public void ukrainianLocaleGetsRussianTitle() {
        Locale saved = Locale.getDefault();
        // The default locale is global, so it is restored in finally to keep other tests on the
        // original locale.
        Locale.setDefault(new Locale("uk"));
        try {
            assertEquals("Персонаж в игре", start().extras.getCharSequence(Notification.EXTRA_TITLE));
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void tapReturnsToGameWhichStopsService() throws Exception {
        start().contentIntent.send();
        assertEquals(GodotApp.class.getName(),
                shadowOf(game.get()).getNextStartedActivity().getComponent().getClassName());
        // Drains the stop left by onStart during setup, so the next stopped service must come from
        // the restart below.
        shadowOf(game.get()).getNextStoppedService(); // from the game's first start
        game.start();
        assertEquals(KEEP_ALIVE, shadowOf(game.get()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void swipeFromRecentsStopsService() {
        start();
        // Simulates the user swiping the task out of the recents list.
        service.onTaskRemoved(null);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void refusedForegroundStopsService() {
        // Makes startForeground throw; start() still expects START_NOT_STICKY, so the service must
        // catch the exception and stop itself.
        shadowOf(service).setThrowInStartForeground(new IllegalStateException());
        start();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
