/*
 * Drives the app's account screens through Robolectric against the BackendServer inherited from
 * AppTest: registration, login, password reset, logout, profile editing, account deletion and the
 * start-up sync of push id and location. Each test checks the screen (dialogs, toasts, the next
 * started activity, the fragment shown) and also the user row the server stored. Every test makes
 * a fresh account with a unique email from mail(), so tests never share a user. The app does its
 * network calls off the main thread, so the helpers poll through waitUntil rather than idling the
 * looper once. Whether the app behaves as logged in depends on the user held by
 * InstanciaDatosModelo, which account(..., true) sets before a screen is launched.
 */
package com.torronex.amenapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseInstallation;
import com.torronex.amenapp.custom.DialogBrowser;
import com.torronex.amenapp.custom.DialogMap;
import com.torronex.amenapp.models.InstanciaDatosModelo;
import com.torronex.amenapp.models.MobileUser;
import com.torronex.amenapp.ui.ChurchsMapFragment;
import com.torronex.amenapp.ui.ConfigFragment;
import com.torronex.amenapp.ui.ConversationsListFragment;
import com.torronex.amenapp.ui.UsersEditFragment;
import com.torronex.amenapp.web.WebHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Account jobs: register, log in, forgot password, log out, edit profile, delete account, push and location sync. */
public class AccountTest extends AppTest {
    /**
     * PWD is the password of every account made by account(); TAKEN and WRONG are literal server
     * answers, not string resources, so they are compared as plain text.
     */
    private static final String PWD = "secret", TAKEN = "The email is already registered", WRONG = "Wrong email or password";

