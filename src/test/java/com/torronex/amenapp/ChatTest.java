/*
 * Runs the chat screens for two kinds of users, parishioners (profile "1") and religious (profile
 * "2"), all created straight on the BackendServer through post(). The setup helpers user, ask,
 * reply and answered build conversations on the server, then store/launchAs make one user the
 * app's stored user and launch the tabs activity into the field a, which find, pick, leave, fab,
 * press and shows all read. Assertions check the current fragment's views and the server's
 * conversations, messages and blocks maps, read under the server's lock. Some steps click while
 * holding that lock, so the server cannot answer until the screen has been left or reloaded, which
 * checks the late answers do not crash.
 */
package com.torronex.amenapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.*;
import android.widget.*;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.parse.ParseInstallation;
import com.torronex.amenapp.custom.FloatingActionButton;
import com.torronex.amenapp.models.InstanciaDatosModelo;
import com.torronex.amenapp.models.MobileUser;
import com.torronex.amenapp.ui.*;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.*;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.GregorianCalendar;
import java.util.Map;

/** Chat jobs: list, ask, read, reply, end/report, delete, push; a parishioner and a religious against the stand-in. */
public class ChatTest extends AppTest {
    /**
     * Short names for the dialog buttons that press() taps.
     */
    private static final int YES = AlertDialog.BUTTON_POSITIVE, NO = AlertDialog.BUTTON_NEGATIVE;
    /**
     * seq and place are static, so they keep counting across tests; seq keeps names unique, and
     * place moves each new parishioner's latitude half a degree further south.
     */
    private static int seq, place;
    /**
     * The activity of the latest launch; every instance helper works on it.
     */
    private ActividadBaseTabsAmen a;

    @Test
    public void listShowsOwnConversationsPagedWithUnreadBoldDateAndIcon() throws Exception {
        MobileUser p = user("1", "Ana", true), r = user("2", "Father Tom", true);
        String[] ids = new String[21];
        // 21 conversations are one more than a page of 20, so the last one only appears after
        // scrolling.
        for (int i = 0; i < 21; i++) ids[i] = ask(p, "Question " + i);
        reply(r, ids[19], "Answer A");
        reply(r, ids[20], "Answer B");
        // Reading conversation 20's messages as Ana marks it read, so it shows in normal type
        // while answered-but-unread 19 stays bold.
        post("messages_list", "mobile_user_id", p.getId(), "conversation_id", ids[20]);
        // A fixed modified time makes Question 0's time label equal to noon(30).
        synchronized (server) { server.conversations.get(ids[0]).put("modified", "2024-03-05 12:30:00"); }
        launchAs(p);
        ListView l = a.findViewById(R.id.listChat);
        waitUntil(() -> rows(l) == 20 && row(l, "Question 19") != null);
        assertSame(Typeface.DEFAULT_BOLD, ((TextView) row(l, "Question 19").findViewById(R.id.lblConsulta_chatitem)).getTypeface());
        assertSame(Typeface.DEFAULT, ((TextView) row(l, "Question 20").findViewById(R.id.lblConsulta_chatitem)).getTypeface());
        assertEquals(R.mipmap.chat_unanswered, icon(row(l, "Question 19")));
        assertEquals(R.mipmap.chat_answered, icon(row(l, "Question 20")));
        // Selecting position 19, the last row of the first page, makes the list fetch the next
        // page.
        l.setSelection(19);
        waitUntil(() -> rows(l) == 21 && row(l, "Question 0") != null);
        assertEquals(noon(30), ((TextView) row(l, "Question 0").findViewById(R.id.lblTiempo_chatitem)).getText().toString());
    }

