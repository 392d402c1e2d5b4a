/*
 * Exercises the prayer screens: prayer types and the prayers of each type, paged lists,
 * subscriber-only search, reading aloud through text to speech, favourites and sharing, adding,
 * editing and deleting by swipe, and the new-prayer push. Rows are seeded straight into the shared
 * `server` through `post` and `addPrayer`, and `login` stores a user in the app as logged in. The
 * static helpers drive the screens by waiting on the current fragment, list adapters, dialogs and
 * toasts. Each test starts with an empty prayers table, so row counts and positions depend only on
 * what that test adds.
 */
package com.torronex.amenapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torronex.amenapp.models.FavoriteList;
import com.torronex.amenapp.models.InstanciaDatosModelo;
import com.torronex.amenapp.models.MobileUser;
import com.torronex.amenapp.ui.DonateFragment;
import com.torronex.amenapp.ui.MoreOptionsFragment;
import com.torronex.amenapp.ui.PrayerDetailsFragment;
import com.torronex.amenapp.ui.PrayerFormFragmentV2;
import com.torronex.amenapp.ui.PrayersListFragment;
import com.torronex.amenapp.ui.PrayersTypeListFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Issue 7: prayer types, prayers of a type, search, read and listen, add, edit, delete, push. */
public class PrayerTest extends AppTest {
    /**
     * Added to each email together with nanoTime, keeping emails unique.
     */
    private static int seq;

    @Before
    public void noPrayers() {
        // Only prayers are cleared; users and prayer types remain.
        synchronized (server) { server.prayers.clear(); }
    }

    // ---- helpers (ReadingTest uses them too)

    /** A user ("1" parishioner, "2" religious) registered in the stand-in; returns its id. */
    static String register(String profile) throws Exception {
        // The id is read from data.MobileUser.id in the JSON answer to musers_add.
        return post("musers_add", "mobileuser_profile_id", profile, "email", "pr" + ++seq + System.nanoTime() + "@x.org", "password",
                "secret", "nombre", "Ana", "locale", "en").getJSONObject("data").getJSONObject("MobileUser").getString("id");
    }

    /** Registers a user and keeps it in the app as logged in, as the login screen does. */
    static String login(String profile) throws Exception {
        // Stores status A, the English locale, an empty favourites list and subscription id 0, so
        // every login starts unsubscribed.
        String id = register(profile);
        MobileUser u = new MobileUser();
        u.setId(id);
        u.setStatus("A");
        u.setLocale("en");
        u.setMobileuser_profile_id(profile);
        Activity any = Robolectric.buildActivity(Activity.class).get();
        InstanciaDatosModelo.setMobileUser(u, any);
        InstanciaDatosModelo.setFavorites(new FavoriteList(), any);
        InstanciaDatosModelo.setSubscriptionId(any, 0);
        return id;
    }

    static void subscribe(String id) throws Exception {
        // Approval is on only for this call and off again right after, so later donations in the
        // same test are declined.
        server.approvePayments(true);
        post("musers_digital_apostle", "mobile_user_id", id);
        server.approvePayments(false);
    }

    static ActividadBaseTabsAmen open(String accion) {
        // accion names the first screen, such as "more" or "prayers_view".
        return launch(new Intent(RuntimeEnvironment.getApplication(), ActividadBaseTabsAmen.class).putExtra("accion", accion));
    }