    @Test
    public void registerOpensTheChurchesMapWithTheUserStored() {
        RegistroActivity r = registro();
        Spinner type = r.findViewById(R.id.spinnerTipo);
        // Position 1 of the type spinner is the parishioner type, and it is stored as profile id
        // "1" further down; position 0 is refused by the form, as the next test shows.
        assertEquals("Parishioner", type.getItemAtPosition(1));
        ((CheckBox) r.findViewById(R.id.chkTemrinos)).performClick();
        idle();
        DialogBrowser terms = (DialogBrowser) r.getFragmentManager().findFragmentByTag("fragment_name");
        assertEquals(server.baseUrl() + "files/terminos.html?locale=en", shadowOf(terms.getMyWebView()).getLastLoadedUrl());
        terms.getView().findViewById(R.id.btnCloseDialog).performClick();
        idle();
        // Once the terms dialog is closed, the window background must be fully opaque again (alpha
        // 255).
        assertEquals(255, r.getWindow().getDecorView().getBackground().getAlpha());
        String email = mail();
        fill(r, 1, "Ana", email, PWD, PWD);
        // The success dialog must be confirmed before the welcome toast shows and the next
        // activity starts.
        ok(dialog(r.getString(R.string.success_registro)));
        assertEquals(r.getString(R.string.welcome) + " Ana", ShadowToast.getTextOfLatestToast());
        assertEquals(email, InstanciaDatosModelo.getMobileUser(r).getEmail());
        Map<String, String> u = row(InstanciaDatosModelo.getMobileUser(r).getId());
        assertEquals("Ana", u.get("nombre"));
        assertEquals("1", u.get("mobileuser_profile_id"));
        Intent next = shadowOf(r).getNextStartedActivity();
        // Without SINGLE_TOP the tabs screen below is recreated with this action (it has no onNewIntent).
        assertEquals(0, next.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Launching the captured intent proves that the action it carries opens the churches map
        // tab.
        assertTrue(fragment(launch(next)) instanceof ChurchsMapFragment);
    }

    @Test
    public void registerRejectsIncompleteFormsAndATakenEmail() throws Exception {
        String email = mail();
        account(email, null, null, false);
        int before;
        // The server's maps are written by its own threads, so every read in these tests takes the
        // server's lock.
        synchronized (server) { before = server.users.size(); }
        RegistroActivity r = registro();
        // Submitting an empty form gives the combined "fill everything" toast without any request.
        r.findViewById(R.id.btnAddUser).performClick();
        toast(r.getString(R.string.type_name_pwd_email_chkterms_chooseusertype));
        ((CheckBox) r.findViewById(R.id.chkTemrinos)).setChecked(true);
        fill(r, 1, "Ana", "not-an-email", PWD, PWD);
        toast(r.getString(R.string.type_name_pwd_email_chkterms_chooseusertype));
        // Type 0 is refused even with every other field valid.
        fill(r, 0, "Ana", mail(), PWD, PWD);
        toast(r.getString(R.string.type_name_pwd_email_chkterms_chooseusertype));
        // A mismatch and a two-char password together give both messages, each preceded by a
        // newline, in this order.
        fill(r, 1, "Ana", mail(), "ab", "abc");
        toast("\n" + r.getString(R.string.passwordsnocoinciden) + "\n" + r.getString(R.string.pwd_min_3_chars));
        // Only this submission reaches the server, which refuses it because account() already
        // registered the same email.
        fill(r, 1, "Ana", email, PWD, PWD);
        dialog(TAKEN);
        // The refused registration added no row and stored no user locally.
        synchronized (server) { assertEquals(before, server.users.size()); }
        assertNull(InstanciaDatosModelo.getMobileUser(r));
    }

    @Test
    public void logInStoresUserAndFavouritesAndOpensTheChat() throws Exception {
        String email = mail(), id = account(email, null, null, false);
        // The favourite is added straight on the server, so the count of 1 checked below can only
        // come from the login loading the favourites.
        post("favorites_add", "mobile_user_id", id, "type_id", "1", "favorite_id", "7", "titulo", "San Jos\u00e9");
        LoginActivity l = login(email, PWD);
        // LoginActivity finishes itself after a successful login, so isFinishing marks the end of
        // the background work.
        waitUntil(l::isFinishing);
        assertEquals(id, InstanciaDatosModelo.getMobileUser(l).getId());
        assertEquals(1, InstanciaDatosModelo.getFavorites(l).getItems().size());
        assertTrue(fragment(launch(shadowOf(l).getNextStartedActivity())) instanceof ConversationsListFragment);
    }

    @Test
    public void logInNeedsBothFieldsAndTheRightPassword() throws Exception {
        String email = mail();
        account(email, null, null, false);
        // Empty strings are not null, so this fills the empty fields and taps login, which the
        // client refuses with a toast.
        LoginActivity l = login("", "");
        toast(l.getString(R.string.type_email_pwd));
        // Reuses the same screen, so the failed attempt must leave it open.
        login(l, email, "wrong");
        dialog(WRONG);
        assertFalse(l.isFinishing());
        assertNull(InstanciaDatosModelo.getMobileUser(l));
    }

    @Test
    public void forgotPasswordSendsTheResetMail() throws Exception {
        String email = mail(), id = account(email, null, null, false);
        // login(null, null) only opens the screen without submitting.
        LoginActivity l = login(null, null);
        forgot(l, email);
        dialog(l.getString(R.string.checkyourinbox));
        // The reset request left a reset_token on the server's row.
        assertNotNull(row(id).get("reset_token"));
    }

    @Test
    public void forgotPasswordNeedsAKnownEmail() {
        LoginActivity l = login(null, null);
        // An unknown email reaches the server and gets datanotfound back as a dialog.
        forgot(l, mail());
        dialog(l.getString(R.string.datanotfound));
        // A single space counts as no email: the client answers with a toast instead of a request.
        forgot(l, " ");
        toast(l.getString(R.string.type_email));
    }

    @Test
    public void logOutFromSettingsThenTheSessionRowOpensLogin() throws Exception {
        // Stored with coordinates, so the start-up does not prompt for a location.
        String id = account(mail(), "4.6", "-74.08", true);
        // The "config" action opens the settings tab; start() has already waited for the push-id
        // sync.
        ActividadBaseTabsAmen a = start(action("config"));
        // The start-up sync wrote the Parse installation id into the server's tokenpush column.
        assertEquals(installation(), row(id).get("tokenpush"));
        TextView session = a.findViewById(R.id.tvChangesesion);
        assertEquals(a.getString(R.string.close_sesion), session.getText().toString());
        session.performClick();
        ok(dialog(a.getString(R.string.closedsession)));
        assertNull(InstanciaDatosModelo.getMobileUser(a));
        // Logging out clears tokenpush on the server to an empty string, not null.
        assertEquals("", row(id).get("tokenpush"));
        session = a.findViewById(R.id.tvChangesesion);
        assertEquals(a.getString(R.string.iniciarsession), session.getText().toString());
        // The same row now reads "log in" and opens LoginActivity instead of logging out.
        session.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logOutRefusedByTheServerKeepsTheSession() throws Exception {
        String id = account(mail(), "4.6", "-74.08", true);
        ActividadBaseTabsAmen a = start(action("config"));
        // The account is deleted on the server behind the app's back, so the logout request fails.
        post("musers_deleteaccount", "mobile_user_id", id);
        a.findViewById(R.id.tvChangesesion).performClick();
        // The server's "Unknown user" comes back as a toast, and the local session is kept.
        toast("Unknown user");
        assertEquals(id, InstanciaDatosModelo.getMobileUser(a).getId());
    }

    @Test
    public void editProfileSavesDataPhotoAndLocation() throws Exception {
        String email = mail(), id = account(email, "4.6", "-74.08", true);
        ActividadBaseTabsAmen a = profile();
        assertEquals("Ana", text(a, R.id.etName_useredit));
        assertEquals(email, text(a, R.id.etEmail_useredit));
        ((EditText) a.findViewById(R.id.etName_useredit)).setText("Ana Mar\u00eda");
        ((EditText) a.findViewById(R.id.etPhone_useredit)).setText("3001234567");
        // Camera permission plus a resolvable ACTION_IMAGE_CAPTURE activity let the photo picker
        // start a capture for result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Capture";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        a.findViewById(R.id.btnPickphoto_useredit).performClick();
        // Item 0 of the picker dialog is the camera choice, as the captured intent's action
        // confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult shot = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // Returns an 8x8 bitmap in the "data" extra, the way a camera thumbnail result arrives.
        shadowOf(a).receiveResult(shot.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        // Saving needs a point picked on the map; the location button's label then reads
        // "located".
        pickOnMap(a, 4.65, -74.05);
        assertEquals(a.getString(R.string.located), text(a, R.id.btnLocation_useredit));
        // A donation made elsewhere meanwhile: the save's answer carries the subscription id.
        server.approvePayments(true);
        post("musers_digital_apostle", "mobile_user_id", id);
        server.approvePayments(false);
        assertEquals(0, InstanciaDatosModelo.getSubscriptionId(a));
        a.findViewById(R.id.btnSave_useredit).performClick();
        toast(a.getString(R.string.success_sendinfo));
        Map<String, String> u = row(id);
        assertEquals("Ana Mar\u00eda", u.get("nombre"));
        assertEquals("3001234567", u.get("telefono"));
        // Coordinates come back as strings as the server stores them: 4.65 is "4.65".
        assertEquals("4.65", u.get("latitud"));
        assertEquals("S", u.get("localizadoxusuario"));
        assertEquals("location", u.get("tipocoordenadas"));
        // The photo was uploaded and the row holds its URL under files/uploads/.
        assertTrue(u.get("foto").startsWith(server.baseUrl() + "files/uploads/"));
        MobileUser stored = InstanciaDatosModelo.getMobileUser(a);
        assertEquals("Ana Mar\u00eda", stored.getNombre());
        assertEquals(u.get("foto"), stored.getImagen());
        // The save's answer updated the local subscription id.
        assertTrue(InstanciaDatosModelo.getSubscriptionId(a) > 0);
        // Set back to zero so later tests start without a subscription.
        InstanciaDatosModelo.setSubscriptionId(a, 0);
        assertTrue(fragment(a) instanceof UsersEditFragment);
    }

    @Test
    public void editProfileNeedsNameAndEmailAndAFreeEmail() throws Exception {
        String other = mail();
        // This other account owns the email that the profile will try to take.
        account(other, null, null, false);
        String id = account(mail(), "4.6", "-74.08", true);
        ActividadBaseTabsAmen a = profile();
        ((EditText) a.findViewById(R.id.etName_useredit)).setText("");
        a.findViewById(R.id.btnSave_useredit).performClick();
        toast(a.getString(R.string.fill_form));
        ((EditText) a.findViewById(R.id.etName_useredit)).setText("Eva");
        ((EditText) a.findViewById(R.id.etEmail_useredit)).setText(other);
        a.findViewById(R.id.btnSave_useredit).performClick();
        toast(TAKEN);
        assertEquals("Ana", row(id).get("nombre"));
    }

    @Test
    public void updateLocationFromTheChatPromptReturnsToTheChat() throws Exception {
        String id = account(mail(), "4.6", "-74.08", true);
        // start(null) opens the default chat tab; with no conversations it shows info_not_found.
        ActividadBaseTabsAmen a = start(null);
        ok(dialog(a.getString(R.string.info_not_found)));
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.item_menu_add));
        // Asking from the chat tab prompts for a location update, and confirming opens the profile
        // editor.
        ok(dialog(a.getString(R.string.doyouwanttoupdate)));
        assertTrue(fragment(a) instanceof UsersEditFragment);
        a.findViewById(R.id.btnSave_useredit).performClick();
        // Saving before a map pick is refused with no_coordinates, although the account was
        // registered with coordinates.
        toast(a.getString(R.string.no_coordinates));
        pickOnMap(a, 4.7, -74.1);
        a.findViewById(R.id.btnSave_useredit).performClick();
        // When reached from this prompt, a successful save goes back to the chat list instead of
        // staying on the profile.
        waitUntil(() -> fragment(a) instanceof ConversationsListFragment);
        assertEquals("S", row(id).get("localizadoxusuario"));
        assertEquals("4.7", row(id).get("latitud"));
        // The local user is updated as well as the server row.
        assertEquals("S", InstanciaDatosModelo.getMobileUser(a).getLocalizadoxusuario());
    }

    @Test
    public void deleteAccountFromProfileThenLogInFails() throws Exception {
        String email = mail(), id = account(email, "4.6", "-74.08", true);
        ActividadBaseTabsAmen a = profile();
        a.findViewById(R.id.btnDelete_useredit).performClick();
        // Deletion only runs after the are_you_sure dialog is confirmed.
        ok(dialog(a.getString(R.string.are_you_sure)));
        toast(a.getString(R.string.info_deleted));
        // After deletion the app shows settings with no stored user, and the server row is gone.
        waitUntil(() -> fragment(a) instanceof ConfigFragment);
        assertNull(InstanciaDatosModelo.getMobileUser(a));
        assertNull(row(id));
        login(email, PWD);
        // The same email and password now fail with the server's login refusal.
        dialog(WRONG);
    }

    @Test
    public void startSendsPushIdAndCoordinatesOfAStoredUser() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A first launch with no user stored gives the app a location manager to receive the
        // simulated fix.
        ActividadBaseTabsAmen first = launch(null);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(4.71);
        fix.setLongitude(-74.07);
        fix.setTime(System.currentTimeMillis());
        shadowOf(first.getSystemService(LocationManager.class)).simulateLocation(fix);
        idle();
        try {
            // The app keeps the last fix in InstanciaDatosModelo, shared by the later launch.
            assertEquals(4.71, InstanciaDatosModelo.getLocation().getLatitude(), 0);
            // Registered with no coordinates, so any latitude on the server row must come from the
            // fix.
            String id = account(mail(), null, null, true);
            String inst = installation();
            ActividadBaseTabsAmen a = launch(null);
            // The start-up sync sends both the installation id and the fix; the server stores
            // latitude as "4.71".
            waitUntil(() -> inst.equals(row(id).get("tokenpush")) && "4.71".equals(row(id).get("latitud")));
            assertEquals("location", row(id).get("tipocoordenadas"));
            waitUntil(() -> inst.equals(InstanciaDatosModelo.getMobileUser(a).getPushUserId())
                    && "4.71".equals(InstanciaDatosModelo.getMobileUser(a).getLatitud()));
            assertTrue(fragment(a) instanceof ConversationsListFragment);
        } finally {
            // The fix is cleared even when an assertion fails, so it cannot leak into later tests.
            InstanciaDatosModelo.setLocation(null);
        }
    }

