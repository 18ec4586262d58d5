package com.elvinex.d2r.host;

// Stand-in: the host's part for Robolectric, standing in for what Android gives and Robolectric
// lacks. On Android, Activity.getCurrentFocus() is the view that has the focus in the activity's
// window; Robolectric's ShadowActivity answers only what a test set with setCurrentFocus, so a
// page that acts on its focused button (the boot failure page's gamepad A) never sees the focus.
// This shadow keeps Robolectric's ShadowActivity and answers the window's focused view.
// Registered in robolectric.properties.

import android.app.Activity;
import android.view.View;
import android.view.Window;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class HostActivity extends ShadowActivity {
  @Implementation
  @Override
  protected View getCurrentFocus() {
    Window w = realActivity.getWindow();
    return w == null ? null : w.getCurrentFocus();
  }
}
