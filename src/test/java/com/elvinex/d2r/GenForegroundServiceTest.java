/*
 * Drives the generation service through DmActivity's static applyGenService, reached by
 * reflection. It checks that a STARTED event brings the service into the foreground on a
 * low-importance channel, and that FINISHED makes it stop itself. Robolectric records start
 * intents instead of delivering them, so the test builds the service from each recorded intent and
 * sends it in by hand.
 */
package com.elvinex.d2r;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class GenForegroundServiceTest {
  @Test
  public void generationStartAndEndBringTheServiceUpInTheForegroundAndDown() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // getDeclaredMethod and setAccessible reach a method not callable from here; invoke passes
    // null because the method is static.
    Method apply = DmActivity.class.getDeclaredMethod(
        "applyGenService", Context.class, GenServicePolicy.Event.class);
    apply.setAccessible(true);
    // The policy is process-wide: end any run an earlier test left open.
    apply.invoke(null, app, GenServicePolicy.Event.CANCELLED);
    // Drops any intent the cleanup call produced, so the next one read is the start.
    shadowOf(app).clearStartedServices();

    apply.invoke(null, app, GenServicePolicy.Event.STARTED);
    Intent start = shadowOf(app).getNextStartedService();
    ServiceController<GenForegroundService> c =
        Robolectric.buildService(GenForegroundService.class, start).create().startCommand(0, 1);
    ShadowService s = shadowOf(c.get());
    Notification n = s.getLastForegroundNotification();
    assertEquals(NotificationManager.IMPORTANCE_LOW, app.getSystemService(NotificationManager.class)
        .getNotificationChannel(n.getChannelId()).getImportance());
    assertTrue(s.isLastForegroundNotificationAttached());

    apply.invoke(null, app, GenServicePolicy.Event.FINISHED);
    Intent stop = shadowOf(app).getNextStartedService();
    // The stop comes as another start intent for the same component, not as a stopService call.
    assertEquals(start.getComponent(), stop.getComponent());
    c.withIntent(stop).startCommand(0, 2);
    assertTrue(s.isForegroundStopped());
    assertTrue(s.isStoppedBySelf());
  }
}