    // ------------------------------------------------------------------ helpers

    private static String mail() { return "u" + System.nanoTime() + "@mail.test"; }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * The "accion" extra picks the tab the activity opens with, such as "config" for settings.
     */
    private static Intent action(String accion) {
        return new Intent(RuntimeEnvironment.getApplication(), ActividadBaseTabsAmen.class).putExtra("accion", accion);
    }

    private static String installation() {
        // The Parse installation gets its objectId asynchronously, so the helper waits until it is
        // set.
        waitUntil(() -> ParseInstallation.getCurrentInstallation().getObjectId() != null);
        return ParseInstallation.getCurrentInstallation().getObjectId();
    }

    /** Starts the app for the stored user once the installation has its id, and lets the start's push-id sync land. */
    private static ActividadBaseTabsAmen start(Intent i) {
        String inst = installation();
        ActividadBaseTabsAmen a = launch(i);
        waitUntil(() -> inst.equals(InstanciaDatosModelo.getMobileUser(a).getPushUserId()));
        return a;
    }

    private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /** Registers "Ana" on the stand-in; when stored, the app holds it as after a login. Returns the id. */
    private static String account(String email, String lat, String lon, boolean stored) throws Exception {
        // Null lat or lon is dropped by post(), so such an account has no coordinates on the
        // server.
        post("musers_add", "mobileuser_profile_id", "1", "email", email, "password", PWD, "nombre", "Ana", "locale", "en",
                "latitud", lat, "longitud", lon, "login_with_facebook", "false");
        // Logs in through WebHelper to get the MobileUser the app itself builds; the data is an
        // Object[] whose first element is that user.
        MobileUser u = (MobileUser) ((Object[]) WebHelper.loginUsuario(email, PWD, "en").getData())[0];
        // setMobileUser needs a context, and a bare Robolectric Activity supplies one.
        if (stored) InstanciaDatosModelo.setMobileUser(u, Robolectric.buildActivity(Activity.class).get());
        return u.getId();
    }