    /** Waits for the given screen and returns its view. */
    static View screen(ActividadBaseTabsAmen a, Class<?> c) {
        // Requires both the screen type and a created view.
        waitUntil(() -> c.isInstance(fragment(a)) && fragment(a).getView() != null);
        return fragment(a).getView();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Waits until the list shows the given number of rows (the paging footer aside). */
    static ListView list(ActividadBaseTabsAmen a, int id, int rows) {
        // The adapter holds one item more than the prayers, the paging footer. With 21 prayers and
        // a 20-row first page, the count is 21 when rows is 20, and 22 after the second page
        // loads, when rows is 21.
        waitUntil(() -> fragment(a).getView() != null && ((ListView) fragment(a).getView().findViewById(id)).getAdapter() != null
                && ((ListView) fragment(a).getView().findViewById(id)).getAdapter().getCount() - 1 == rows);
        // Looks the list up again in the current fragment's view, since the screen may have been
        // rebuilt.
        return fragment(a).getView().findViewById(id);
    }

    static String rowText(ListView l, int pos, int id) {
        // Builds a fresh row from the adapter with no view to recycle, so rows that are off screen
        // can be read too.
        return text(l.getAdapter().getView(pos, null, l), id);
    }

    static void tap(ListView l, int pos) {
        // The child index is the adapter position minus the first visible position, so the row
        // must be on screen.
        l.performItemClick(l.getChildAt(pos - l.getFirstVisiblePosition()), pos, pos);
    }

    /** A right-to-left swipe over a row. */
    static View swipe(ListView l, int pos) {
        View row = l.getChildAt(pos - l.getFirstVisiblePosition());
        float y = row.getTop() + 5;
        // A 500 px leftward drag from x 600 to x 100, 5 px below the row's top. It ends with a
        // cancel, not an up.
        l.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 600, y, 0));
        l.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, y, 0));
        l.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_CANCEL, 100, y, 0));
        // The item click after the drag is what opens a prayer that is not the user's own. For an
        // own row, the tests expect the edit and delete menu instead.
        l.performItemClick(row, pos, pos);
        return row;
    }

    static void menu(Activity a, int item) {
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(item));
    }

    static void back(Activity a) {
        // Calls onKeyDown directly rather than dispatching an event.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** The latest shown message dialog (not a progress dialog). */
    static AlertDialog dialog() {
        AlertDialog[] d = new AlertDialog[1];
        // Waits until a dialog is showing; the last showing one found wins.
        waitUntil(() -> {
            for (Dialog x : ShadowDialog.getShownDialogs())
                if (x instanceof AlertDialog && !(x instanceof ProgressDialog) && x.isShowing()) d[0] = (AlertDialog) x;
            return d[0] != null;
        });
        return d[0];
    }

    static String dialogText() {
        return shadowOf(dialog()).getMessage().toString();
    }

    static void press(int button) {
        AlertDialog d = dialog();
        d.getButton(button).performClick();
        // Waits until that dialog closes, so the next dialog() call cannot return it.
        waitUntil(() -> !d.isShowing());
    }

    static void search(Activity a, String text) {
        // The search menu item opens a dialog whose view is the text field.
        menu(a, R.id.item_menu_search);
        ((EditText) shadowOf(dialog()).getView()).setText(text);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    static void toast(String text) {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Lets the speech engine start; it synthesises with the given result. */
    static ShadowTextToSpeech speech(int result) {
        // Uses the last TextToSpeech created, so the screen must have created it before this call.
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The result is set before onInit, because onInit is what lets the app start synthesising
        // to a file.
        tts.simulateSynthesizeToFileResult(result);
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    static int icon(View v) {
        // The resource the drawable was created from, for comparison with mipmap ids.
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    static void waitMap(ActividadBaseTabsAmen a) {
        // Waits, through reflection, until the map fragment's mMap has a non-null cameraMove
        // field.
        waitUntil(() -> ReflectionHelpers.getField(ReflectionHelpers.getField(fragment(a), "mMap"), "cameraMove") != null);
        // the map's own err_no_churchs, shown when the stand-in holds no church near
        for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();
    }

    // ---- prayers

    static String addPrayer(String owner, String type, String title, String text) throws Exception {
        post("prayers_add", "mobile_user_id", owner, "prayer_type_id", type, "titulo", title, "descripcion", text);
        // The id is looked up by title, so titles must be unique within a test.
        return prayer(title).get("id");
    }

    static Map<String, String> prayer(String title) {
        synchronized (server) {
            // Returns a copy, so callers read it outside the lock. Returns null when no title
            // matches.
            for (Map<String, String> p : server.prayers.values()) if (p.get("titulo").equals(title)) return Map.copyOf(p);
        }
        return null;
    }

    static ListView types(ActividadBaseTabsAmen a) {
        screen(a, MoreOptionsFragment.class).findViewById(R.id.llPrayers).performClick();
        screen(a, PrayersTypeListFragment.class);
        // Waits for the three prayer types the server holds unless a test adds one.
        return list(a, R.id.listTipoOraciones, 3);
    }

    /** More → Prayers → Basic prayers. */
    static ListView basicPrayers(ActividadBaseTabsAmen a, int rows) {
        // Row 0 is the Basic prayers type, as the first test checks.
        tap(types(a), 0);
        screen(a, PrayersListFragment.class);
        return list(a, R.id.listOraciones, rows);
    }

    static void send(ActividadBaseTabsAmen a, String title, String text) {
        View v = screen(a, PrayerFormFragmentV2.class);
        ((EditText) v.findViewById(R.id.etTitulo_Prayer)).setText(title);
        ((EditText) v.findViewById(R.id.etMessage_Prayer)).setText(text);
        // Sends whatever the two fields hold. Empty fields are allowed, so the form's own check
        // can be tested.
        v.findViewById(R.id.btnSend_Prayer).performClick();
    }

    @Test
    public void typesListTheirPrayersUnderTheTypeName() throws Exception {
        String other = register("1");
        // Hail Mary goes to type 2 and Our Father to type 1, so type 2's list must hold only Hail
        // Mary.
        addPrayer(other, "2", "Hail Mary", "Hail Mary, full of grace");
        addPrayer(other, "1", "Our Father", "Our Father, who art in heaven");
        login("1");
        ActividadBaseTabsAmen a = open("more");
        ListView types = types(a);
        assertEquals("Basic prayers", rowText(types, 0, R.id.lblTitulo_tipooracionitem));
        assertEquals("Prayers to Mary", rowText(types, 1, R.id.lblTitulo_tipooracionitem));
        tap(types, 1);
        screen(a, PrayersListFragment.class);
        assertEquals("Hail Mary", rowText(list(a, R.id.listOraciones, 1), 0, R.id.lblTitulo_prayerItem));
        // The action bar shows the type's name as the title.
        assertEquals("Prayers to Mary", ((TextView) a.getActionBar().getCustomView()).getText().toString());
    }

    @Test
    public void prayersOfATypePageOpenAndPlay() throws Exception {
        String other = register("1");
        // Titles use two digits, so title order matches number order. The first page shows 20 of
        // the 21.
        for (int i = 1; i <= 21; i++) addPrayer(other, "1", String.format("Prayer %02d", i), "Text " + i);
        login("1");
        ActividadBaseTabsAmen a = open("more");
        // Selecting row 19, the last row of the first page, loads the next page. The list grows to
        // 21 rows, with Prayer 21 last.
        basicPrayers(a, 20).setSelection(19);
        ListView l = list(a, R.id.listOraciones, 21);
        assertEquals("Prayer 21", rowText(l, 20, R.id.lblTitulo_prayerItem));
        l.setSelection(0);
        waitUntil(() -> l.getFirstVisiblePosition() == 0);
        // The row's play button opens the audio sheet, which speaks the title and the text joined
        // by a newline.
        l.getChildAt(0).findViewById(R.id.btnPrayerPlay).performClick();
        waitUntil(() -> a.getSupportFragmentManager().findFragmentByTag("AudioPlayerSheetFragment") != null);
        assertEquals("Prayer 01\nText 1", speech(TextToSpeech.SUCCESS).getLastSynthesizeToFileText());
        View sheet = a.getSupportFragmentManager().findFragmentByTag("AudioPlayerSheetFragment").getView();
        // Once the speech is ready, the seek control appears and the play icon shows playing.
        waitUntil(() -> sheet.findViewById(R.id.iv_seek_to).getVisibility() == View.VISIBLE);
        assertEquals(R.mipmap.icon_playing, icon(sheet.findViewById(R.id.iv_play)));
        // Tapping row 1 opens the details of Prayer 02.
        tap(l, 1);
        assertEquals("Prayer 02", text(screen(a, PrayerDetailsFragment.class), R.id.tv_item_title));
    }

    @Test
    public void subscriberSearchesPrayersPageByPage() throws Exception {
        String other = register("1");
        // Type ids 1 + i % 3 spread the rosaries over types 1, 2 and 3 (i = 1 gives 2, i = 3 gives
        // 1). Search crosses types, so all 21 must match while Creed must not.
        for (int i = 1; i <= 21; i++) addPrayer(other, String.valueOf(1 + i % 3), String.format("Rosary %02d", i), "Mysteries");
        addPrayer(other, "1", "Creed", "I believe");
        subscribe(login("1"));
        ActividadBaseTabsAmen a = open("more");
        types(a);
        // The query is lower case while the titles start upper case, so matching must ignore case.
        search(a, "rosary");
        screen(a, PrayersListFragment.class);
        // Search results page like a type's list: 20 rows first, 21 after scrolling, in title
        // order.
        list(a, R.id.listOraciones, 20).setSelection(19);
        ListView l = list(a, R.id.listOraciones, 21);
        for (int i = 0; i < 21; i++) assertEquals(String.format("Rosary %02d", i + 1), rowText(l, i, R.id.lblTitulo_prayerItem));
    }

    @Test
    public void searchGoesToDonationUnsubscribedNeedsThreeCharsAndReturnsOnNoMatch() throws Exception {
        String me = login("1");
        ActividadBaseTabsAmen a = open("more");
        types(a);
        // Without a subscription, the search item opens the donation form.
        menu(a, R.id.item_menu_search);
        screen(a, DonateFragment.class);
        // The subscription is made on the server, then back is pressed. The wait holds until the
        // app has stored a subscription id above zero.
        subscribe(me);
        back(a);
        screen(a, PrayersTypeListFragment.class);
        waitUntil(() -> InstanciaDatosModelo.getSubscriptionId(a) > 0);
        // A two-character query is rejected with a toast.
        search(a, "ro");
        toast(a.getString(R.string.type_min_3_chars));
        // A query with no match shows info_not_found and leaves the user on the types list.
        search(a, "nothing like this");
        assertEquals(a.getString(R.string.info_not_found), dialogText());
        screen(a, PrayersTypeListFragment.class);
    }

    @Test
    public void guestGetsNoSearchAndALoginPopupToAdd() throws Exception {
        addPrayer(register("1"), "1", "Angelus", "The angel");
        // login is not called, so the app runs as a guest and opens on the map. waitMap then
        // dismisses the map's dialogs.
        ActividadBaseTabsAmen a = launch(null);
        waitMap(a);
        a.findViewById(R.id.llayoutTabSanto).performClick();
        ListView types = types(a);
        // A guest's options menu is empty, so there is no search item.
        assertEquals(0, shadowOf(a).getOptionsMenu().size());
        tap(types, 0);
        screen(a, PrayersListFragment.class);
        list(a, R.id.listOraciones, 1);
        // Adding asks a guest to log in, and the list stays on screen.
        menu(a, R.id.item_menu_add);
        assertEquals(a.getString(R.string.mustbe_loged), dialogText());
        assertTrue(fragment(a) instanceof PrayersListFragment);
    }

    @Test
    public void readPrayerAloudFavouriteAndShare() throws Exception {
        // The description holds an HTML tag; the details screen shows the text with the tag
        // removed.
        String id = addPrayer(register("1"), "1", "Our Father", "Our Father, <b>who</b> art in heaven");
        String me = login("1");
        ActividadBaseTabsAmen a = open("more");
        tap(basicPrayers(a, 1), 0);
        View v = screen(a, PrayerDetailsFragment.class);
        assertEquals("Our Father", text(v, R.id.tv_item_title));
        assertEquals("Our Father, who art in heaven", text(v, R.id.tv_item_description));
        v.findViewById(R.id.iv_play).performClick(); // before the speech file is written
        // Pressing play before the speech file exists leaves the play icon unchanged.
        assertEquals(R.mipmap.icon_play_sound, icon(v.findViewById(R.id.iv_play)));
        // Registers a 10-second clip at the speech file's path, so the media player shadow can
        // prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a.getExternalCacheDir().getAbsolutePath() + "/tts.mp3"), new ShadowMediaPlayer.MediaInfo(10000, 0));
        // The spoken text is tag-free as well: the title, a newline, then the plain description.
        assertEquals("Our Father\nOur Father, who art in heaven", speech(TextToSpeech.SUCCESS).getLastSynthesizeToFileText());
        waitUntil(() -> v.findViewById(R.id.iv_seek_to).getVisibility() == View.VISIBLE);
        // Play switches to the playing icon. After seeking forward and back, play again pauses and
        // restores the play icon.
        v.findViewById(R.id.iv_play).performClick();
        assertEquals(R.mipmap.icon_playing, icon(v.findViewById(R.id.iv_play)));
        v.findViewById(R.id.iv_seek_to).performClick();
        v.findViewById(R.id.iv_seek_back).performClick();
        v.findViewById(R.id.iv_play).performClick();
        assertEquals(R.mipmap.icon_play_sound, icon(v.findViewById(R.id.iv_play)));
        // The favourite is stored on the server as type 4, holding this user's id and the prayer's
        // id.
        menu(a, R.id.item_menu_add_favorite);
        toast(a.getString(R.string.fav_added));
        synchronized (server) {
            assertTrue(server.favorites.values().stream().anyMatch(f -> me.equals(f.get("mobile_user_id"))
                    && "4".equals(f.get("type_id")) && id.equals(f.get("favorite_id"))));
        }
        menu(a, R.id.item_menu_share);
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text keeps the raw HTML, prefixed with "Prayers: ".
        assertEquals("Prayers: Our Father\nOur Father, <b>who</b> art in heaven", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rowsWithoutTitleRecycleAndAnEmptyPrayerScreenIgnoresFavourite() throws Exception {
        String other = register("1");
        addPrayer(other, "1", "Angelus", "The angel");
        addPrayer(other, "1", "Untitled", "Text");
        synchronized (server) {
            // One prayer gets an empty title, and a fourth type with an empty English name is
            // added, so rows with blank text are drawn.
            server.prayers.get(prayer("Untitled").get("id")).put("titulo", "");
            server.prayerTypes.put("4", new java.util.HashMap<>(Map.of("id", "4", "t_en", "")));
        }
        login("1");
        ActividadBaseTabsAmen a = open("more");
        try {
            screen(a, MoreOptionsFragment.class).findViewById(R.id.llPrayers).performClick();
            screen(a, PrayersTypeListFragment.class);
            ListView t = list(a, R.id.listTipoOraciones, 4);
            // Row 0 is drawn into the view made for the blank row 3 and must still show Basic
            // prayers, so a recycled row must not keep old text.
            assertEquals("Basic prayers", text(t.getAdapter().getView(0, t.getAdapter().getView(3, null, t), t), R.id.lblTitulo_tipooracionitem));
            tap(t, 0);
        } finally {
            // The extra type is removed in finally, so a failure here cannot leave four types for
            // later tests, where types() waits for three.
            synchronized (server) { server.prayerTypes.remove("4"); }
        }
        screen(a, PrayersListFragment.class);
        ListView l = list(a, R.id.listOraciones, 2);
        // The blank-titled prayer sorts first. Drawing row 1 into row 0's view must show Angelus.
        assertEquals("Angelus", text(l.getAdapter().getView(1, l.getAdapter().getView(0, null, l), l), R.id.lblTitulo_prayerItem));
        // A prayers_view launch with no prayer id gives an empty details screen. Adding it to
        // favourites must leave no progress dialog showing.
        ActividadBaseTabsAmen b = open("prayers_view");
        screen(b, PrayerDetailsFragment.class);
        menu(b, R.id.item_menu_add_favorite);
        for (Dialog d : ShadowDialog.getShownDialogs()) assertTrue(!(d instanceof ProgressDialog) || !d.isShowing());
    }

    @Test
    public void addPrayerShowsInItsType() throws Exception {
        addPrayer(register("1"), "1", "Angelus", "The angel");
        String me = login("1");
        ActividadBaseTabsAmen a = open("more");
        basicPrayers(a, 1);
        menu(a, R.id.item_menu_add);
        // Empty text is rejected with a toast asking for both fields.
        send(a, "Morning offering", "");
        toast(a.getString(R.string.type_txttosend_and_title));
        send(a, "Morning offering", "I offer you this day");
        // A reminder dialog comes first, then a success dialog after its OK.
        assertEquals(a.getString(R.string.remember_justonesent_prayer), dialogText());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.success_sendinfo), dialogText());
        press(AlertDialog.BUTTON_POSITIVE);
        screen(a, PrayersListFragment.class);
        // The new prayer is listed after Angelus in its type and stored with this user, type 1 and
        // the typed text.
        assertEquals("Morning offering", rowText(list(a, R.id.listOraciones, 2), 1, R.id.lblTitulo_prayerItem));
        Map<String, String> p = prayer("Morning offering");
        assertEquals(me, p.get("mobile_user_id"));
        assertEquals("1", p.get("prayer_type_id"));
        assertEquals("I offer you this day", p.get("descripcion"));
    }

    @Test
    public void addRefusedByTheServerShowsItsMessage() throws Exception {
        addPrayer(register("1"), "1", "Angelus", "The angel");
        String me = login("1");
        ActividadBaseTabsAmen a = open("more");
        basicPrayers(a, 1);
        menu(a, R.id.item_menu_add);
        // The user is removed after the form opens. After OK on the reminder, the server's refusal
        // message is shown, and no prayer is stored.
        synchronized (server) { server.users.remove(me); }
        send(a, "Night prayer", "Protect us");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Unknown user", dialogText());
        assertNull(prayer("Night prayer"));
    }

    @Test
    public void editAndDeleteOwnPrayerBySwiping() throws Exception {
        addPrayer(register("1"), "1", "Angelus", "The angel");
        addPrayer(login("1"), "1", "My prayer", "Lord, help");
        ActividadBaseTabsAmen a = open("more");
        // The own prayer is row 1, after Angelus, and swiping it shows its menu.
        View row = swipe(basicPrayers(a, 2), 1);
        assertEquals(View.VISIBLE, row.findViewById(R.id.llMenu_prayerItem).getVisibility());
        row.findViewById(R.id.btnEdit_prayerItem).performClick();
        View form = screen(a, PrayerFormFragmentV2.class);
        assertEquals("My prayer", text(form, R.id.etTitulo_Prayer));
        assertEquals("Lord, help", text(form, R.id.etMessage_Prayer));
        // The edited text is saved after the reminder and success dialogs, and the list comes
        // back.
        send(a, "My prayer", "Lord, have mercy");
        press(AlertDialog.BUTTON_POSITIVE);
        press(AlertDialog.BUTTON_POSITIVE);
        screen(a, PrayersListFragment.class);
        assertEquals("Lord, have mercy", prayer("My prayer").get("descripcion"));
        // The reloaded list has two rows. Delete from the swipe menu toasts, the server row is
        // gone and one row is left.
        swipe(list(a, R.id.listOraciones, 2), 1).findViewById(R.id.btnDelete_prayerItem).performClick();
        toast(a.getString(R.string.prayer_deleted));
        assertNull(prayer("My prayer"));
        assertEquals("Angelus", rowText(list(a, R.id.listOraciones, 1), 0, R.id.lblTitulo_prayerItem));
    }

    @Test
    public void othersPrayersOpenOnSwipeAndAFailedDeleteSaysSo() throws Exception {
        addPrayer(register("1"), "1", "Angelus", "The angel");
        String id = addPrayer(login("1"), "1", "My prayer", "Lord, help");
        ActividadBaseTabsAmen a = open("more");
        ListView l = basicPrayers(a, 2);
        // The prayer is removed on the server while it is still listed. Delete then toasts
        // info_non_deleted, and the list reloads with only Angelus.
        synchronized (server) { server.prayers.remove(id); }
        swipe(l, 1).findViewById(R.id.btnDelete_prayerItem).performClick();
        toast(a.getString(R.string.info_non_deleted));
        // Swiping someone else's row opens its details.
        swipe(list(a, R.id.listOraciones, 1), 0);
        assertEquals("Angelus", text(screen(a, PrayerDetailsFragment.class), R.id.tv_item_title));
    }

    @Test
    public void newPrayerPushOpensThatPrayer() throws Exception {
        String id = addPrayer(register("1"), "3", "For peace", "Lord, make me an instrument of your peace");
        login("1");
        Context ctx = RuntimeEnvironment.getApplication();
        // The push payload carries the new_prayer action and the prayer id as model_id.
        ctx.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(ctx.getPackageName())
                .putExtra("com.parse.Data", "{\"action\":\"new_prayer\",\"model_id\":\"" + id + "\",\"alert\":\"A new prayer\"}"));
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under the prayer id parsed as a number, with the alert as its
        // text.
        waitUntil(() -> shadowOf(nm).getNotification(Integer.parseInt(id)) != null);
        Notification n = shadowOf(nm).getNotification(Integer.parseInt(id));
        assertEquals("A new prayer", shadowOf(n).getContentText().toString());
        // Launching a copy of the saved intent opens that prayer's details.
        ActividadBaseTabsAmen a = launch(new Intent(shadowOf(n.contentIntent).getSavedIntent()));
        View v = screen(a, PrayerDetailsFragment.class);
        waitUntil(() -> text(v, R.id.tv_item_title).equals("For peace"));
        assertEquals("Lord, make me an instrument of your peace", text(v, R.id.tv_item_description));
        // After the prayer is deleted, the same notification's intent leads to info_not_found.
        synchronized (server) { server.prayers.remove(id); }
        ActividadBaseTabsAmen b = launch(new Intent(shadowOf(n.contentIntent).getSavedIntent()));
        assertEquals(b.getString(R.string.info_not_found), dialogText());
    }
}