    @Test
    public void parishionerAsksTheClosestReligiousAndBothListsShowIt() throws Exception {
        MobileUser p = user("1", "Ana", true), r = user("2", "Father Tom", true);
        launchAs(p);
        pick(R.id.item_menu_add);
        shows(ConversationMessageFormFragment.class);
        // The anonymous box is stored as private_reply_sender "S".
        find(R.id.chkAnonimo).performClick();
        send("Why do we pray?");
        // YES sends the question to the closest religious; user() placed Father Tom at Ana's
        // latitude, so he is the receiver.
        press(R.string.which_religious_reply, YES);
        press(R.string.success_addchat, YES);
        waitUntil(() -> fragment(a) instanceof ConversationsListFragment && row(a.findViewById(R.id.listChat), "Why do we pray?") != null);
        Map<String, String> c = conversationOf(p);
        assertEquals(r.getId(), c.get("receiver_id"));
        assertEquals("S", c.get("private_reply_sender"));
        assertEquals("I", c.get("status"));
        // Choosing the closest religious leaves force_rotation empty; choosing NO sets it to
        // "true", as a later test shows.
        assertEquals("", c.get("force_rotation"));
        launchAs(r);
        waitUntil(() -> row(a.findViewById(R.id.listChat), "Why do we pray?") != null);
    }

    @Test
    public void openingAConversationShowsItsMessagesPagedOnTwoSides() throws Exception {
        MobileUser p = user("1", "Ana", true), r = user("2", "Father Tom", true);
        String id = ask(p, "First question");
        // Odd numbers come from the religious and even from the parishioner; with the question
        // that is 21 messages, one more than a page.
        for (int i = 1; i <= 20; i++) reply(i % 2 == 1 ? r : p, id, "Msg " + i);
        synchronized (server) { for (Map<String, String> m : server.messages.values()) if ("Msg 20".equals(m.get("reply"))) m.put("created", "2024-03-05 12:05:00"); }
        openFromList(p, "First question");
        // The action bar's custom view shows the other party's name.
        assertEquals("Father Tom", ((TextView) a.getActionBar().getCustomView()).getText().toString());
        ListView m = a.findViewById(R.id.listConversation);
        waitUntil(() -> rows(m) == 20 && msg(m, "Msg 1") != null);
        // Ana's own messages get a 40 px left margin and the other side's a 40 px right margin, so
        // the two sides are offset.
        assertEquals(40, margins(msg(m, "First question")).leftMargin);
        assertEquals(40, margins(msg(m, "Msg 1")).rightMargin);
        m.setSelection(19);
        waitUntil(() -> rows(m) == 21 && msg(m, "Msg 20") != null);
        assertEquals(noon(5), ((TextView) msg(m, "Msg 20").findViewById(R.id.lblTiempo_conversationitem)).getText().toString());
    }

    @Test
    public void religiousRepliesThroughTheFloatingButtonAndBothSeeIt() throws Exception {
        MobileUser p = user("1", "Ana", true), r = user("2", "Father Tom", true);
        String id = ask(p, "Can I confess?");
        openFromList(r, "Can I confess?");
        // Opening the conversation marks it read for the religious: the last_read_r timestamp
        // string sorts at or after modified.
        assertTrue(conv(id, "last_read_r").compareTo(conv(id, "modified")) >= 0);
        fab().performClick();
        shows(ConversationMessageFormFragment.class);
        // The floating button opens the message form in reply mode, shown by the "respuesta" hint.
        assertEquals(a.getString(R.string.respuesta), this.<TextView>find(R.id.etMessage_addchat).getHint().toString());
        send("Yes, on Saturdays.");
        press(R.string.are_you_sure, YES);
        press(R.string.success_editchat, YES);
        shows(ConversationsListFragment.class);
        // A reply from the religious sets the conversation status to "R".
        assertEquals("R", conv(id, "status"));
        synchronized (server) {
            assertTrue(server.messages.values().stream().anyMatch(m -> m.get("conversation_id").equals(id)
                    && m.get("mobile_user_id").equals(r.getId()) && m.get("reply").equals("Yes, on Saturdays.")));
        }
        openFromList(r, "Can I confess?");
        waitUntil(() -> msg(a.findViewById(R.id.listConversation), "Yes, on Saturdays.") != null);
        openFromList(p, "Can I confess?");
        waitUntil(() -> msg(a.findViewById(R.id.listConversation), "Yes, on Saturdays.") != null);
    }

