/*
 * Drives the app's reading and saint screens end to end under Robolectric against the shared
 * server, whose readings map the static helpers fill and read back to check what the client sent.
 * Each test registers or logs in users, opens the tab activity on a screen, and then taps views,
 * menu items and dialog buttons, waiting for fragments, lists, dialogs and toasts to settle. The
 * Before hook empties the readings so each test counts only its own. Server state is only touched
 * inside synchronized on server, and some tests hold that lock on purpose so that a request stays
 * pending while the screen changes.
 */
package com.torronex.amenapp;

import static com.torronex.amenapp.PrayerTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ListView;

import com.torronex.amenapp.ui.DonateFragment;
import com.torronex.amenapp.ui.MoreOptionsFragment;
import com.torronex.amenapp.ui.ReadingDetailsFragmentV2;
import com.torronex.amenapp.ui.ReadingFormFragment;
import com.torronex.amenapp.ui.ReadingListFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;

/** Issue 8: readings (type "2") and saints (type "1"): list by day, calendar, search, read, add, edit, delete. */
public class ReadingTest extends AppTest {
    /**
     * ISO date strings, taken once when the class loads, in the form posted as a reading's date
     * and parsed back by shortDate.
     */
    static final String TODAY = LocalDate.now().toString(), YESTERDAY = LocalDate.now().minusDays(1).toString();

    @Before
    public void noReadings() {
        // Done under the server's lock, like every other access to its maps in these tests.
        synchronized (server) { server.readings.clear(); }
    }

    /**
     * Posts with the app's own field names and then looks the new row up by title, so titles must
     * be unique within a test; a title that was not stored makes reading return null and get
     * throw.
     */
    static String addReading(String owner, String type, String date, String title, String text) throws Exception {
        post("readings_add", "mobile_user_id", owner, "reading_type_id", type, "date", date, "titulo", title, "descripcion", text);
        return reading(title).get("id");
    }

    /**
     * Scans for the first exact title match and returns an immutable copy made under the lock, so
     * callers can read it after releasing; null when no title matches, and Map.copyOf throws if
     * the row holds a null value.
     */
    static Map<String, String> reading(String title) {
        synchronized (server) {
            for (Map<String, String> r : server.readings.values()) if (r.get("titulo").equals(title)) return Map.copyOf(r);
        }
        return null;
    }

    /**
     * Waits for the list fragment and hands the expected row count to list; 0 is used for a day
     * with nothing to show.
     */
    static ListView readings(ActividadBaseTabsAmen a, int rows) {
        screen(a, ReadingListFragment.class);
        return list(a, R.id.listLecturas, rows);
    }

    /** The list of a day without readings: the "not found" message, dismissed. */
    static void emptyDay(ActividadBaseTabsAmen a) {
        // An empty day both shows an empty list and raises the not-found dialog, which is closed
        // here so later taps reach the screen.
        readings(a, 0);
        assertEquals(a.getString(R.string.info_not_found), dialogText());
        press(AlertDialog.BUTTON_POSITIVE);
    }

    static String shortDate(String iso) {
        // Full month name and day number in the default locale, then the first letter is raised,
        // so the fifth of March gives "March 5" in English even where month names are lower-case.
        String d = LocalDate.parse(iso).format(DateTimeFormatter.ofPattern("MMMM d", Locale.getDefault()));
        return d.substring(0, 1).toUpperCase() + d.substring(1);
    }

    /**
     * Only fills and submits; the confirmation and result dialogs that follow are left for the
     * caller to answer.
     */
    static void send(ActividadBaseTabsAmen a, String title, String text) {
        View v = screen(a, ReadingFormFragment.class);
        ((android.widget.EditText) v.findViewById(R.id.etTitulo_reading)).setText(title);
        ((android.widget.EditText) v.findViewById(R.id.etMessage_reading)).setText(text);
        v.findViewById(R.id.btnSend_reading).performClick();
    }

