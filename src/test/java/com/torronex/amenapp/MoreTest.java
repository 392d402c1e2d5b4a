/*
 * Drives the app's tab activity through Robolectric to check the More and Settings tabs,
 * favourites, the donation form, general push notifications and how the launch extra "accion"
 * picks the first screen. Each test seeds the shared `server` tables through `post`, stores a user
 * locally as a login would with `user`, launches an `ActividadBaseTabsAmen`, then taps views and
 * waits on the current fragment, shown dialogs and toasts. The helpers at the bottom wrap those
 * taps and waits: `tab` accepts a screen that is already showing, while `click` requires the
 * fragment to change. Payment approval and the stored subscription id are reset around every test,
 * so a donation in one test cannot make another test's user a subscriber.
 */
package com.torronex.amenapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.*;
import android.view.*;
import android.widget.*;

import com.torronex.amenapp.models.FavoriteList;
import com.torronex.amenapp.models.InstanciaDatosModelo;
import com.torronex.amenapp.models.MobileUser;
import com.torronex.amenapp.ui.*;

import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.*;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

/** More, settings, favourites, donation, general pushes and the start's routing. */
public class MoreTest extends AppTest {
    /**
     * Runs both before and after each test. Payments are declined and the stored subscription id
     * is zero unless a test changes them, and whatever a test changed is undone before the next
     * test starts.
     */
    @Before
    @After
    public void unpaid() {
        server.approvePayments(false);
        InstanciaDatosModelo.setSubscriptionId(null, 0);
    }

    @Test
    public void startRoutesByStoredUser() throws Exception {
        // With no stored user, the "config" action still lands on the churches map.
        InstanciaDatosModelo.resetearMobileUserSerealizado(Robolectric.buildActivity(Activity.class).get());
        assertTrue(fragment(launch(accion("config"))) instanceof ChurchsMapFragment);
        // users whose push id and place are already synced, so no start-up sync rewrites them meanwhile
        waitUntil(() -> com.parse.ParseInstallation.getCurrentInstallation().getObjectId() != null);
        synced(user("1", "I", "en"));
        assertTrue(fragment(launch(accion("more"))) instanceof ChurchsMapFragment);
        // With status A, no action opens the chat list and "more" opens the More screen.
        synced(user("1", "A", "en"));
        assertTrue(fragment(launch(null)) instanceof ConversationsListFragment);
        assertTrue(fragment(launch(accion("more"))) instanceof MoreOptionsFragment);
    }

    /**
     * Stores the user with the current installation's object id as push id and fixed coordinates,
     * so start-up has nothing to sync. The object id must already exist, hence the wait before the
     * first call.
     */
    private static void synced(MobileUser m) {
        m.setPushUserId(com.parse.ParseInstallation.getCurrentInstallation().getObjectId());
        m.setLatitud("4.6");
        m.setLongitud("-74.08");
        InstanciaDatosModelo.setMobileUser(m, Robolectric.buildActivity(Activity.class).get());
    }

