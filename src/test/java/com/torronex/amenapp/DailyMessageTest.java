/*
 * Robolectric tests that drive the daily-message screens of ActividadBaseTabsAmen against the
 * in-process `server` inherited from AppTest. Each test seeds users and messages through post
 * calls (user, login, addMsg), opens the activity, and acts on views, menus and dialogs. It then
 * checks the UI and the server's maps, reading the maps inside synchronized (server). All waiting
 * goes through until, which advances the main looper between polls so loads, callbacks and delayed
 * tasks can run. Media players are collected by a create listener installed in login, and player()
 * always reads the newest one.
 */
package com.torronex.amenapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.graphics.Bitmap;
import android.media.*;
import android.os.*;
import android.database.*;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.speech.tts.TextToSpeech;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import androidx.fragment.app.DialogFragment;

import com.torronex.amenapp.models.*;
import com.torronex.amenapp.ui.*;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.net.*;
import java.time.*;
import java.util.*;
import java.util.function.BooleanSupplier;

import stub.backend.BackendServer;

/** Daily messages: list, search, read, listen, send, edit, delete, push. */
public class DailyMessageTest extends AppTest {
    /**
     * Counter appended to seeded titles so each test's titles differ from those of other tests;
     * msgId and row look messages up by title and take the first match.
     */
    private static int n;
    /**
     * Every MediaPlayer created after login installs the listener is appended here; the list is
     * never cleared.
     */
    private static final List<MediaPlayer> players = new ArrayList<>();

    @Test
    @Config(qualifiers = "pt")
    public void guestListsTodaysMessagesInDeviceLanguageWithPaging() throws Exception {
        // 21 messages for today is one more than the first page of 20 waited for below, so the
        // last one only shows after scrolling loads the next page.
        for (int i = 0; i < 21; i++) addMsg(user("2", "pt"), "Hoje " + i, "Paz", null);
        // A Portuguese message from yesterday and a Spanish one from today must not be listed; the
        // final count of exactly 21 shows both were left out.
        addMsg(user("2", "pt"), "Ontem", "Paz", LocalDate.now().minusDays(1).toString());
        addMsg(user("2", "es"), "Hoy", "Paz", null);
        // No login happens in this test, and the activity starts without the dailymsg action, so
        // the list is reached through the tabs.
        ActividadBaseTabsAmen a = launch(null);
        // Waits until the first screen's map object has its cameraMove set before switching tabs.
        until(() -> ReflectionHelpers.getField(ReflectionHelpers.getField(fragment(a), "mMap"), "cameraMove") != null);
        v(a, R.id.llayoutTabSanto).performClick();
        until(() -> v(a, R.id.llDailymessage) != null);
        v(a, R.id.llDailymessage).performClick();
        until(() -> titles(a).size() == 20);
        // An empty options menu means this user gets no search or add items.
        assertEquals(0, shadowOf(a).getOptionsMenu().size());
        // Each poll scrolls the list 300 px so reaching its end requests the next page; it stops
        // once all 21 titles are loaded.
        until(() -> { ((ListView) v(a, R.id.listMensajesdeldia)).scrollListBy(300); return titles(a).size() == 21; });
        for (int i = 0; i < 21; i++) assertTrue(titles(a).contains("Hoje " + i));
    }

    @Test
    public void searchAndAddSendParishionerToDonationUntilSubscribed() throws Exception {
        String t = "Gracia " + ++n;
        addMsg(user("2", "en"), t, "About the mercy of God", LocalDate.now().minusDays(3).toString());
        String me = login("1", "en");
        ActividadBaseTabsAmen a = open();
        // A profile "1" user without a subscription is sent to DonateFragment instead of the
        // search dialog.
        menu(a, R.id.item_menu_search);
        until(() -> fragment(a) instanceof DonateFragment);
        a.launchFragment("dailymsg");
        menu(loaded(a), R.id.item_menu_add);
        until(() -> fragment(a) instanceof DonateFragment);
        // Subscription id "0" confirms the user was still unsubscribed when both actions
        // redirected.
        synchronized (server) { assertEquals("0", server.users.get(me).get("subscription_id")); }
        server.approvePayments(true);
        // Payments are approved only around the subscription post; the finally block turns
        // approval off again even if the post throws.
        try { post("musers_digital_apostle", "mobile_user_id", me); } finally { server.approvePayments(false); }
        a.launchFragment("dailymsg");
        // Mixed case and a phrase from the body, not the title, still find a message dated three
        // days ago.
        search(loaded(a), "MERCY of");
        until(() -> titles(a).contains(t));
    }