    @Test
    public void religiousEndsOneConversationAndReportsTheOtherUser() throws Exception {
        MobileUser p = user("1", "Ana", true), r = user("2", "Father Tom", true);
        String end = answered(p, r, "End me"), rep = answered(p, r, "Report me");
        openFromList(r, "End me");
        // Ending a conversation sets its status to "D".
        pick(R.id.item_menu_stopchat);
        press(R.string.remember_endingconversation, YES);
        press(R.string.success_endingchat, YES);
        shows(ConversationsListFragment.class);
        assertEquals("D", conv(end, "status"));
        openFromList(r, "Report me");
        // Reporting also ends the conversation and adds a block row with the religious as blocker
        // and the parishioner as blocked.
        pick(R.id.item_menu_reportuser);
        press(R.string.alert_report_user, YES);
        press(R.string.success_sendinfo, YES);
        shows(ConversationsListFragment.class);
        assertEquals("D", conv(rep, "status"));
        synchronized (server) {
            assertTrue(server.blocks.values().stream().anyMatch(b -> b.get("blocker_id").equals(r.getId())
                    && b.get("blocked_id").equals(p.getId()) && b.get("conversation_id").equals(rep)));
        }
    }

    @Test
    public void swipingARowAndTappingDeleteRemovesTheConversation() throws Exception {
        MobileUser p = user("1", "Ana", true), r = user("2", "Father Tom", true);
        String id = ask(p, "Delete me");
        ask(p, "Keep me");
        launchAs(p);
        ListView l = a.findViewById(R.id.listChat);
        waitUntil(() -> row(l, "Delete me") != null && row(l, "Keep me") != null);
        // Swiping the row shows its delete panel.
        View row = swipe(l, "Delete me");
        assertEquals(View.VISIBLE, row.findViewById(R.id.llDelete_chatitem).getVisibility());
        row.findViewById(R.id.btnDelete_chatitem).performClick();
        waitUntil(() -> a.getString(R.string.conversationdeleted).equals(ShadowToast.getTextOfLatestToast()));
        waitUntil(() -> rows(l) == 1 && row(l, "Keep me") != null);
        // Deleting as sender sets status "TS" and hidden_s "1", so the religious still sees the
        // conversation.
        assertEquals("TS", conv(id, "status"));
        assertEquals("1", conv(id, "hidden_s"));
        launchAs(r);
        waitUntil(() -> row(a.findViewById(R.id.listChat), "Delete me") != null);
    }

    @Test
    public void deletesAnsweredAfterTheScreenWasLeftOrTheListReloadedDoNotCrash() throws Exception {
        MobileUser p = user("1", "Ana", true);
        user("2", "Father Tom", true);
        String first = ask(p, "First"), second = ask(p, "Second"), third = ask(p, "Third");
        launchAs(p);
        ListView l3 = a.findViewById(R.id.listChat);
        waitUntil(() -> rows(l3) == 3 && row(l3, "Third") != null);
        View r3 = swipe(l3, "Third");
        // The delete is tapped while the lock is held, so its answer only comes after leave() has
        // moved to settings.
        synchronized (server) { r3.findViewById(R.id.btnDelete_chatitem).performClick(); leave(); }
        waitUntil(() -> "TS".equals(conv(third, "status")));
        a.findViewById(R.id.llayoutTabChat).performClick();
        shows(ConversationsListFragment.class);
        ListView l = a.findViewById(R.id.listChat);
        waitUntil(() -> rows(l) == 2 && row(l, "First") != null && row(l, "Second") != null);
        View r1 = swipe(l, "First"), r2 = swipe(l, "Second");
        // Both deletes start while the server is blocked, so their answers arrive one after
        // another once the lock is released.
        synchronized (server) {
            r1.findViewById(R.id.btnDelete_chatitem).performClick();
            r2.findViewById(R.id.btnDelete_chatitem).performClick();
        }
        waitUntil(() -> "TS".equals(conv(first, "status")) && "TS".equals(conv(second, "status")) && rows(l) == 0);
    }

