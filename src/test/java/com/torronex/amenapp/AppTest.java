package com.torronex.amenapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.torronex.amenapp.models.InstanciaDatosModelo;
import com.torronex.amenapp.models.MobileUser;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import stub.backend.BackendServer;

/** Base of the app's tests: the real activity against the backend stand-in. */
@RunWith(AmenTestRunner.class)
public abstract class AppTest {
    protected static final BackendServer server = AmenTestRunner.SERVER;

    /** Runs the main looper until the condition holds, while the app's threads talk to the stand-in. */
    protected static void waitUntil(BooleanSupplier condition) {
        // Each wait gives up after 60 seconds.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            // Idling on every round runs whatever the app's background threads have posted back.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The 20 ms pause gives those threads time to progress between checks.
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        fail("timed out");
    }

    /** Lets the app's threads that still talk to the stand-in post back here, not into the next test. */
    @After
    public void settle() throws InterruptedException {
        // The looper must be found idle on 10 checks in a row, 50 ms apart, so at least 500 ms of
        // quiet; any pending work resets the count.
        for (int quiet = 0; quiet < 10; Thread.sleep(50)) {
            quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected static ActividadBaseTabsAmen launch(Intent intent) {
        if (intent == null) intent = new Intent(RuntimeEnvironment.getApplication(), ActividadBaseTabsAmen.class);
        ActividadBaseTabsAmen a = Robolectric.buildActivity(ActividadBaseTabsAmen.class, intent).setup().get();
        // Waits until the content frame holds a fragment, since it appears asynchronously.
        waitUntil(() -> fragment(a) != null);
        return a;
    }

    /** Posts a form to one of the stand-in's endpoints, as the app does; returns the envelope's "response". */
    protected static JSONObject post(String name, String... kv) throws Exception {
        StringBuilder b = new StringBuilder();
        // Pairs with a null value are skipped, and each pair starts with '&': ("a","1","b",null)
        // gives "&a=1".
        for (int i = 0; i < kv.length; i += 2)
            if (kv[i + 1] != null) b.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "web_service/" + name + ".json").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(b.toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("response");
    }

    protected static Fragment fragment(ActividadBaseTabsAmen a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.content_frame_actividadbase);
    }
}