    @Test
    public void emptyListShortCriteriaAndEmptyFormAreRefused() throws Exception {
        // No messages exist in German, so the list opens empty and shows the not-found dialog.
        String me = login("2", "de");
        ActividadBaseTabsAmen a = open();
        assertTrue(shown(str(R.string.info_not_found)));
        // Two characters are one short of the three-character minimum.
        search(a, "ab");
        assertEquals(str(R.string.type_min_3_chars), toast());
        // The title is empty while the body is filled in, so the form must refuse to send.
        ActividadBaseTabsAmen f = form("", "Body only");
        v(f, R.id.btnSend_DailyMessage).performClick();
        assertEquals(str(R.string.type_txttosend_and_title), toast());
        // The one-message-a-day reminder never appears, so validation runs before that
        // confirmation.
        assertFalse(shown(str(R.string.remember_justonesent)));
        synchronized (server) { assertNull(msgOf(me)); }
    }

    @Test
    public void readsMessageAloudFavouritesAndShares() throws Exception {
        String t = "Luz " + ++n;
        // Besides title and body, this message carries an image value and an audio value.
        addMsg(user("2", "en"), t, "<b>Walk</b> in the light", null, "aW1n", "dm9pY2U=");
        String me = login("1", "en"), id = msgId(t);
        ActividadBaseTabsAmen a = open();
        View r = row(a, t);
        ((ListView) r.getParent()).performItemClick(r, titles(a).indexOf(t), 0);
        until(() -> fragment(a) instanceof DailyMessageDetailsFragment);
        assertEquals(t, text(a, R.id.tv_item_title));
        // The HTML tags of the body are gone from the shown description.
        assertEquals("Walk in the light", text(a, R.id.tv_item_description));
        ViewGroup box = v(a, R.id.ll_item_container);
        // The last two children of the container are the image and then the WebView that holds the
        // audio.
        assertTrue(box.getChildAt(box.getChildCount() - 2) instanceof ImageView);
        WebView audio = (WebView) box.getChildAt(box.getChildCount() - 1);
        synchronized (server) { assertTrue(shadowOf(audio).getLastLoadData().data.contains(server.dailyMessages.get(id).get("audio"))); }
        v(a, R.id.iv_play).performClick(); // before the speech file is written: nothing to play yet
        v(a, R.id.iv_play).performClick();
        // The speech text is the title and the plain body joined by a newline; this screen writes
        // to /tts.mp3 in the external cache.
        speak(t + "\nWalk in the light", id, "/tts.mp3");
        until(() -> v(a, R.id.iv_seek_to).getVisibility() == View.VISIBLE);
        v(a, R.id.iv_play).performClick();
        assertTrue(player().isPlaying());
        // Seeking from the start moves playback to at least 2000 ms into the 10-second file.
        click(v(a, R.id.iv_seek_to));
        assertTrue(player().getCurrentPosition() >= 2000);
        v(a, R.id.iv_play).performClick();
        assertFalse(player().isPlaying());
        menu(a, R.id.item_menu_add_favorite);
        until(() -> str(R.string.fav_added).equals(toast()));
        synchronized (server) {
            // The favorite links this user and this message with type_id "5".
            assertTrue(server.favorites.values().stream().anyMatch(f -> me.equals(f.get("mobile_user_id")) && id.equals(f.get("favorite_id")) && "5".equals(f.get("type_id"))));
        }
        menu(a, R.id.item_menu_share);
        // The share text is wrapped in a chooser, so the real intent is read from its
        // EXTRA_INTENT.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(t));
    }