    @Test
    public void aConversationOfExactlyOnePageShowsEachMessageOnce() throws Exception {
        MobileUser p = user("1", "Ana", true), r = user("2", "Father Tom", true);
        String id = ask(p, "Twenty messages");
        // The question plus 19 replies make exactly 20 messages, one full page.
        for (int i = 1; i < 20; i++) reply(r, id, "Msg " + i);
        openFromList(p, "Twenty messages");
        ListView m = a.findViewById(R.id.listConversation);
        waitUntil(() -> rows(m) == 20);
        // Position 20 is past the 20 message rows, so the adapter returns the loading footer.
        View footer = m.getAdapter().getView(20, null, m);
        // Under the lock the next-page request cannot finish, so the footer is still shown right
        // after scrolling.
        synchronized (server) {
            m.setSelection(19);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, footer.getVisibility());
        }
        // The empty next page hides the footer and adds no row, so no message repeats.
        waitUntil(() -> footer.getVisibility() == View.GONE);
        assertEquals(20, rows(m));
    }

    @Test
    public void leavingAConversationWhileAReplyOrAnEndRunsDoesNotCrash() throws Exception {
        MobileUser p = user("1", "Ana", true), r = user("2", "Father Tom", true);
        String id = answered(p, r, "Leave me");
        openFromList(r, "Leave me");
        fab().performClick();
        shows(ConversationMessageFormFragment.class);
        send("Left behind");
        // The confirmed reply is still waiting on the server when the screen is left.
        synchronized (server) { press(R.string.are_you_sure, YES); leave(); }
        // Waits until the reply sent from the screen just left has been saved by the server.
        waitUntil(() -> { synchronized (server) { return server.messages.values().stream().anyMatch(x -> x.get("reply").equals("Left behind")); } });
        openFromList(r, "Leave me");
        pick(R.id.item_menu_stopchat);
        // The same for ending: the request outlives the conversation screen.
        synchronized (server) { press(R.string.remember_endingconversation, YES); leave(); }
        waitUntil(() -> "D".equals(conv(id, "status")));
    }

    @Test
    public void pushForANewMessageNotifiesAndOpensThatConversation() throws Exception {
        MobileUser p = user("1", "Ana", true), r = user("2", "Father Tom", true);
        String id = answered(p, r, "Pushed question");
        // Ana is stored but no activity is launched; the push alone must open the conversation.
        store(p);
        // A Parse push broadcast whose JSON names the action, the conversation id as model_id, and
        // the alert text.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.parse.push.intent.RECEIVE")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("com.parse.Data", "{\"action\":\"new_message_to_conversation\",\"model_id\":\"" + id + "\",\"alert\":\"New answer\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The notification's id is the conversation id parsed as an int.
        Notification n = shadowOf(nm).getNotification(Integer.parseInt(id));
        assertEquals("amen_push", n.getChannelId());
        assertEquals("New answer", shadowOf(n).getContentText().toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        // The tap intent opens the tabs activity with the "conv_list" action.
        assertEquals("conv_list", open.getStringExtra("accion"));
        a = launch(open);
        // The launch goes straight to the conversation's messages, not to the list.
        assertTrue(fragment(a) instanceof ConversationMessagesFragment);
        waitUntil(() -> a.getActionBar().getCustomView() instanceof TextView
                && "Father Tom".equals(((TextView) a.getActionBar().getCustomView()).getText().toString()));
        waitUntil(() -> msg(a.findViewById(R.id.listConversation), "Answer to Pushed question") != null);
    }

    @Test
    public void guestGetsLoginPopupEmptyListShowsNotFoundReligiousHasNoAddItem() throws Exception {
        a = launch(null);
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) a.getFragmentManager().findFragmentById(R.id.churchesMap)).getMapAsync(m -> map[0] = m);
        // Waits until the churches map has moved off latitude 0, so the first tab has finished
        // starting.
        waitUntil(() -> map[0] != null && map[0].getCameraPosition().target.latitude != 0);
        a.findViewById(R.id.llayoutTabChat).performClick();
        shows(ConversationsListFragment.class);
        // With no stored user the chat tab asks the user to log in.
        dialog(R.string.mustbe_loged);
        launchAs(user("2", "Father Tom", true));
        dialog(R.string.info_not_found);
        // A religious with no conversations sees info_not_found and gets no add item in the menu.
        assertNull(shadowOf(a).getOptionsMenu().findItem(R.id.item_menu_add));
    }

    @Test
    public void askValidatesTextRotatesToAnyAndAsksToUpdateLocation() throws Exception {
        MobileUser p = user("1", "Ana", true);
        user("2", "Father Tom", true);
        String own = ask(p, "My own question");
        openFromList(p, "My own question");
        // The back key returns from a conversation to the list.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(0, KeyEvent.KEYCODE_BACK));
        shows(ConversationsListFragment.class);
        pick(R.id.item_menu_add);
        shows(ConversationMessageFormFragment.class);
        find(R.id.btnSendMessageChat).performClick();
        // An empty message is refused with a toast and no request.
        assertEquals(a.getString(R.string.type_txttosend), ShadowToast.getTextOfLatestToast());
        send("Anyone there?");
        press(R.string.which_religious_reply, NO);
        dialog(R.string.success_addchat);
        Map<String, String> c = conversationOf(p);
        // conversationOf returns the new question, not the older one Ana already had.
        assertNotEquals(own, c.get("id"));
        assertEquals("true", c.get("force_rotation"));
        // Rotation to any religious leaves sos empty.
        assertEquals("", c.get("sos"));
        // An unlocated parishioner must update the location before asking, so confirming opens the
        // profile editor.
        launchAs(user("1", "Nomad", false));
        pick(R.id.item_menu_add);
        press(R.string.doyouwanttoupdate, YES);
        shows(UsersEditFragment.class);
    }

    @Test
    public void sendAndEndFailuresShowServerMessagesParishionerHasNoEndMenu() throws Exception {
        MobileUser p = user("1", "Ana", true), r = user("2", "Father Tom", true);
        String id = answered(p, r, "Gone soon");
        openFromList(p, "Gone soon");
        // Parishioners have no end item in the conversation menu.
        assertNull(shadowOf(a).getOptionsMenu().findItem(R.id.item_menu_stopchat));
        openFromList(r, "Gone soon");
        pick(R.id.item_menu_stopchat);
        // NO on the ending reminder leaves the status at "R".
        press(R.string.remember_endingconversation, NO);
        assertEquals("R", conv(id, "status"));
        // Removing the conversation on the server makes the next end and reply fail with the
        // server's own message.
        synchronized (server) { server.conversations.remove(id); }
        pick(R.id.item_menu_stopchat);
        press(R.string.remember_endingconversation, YES);
        dialog("Conversation not found");
        fab().performClick();
        shows(ConversationMessageFormFragment.class);
        send("Too late");
        press(R.string.are_you_sure, YES);
        dialog("Conversation not found");
        // After the failed reply the form stays shown.
        assertTrue(fragment(a) instanceof ConversationMessageFormFragment);
    }

    /** Registers a user through musers_add; each parishioner gets a place of its own, a religious the last parishioner's. */
    private static MobileUser user(String profile, String name, boolean located) throws Exception {
        if (profile.equals("1")) place++;
        // Example: with place 3, a located user gets latitude "-61.5"; a religious made right
        // after the third parishioner gets the same -61.5.
        String lat = located ? String.valueOf(-60 - place * 0.5) : "", n = name + (++seq) + "." + System.nanoTime();
        JSONObject u = post("musers_add", "mobileuser_profile_id", profile, "email", n + "@amen.test", "password", "secret",
                "nombre", name, "locale", "en", "latitud", lat, "longitud", located ? "10" : "").getJSONObject("data").getJSONObject("MobileUser");
        // The user object is built locally from the id the server returned, with status "A" and
        // localizadoxusuario "S" or "N" by located.
        MobileUser m = new MobileUser();
        m.setId(u.getString("id")); m.setNombre(name); m.setMobileuser_profile_id(profile); m.setStatus("A");
        m.setLocale("en"); m.setLatitud(lat); m.setLongitud(located ? "10" : ""); m.setLocalizadoxusuario(located ? "S" : "N");
        return m;
    }

    private static String ask(MobileUser p, String text) throws Exception {
        // With no conversation_id, conversations_messages opens a conversation, and its id is
        // returned.
        return post("conversations_messages", "mobile_user_id", p.getId(), "message", text)
                .getJSONObject("data").getJSONObject("Conversation").getString("id");
    }

    private static String answered(MobileUser p, MobileUser r, String text) throws Exception {
        String id = ask(p, text);
        reply(r, id, "Answer to " + text);
        return id;
    }

    private static void reply(MobileUser u, String id, String text) throws Exception {
        // With a conversation_id, the same endpoint adds a message to that conversation.
        post("conversations_messages", "mobile_user_id", u.getId(), "conversation_id", id, "message", text);
    }

    /** The parishioner's newest conversation as the stand-in holds it. */
    private static Map<String, String> conversationOf(MobileUser p) {
        // Keeps the last match in the map's iteration order; get() throws when the user has no
        // conversation.
        synchronized (server) { return server.conversations.values().stream().filter(c -> c.get("sender_id").equals(p.getId())).reduce((x, y) -> y).get(); }
    }

    private static String conv(String id, String key) {
        synchronized (server) { return server.conversations.get(id).get(key); }
    }

    /** Logs the user in, with the installation's push id so no push-id update races the test. */
    private static void store(MobileUser u) {
        waitUntil(() -> ParseInstallation.getCurrentInstallation().getObjectId() != null);
        u.setPushUserId(ParseInstallation.getCurrentInstallation().getObjectId());
        InstanciaDatosModelo.setMobileUser(u, Robolectric.buildActivity(Activity.class).get());
    }

    private void launchAs(MobileUser u) {
        store(u);
        // launch waits until the tabs activity shows a fragment.
        a = launch(null);
    }

    private void openFromList(MobileUser u, String subject) {
        launchAs(u);
        ListView l = a.findViewById(R.id.listChat);
        waitUntil(() -> row(l, subject) != null);
        View row = row(l, subject);
        // performItemClick needs the row's adapter position.
        l.performItemClick(row, l.getPositionForView(row), 0);
        // Done once the messages screen shows and has at least one row.
        waitUntil(() -> fragment(a) instanceof ConversationMessagesFragment && rows(a.findViewById(R.id.listConversation)) > 0);
    }

    @SuppressWarnings("unchecked")
    private <V extends View> V find(int id) {
        // Looks only inside the current fragment's view; the caller's type sets the unchecked
        // cast.
        return (V) fragment(a).getView().findViewById(id);
    }

    private void pick(int item) {
        // Idling first lets the options menu be built for the current fragment.
        shadowOf(Looper.getMainLooper()).idle();
        // Asserts the item exists so a missing item fails here instead of passing null on.
        assertNotNull(shadowOf(a).getOptionsMenu().findItem(item));
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(a).getOptionsMenu().findItem(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Goes to the settings tab while the stand-in may still hold a request of the screen left. */
    private void leave() {
        // Switching to settings detaches the current screen while its request may still be
        // pending.
        a.findViewById(R.id.llayoutTabConfig).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment(a) instanceof ConfigFragment);
    }

    private View fab() {
        // The floating button is added to android.R.id.content, not to the fragment, so it is
        // searched among that view's children.
        ViewGroup content = a.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) if (content.getChildAt(i) instanceof FloatingActionButton) return content.getChildAt(i);
        throw new AssertionError("no floating button");
    }

    private AlertDialog dialog(int msg) {
        return dialog(a.getString(msg));
    }

    private void press(int msg, int button) {
        // Waits for the dialog with this message, then taps the given button.
        dialog(msg).getButton(button).performClick();
    }

    private void shows(Class<?> screen) {
        // Waits until the fragment shown is of this class.
        waitUntil(() -> screen.isInstance(fragment(a)));
    }

    /** Types the text in the message form and taps send. */
    private void send(String text) {
        this.<TextView>find(R.id.etMessage_addchat).setText(text);
        // An empty message is refused; the caller handles any dialog that follows.
        find(R.id.btnSendMessageChat).performClick();
    }

    private static String noon(int minute) {
        // GregorianCalendar months start at 0, so 2 is March; noon(30) is 12:30 PM on 5 March
        // 2024, formatted in the default locale.
        return new SimpleDateFormat("MMM dd, yyyy h:mm a").format(new GregorianCalendar(2024, 2, 5, 12, minute).getTime());
    }

    /** The shown (non-progress) dialog with this message, once it appears. */
    private static AlertDialog dialog(String msg) {
        // Scans every shown dialog rather than the latest only; a ProgressDialog is an AlertDialog
        // too, so it is skipped.
        AlertDialog[] found = new AlertDialog[1];
        waitUntil(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()
                        && msg.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) found[0] = (AlertDialog) d;
            return found[0] != null;
        });
        return found[0];
    }

    private static int rows(ListView l) {
        // Footer views are subtracted, so a shown loading footer is not counted; a missing list or
        // adapter counts as 0.
        return l == null || l.getAdapter() == null ? 0 : l.getAdapter().getCount() - l.getFooterViewsCount();
    }

    /** The visible row whose text view (conversation subject or message text) shows this text. */
    private static View row(ListView l, String text) {
        // Matches the conversation subject label of a chat list row.
        return child(l, R.id.lblConsulta_chatitem, text);
    }

    private static View msg(ListView l, String text) {
        // Matches the message text label of a conversation row.
        return child(l, R.id.lblTxt_conversationitem, text);
    }

    private static View child(ListView l, int label, String text) {
        // Only rows currently laid out as children are searched, so a row scrolled away is not
        // found.
        for (int i = 0; l != null && i < l.getChildCount(); i++) {
            TextView t = l.getChildAt(i).findViewById(label);
            if (t != null && text.equals(t.getText().toString())) return l.getChildAt(i);
        }
        return null;
    }

    private static int icon(View row) {
        // Returns the resource id the row's icon drawable was created from.
        return shadowOf(((ImageView) row.findViewById(R.id.imgChatItem)).getDrawable()).getCreatedFromResId();
    }

    private static LinearLayout.LayoutParams margins(View row) {
        // The margins that offset one side's messages from the other's.
        return (LinearLayout.LayoutParams) row.findViewById(R.id.llConversationitem).getLayoutParams();
    }

    /** Drags the row from right to left as a finger would, then lets the list's tap handling run. */
    private static View swipe(ListView l, String text) {
        View row = row(l, text);
        // Starts 10 px from the list's right edge at the row's middle and moves 200 px left.
        float y = row.getTop() + row.getHeight() / 2f, x = l.getWidth() - 10;
        long t = SystemClock.uptimeMillis();
        l.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        l.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x - 200, y, 0));
        l.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x - 200, y, 0));
        // Idling for a second lets delayed handlers finish so the delete panel is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return row;
    }
}
