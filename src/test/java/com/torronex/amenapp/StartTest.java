/*
 * Checks where a guest starts: launching with no intent puts the churches map fragment in place,
 * and with native graphics the window is drawn into a bitmap saved as a PNG. The second test
 * recreates and backgrounds the activity while the server is held, then returns and expects the
 * map.
 */
package com.torronex.amenapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;

import com.torronex.amenapp.ui.ChurchsMapFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** The start: a guest lands on the churches map; the README's start command writes its screenshot. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {
    @Test
    public void guestLandsOnChurchesMap() throws Exception {
        ActividadBaseTabsAmen a = launch(null);
        assertTrue(fragment(a) instanceof ChurchsMapFragment);
        View root = a.getWindow().getDecorView();
        // The bitmap matches the laid-out window size so the whole screen is captured.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bmp));
        // The path is relative to the working directory; PNG is lossless, so the quality of 100
        // has no effect.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void screenChosenWhileAwayShowsOnReturn() {
        ActivityController<ActividadBaseTabsAmen> c;
        // the stand-in holds the start's coordinates request while the app is recreated, then left
        synchronized (server) {
            c = Robolectric.buildActivity(ActividadBaseTabsAmen.class).setup();
            c.recreate();
            c.pause().stop();
        }
        // A fragment is attached even while stopped, but its view is only checked after the
        // activity resumes.
        waitUntil(() -> fragment(c.get()) != null);
        c.start().resume();
        waitUntil(() -> fragment(c.get()).getView() != null);
        assertTrue(fragment(c.get()) instanceof ChurchsMapFragment);
    }
}