    @Test
    public void todaysReadingsPageAndPlaySaintsComeFromMore() throws Exception {
        String rel = register("2");
        // Twenty-one readings today make the list page: 20 rows come first and scrolling to row 19
        // loads the 21st.
        for (int i = 1; i <= 21; i++) addReading(rel, "2", TODAY, String.format("Gospel %02d", i), "Text " + i);
        // A reading on another day and a saint of type 1 must stay out of today's gospel list.
        addReading(rel, "2", YESTERDAY, "Old gospel", "Old");
        addReading(rel, "1", TODAY, "Saint Peter", "Apostle");
        login("2");
        ActividadBaseTabsAmen a = open("readings");
        readings(a, 20).setSelection(19);
        ListView l = list(a, R.id.listLecturas, 21);
        for (int i = 0; i < 21; i++) assertEquals(String.format("Gospel %02d", i + 1), rowText(l, i, R.id.lblTitulo_readingItem));
        // getChildAt counts only visible rows, so the list is scrolled back and the wait lets row
        // 0 get a child view before its play button is tapped.
        l.setSelection(0);
        waitUntil(() -> l.getFirstVisiblePosition() == 0);
        l.getChildAt(0).findViewById(R.id.btnReadingPlay).performClick();
        waitUntil(() -> a.getSupportFragmentManager().findFragmentByTag("AudioPlayerSheetFragment") != null);
        // Speech is made from the title and the text joined by a newline.
        assertEquals("Gospel 01\nText 1", speech(TextToSpeech.SUCCESS).getLastSynthesizeToFileText());
        // The saints list is reached through the More tab's saint of the day entry and shows only
        // the type 1 reading.
        a.findViewById(R.id.llayoutTabSanto).performClick();
        screen(a, MoreOptionsFragment.class).findViewById(R.id.llSaintOfTheDay).performClick();
        assertEquals("Saint Peter", rowText(readings(a, 1), 0, R.id.lblTitulo_readingItem));
    }