    @Test
    public void tabsSwapIconsAndBackFollowsRouting() throws Exception {
        user("2", "A", "en");
        ActividadBaseTabsAmen a = launch(null);
        // The four arrays run in parallel: tab i shows screens[i] and wears on[i] while selected
        // and off[i] otherwise.
        int[] tabs = {R.id.llayoutTabChat, R.id.llayoutTabIglesias, R.id.llayoutTabEvangelio, R.id.llayoutTabSanto, R.id.llayoutTabConfig};
        int[] on = {R.mipmap.icon_chat2, R.mipmap.icon_church2, R.mipmap.icon_bible2, R.mipmap.icon_cruzmaria2, R.mipmap.icon_settings2};
        int[] off = {R.mipmap.icon_chat1, R.mipmap.icon_church1, R.mipmap.icon_bible1, R.mipmap.icon_cruzmaria1, R.mipmap.icon_settings1};
        Class<?>[] screens = {ConversationsListFragment.class, ChurchsMapFragment.class, ReadingListFragment.class, MoreOptionsFragment.class, ConfigFragment.class};
        // Walks from the settings tab down to chat and checks after every tap that only the tapped
        // tab has its selected icon and the other four their unselected one.
        for (int i = 4; i >= 0; i--) {
            tab(a, tabs[i], screens[i]);
            for (int j = 0; j < 5; j++) assertTrue(icon(a, tabs[j], i == j ? on[j] : off[j]));
        }
        tab(a, R.id.llayoutTabSanto, MoreOptionsFragment.class);
        // favourites: up goes to more; saints, daily messages, prayer types: back goes to more
        click(a, R.id.llFavoritos, FavoritesListFragment.class);
        // The home menu item is the action bar's up arrow, which must lead back to More.
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
        waitUntil(() -> fragment(a) instanceof MoreOptionsFragment);
        for (int row : new int[]{R.id.llSaintOfTheDay, R.id.llDailymessage, R.id.llPrayers}) {
            // Object.class accepts any screen, but click still demands a fragment other than More.
            click(a, row, Object.class);
            back(a);
            waitUntil(() -> fragment(a) instanceof MoreOptionsFragment);
        }
        // Back on the More tab itself finishes the activity instead of switching tabs.
        tab(a, R.id.llayoutTabSanto, MoreOptionsFragment.class);
        back(a);
        assertTrue(a.isFinishing());
    }

    @Test
    public void moreRowsOpenTheirScreens() throws Exception {
        // Launched with no action and, as the dialog below shows, no logged-in user.
        ActividadBaseTabsAmen a = launch(null);
        tab(a, R.id.llayoutTabSanto, MoreOptionsFragment.class);
        assertEquals("Version 17.0 - PROD", text(a, R.id.textview_app_version_more));
        // A guest tapping favourites gets the must-be-logged dialog, and its OK button starts the
        // login activity.
        tap(a, R.id.llFavoritos);
        assertEquals(a.getString(R.string.mustbe_loged), dialog());
        ok(shown());
        assertEquals(LoginActivity.class.getName(), started(a).getComponent().getClassName());

        // After a user is stored, the activity is launched again so that it reads that user.
        user("1", "A", "en");
        a = launch(accion("more"));
        int[] rows = {R.id.llFavoritos, R.id.llSaintOfTheDay, R.id.llDailymessage, R.id.llPrayers};
        Class<?>[] screens = {FavoritesListFragment.class, ReadingListFragment.class, DailyMessageListFragmentNew.class, PrayersTypeListFragment.class};
        int[] titles = {R.string.favorites, R.string.saints, R.string.dailymessages, R.string.prayertypes};
        for (int i = 0; i < 4; i++) {
            // Each pass goes back to the More tab first, because the previous row left another
            // screen on top. The row's title then shows in the action bar's custom text view.
            tab(a, R.id.llayoutTabSanto, MoreOptionsFragment.class);
            click(a, rows[i], screens[i]);
            assertEquals(a.getString(titles[i]), ((TextView) a.getActionBar().getCustomView()).getText().toString());
        }
    }