    /**
     * Returns a copy taken under the lock, or null when the id has no row, for example after
     * deletion.
     */
    private static Map<String, String> row(String id) {
        synchronized (server) {
            Map<String, String> u = server.users.get(id);
            return u == null ? null : new HashMap<>(u);
        }
    }

    /**
     * Only the latest dialog is checked; String.valueOf turns a null message into "null" instead
     * of throwing.
     */
    private static AlertDialog dialog(String msg) {
        waitUntil(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && msg.equals(String.valueOf(shadowOf(d).getMessage()));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void ok(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the click posted, such as dismissing the dialog and starting the next step.
        idle();
    }

    private static void toast(String msg) {
        waitUntil(() -> msg.equals(ShadowToast.getTextOfLatestToast()));
        // Reset so that a later wait for the same text needs a new toast, not this one.
        ShadowToast.reset();
    }

    private static RegistroActivity registro() {
        RegistroActivity r = Robolectric.buildActivity(RegistroActivity.class).setup().get();
        // The spinner's three user types fill in after setup, and fill() selects by position, so
        // it waits for all three.
        waitUntil(() -> ((Spinner) r.findViewById(R.id.spinnerTipo)).getCount() == 3);
        return r;
    }

    private static void fill(RegistroActivity r, int type, String name, String email, String pwd, String pwd2) {
        ((Spinner) r.findViewById(R.id.spinnerTipo)).setSelection(type);
        ((EditText) r.findViewById(R.id.etName_registro)).setText(name);
        ((EditText) r.findViewById(R.id.etEmail_registro)).setText(email);
        ((EditText) r.findViewById(R.id.etPassword_registro)).setText(pwd);
        ((EditText) r.findViewById(R.id.etConfirmPassword_registro)).setText(pwd2);
        // The form is submitted with every field set, so each test case varies only the arguments.
        r.findViewById(R.id.btnAddUser).performClick();
    }

    private static LoginActivity login(String email, String pwd) {
        LoginActivity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A null email only opens the screen, for tests that drive it themselves.
        if (email != null) login(l, email, pwd);
        return l;
    }

    private static void login(LoginActivity l, String email, String pwd) {
        ((EditText) l.findViewById(R.id.etEmail_login)).setText(email);
        ((EditText) l.findViewById(R.id.etPwd_login)).setText(pwd);
        l.findViewById(R.id.btnLogin).performClick();
    }

    private static void forgot(LoginActivity l, String email) {
        l.findViewById(R.id.txtOlvidopwd).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(email);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Settings, then its profile row. */
    private static ActividadBaseTabsAmen profile() {
        ActividadBaseTabsAmen a = start(action("config"));
        a.findViewById(R.id.textView_profile_config).performClick();
        idle();
        // Tapping the profile row in settings replaces the fragment with the profile editor.
        assertTrue(fragment(a) instanceof UsersEditFragment);
        return a;
    }

    private static void pickOnMap(ActividadBaseTabsAmen a, double lat, double lon) {
        a.findViewById(R.id.btnLocation_useredit).performClick();
        idle();
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) a.getFragmentManager().findFragmentById(R.id.dialogMap)).getMapAsync(m -> map[0] = m);
        idle();
        // A simulated tap places the point, then btnLocateInMap confirms it and closes the dialog.
        map[0].clickMap(new LatLng(lat, lon));
        ((DialogMap) a.getFragmentManager().findFragmentByTag("fragment_name")).getView().findViewById(R.id.btnLocateInMap).performClick();
        idle();
    }
}