    @Test
    public void calendarListsThePickedDayAndAnEmptyDaySaysNotFound() throws Exception {
        addReading(register("2"), "2", YESTERDAY, "Yesterday's gospel", "Text");
        login("2");
        ActividadBaseTabsAmen a = open("readings");
        // Today has no reading, so its not-found dialog is closed before the calendar menu is
        // used.
        emptyDay(a);
        menu(a, R.id.item_menu_calendar);
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate y = LocalDate.parse(YESTERDAY);
        // DatePicker months count from zero, hence the minus one.
        d.updateDate(y.getYear(), y.getMonthValue() - 1, y.getDayOfMonth());
        // The current fragment is kept so the wait ends only once confirming the date has put a
        // new list in place.
        Object before = fragment(a);
        d.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> fragment(a) != before);
        assertEquals("Yesterday's gospel", rowText(readings(a, 1), 0, R.id.lblTitulo_readingItem));
    }

    @Test
    public void searchListsMatchesPageByPageNeedsThreeCharsAndReturnsOnNoMatch() throws Exception {
        String rel = register("2");
        // Dates run 1 to 21 days back, so the matches span many days and arrive as 20 rows and
        // then 1, in the order of their numbered titles.
        for (int i = 1; i <= 21; i++) addReading(rel, "2", LocalDate.now().minusDays(i).toString(), String.format("Beatitudes %02d", i), "Blessed");
        // A saint with a matching title must not show in the gospel search results.
        addReading(rel, "1", TODAY, "Beatitudes saint", "Blessed");
        login("2");
        ActividadBaseTabsAmen a = open("readings");
        emptyDay(a);
        // A two-letter query is refused with a toast before any search runs.
        search(a, "be");
        toast(a.getString(R.string.type_min_3_chars));
        search(a, "beatitudes");
        // Waits for the results list itself, since the list fragment already shown for today is
        // empty.
        waitUntil(() -> fragment(a) instanceof ReadingListFragment && ((ListView) fragment(a).getView().findViewById(R.id.listLecturas)).getCount() > 1);
        list(a, R.id.listLecturas, 20).setSelection(19);
        ListView l = list(a, R.id.listLecturas, 21);
        for (int i = 0; i < 21; i++) assertEquals(String.format("Beatitudes %02d", i + 1), rowText(l, i, R.id.lblTitulo_readingItem));
        a.findViewById(R.id.llayoutTabEvangelio).performClick();
        emptyDay(a);
        // A query matching nothing shows the not-found dialog and leaves the reading list on
        // screen.
        search(a, "nothing like this");
        assertEquals(a.getString(R.string.info_not_found), dialogText());
        screen(a, ReadingListFragment.class);
    }

    @Test
    public void guestsHaveNoMenuAndOthersGoToDonationForCalendarSearchAndAdd() throws Exception {
        // Opens as a guest, before anyone logs in; a guest gets the list but no options menu at
        // all.
        ActividadBaseTabsAmen g = launch(null);
        waitMap(g);
        g.findViewById(R.id.llayoutTabEvangelio).performClick();
        emptyDay(g);
        assertEquals(0, shadowOf(g).getOptionsMenu().size());
        login("1");
        ActividadBaseTabsAmen a = open("more");
        // A type 1 user has the menu, but calendar, search and add each lead to the donation
        // screen; the tab is tapped each round to come back to the list.
        for (int item : new int[]{R.id.item_menu_calendar, R.id.item_menu_search, R.id.item_menu_add}) {
            a.findViewById(R.id.llayoutTabEvangelio).performClick();
            readings(a, 0);
            menu(a, item);
            screen(a, DonateFragment.class);
        }
    }

    @Test
    public void readWithPreviousAndNextDayAloudFavouriteAndShare() throws Exception {
        String rel = register("2");
        // The text holds HTML: the details view shows it rendered as plain text, while share sends
        // the markup unchanged.
        String id = addReading(rel, "2", TODAY, "Today's gospel", "Love one <b>another</b>");
        String yid = addReading(rel, "2", YESTERDAY, "Yesterday's gospel", "Be merciful");
        // The reader is a different user from the one who added the readings.
        String me = login("1");
        ActividadBaseTabsAmen a = open("readings");
        tap(readings(a, 1), 0);
        View v = screen(a, ReadingDetailsFragmentV2.class);
        waitUntil(() -> text(v, R.id.tvTitulo_reading).equals("Today's gospel"));
        assertEquals(shortDate(TODAY), text(v, R.id.tvFecha_reading));
        assertEquals("Love one another", text(v, R.id.tvDesc_reading));
        v.findViewById(R.id.iv_play).performClick(); // before the speech file is written
        // With no speech file yet the tap leaves the play icon as it was.
        assertEquals(R.mipmap.icon_play_sound, icon(v.findViewById(R.id.iv_play)));
        // Registers a 10000 ms media file at the path the speech is written to, so the shadow
        // MediaPlayer can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a.getExternalCacheDir().getAbsolutePath() + "/tts.mp3"), new ShadowMediaPlayer.MediaInfo(10000, 0));
        assertEquals("Love one another", speech(TextToSpeech.SUCCESS).getLastSynthesizeToFileText());
        // The seek controls appear only once the audio is ready to play.
        waitUntil(() -> v.findViewById(R.id.iv_seek_to).getVisibility() == View.VISIBLE);
        v.findViewById(R.id.iv_play).performClick();
        assertEquals(R.mipmap.icon_playing, icon(v.findViewById(R.id.iv_play)));
        v.findViewById(R.id.iv_seek_back).performClick();
        // After seeking back, a second tap on play pauses, so the icon returns to play.
        v.findViewById(R.id.iv_play).performClick();
        assertEquals(R.mipmap.icon_play_sound, icon(v.findViewById(R.id.iv_play)));
        menu(a, R.id.item_menu_add_favorite);
        toast(a.getString(R.string.fav_added));
        synchronized (server) {
            // The favourite is stored for the reading user, with type 2 and the reading's id.
            assertTrue(server.favorites.values().stream().anyMatch(f -> me.equals(f.get("mobile_user_id"))
                    && "2".equals(f.get("type_id")) && id.equals(f.get("favorite_id"))));
        }
        menu(a, R.id.item_menu_share);
        // Share goes through a chooser, so the text is read from the chooser's wrapped
        // EXTRA_INTENT.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(a.getString(R.string.lecturadeldia) + ": Today's gospel\n\nLove one <b>another</b>\n\n", share.getStringExtra(Intent.EXTRA_TEXT));
        // The left arrow loads the previous day's reading into the same screen.
        v.findViewById(R.id.tvDate_left_reading).performClick();
        waitUntil(() -> text(v, R.id.tvTitulo_reading).equals("Yesterday's gospel"));
        assertEquals(shortDate(YESTERDAY), text(v, R.id.tvFecha_reading));
        menu(a, R.id.item_menu_add_favorite); // yesterday's reading is no favourite yet
        waitUntil(() -> { synchronized (server) { return server.favorites.values().stream().anyMatch(f -> yid.equals(f.get("favorite_id"))); } });
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("ar")); // its digits are not ASCII; the day asked for still is
        try {
            // Restored in finally so the changed default locale cannot carry over into later steps
            // or tests.
            v.findViewById(R.id.tvDate_right_reading).performClick();
            waitUntil(() -> text(v, R.id.tvTitulo_reading).equals("Today's gospel"));
        } finally {
            Locale.setDefault(locale);
        }
        v.findViewById(R.id.tvDate_right_reading).performClick();
        // Tomorrow has no reading, so the toast names that date in the screen's short form.
        toast(a.getString(R.string.info_not_found_for) + ": " + shortDate(LocalDate.now().plusDays(1).toString()));
        // Keeps stepping forward, at most 40 times, until the app refuses a date; the test only
        // requires that some later day gives unavailable_date.
        for (int i = 0; i < 40 && !a.getString(R.string.unavailable_date).equals(ShadowToast.getTextOfLatestToast()); i++)
            v.findViewById(R.id.tvDate_right_reading).performClick();
        assertEquals(a.getString(R.string.unavailable_date), ShadowToast.getTextOfLatestToast());
        String older = addReading(rel, "2", LocalDate.now().minusDays(4).toString(), "Older gospel", "Old");
        addReading(rel, "2", LocalDate.now().minusDays(5).toString(), "Oldest gospel", "Older");
        // Opening by id through the intent's evangelio action; the left arrow must then step back
        // from that reading's date, 4 days back, to the one 5 days back.
        View w = screen(launch(new Intent(a, ActividadBaseTabsAmen.class).putExtra("accion", "evangelio").putExtra("p_read_id", older)), ReadingDetailsFragmentV2.class);
        waitUntil(() -> text(w, R.id.tvTitulo_reading).equals("Older gospel"));
        w.findViewById(R.id.tvDate_left_reading).performClick();
        waitUntil(() -> text(w, R.id.tvTitulo_reading).equals("Oldest gospel"));
    }

    @Test
    public void addReadingShowsInTodaysList() throws Exception {
        String me = login("2");
        ActividadBaseTabsAmen a = open("readings");
        emptyDay(a);
        menu(a, R.id.item_menu_add);
        // An empty text is refused with a toast asking for both title and text.
        send(a, "My gospel", "");
        toast(a.getString(R.string.type_txttosend_and_title));
        send(a, "My gospel", "Peace be with you");
        // A valid send asks for confirmation first and reports success after the server answers.
        assertEquals(a.getString(R.string.reading_alert_confirmation), dialogText());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.success_sendinfo), dialogText());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("My gospel", rowText(readings(a, 1), 0, R.id.lblTitulo_readingItem));
        // The server stores the owner, type 2 and today's date under fecha.
        Map<String, String> r = reading("My gospel");
        assertEquals(me, r.get("mobile_user_id"));
        assertEquals("2", r.get("reading_type_id"));
        assertEquals(TODAY, r.get("fecha"));
    }

    @Test
    public void addRefusedByTheServerShowsItsMessage() throws Exception {
        String me = login("2");
        ActividadBaseTabsAmen a = open("readings");
        emptyDay(a);
        menu(a, R.id.item_menu_add);
        synchronized (server) { // held past the client's timeout
            send(a, "Late gospel", "Peace");
            press(AlertDialog.BUTTON_POSITIVE);
            // The error dialog shows while the lock is still held, so it comes from the client
            // giving up, not from a server reply.
            assertEquals(a.getString(R.string.error_sendinfo), dialogText());
        }
        press(AlertDialog.BUTTON_POSITIVE);
        // With the user gone the server refuses, and its message is shown as-is with nothing
        // stored.
        synchronized (server) { server.users.remove(me); }
        send(a, "My gospel", "Peace");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Unknown user", dialogText());
        assertNull(reading("My gospel"));
    }

    @Test
    public void editAndDeleteOwnReadingBySwiping() throws Exception {
        // One reading by another user and one by the logged-in user, which the test expects at row
        // 1.
        addReading(register("2"), "2", TODAY, "Official gospel", "Text");
        addReading(login("2"), "2", TODAY, "My gospel", "Peace");
        ActividadBaseTabsAmen a = open("readings");
        // Swiping the user's own row reveals the edit and delete group.
        View row = swipe(readings(a, 2), 1);
        assertEquals(View.VISIBLE, row.findViewById(R.id.group_reading_item).getVisibility());
        row.findViewById(R.id.btnEdit_readingItem).performClick();
        View form = screen(a, ReadingFormFragment.class);
        assertEquals("My gospel", text(form, R.id.etTitulo_reading));
        assertEquals("Peace", text(form, R.id.etMessage_reading));
        // Editing an existing reading labels the send button as update.
        assertEquals(a.getString(R.string.toupdate), text(form, R.id.btnSend_reading));
        send(a, "My gospel", "Peace be with you");
        // Confirmation, then success.
        press(AlertDialog.BUTTON_POSITIVE);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Peace be with you", reading("My gospel").get("descripcion"));
        // Delete removes the reading on the server and the reloaded list keeps only the other
        // user's one.
        swipe(readings(a, 2), 1).findViewById(R.id.btnDelete_readingItem).performClick();
        toast(a.getString(R.string.info_deleted));
        assertNull(reading("My gospel"));
        assertEquals("Official gospel", rowText(readings(a, 1), 0, R.id.lblTitulo_readingItem));
    }

    @Test
    public void othersReadingsOpenOnSwipeAndAFailedDeleteSaysSo() throws Exception {
        addReading(register("2"), "2", TODAY, "Official gospel", "Text");
        String id = addReading(login("2"), "2", TODAY, "My gospel", "Peace");
        ActividadBaseTabsAmen a = open("readings");
        ListView l = readings(a, 2);
        // The reading is removed on the server after the list has loaded, so deleting it fails
        // with the server's message as a toast.
        synchronized (server) { server.readings.remove(id); }
        swipe(l, 1).findViewById(R.id.btnDelete_readingItem).performClick();
        toast("Reading not found");
        // Swiping another user's row opens its details rather than edit buttons.
        swipe(readings(a, 1), 0);
        View v = screen(a, ReadingDetailsFragmentV2.class);
        waitUntil(() -> text(v, R.id.tvTitulo_reading).equals("Official gospel"));
    }

    @Test
    public void gospelScreensSurviveRecreationRowsWithoutTitleRecycleAndBackLeaves() throws Exception {
        String rel = register("2");
        String id = addReading(rel, "2", TODAY, "Today's gospel", "Text");
        addReading(rel, "2", TODAY, "Untitled", "Text");
        // The title is blanked only after adding, since addReading finds the new row by title.
        synchronized (server) { server.readings.get(reading("Untitled").get("id")).put("titulo", ""); }
        login("1");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ActividadBaseTabsAmen.class);
        ActivityController<ActividadBaseTabsAmen> c = Robolectric.buildActivity(ActividadBaseTabsAmen.class, new Intent(i).putExtra("accion", "readings")).setup();
        ListView l = readings(c.get(), 2);
        // Row 1, whose title is empty, is built first and passed back as the recycled view for row
        // 0, which must still get its own title.
        assertEquals("Today's gospel", text(l.getAdapter().getView(0, l.getAdapter().getView(1, null, l), l), R.id.lblTitulo_readingItem));
        // The list screen chosen by the intent must come back after recreation.
        c.recreate();
        readings(c.get(), 2);
        // Back from the list finishes the activity.
        back(c.get());
        assertTrue(c.get().isFinishing());
        // A details screen opened by id must reload the same reading after recreation.
        ActivityController<ActividadBaseTabsAmen> d = Robolectric.buildActivity(ActividadBaseTabsAmen.class, new Intent(i).putExtra("accion", "evangelio").putExtra("p_read_id", id)).setup();
        waitUntil(() -> text(screen(d.get(), ReadingDetailsFragmentV2.class), R.id.tvTitulo_reading).equals("Today's gospel"));
        d.recreate();
        waitUntil(() -> text(screen(d.get(), ReadingDetailsFragmentV2.class), R.id.tvTitulo_reading).equals("Today's gospel"));
    }

    @Test
    public void aReadingOpenedByIdFillsTheFormAndLeavingOneWhileItLoadsIsSafe() throws Exception {
        String id = addReading(login("2"), "2", TODAY, "My gospel", "Peace");
        ActividadBaseTabsAmen a = open("more");
        // Puts on the current activity's intent the extras the two screens read when launched,
        // each id being "0".
        a.getIntent().putExtra("p_read_id", "0").putExtra("rd_id", "0").putExtra("rd_action", "rd_edit").putExtra("rd_type", "2");
        for (String screen : new String[]{"evangelio", "readings_edit"}) {
            ProgressDialog[] p = new ProgressDialog[1];
            synchronized (server) { // no reading comes back for the screen that the user leaves meanwhile
                a.launchFragment(screen);
                // Finds the progress dialog shown while the screen's request waits on the held
                // server.
                waitUntil(() -> { for (Dialog x : ShadowDialog.getShownDialogs()) if (x instanceof ProgressDialog && x.isShowing()) p[0] = (ProgressDialog) x; return p[0] != null; });
                // Moves to the More tab while that request is still pending.
                a.findViewById(R.id.llayoutTabSanto).performClick();
                screen(a, MoreOptionsFragment.class);
            }
            // Once the lock is released the late reply must close the progress dialog without
            // reaching the screen that was left.
            waitUntil(() -> !p[0].isShowing());
        }
        // An edit form opened by the real id fetches the reading and fills both fields.
        View form = screen(launch(new Intent(a, ActividadBaseTabsAmen.class).putExtra("accion", "readings_edit")
                .putExtra("rd_action", "rd_edit").putExtra("rd_type", "2").putExtra("rd_id", id)), ReadingFormFragment.class);
        waitUntil(() -> text(form, R.id.etTitulo_reading).equals("My gospel"));
        assertEquals("Peace", text(form, R.id.etMessage_reading));
    }
}