    @Test
    public void favouritesOpenAndSwipeDelete() throws Exception {
        // A favourite of type 3 pointing at a new church. post returns the id of the favourite row
        // whose mobile_user_id matches this user, the only such row here.
        String fav = post("favorites_add", server.favorites, "mobile_user_id", user("1", "A", "en").getId(), "type_id", "3", "favorite_id", church("San Pedro"), "titulo", "San Pedro");
        ActividadBaseTabsAmen a = launch(accion("more"));
        ListView list = favourites(a);
        waitUntil(() -> shows(list, "San Pedro"));
        // Tapping the row opens the church details. Favourites is then reopened, so the list and
        // its rows must be fetched again.
        list.performItemClick(list.getChildAt(0), 0, 0);
        see(a, ChurchDetailsFragment.class, "San Pedro");
        ListView again = favourites(a);
        waitUntil(() -> shows(again, "San Pedro"));
        View row = again.getChildAt(0);
        View strip = row.findViewById(R.id.llDelete_favitem);
        // A 150 px drag to the left, starting 10 px from the right edge, reveals the delete strip.
        // The same drag to the right, starting 10 px from the left edge, hides it, and a third
        // drag reveals it again for the delete below.
        swipe(again, row, -150);
        assertEquals(View.VISIBLE, strip.getVisibility());
        swipe(again, row, 150);
        assertEquals(View.INVISIBLE, strip.getVisibility());
        swipe(again, row, -150);
        // the list came from the server and no copy is stored on the device
        InstanciaDatosModelo.resetearFavoritosSerealizado(a);
        row.findViewById(R.id.btnDelete_favitem).performClick();
        // The wait needs both the toast and a different fragment view, which shows that the list
        // was rebuilt after the delete.
        waitUntil(() -> ShadowToast.showedToast(a.getString(R.string.fav_deleted)) && view(a) != again);
        // The server row is gone and the rebuilt screen no longer lists the church.
        synchronized (server) { assertNull(server.favorites.get(fav)); }
        assertFalse(shows(view(a), "San Pedro"));
    }

    @Test
    public void favouritesByTypeFallbackAndFailedDelete() throws Exception {
        // Only Hope becomes a favourite. Peace is opened from the daily list so that a message is
        // already on screen when the favourite one opens.
        dailyMessage("Peace");
        String hope = dailyMessage("Hope");
        MobileUser u = user("1", "A", "en");
        // Types 1 and 2 point at ids no1 and no2, which exist in no table, and type 5 points at
        // the Hope message. The test expects newest first: row 0 is type 5, row 1 is no2 and row 2
        // is no1.
        for (String t : new String[]{"1", "2", "5"}) post("favorites_add", server.favorites, "mobile_user_id", u.getId(), "type_id", t, "favorite_id", t.equals("5") ? hope : "no" + t);
        ActividadBaseTabsAmen a = launch(accion("more"));
        // a daily message opened from its list first, then the favourite one (ui.md I-8)
        click(a, R.id.llDailymessage, DailyMessageListFragmentNew.class);
        ListView daily = a.findViewById(R.id.listMensajesdeldia);
        waitUntil(() -> shows(daily, "Peace"));
        // Taps each visible row that shows Peace, found by its text rather than by its position.
        for (int i = 0; i < daily.getChildCount(); i++) if (shows(daily.getChildAt(i), "Peace")) daily.performItemClick(daily.getChildAt(i), i, i);
        see(a, DailyMessageDetailsFragment.class, "Peace");
        // The "id type" pair each fallback row should pass to the reading screen. Slot 0 is unused
        // because row 0 opens a daily message instead.
        String[] reads = {null, "no2 2", "no1 1"};
        for (int i = 0; i < 3; i++) {
            ListView list = favourites(a);
            // Each pass reopens favourites, so the wait is for the rebuilt list's three rows.
            waitUntil(() -> list.getChildCount() >= 3);
            list.performItemClick(list.getChildAt(i), i, i);
            if (i == 0) see(a, DailyMessageDetailsFragment.class, "Hope");
            else waitUntil(() -> fragment(a) instanceof ReadingDetailsFragmentV2 && a.getString(R.string.info_not_found).equals(dialog()));
            // A missing reading still opens the reading screen, with its id and type as arguments,
            // together with the not-found dialog.
            if (i > 0) assertEquals(reads[i], fragment(a).getArguments().get("p_read_id") + " " + fragment(a).getArguments().get("p_read_type"));
            // Closing the not-found dialog keeps shown() from returning a stale dialog on the next
            // pass.
            if (shown() != null) shown().dismiss();
        }
        // the stand-in answers with an error page: the last list it sent is shown again
        server.broken = "favorites_list";
        try {
            ListView list = favourites(a);
            waitUntil(() -> list.getChildCount() >= 3);
        } finally {
            // Reset in finally, so a timed-out wait still leaves favorites_list answering for the
            // rest of the test.
            server.broken = null;
        }
        // the stand-in loses the user: stored copy shown, delete fails
        synchronized (server) { server.users.remove(u.getId()); }
        FavoriteList stored = new FavoriteList();
        stored.addFavorite("5", "Stored prayer", "4");
        InstanciaDatosModelo.setFavorites(stored, a);
        ListView list = favourites(a);
        waitUntil(() -> shows(list, "Stored prayer"));
        // Deleting from that list fails, and the app reports info_not_found in a toast.
        list.getChildAt(0).findViewById(R.id.btnDelete_favitem).performClick();
        waitUntil(() -> a.getString(R.string.info_not_found).equals(toast()));
        // a delete answered with an error page fails the same way
        ShadowToast.reset();
        server.broken = "favorites_delete";
        try {
            // The toasts were reset just above, so only this delete's toast can satisfy the wait.
            list.getChildAt(0).findViewById(R.id.btnDelete_favitem).performClick();
            waitUntil(() -> a.getString(R.string.info_not_found).equals(toast()));
        } finally {
            server.broken = null;
        }
    }

