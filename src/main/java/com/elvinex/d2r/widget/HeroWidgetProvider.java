package com.elvinex.d2r.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.elvinex.d2r.DmActivity;
import com.elvinex.d2r.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Home-screen widget: shows the hero line that the host leaves in files/dm/hero.txt; a tap opens
 * the app.
 */
public final class HeroWidgetProvider extends AppWidgetProvider {
  /** Redraws every placed widget; nothing when none is placed. */
  public static void requestUpdate(Context c) {
    AppWidgetManager m = AppWidgetManager.getInstance(c);
    // null on a device without home-screen widgets.
    if (m == null) return;
    int[] ids = m.getAppWidgetIds(new ComponentName(c, HeroWidgetProvider.class));
    if (ids.length > 0) m.updateAppWidget(ids, views(c));
  }

  @Override
  public void onUpdate(Context c, AppWidgetManager m, int[] ids) {
    m.updateAppWidget(ids, views(c));
  }

  private static RemoteViews views(Context c) {
    RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.hero_widget);
    v.setTextViewText(R.id.heroLine, heroLine(c));
    v.setOnClickPendingIntent(
        R.id.heroLine,
        PendingIntent.getActivity(
            c, 0, new Intent(c, DmActivity.class), PendingIntent.FLAG_IMMUTABLE));
    return v;
  }

  /** The first line of files/dm/hero.txt, or the app's name when there is none. */
  private static String heroLine(Context c) {
    File f = new File(new File(c.getFilesDir(), "dm"), "hero.txt");
    try (BufferedReader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
      String line = r.readLine();
      if (line != null && !line.trim().isEmpty()) return line.trim();
    } catch (IOException e) {
      // No hero yet.
    }
    return c.getString(R.string.app_name);
  }
}