    @Test
    public void listenFromListRowAndSpeechError() throws Exception {
        String t = "Voz " + ++n;
        addMsg(user("2", "en"), t, "<i>Hear</i> this", null);
        login("1", "en");
        // The controller is kept so the activity can be recreated with the sheet open at the end.
        ActivityController<ActividadBaseTabsAmen> c = Robolectric.buildActivity(ActividadBaseTabsAmen.class,
                new Intent(app(), ActividadBaseTabsAmen.class).putExtra("accion", "dailymsg")).setup();
        ActividadBaseTabsAmen a = loaded(c.get());
        row(a, t).findViewById(R.id.btnDailyMsgPlay).performClick();
        until(() -> sheet(a) != null && sheet(a).getView() != null);
        View sv = sheet(a).getView();
        // Started from a list row, the speech file name carries the message id, unlike the details
        // screen's fixed name.
        speak(t + "\nHear this", msgId(t), "/tts_" + msgId(t) + ".mp3");
        assertEquals("p", sv.findViewById(R.id.iv_play).getTag()); // the engine's thread leaves the button to the main thread
        // Once the looper runs, the tag changes from "p" to "s", the seek button appears and
        // playback has started on its own.
        until(() -> "s".equals(sv.findViewById(R.id.iv_play).getTag()) && sv.findViewById(R.id.iv_seek_to).getVisibility() == View.VISIBLE);
        assertTrue(player().isPlaying());
        sv.findViewById(R.id.iv_play).performClick();
        assertFalse(player().isPlaying());
        sheet(a).dismiss();
        until(() -> sheet(a) == null);
        row(a, t).findViewById(R.id.btnDailyMsgPlay).performClick();
        until(() -> sheet(a) != null && sheet(a).getView() != null);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The error is reported from another thread, like the engine would; the sheet must close
        // and a toast must explain it.
        new Thread(() -> shadowOf(tts).getUtteranceProgressListener().onError(msgId(t))).start();
        until(() -> sheet(a) == null);
        assertEquals(str(R.string.audio_not_played), toast());
        row(a, t).findViewById(R.id.btnDailyMsgPlay).performClick();
        until(() -> sheet(a) != null);
        c.recreate(); // a rotation with the sheet open
        // The recreated activity from c.get() must show the sheet again with its view.
        until(() -> sheet(c.get()) != null && sheet(c.get()).getView() != null);
    }

    @Test
    public void recycledRowShowsItsOwnTitleAndAuthorImage() throws Exception {
        String author = user("2", "en"), other = user("2", "en"), t = "Row " + ++n;
        // The author gets a photo, uploaded as Base64 from the donate.png resource.
        post("musers_edit", "id", author, "foto", Base64.getEncoder().encodeToString(BackendServer.class.getResourceAsStream("donate.png").readAllBytes()));
        addMsg(author, t, "Seen", null);
        post("daily_message_add", "mobile_user_id", other, "title", "Untitled " + n, "message", "Hidden", "private_message", "S");
        // The second message's title is blanked directly in the server's map, so its row has an
        // empty title and no author photo.
        synchronized (server) { server.dailyMessages.get(msgId("Untitled " + n)).put("title", ""); }
        login("1", "en");
        ActividadBaseTabsAmen a = open();
        ListView l = v(a, R.id.listMensajesdeldia);
        until(() -> titles(a).contains(t) && titles(a).contains(""));
        // A null convertView builds a fresh row for the titled message.
        View r = l.getAdapter().getView(titles(a).indexOf(t), null, l);
        ImageView img = r.findViewById(R.id.imgReligioso_mensajedeldiaitem);
        until(() -> shadowOf(img.getDrawable()).getCreatedFromResId() != R.mipmap.icon_dailymessage); // the author's photo
        // The same row view is reused for the untitled message; its image must go back to the
        // default icon instead of keeping the previous photo.
        l.getAdapter().getView(titles(a).indexOf(""), r, l);
        assertEquals(R.mipmap.icon_dailymessage, shadowOf(img.getDrawable()).getCreatedFromResId());
        // Reusing the row once more for the first message must also restore its own title.
        l.getAdapter().getView(titles(a).indexOf(t), r, l);
        assertEquals(t, ((TextView) r.findViewById(R.id.lblTitulo_mensajedeldiaitem)).getText().toString());
    }

