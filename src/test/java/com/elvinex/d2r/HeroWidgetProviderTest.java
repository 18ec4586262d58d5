/*
 * Places a hero widget through Robolectric's widget manager and checks it shows the app name while
 * dm/hero.txt is absent. After the file is written, requestUpdate must redraw it with the file's
 * first line, and a tap must open DmActivity.
 */
package com.elvinex.d2r;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.widget.TextView;
import com.elvinex.d2r.widget.HeroWidgetProvider;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class HeroWidgetProviderTest {
  @Test
  public void requestUpdateRedrawsAPlacedWidgetWithTheHeroLine() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    // createWidget binds an id to the provider and layout; getViewFor returns the inflated root,
    // which the cast expects to be a TextView.
    int id = widgets.createWidget(HeroWidgetProvider.class, R.layout.hero_widget);
    TextView line = (TextView) widgets.getViewFor(id);
    assertEquals(app.getString(R.string.app_name), line.getText().toString());

    File hero = new File(app.getFilesDir(), "dm/hero.txt");
    hero.getParentFile().mkdirs();
    Files.write(hero.toPath(), "Lv 42 Hero\nActs 1-5\n".getBytes(StandardCharsets.UTF_8));
    // Only the first line, Lv 42 Hero, should appear; the second line is not shown.
    HeroWidgetProvider.requestUpdate(app);
    line = (TextView) widgets.getViewFor(id);
    assertEquals("Lv 42 Hero", line.getText().toString());

    line.performClick();
    assertEquals(DmActivity.class.getName(),
        shadowOf(app).getNextStartedActivity().getComponent().getClassName());
  }
}