    @Test
    public void settingsRowsOpenTheirTargets() throws Exception {
        // A profile 1 user with the English locale.
        user("1", "A", "en");
        ActividadBaseTabsAmen a = launch(accion("config"));
        assertEquals("Version 17.0 - PROD", text(a, R.id.textview_app_version_config));
        tap(a, R.id.tView_shareapp_config);
        // The share row starts a chooser. The actual send intent sits in its EXTRA_INTENT, and its
        // text begins with the shareinfo string.
        Intent share = started(a).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getAction().equals(Intent.ACTION_SEND) && share.getStringExtra(Intent.EXTRA_TEXT).startsWith(a.getString(R.string.shareinfo)));
        tap(a, R.id.tView_masses_config);
        // For English, the mass-offering link ends in /offer-mass. The courses and congress groups
        // are hidden for this user.
        assertTrue(started(a).getDataString().endsWith("/offer-mass"));
        assertTrue(vis(a, R.id.group_courses) == View.GONE && vis(a, R.id.group_congress) == View.GONE);
        tap(a, R.id.textView_profile_config);
        // The profile row opens the edit screen, and the settings tab is tapped again to return.
        waitUntil(() -> fragment(a) instanceof UsersEditFragment);
        tab(a, R.id.llayoutTabConfig, ConfigFragment.class);
        // This user sees the donate row. Its button opens the donation form, and back returns to
        // settings.
        assertEquals(View.VISIBLE, vis(a, R.id.llDonate));
        click(a, R.id.tView_digital_apostol_config, DonateFragment.class);
        back(a);
        waitUntil(() -> fragment(a) instanceof ConfigFragment);
    }

    @Test
    public void settingsFollowLanguageRoleAndGuest() throws Exception {
        // A profile 2 user in Spanish gets no donate row, the Spanish mass link, and school and
        // congress rows that each start a view intent.
        user("2", "A", "es");
        ActividadBaseTabsAmen a = launch(accion("config"));
        assertEquals(View.GONE, vis(a, R.id.llDonate));
        tap(a, R.id.tView_masses_config);
        assertTrue(started(a).getDataString().endsWith("/ofrecer-misas"));
        for (int row : new int[]{R.id.tView_school_config, R.id.tView_congress_config}) {
            tap(a, row);
            assertEquals(Intent.ACTION_VIEW, started(a).getAction());
        }
        // The stored user is cleared and settings is reopened. A guest also gets no donate row and
        // is asked to log in from the profile row.
        InstanciaDatosModelo.resetearMobileUserSerealizado(a);
        tab(a, R.id.llayoutTabConfig, ConfigFragment.class);
        assertEquals(View.GONE, vis(a, R.id.llDonate));
        tap(a, R.id.textView_profile_config);
        assertEquals(a.getString(R.string.mustbe_loged), dialog());
    }

    @Test
    public void donationStaysUnpaidUntilTheTestApproves() throws Exception {
        MobileUser u = user("1", "A", "en");
        ActividadBaseTabsAmen a = launch(accion("config"));
        click(a, R.id.iView_digital_apostol_config, DonateFragment.class);
        // The card name is prefilled with the stored user's name.
        assertEquals("Ana", text(a, R.id.edittext_cardname));
        ((Spinner) a.findViewById(R.id.spinner_doctype)).setSelection(1);
        // With only the document type chosen, the form is rejected.
        tap(a, R.id.button_save_donate);
        assertEquals(a.getString(R.string.fill_form), toast());
        // ids and typed run in parallel. Filling all six fields still fails, because the card
        // month spinner has not been moved.
        int[] ids = {R.id.edittext_cardaddress, R.id.edittext_cardphone, R.id.edittext_cardnumber, R.id.edittext_cardyear, R.id.edittext_cardcvc, R.id.edittext_docnumber};
        String[] typed = {"Calle 1", "3001234567", "4111111111111111", "2030", "123", "80123456"};
        for (int i = 0; i < 6; i++) ((EditText) a.findViewById(ids[i])).setText(typed[i]);
        // Cleared so that the next toast() reads this tap's toast, not the earlier identical one.
        ShadowToast.reset();
        tap(a, R.id.button_save_donate);
        assertEquals(a.getString(R.string.fill_form), toast());
        ((Spinner) a.findViewById(R.id.spinner_cardmonth)).setSelection(5);
        // With the month chosen, the payment is sent. Approval is off, so it is declined, and both
        // the app's stored subscription id and the server user's subscription_id stay zero.
        tap(a, R.id.button_save_donate);
        waitUntil(() -> "The payment was not approved".equals(dialog()));
        assertEquals(0, InstanciaDatosModelo.getSubscriptionId(a));
        synchronized (server) { assertEquals("0", server.users.get(u.getId()).get("subscription_id")); }

        // The same form is sent with approval on. It succeeds and gives a non-zero subscription id
        // on both sides.
        server.approvePayments(true);
        tap(a, R.id.button_save_donate);
        waitUntil(() -> a.getString(R.string.donation_success).equals(dialog()));
        synchronized (server) { assertNotEquals("0", server.users.get(u.getId()).get("subscription_id")); }
        assertTrue(InstanciaDatosModelo.getSubscriptionId(a) > 0);
        // After OK the app returns to settings, where the user now counts as a digital apostle:
        // the donate row is gone, the profile text changes and the settings tab icon is swapped.
        ok(shown());
        waitUntil(() -> fragment(a) instanceof ConfigFragment);
        assertEquals(View.GONE, vis(a, R.id.llDonate));
        assertEquals(a.getString(R.string.digital_apostle), text(a, R.id.textView_profile_config));
        assertTrue(icon(a, R.id.llayoutTabConfig, R.mipmap.ic_digital_apostle2));
    }

    @Test
    public void gospelTabAsksForDonationOncePerMonth() throws Exception {
        user("1", "A", "en");
        ActividadBaseTabsAmen a = launch(null);
        tab(a, R.id.llayoutTabEvangelio, ReadingListFragment.class);
        // asks counts every dialog ever shown with the digital_apostle title, dismissed ones
        // included. The count stays at one after the second visit only if no new request was
        // shown.
        assertEquals(1, asks(a).length);
        // Accepting the request opens the donation form.
        ok((AlertDialog) asks(a)[0]);
        waitUntil(() -> fragment(a) instanceof DonateFragment);
        tab(a, R.id.llayoutTabEvangelio, ReadingListFragment.class);
        assertEquals(1, asks(a).length);
    }

    @Test
    public void generalPushesToastOrOpenTheirScreen() throws Exception {
        user("1", "A", "en");
        // General messages and alerts only toast their text.
        push("general_message", "1", "Mass at noon");
        assertEquals("Mass at noon", toast());
        push("alert_msg", "1", "Church closed");
        assertEquals("Church closed", toast());
        String church = church("Santa Clara");
        // These two post notifications instead: new_church under the church's id, and
        // become_digital_apostle under id 0, since it carries no model id.
        push("new_church", church, "New church");
        push("become_digital_apostle", null, "Help us");
        // Opening each notification's intent shows the church details or the donation form.
        ActividadBaseTabsAmen a = launch(notified(Integer.parseInt(church)));
        see(a, ChurchDetailsFragment.class, "Santa Clara");
        assertTrue(fragment(launch(notified(0))) instanceof DonateFragment);
    }

    private static void push(String action, String id, String text) throws Exception {
        // org.json's put with a null value removes the key, so a null id sends no model_id at all.
        // The message and alert carry the same text.
        String json = new org.json.JSONObject().put("action", action).put("model_id", id).put("message", text).put("alert", text).toString();
        var app = RuntimeEnvironment.getApplication();
        // A broadcast with the Parse push action, limited to the app's own package, that carries
        // the payload as com.parse.Data.
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName()).putExtra("com.parse.Data", json));
        waitUntil(() -> true);
    }

    private static Intent notified(int id) {
        var nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Finds the notification posted under the id and returns the intent saved in its content
        // PendingIntent. If no notification was posted under that id, this throws.
        return shadowOf(shadowOf(nm).getNotification(id).contentIntent).getSavedIntent();
    }

    private static Intent accion(String action) {
        // A null action still adds the extra, with a null value.
        return new Intent(RuntimeEnvironment.getApplication(), ActividadBaseTabsAmen.class).putExtra("accion", action);
    }

    private static ListView favourites(ActividadBaseTabsAmen a) {
        // Goes through the More tab each time, so the favourites screen is created again and
        // reloads its list.
        tab(a, R.id.llayoutTabSanto, MoreOptionsFragment.class);
        click(a, R.id.llFavoritos, FavoritesListFragment.class);
        return a.findViewById(R.id.listFavoritos);
    }

    private static void tab(ActividadBaseTabsAmen a, int id, Class<?> screen) {
        tap(a, id);
        // Checks only the current fragment's type and that its view exists, so this also passes
        // when that screen was already showing.
        waitUntil(() -> screen.isInstance(fragment(a)) && view(a) != null);
    }

    private static void click(ActividadBaseTabsAmen a, int id, Class<?> screen) {
        // The fragment from before the tap is kept so that the wait can require a new fragment
        // instance.
        Object before = fragment(a);
        tap(a, id);
        waitUntil(() -> fragment(a) != before && screen.isInstance(fragment(a)) && view(a) != null);
    }

    private static void back(Activity a) {
        // Only the key-down event is dispatched.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitUntil(() -> true);
    }

    private static void swipe(ListView list, View row, int dx) {
        long t = SystemClock.uptimeMillis();
        // A left drag starts 10 px from the right edge and a right drag 10 px from the left edge,
        // both at the row's vertical middle, so the move stays inside the list.
        float x = dx < 0 ? list.getWidth() - 10 : 10, y = row.getTop() + row.getHeight() / 2f;
        int[] e = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // Down, move and up are 50 ms apart. The down is at x, and both later events are at x +
        // dx.
        for (int i = 0; i < 3; i++) list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, e[i], i == 0 ? x : x + dx, y, 0));
        // Runs main-looper work due within the next 500 ms, such as delayed posts caused by the
        // swipe.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Takes the oldest started intent not yet read, so each call consumes one.
     */
    private static Intent started(Activity a) { return shadowOf(a).getNextStartedActivity(); }

    private static int vis(Activity a, int id) { return a.findViewById(id).getVisibility(); }

    /**
     * The latest toast's text, or null when none was shown.
     */
    private static String toast() { return ShadowToast.getTextOfLatestToast(); }

    private static View view(ActividadBaseTabsAmen a) { return fragment(a).getView(); }

    private static void see(ActividadBaseTabsAmen a, Class<?> screen, String text) {
        // Waits until the screen has the given type and also shows the text somewhere in its view
        // tree.
        waitUntil(() -> screen.isInstance(fragment(a)) && shows(view(a), text));
    }

    private static void ok(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> true);
    }

    private static void tap(Activity a, int id) { a.findViewById(id).performClick(); }

    private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    private static boolean icon(Activity a, int id, int res) {
        // Drawables made from one resource share a ConstantState, so equal states mean the image
        // view shows that resource.
        return ((ImageView) a.findViewById(id)).getDrawable().getConstantState().equals(a.getDrawable(res).getConstantState());
    }

    private static AlertDialog shown() {
        AlertDialog found = null;
        // Keeps the last match in shown order, skipping progress dialogs and dismissed ones.
        // Returns null when none matches.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) found = (AlertDialog) d;
        return found;
    }

    /**
     * The latest shown dialog's message as a string, or null when none is showing.
     */
    private static String dialog() { return shown() == null ? null : String.valueOf(shadowOf(shown()).getMessage()); }

    private static Object[] asks(Activity a) {
        // Matches dialogs by title, including dismissed ones, so the result counts every request
        // ever shown.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && a.getString(R.string.digital_apostle).equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))).toArray();
    }

    private static boolean shows(View v, String s) {
        // Depth-first search: a text view matches when its text contains s. A null view, or a tree
        // with no match, gives false.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(s)) return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), s)) return true;
        return false;
    }

    /** Registers a user on the stand-in and stores it as a login does. */
    private static MobileUser user(String profile, String status, String locale) throws Exception {
        MobileUser m = new MobileUser();
        // nanoTime keeps each email unique, and post finds the new user's id by that email.
        m.setEmail("more" + System.nanoTime() + "@test.org");
        m.setId(post("musers_add", server.users, "email", m.getEmail(), "mobileuser_profile_id", profile, "password", "pw1", "nombre", "Ana", "locale", locale));
        m.setNombre("Ana");
        m.setMobileuser_profile_id(profile);
        m.setStatus(status);
        m.setLocale(locale);
        // The activity serves only as a context for the local store.
        Activity act = Robolectric.buildActivity(Activity.class).get();
        InstanciaDatosModelo.setMobileUser(m, act);
        // An empty favourites list, so no stored copy from an earlier test shows up.
        InstanciaDatosModelo.setFavorites(new FavoriteList(), act);
        return m;
    }

    /** A religious posts today's daily message. */
    private static String dailyMessage(String title) throws Exception {
        // The religious user is named after the title. The message id is then found by its title,
        // so titles must be unique within a test.
        String religious = post("musers_add", server.users, "email", "r" + System.nanoTime() + "@test.org", "mobileuser_profile_id", "2", "password", "pw1", "nombre", title, "locale", "en");
        return post("daily_message_add", server.dailyMessages, "title", title, "mobile_user_id", religious, "message", title + " to all");
    }

    private static String church(String name) throws Exception {
        return post("churches_add", server.churches, "nombre", name, "latitud", "4.62", "longitud", "-74.07");
    }

    /** Posts to the stand-in; returns the id of the table's last row matching the first field. */
    private static String post(String name, Map<String, Map<String, String>> table, String... kv) throws Exception {
        post(name, kv);
        String id = null;
        synchronized (server) {
            // Matches rows whose kv[0] field equals kv[1]. For example, post("churches_add",
            // server.churches, "nombre", "Santa Clara", ...) scans churches for nombre Santa
            // Clara. With several matches, the one seen last in iteration wins; with none, null is
            // returned.
            for (Map<String, String> row : table.values()) if (kv[1].equals(row.get(kv[0]))) id = row.get("id");
        }
        return id;
    }
}