    @Test
    public void picksImageFromProviderWithoutFilePath() throws Exception {
        Uri pic = Uri.parse("content://com.cloud.docs/pic/1");
        // The provider answers queries with only a display name and no file path column, so the
        // image must be read through the resolver's stream.
        ShadowContentResolver.registerProviderInternal("com.cloud.docs", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
                MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
                c.addRow(new Object[]{"pic.png"});
                return c;
            }
            public String getType(Uri u) { return "image/png"; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        shadowOf(app().getContentResolver()).registerInputStream(pic, BackendServer.class.getResourceAsStream("donate.png"));
        login("2", "en");
        ActividadBaseTabsAmen a = form("Cloud " + ++n, "Sky");
        v(a, R.id.btnPickphoto_addDailyMsg).performClick();
        // Item 1 of the picker dialog is the gallery source; the camera test uses item 0.
        shadowOf(dialog()).clickOnItem(1);
        Intent pick;
        while (!Intent.ACTION_CHOOSER.equals((pick = shadowOf(a).getNextStartedActivityForResult().intent).getAction())) ;
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(pic));
        // The image-delete button becomes visible only once the picked image was accepted.
        until(() -> v(a, R.id.btnPickphoto_delete_addDailyMsg).getVisibility() == View.VISIBLE);
    }

    @Test
    public void sendsMessageWithImageAndVoiceNote() throws Exception {
        String me = login("2", "en"), t = "Hope " + ++n;
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName cam = new ComponentName("com.cam", "com.cam.Camera");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(cam);
        // A camera activity with a matching filter makes the capture intent resolvable.
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(cam, filter);
        ActividadBaseTabsAmen a = form(t, "Keep hope");
        ((CheckBox) v(a, R.id.chkAnonimo_DailyMessage)).setChecked(true);
        v(a, R.id.btnPickphoto_addDailyMsg).performClick();
        shadowOf(dialog()).clickOnItem(0);
        Intent shot;
        while (!MediaStore.ACTION_IMAGE_CAPTURE.equals((shot = shadowOf(a).getNextStartedActivityForResult().intent).getAction())) ;
        // The camera result is a 40x30 bitmap in the "data" extra, as a thumbnail capture returns
        // it.
        shadowOf(a).receiveResult(shot, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        until(() -> v(a, R.id.btnPickphoto_delete_addDailyMsg).getVisibility() == View.VISIBLE);
        record(a, "voice".getBytes());
        // The first click starts playback of the recording, and the second stops it before
        // sending.
        v(a, R.id.btnPlayAudio_addDailyMsg).performClick();
        assertTrue(player().isPlaying());
        v(a, R.id.btnPlayAudio_addDailyMsg).performClick();
        send(a);
        until(() -> shown(str(R.string.success_sendinfo)));
        // Confirming the success dialog returns to the list, where the new title must appear.
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        until(() -> titles(a).contains(t));
        synchronized (server) {
            Map<String, String> d = msgOf(me);
            assertEquals("Keep hope", d.get("message"));
            assertEquals("S", d.get("private_message"));
            assertFalse(d.get("imagen").isEmpty());
            // The last path segment of the stored audio URL is the key of the uploaded bytes in
            // server.files.
            assertArrayEquals("voice".getBytes(), server.files.get(d.get("audio").substring(d.get("audio").lastIndexOf('/') + 1)));
        }
    }

    @Test
    public void removedVoiceNoteIsNotSentAndServerRefusalsAreShown() throws Exception {
        String me = login("2", "en");
        // The body is left empty on purpose.
        ActividadBaseTabsAmen a = form("Fe " + ++n, "");
        record(a, "noise".getBytes());
        // Removing the recording must bring back the microphone button.
        v(a, R.id.btnRemoveAudio_addDailyMsg).performClick();
        assertEquals(View.VISIBLE, v(a, R.id.iv_record_audio).getVisibility());
        v(a, R.id.btnSend_DailyMessage).performClick();
        assertEquals(str(R.string.type_txttosend_and_title), toast());
        type(a, R.id.etMessage_DailyMessage, "Faith");
        send(a);
        until(() -> shown(str(R.string.success_sendinfo)));
        // The removed recording leaves the audio field empty on the server.
        synchronized (server) { assertEquals("", msgOf(me).get("audio")); }
        // A second message on the same day is refused, and the server's own text is shown.
        send(form("Again", "Twice"));
        until(() -> shown("You already sent a message today"));
        String id;
        // The first message is the one that stays.
        synchronized (server) { assertEquals("Faith", msgOf(me).get("message")); id = msgOf(me).get("id"); }
        ActividadBaseTabsAmen c = open();
        // The message is deleted behind the list's back, so deleting from the stale row gets the
        // server's not-found answer.
        post("daily_message_delete", "mobile_user_id", me, "daily_message_id", id);
        swipe(c, "Fe " + n).findViewById(R.id.btnDelete_dailymsgitem).performClick();
        until(() -> "Message not found".equals(toast()));
    }

    @Test
    public void messageNotFoundOnLeftScreensAndInEditForm() throws Exception {
        String me = login("2", "en"), t = "Lost " + ++n;
        ActividadBaseTabsAmen a = open();
        // Id "0" with the edit action and no message in the intent makes both screens fetch a
        // message the server doesn't have.
        a.getIntent().putExtra("dm_id", "0").putExtra("dm_action", "dm_edit").removeExtra("dm_msg");
        // Each screen is opened and left for the list while the server lock is held, so its fetch
        // can only answer after the user has gone; the list must still load.
        for (String screen : new String[]{"dailymsg_details", "dailymsg_add"}) {
            synchronized (server) { // the stand-in holds the fetch until the user has left
                a.launchFragment(screen);
                shadowOf(Looper.getMainLooper()).idle();
                a.launchFragment("dailymsg");
                shadowOf(Looper.getMainLooper()).idle();
            }
            loaded(a);
        }
        // This time the edit form stays open until its fetch fails and reports not found.
        a.launchFragment("dailymsg_add");
        until(() -> shown(str(R.string.info_not_found)));
        type(a, R.id.etTitulo_DailyMessage, t);
        type(a, R.id.etMessage_DailyMessage, "Found");
        // The form still works after that failure; sending stores a message with the typed title.
        send(a);
        until(() -> shown(str(R.string.success_sendinfo)));
        synchronized (server) { assertEquals(t, msgOf(me).get("title")); }
    }

    @Test
    public void editsAndDeletesOwnMessageBySwiping() throws Exception {
        // 21 other messages make the list span two pages, so the final check shows paging still
        // works after the own message is deleted.
        for (int i = 0; i < 21; i++) addMsg(user("2", "it"), "Pace " + i, "Peace", null);
        String me = login("2", "it"), t = "Amor " + ++n, t2 = "Amor editado " + n;
        post("daily_message_add", "mobile_user_id", me, "title", t, "message", "Love", "private_message", "S");
        ActividadBaseTabsAmen a = open();
        swipe(a, t).findViewById(R.id.btnEdit_dailymsgitem).performClick();
        until(() -> fragment(a) instanceof DailyMessageFormFragment);
        assertEquals(t, text(a, R.id.etTitulo_DailyMessage));
        // The box is checked because the message was stored with private_message "S".
        assertTrue(((CheckBox) v(a, R.id.chkAnonimo_DailyMessage)).isChecked());
        assertEquals(str(R.string.toupdate), text(a, R.id.btnSend_DailyMessage));
        type(a, R.id.etTitulo_DailyMessage, t2);
        send(a);
        until(() -> shown(str(R.string.success_sendinfo)));
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        row(a, t2);
        // Editing the title keeps the private flag as it was.
        synchronized (server) { assertEquals(t2, msgOf(me).get("title")); assertEquals("S", msgOf(me).get("private_message")); }
        swipe(a, t2).findViewById(R.id.btnDelete_dailymsgitem).performClick();
        until(() -> str(R.string.conversationdeleted).equals(toast()) && !titles(a).contains(t2));
        synchronized (server) { assertNull(msgOf(me)); }
        until(() -> { ((ListView) v(a, R.id.listMensajesdeldia)).scrollListBy(300); return titles(a).size() == 21; });
    }

    @Test
    public void pushForNewMessageOpensIt() throws Exception {
        String t = "Nuevo " + ++n;
        addMsg(user("2", "en"), t, "Fresh news", null);
        login("1", "en");
        // The broadcast uses the Parse push action, with its payload as a JSON string in
        // com.parse.Data.
        app().sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app().getPackageName()).putExtra("com.parse.Data",
                new JSONObject().put("action", "new_daily_message").put("model_id", msgId(t)).put("alert", "A new message").toString()));
        ShadowNotificationManager nm = shadowOf(app().getSystemService(NotificationManager.class));
        until(() -> nm.size() > 0);
        Notification no = nm.getAllNotifications().get(0);
        assertEquals("A new message", shadowOf(no).getContentText().toString());
        // Launching the notification's saved intent must open the details of the pushed message.
        ActividadBaseTabsAmen a = launch(shadowOf(no.contentIntent).getSavedIntent());
        until(() -> fragment(a) instanceof DailyMessageDetailsFragment && text(a, R.id.tv_item_title).equals(t));
        assertEquals("Fresh news", text(a, R.id.tv_item_description));
    }

    /**
     * Each poll first advances the main looper by 50 ms of clock, so posted and delayed tasks run;
     * waitUntil from AppTest repeats it until the condition holds.
     */
    private static void until(BooleanSupplier c) { waitUntil(() -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); return c.getAsBoolean(); }); }

    private static String user(String profile, String locale) throws Exception {
        // The email is made from System.nanoTime() so each call registers a distinct user; the new
        // id is read from data.MobileUser.id.
        return post("musers_add", "mobileuser_profile_id", profile, "email", System.nanoTime() + "@x.org", "password", "secret",
                "nombre", "Ana", "locale", locale, "latitud", "4.6", "longitud", "-74.08").getJSONObject("data").getJSONObject("MobileUser").getString("id");
    }

    /** A new user on the stand-in, kept in the app as a login does. */
    private static String login(String profile, String locale) throws Exception {
        MobileUser u = new MobileUser();
        u.setId(user(profile, locale));
        u.setStatus("A");
        u.setMobileuser_profile_id(profile);
        u.setLocale(locale);
        u.setLatitud("4.6");
        u.setLongitud("-74.08");
        // A bare Activity only serves as the context InstanciaDatosModelo needs for storing the
        // user.
        Activity any = Robolectric.buildActivity(Activity.class).get();
        InstanciaDatosModelo.setMobileUser(u, any);
        InstanciaDatosModelo.setFavorites(new FavoriteList(), any);
        // The listener is installed here, so players are only recorded in tests that log in.
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
        return u.getId();
    }

    /**
     * Optional media is an image value followed by an audio value; missing ones, like a null date,
     * are passed to post as null, and the add must report success.
     */
    private static void addMsg(String uid, String title, String text, String date, String... media) throws Exception {
        assertTrue(post("daily_message_add", "mobile_user_id", uid, "title", title, "message", text, "private_message", "N", "date", date,
                "imagen", media.length > 0 ? media[0] : null, "audio", media.length > 1 ? media[1] : null).getBoolean("success"));
    }

    private static String msgId(String title) {
        // Throws if no message has this title; with duplicates only the first one found is
        // returned.
        synchronized (server) { return server.dailyMessages.values().stream().filter(d -> title.equals(d.get("title"))).findFirst().get().get("id"); }
    }

    /**
     * Takes no lock itself, so callers wrap it in synchronized (server); returns null when the
     * user has no message.
     */
    private static Map<String, String> msgOf(String uid) {
        return server.dailyMessages.values().stream().filter(d -> uid.equals(d.get("mobile_user_id"))).findFirst().orElse(null);
    }

    private static ActividadBaseTabsAmen open() {
        return loaded(launch(new Intent(app(), ActividadBaseTabsAmen.class).putExtra("accion", "dailymsg")));
    }

    private static ActividadBaseTabsAmen loaded(ActividadBaseTabsAmen a) {
        // The list counts as loaded when its fragment and list view exist and no progress dialog
        // is still showing.
        until(() -> fragment(a) instanceof DailyMessageListFragmentNew && v(a, R.id.listMensajesdeldia) != null
                && ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        return a;
    }

    private static ActividadBaseTabsAmen form(String title, String body) {
        // Permissions are granted before opening the form, so the camera and microphone don't
        // prompt.
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        ActividadBaseTabsAmen a = open();
        menu(a, R.id.item_menu_add);
        until(() -> fragment(a) instanceof DailyMessageFormFragment);
        type(a, R.id.etTitulo_DailyMessage, title);
        type(a, R.id.etMessage_DailyMessage, body);
        return a;
    }

    private static void send(ActividadBaseTabsAmen a) {
        v(a, R.id.btnSend_DailyMessage).performClick();
        // Every successful send first shows the one-message-a-day reminder, which must be
        // confirmed to go on.
        assertTrue(shown(str(R.string.remember_justonesent)));
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
    }

    private static void search(ActividadBaseTabsAmen a, String criteria) {
        menu(a, R.id.item_menu_search);
        ((EditText) shadowOf(dialog()).getView()).setText(criteria);
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
    }

    /** Holds the mic, lets the recorder write what it heard, then lifts the finger. */
    private static void record(ActividadBaseTabsAmen a, byte[] sound) throws Exception {
        View mic = v(a, R.id.iv_record_audio);
        mic.performLongClick();
        // The recorder is reached through the fragment's audioHandler field.
        MediaRecorder rec = ReflectionHelpers.getField(ReflectionHelpers.getField(fragment(a), "audioHandler"), "recorder");
        // The given bytes are written to the recorder's output path as if they were recorded.
        try (FileOutputStream o = new FileOutputStream(shadowOf(rec).getOutputPath())) { o.write(sound); }
        // The player is told this file lasts 3000 ms so playing it works.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(shadowOf(rec).getOutputPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Lifting the finger ends the long press and the recording.
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        until(() -> v(a, R.id.llPlayAudio).getVisibility() == View.VISIBLE);
    }

    /** The speech engine starts, synthesises to the file, reports done from its own thread. */
    private static void speak(String text, String id, String file) throws Exception {
        // The engine started last is used, which is the one the screen just made.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Reporting a successful start is what makes the screen synthesise its text to the file.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(text, shadowOf(tts).getLastSynthesizeToFileText());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app().getExternalCacheDir().getAbsolutePath() + file), new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Joining the thread makes sure the done callback ran before returning; its UI effects
        // still need the looper to run.
        Thread th = new Thread(() -> shadowOf(tts).getUtteranceProgressListener().onDone(id));
        th.start();
        th.join();
    }

    private static View swipe(ActividadBaseTabsAmen a, String title) {
        ListView l = v(a, R.id.listMensajesdeldia);
        // Touches go through the vertical middle of the row.
        float y = row(a, title).getTop() + row(a, title).getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Pressing at x 230 and lifting at x 60 drags 170 px to the left, which must reveal the
        // edit and delete buttons.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 230}, {MotionEvent.ACTION_MOVE, 60}, {MotionEvent.ACTION_UP, 60}})
            l.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], e[1], y, 0));
        until(() -> row(a, title).findViewById(R.id.btnEdit_dailymsgitem).getVisibility() == View.VISIBLE);
        return row(a, title);
    }

    private static View row(ActividadBaseTabsAmen a, String title) {
        ListView l = v(a, R.id.listMensajesdeldia);
        // The title's adapter index is also used as the child index, so that row must already be
        // among the attached children.
        until(() -> titles(a).contains(title) && l.getChildCount() > titles(a).indexOf(title));
        return l.getChildAt(titles(a).indexOf(title));
    }

    private static List<String> titles(ActividadBaseTabsAmen a) {
        List<String> out = new ArrayList<>();
        ListView l = v(a, R.id.listMensajesdeldia);
        // The loop stops before the last adapter item, so that item is never read as a message;
        // with no list view the result is empty.
        for (int i = 0; l != null && i < l.getAdapter().getCount() - 1; i++) out.add(((DailyMessage) l.getAdapter().getItem(i)).getTitulo());
        return out;
    }

    private static DialogFragment sheet(ActividadBaseTabsAmen a) { return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("AudioPlayerSheetFragment"); }

    /**
     * Throws when no player was created yet.
     */
    private static MediaPlayer player() { return players.get(players.size() - 1); }

    private static void menu(Activity a, int id) {
        // The item goes through onMenuItemSelected as a real menu tap would, and the looper then
        // runs what it posted.
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity a, int id, String s) { ((EditText) v(a, id)).setText(s); }

    private static String text(Activity a, int id) { return ((TextView) v(a, id)).getText().toString(); }

    private static String str(int id) { return app().getString(id); }

    private static Application app() { return RuntimeEnvironment.getApplication(); }

    private static String toast() { return ShadowToast.getTextOfLatestToast(); }

    private static <T extends View> T v(Activity a, int id) { return a.findViewById(id); }

    private static AlertDialog dialog() {
        // A ProgressDialog is also an AlertDialog, so it is filtered out; of the showing ones the
        // last shown is returned, or null if none is showing.
        return (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing())
                .reduce((x, y) -> y).orElse(null);
    }

    private static boolean shown(String msg) {
        AlertDialog d = dialog();
        // The message must match exactly, and with no dialog showing the answer is false.
        return d != null && msg.contentEquals(shadowOf(d).getMessage());
    }
}
