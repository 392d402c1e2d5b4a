/*
 * Robolectric tests drive the church screens of ActividadBaseTabsAmen and IglesiaDetallesActivity
 * against the shared in-process server. Each test seeds church, schedule and user rows through
 * post. It then opens a screen and polls with waitUntil until maps, lists, toasts or dialogs
 * settle. Finally it checks both the views and the rows the server tables hold. Churches sit at
 * the fixed position lat/lon plus a latitude offset, so distances and coordinates in the
 * assertions follow from those offsets. Blocks synchronized on server hold its monitor, as the row
 * lookups and table edits here also do.
 */
package com.torronex.amenapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.*;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.*;
import com.torronex.amenapp.models.*;
import com.torronex.amenapp.ui.*;

import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.net.*;
import java.util.*;
import java.util.function.Predicate;

/** Church jobs: map, list and search, details, add, edit with schedules, favourite. */
public class ChurchTest extends AppTest {
    /**
     * Base position for the server and for every seeded church; with lat 41, an offset of 0.01
     * places a church at latitude 41.01 and longitude 10.
     */
    private final double lat = 41, lon = 10;

    /**
     * Calls tearDown first so leftovers from an earlier or failed test are reset, then moves the
     * server to lat/lon and empties the church and schedule tables under the server lock; users
     * and favourites are kept, which is why login makes unique emails.
     */
    @Before
    public void setUp() throws Exception {
        tearDown();
        server.setGeoPosition(lat, lon);
        InstanciaDatosModelo.setSubscriptionId(null, 0);
        synchronized (server) { server.churches.clear(); server.schedules.clear(); }
    }

    /**
     * Restores the server position 4.6097, -74.0817 and nulls the private static coordinates field
     * by reflection, so no test inherits a device position.
     */
    @After
    public void tearDown() throws Exception {
        server.setGeoPosition(4.6097, -74.0817);
        java.lang.reflect.Field gps = InstanciaDatosModelo.class.getDeclaredField("coordinates");
        gps.setAccessible(true);
        gps.set(null, null);
    }

    /**
     * Builds nombre/latitud/longitud pairs, for example "41.01" for dLat 0.01, then appends the
     * extra pairs and posts them to churches_add. It returns the id of the first stored row with
     * that name, so names within one test must be unique.
     */
    private String church(String name, double dLat, String... more) throws Exception {
        List<String> kv = new ArrayList<>(List.of("nombre", name, "latitud", "" + (lat + dLat), "longitud", "" + lon));
        kv.addAll(List.of(more));
        post("churches_add", kv.toArray(new String[0]));
        return row(server.churches, "nombre", name).get("id");
    }

    /**
     * Scans the rows in the map's iteration order and returns the first whose column k equals v,
     * or null when none does; calling equals on v also copes with rows that lack the column.
     */
    private static Map<String, String> row(Map<String, Map<String, String>> table, String k, String v) {
        synchronized (server) { return table.values().stream().filter(r -> v.equals(r.get(k))).findFirst().orElse(null); }
    }

    /** A parishioner, stored in the app as a login does. */
    private String login(boolean subscribed) throws Exception {
        // nanoTime keeps each email unique, because the users table is never cleared between
        // tests.
        String email = System.nanoTime() + "@amen.test";
        post("musers_add", "mobileuser_profile_id", "1", "email", email, "password", "secret", "nombre", "Ana");
        String id = row(server.users, "email", email).get("id");
        // Payment approval is switched on only around the musers_digital_apostle call, so later
        // requests in the test are not approved.
        server.approvePayments(subscribed);
        post("musers_digital_apostle", "mobile_user_id", id);
        server.approvePayments(false);
        // Stores a user with status "A" and an empty FavoriteList in InstanciaDatosModelo, using a
        // throwaway Activity as the context argument.
        MobileUser u = new MobileUser();
        u.setId(id); u.setStatus("A");
        Activity any = Robolectric.buildActivity(Activity.class).get();
        InstanciaDatosModelo.setMobileUser(u, any);
        InstanciaDatosModelo.setFavorites(new FavoriteList(), any);
        return id;
    }

    private static ActividadBaseTabsAmen start() {
        // The accion extra asks the tab activity to open on the church map.
        return launch(new Intent(RuntimeEnvironment.getApplication(), ActividadBaseTabsAmen.class).putExtra("accion", "churchs_mapa"));
    }

    /**
     * Polls until the MapFragment with this id exists and its map satisfies p. Each pass requests
     * the map again, because the fragment may not be attached yet. The one-element array lets the
     * async callback hand the map out of the lambda.
     */
    private static GoogleMap map(Activity a, int id, Predicate<GoogleMap> p) {
        GoogleMap[] g = new GoogleMap[1];
        waitUntil(() -> {
            MapFragment f = (MapFragment) a.getFragmentManager().findFragmentById(id);
            if (f != null) f.getMapAsync(x -> g[0] = x);
            return g[0] != null && p.test(g[0]);
        });
        return g[0];
    }

    /**
     * Titles in getMarkers order; the position marker, titled imhere, comes first in the
     * assertions below.
     */
    private static List<String> titles(GoogleMap m) { return m.getMarkers().stream().map(Marker::getTitle).toList(); }

    /**
     * Dispatches the item as an options-menu selection, then idles the main looper so that work
     * posted by the handler runs before the caller asserts.
     */
    private static void menu(Activity a, MenuItem item) {
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Wraps a bare id; the favourite test keeps its own RoboMenuItem instead, so it can read the
     * icon the handler sets.
     */
    private static void menu(Activity a, int id) { menu(a, new RoboMenuItem(id)); }

    /**
     * Waits for the current fragment to be of the given type and to have a view, then returns that
     * view.
     */
    private static View shows(ActividadBaseTabsAmen a, Class<?> type) {
        waitUntil(() -> type.isInstance(fragment(a)) && fragment(a).getView() != null);
        return fragment(a).getView();
    }

    private static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

    private static void type(View root, int id, String s) { ((EditText) root.findViewById(id)).setText(s); }

    private static String str(int id) { return RuntimeEnvironment.getApplication().getString(id); }

    /**
     * Text of the most recent toast, or null before any toast has been shown.
     */
    private static String toast() { return ShadowToast.getTextOfLatestToast(); }

    /**
     * Icons are compared by the resource id their drawable was created from.
     */
    private static int res(Drawable d) { return shadowOf(d).getCreatedFromResId(); }

    /**
     * Expects a dialog to exist already; the caller at the first dialog check tests for null
     * before calling this.
     */
    private static String dialogText() { return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString(); }

    /**
     * Clicks the positive button of the newest dialog and idles the looper so that its handler
     * runs.
     */
    private static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for the named marker, clicks its info window by title index, then waits until the
     * details screen shows that name, because the details load after the fragment appears.
     */
    private static View details(ActividadBaseTabsAmen a, String name) {
        GoogleMap m = map(a, R.id.churchesMap, g -> titles(g).contains(name));
        m.clickInfoWindow(m.getMarkers().get(titles(m).indexOf(name)));
        View v = shows(a, ChurchDetailsFragment.class);
        waitUntil(() -> name.equals(text(v, R.id.lblNombre_iglesiadetalles)));
        return v;
    }

    @Test
    public void mapShowsChurchesNearBestPosition() throws Exception {
        // Far Away sits a full degree north, and the first assertion expects it to be absent from
        // the map.
        church("San Pedro", 0.01);
        church("San Pablo", -0.02);
        church("Far Away", 1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        var c = Robolectric.buildActivity(ActividadBaseTabsAmen.class).setup();
        var a = c.get();
        // Three markers: the position marker plus the two nearby churches.
        GoogleMap m = map(a, R.id.churchesMap, g -> g.getMarkers().size() == 3);
        assertEquals(List.of(str(R.string.imhere), "San Pedro", "San Pablo"), titles(m));
        // Seeded after the first load; it appears only once the map reloads around the new fix.
        church("Gps", 0.51);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat + 0.5); fix.setLongitude(lon); fix.setTime(1);
        shadowOf(a.getSystemService(LocationManager.class)).simulateLocation(fix);
        // After the fix, only the church near latitude 41.5 remains, so the map has been refetched
        // around the device position.
        waitUntil(() -> titles(m).equals(List.of(str(R.string.imhere), "Gps")));
        assertEquals(lat + 0.5, m.getMarkers().get(0).getPosition().latitude, 0);
        details(a, "Gps");
        // Destroying the activity must leave no location listeners registered.
        c.destroy();
        assertEquals(List.of(), shadowOf(a.getSystemService(LocationManager.class)).getLocationUpdateListeners());
    }

    @Test
    public void emptyMapSaysSoAndMenusOpenListAndForm() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        var a = start();
        String err = str(R.string.err_no_churchs);
        // With empty tables, the map reports err_no_churchs in a dialog and shows only the
        // position marker.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && dialogText().equals(err));
        assertEquals(List.of(str(R.string.imhere)), titles(map(a, R.id.churchesMap, g -> true)));
        // Keeps the first map fragment so that, after the menu round trip, its shownByGps can be
        // checked separately from the new instance.
        var left = fragment(a);
        menu(a, R.id.item_menu_search);
        shows(a, ChurchsListFragment.class);
        waitUntil(() -> str(R.string.info_not_found).equals(toast()));
        menu(a, R.id.item_menu_gotomap);
        shows(a, ChurchsMapFragment.class);
        waitUntil(() -> dialogText().equals(err));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat + 0.5); fix.setLongitude(lon); fix.setTime(1);
        shadowOf(a.getSystemService(LocationManager.class)).simulateLocation(fix);
        // Only the fragment on screen reacts to the fix; the one that was left stays false.
        waitUntil(() -> (boolean) ReflectionHelpers.getField(fragment(a), "shownByGps"));
        assertFalse(ReflectionHelpers.getField(left, "shownByGps"));
        menu(a, R.id.item_menu_addchurch);
        View f = shows(a, ChurchAddFragment.class);
        // with no device or API position the form's map still takes a tapped pin
        ReflectionHelpers.setStaticField(InstanciaDatosModelo.class, "coordinates", null);
        ReflectionHelpers.setStaticField(InstanciaDatosModelo.class, "apiCoordinates", null);
        // The form's dialog map opens with no markers; tapping at lat+0.004 and pressing
        // btnLocateInMap still sets the button text to located.
        f.findViewById(R.id.btnIndicateMap_addiglesia).performClick();
        map(a, R.id.dialogMap, g -> g.getMarkers().isEmpty()).clickMap(new LatLng(lat + 0.004, lon));
        ((android.app.DialogFragment) a.getFragmentManager().findFragmentByTag("fragment_name")).getDialog()
                .findViewById(R.id.btnLocateInMap).performClick();
        assertEquals(str(R.string.located), text(f, R.id.btnIndicateMap_addiglesia));
    }

    /**
     * Idles first so that pending adapter updates land, then excludes footer views so that only
     * church rows count.
     */
    private static int rows(ListView list) {
        shadowOf(Looper.getMainLooper()).idle();
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    @Test
    public void listPagesFiltersAndOpensDetails() throws Exception {
        // Capilla i lies 0.001·i degrees north, so the list is ordered Capilla 1, 2 … 20 by
        // distance.
        for (int i = 1; i <= 20; i++) church("Capilla " + i, 0.001 * i);
        // Santa Ana is the 21st church, which makes 22 markers with the position marker; its
        // Sunday text is what the vigilia search must match.
        post("schedules_add", "church_id", church("Santa Ana", 0.05), "schedule_type_id", "1", "lunes", "7am", "domingo", "Vigilia 9pm");
        var a = start();
        map(a, R.id.churchesMap, g -> g.getMarkers().size() == 22);
        menu(a, R.id.item_menu_search);
        View v = shows(a, ChurchsListFragment.class);
        ListView list = v.findViewById(R.id.listIglesias);
        // The first page holds 20 rows, so Santa Ana, the farthest church, is not loaded yet.
        waitUntil(() -> rows(list) == 20);
        View r = list.getChildAt(0);
        // One thousandth of a degree of latitude is about 111 m, which is shown rounded as 0.11km.
        assertEquals("Capilla 1 0.11km", text(r, R.id.lblNombreIglesia_iglesiaitem) + " " + text(r, R.id.lblDistanciaIglesia_iglesiaitem));
        // Selecting the last row triggers the next page, which adds Santa Ana for 21 rows.
        list.setSelection(19);
        waitUntil(() -> rows(list) == 21);
        SearchView search = v.findViewById(R.id.etSearchList);
        // A lower-case query finds "Vigilia 9pm" in the schedule text, so matching covers
        // schedules and ignores case.
        search.setQuery("vigilia", true);
        waitUntil(() -> rows(list) == 1);
        View s = list.getChildAt(0);
        assertEquals("Santa Ana", text(s, R.id.lblNombreIglesia_iglesiaitem));
        assertTrue(s.findViewById(R.id.lblHorarioIglesia_iglesiaitem).isShown());
        // The list item shows only the days that have values, each line ending in a newline.
        assertEquals(str(R.string.monday) + ": 7am\n" + str(R.string.sunday) + ": Vigilia 9pm\n", text(s, R.id.lblHorarioIglesia_iglesiaitem));
        search.setQuery("nowhere", true);
        // The churchs_notfound toast is read without waiting, so it is already present once
        // setQuery returns.
        assertEquals(str(R.string.churchs_notfound), toast());
        search.setQuery("CAPILLA 1", true);
        // "CAPILLA 1" matches Capilla 1 and 10–19; the 11 rows are in distance order 1, 10, 11 …,
        // so position 2 is Capilla 11.
        waitUntil(() -> rows(list) == 11);
        list.performItemClick(list.getChildAt(2), 2, 2);
        View d = shows(a, ChurchDetailsFragment.class);
        waitUntil(() -> "Capilla 11".equals(text(d, R.id.lblNombre_iglesiadetalles)));
    }

    @Test
    public void detailsShowChurchCallShareMapAndGuestGates() throws Exception {
        String id = church("Catedral", 0.01, "direccion", "Plaza", "telefonos", "5551234", "email", "a@b.org",
                "direccion_web", "c.org", "comunidad", "SJ", "observaciones", "Abierta");
        // Schedule types 1, 2 and 3 feed the masses, confessions and Santisimo blocks, with values
        // such as "2L" for type 2 on Monday.
        for (String t : new String[]{"1", "2", "3"})
            post("schedules_add", "church_id", id, "schedule_type_id", t, "lunes", t + "L", "domingo", t + "D", "festivos", t + "F");
        // Opening the details activity directly with extraData runs the screen without calling
        // login.
        var a = Robolectric.buildActivity(IglesiaDetallesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), IglesiaDetallesActivity.class).putExtra("extraData", id)).setup().get();
        View v = a.findViewById(R.id.content_frame_actividadbase);
        waitUntil(() -> "Catedral".equals(text(v, R.id.lblNombre_iglesiadetalles)));
        assertEquals(List.of("Plaza", "5551234", "a@b.org", "c.org", "SJ", "Abierta"),
                List.of(text(v, R.id.lblDireccion_iglesiadetalles), text(v, R.id.lblTelefono_iglesiadetalles), text(v, R.id.lblEmail_iglesiadetalles),
                        text(v, R.id.lblSitioweb_iglesiadetalles), text(v, R.id.lblComunidad_iglesiadetalles), text(v, R.id.tvInfoextra_iglesiadetalles)));
        // %1$s takes the type number; type 2 renders "2L", "2D" and "2F" lines, and the last line
        // has no trailing newline.
        String days = str(R.string.monday) + ": %1$sL\n" + str(R.string.sunday) + ": %1$sD\n" + str(R.string.hollydays) + ": %1$sF";
        assertEquals(String.format(days, 1), text(v, R.id.tvMisas_iglesiadetalles));
        assertEquals(String.format(days, 2), text(v, R.id.tvConfesiones_iglesiadetalles));
        assertEquals(String.format(days, 3), text(v, R.id.tvSantisimo_iglesiadetalles));
        // The guest gates: the Google Maps button is gone, and both favourite and edit answer with
        // the mustbe_loged dialog, whose confirm button starts LoginActivity.
        assertEquals(View.GONE, v.findViewById(R.id.btn_gmaps).getVisibility());
        menu(a, R.id.item_menu_add_favorite);
        assertEquals(str(R.string.mustbe_loged), dialogText());
        v.findViewById(R.id.btnGoToEditChurch).performClick();
        assertEquals(str(R.string.mustbe_loged), dialogText());
        yes();
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Tapping the phone label starts an intent carrying a tel: URI.
        v.findViewById(R.id.lblTelefono_iglesiadetalles).performClick();
        assertEquals("tel:5551234", shadowOf(a).getNextStartedActivity().getDataString());
        menu(a, R.id.item_menu_share);
        // Share starts a chooser; the text travels in the EXTRA_TEXT of the wrapped EXTRA_INTENT.
        assertEquals("Church: Catedral\nAddress: Plaza\n\n", ((Intent) shadowOf(a).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        menu(a, R.id.item_menu_gotomap);
        // The map dialog holds a single marker at the church's stored coordinates.
        Marker k = map(a, R.id.dialogMap, g -> g.getMarkers().size() == 1).getMarkers().get(0);
        assertEquals(List.of(lat + 0.01, lon), List.of(k.getPosition().latitude, k.getPosition().longitude));
    }

    @Test
    public void subscriberAddsChurchWithPhotoAndOpensItInMaps() throws Exception {
        // A neighbour church, so the map is ready at two markers.
        church("Vecina", 0.02);
        String uid = login(true);
        var a = start();
        map(a, R.id.churchesMap, g -> g.getMarkers().size() == 2);
        menu(a, R.id.item_menu_addchurch);
        View v = shows(a, ChurchAddFragment.class);
        type(v, R.id.etName_addiglesia, "Nueva");
        type(v, R.id.etLunesMisas_addiglesia, "8am");
        // The repeat checkbox copies the Monday mass time to the other weekdays; Saturday is
        // checked as a sample.
        v.findViewById(R.id.chkRepetirHorarioMisas_addiglesia).performClick();
        assertEquals("8am", text(v, R.id.etSabadoMisas_addiglesia));
        type(v, R.id.etDomingoMisas_addiglesia, "10am");
        type(v, R.id.etFestivosMisas_addiglesia, "9am");
        type(v, R.id.etLunesConfesiones_addiglesia, "5pm");
        v.findViewById(R.id.btnIndicateMap_addiglesia).performClick();
        map(a, R.id.dialogMap, g -> g.getMarkers().size() == 1).clickMap(new LatLng(lat + 0.003, lon));
        ((android.app.DialogFragment) a.getFragmentManager().findFragmentByTag("fragment_name")).getDialog()
                .findViewById(R.id.btnLocateInMap).performClick();
        assertEquals(str(R.string.located), text(v, R.id.btnIndicateMap_addiglesia));
        // Camera permission plus a resolvable capture activity let the photo picker launch the
        // camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                ShadowResolveInfo.newResolveInfo("Camera", "camera", "camera.Shoot"));
        v.findViewById(R.id.btnPickphoto_addChurch).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent shot = shadowOf(a).getNextStartedActivityForResult().intent;
        // Returns an 8×8 bitmap in the "data" extra, the thumbnail shape of a camera result.
        shadowOf(a).receiveResult(shot, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        // Adding asks are_you_sure first; confirming saves, then shows success_addchurch, and
        // confirming that returns to the map.
        v.findViewById(R.id.btnAddChurch).performClick();
        assertEquals(str(R.string.are_you_sure), dialogText());
        yes();
        waitUntil(() -> str(R.string.success_addchurch).equals(dialogText()));
        yes();
        shows(a, ChurchsMapFragment.class);
        map(a, R.id.churchesMap, g -> titles(g).contains("Nueva"));
        var c = row(server.churches, "nombre", "Nueva");
        // The stored latitude is the tapped pin, and the row belongs to the logged-in user.
        assertEquals(List.of("" + (lat + 0.003), uid), List.of(c.get("latitud"), c.get("mobile_user_id")));
        // The last path segment of the imagen URL must name a file the server received.
        assertTrue(server.files.containsKey(c.get("imagen").substring(c.get("imagen").lastIndexOf('/') + 1)));
        var sch = row(server.schedules, "church_id", c.get("id"));
        // Saturday carries the copied "8am"; Sunday and holidays keep their own values.
        assertEquals(List.of("1", "8am", "8am", "10am", "9am"), List.of(sch.get("schedule_type_id"), sch.get("lunes"), sch.get("sabado"), sch.get("domingo"), sch.get("festivos")));
        synchronized (server) { assertEquals(1, server.schedules.size()); }
        v = details(a, "Nueva");
        // A subscriber gets the unlocked Waze icon.
        assertEquals(R.mipmap.ic_waze, res(((ImageView) v.findViewById(R.id.btn_waze)).getDrawable()));
        // Clearing the queue makes the next two reads return the navigation intents and not
        // earlier starts.
        shadowOf(a).clearNextStartedActivities();
        v.findViewById(R.id.btn_gmaps).performClick();
        // Both navigation links use the stored latitude, for example "41.003,10.0".
        String at = c.get("latitud") + "," + lon;
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=" + at, shadowOf(a).getNextStartedActivity().getDataString());
        v.findViewById(R.id.btn_waze).performClick();
        assertEquals("https://waze.com/ul?ll=" + at + "&navigate=yes", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void favouriteTogglesIconToastAndStores() throws Exception {
        String id = church("Santa Rita", 0.01);
        // The toggle works for a non-subscriber too.
        String uid = login(false);
        var a = start();
        details(a, "Santa Rita");
        RoboMenuItem fav = new RoboMenuItem(R.id.item_menu_add_favorite);
        menu(a, fav);
        waitUntil(() -> str(R.string.fav_added).equals(toast()));
        assertEquals(R.mipmap.icon_isfav, res(fav.getIcon()));
        // Church favourites use type "3", both in local storage and in the server row.
        assertTrue(InstanciaDatosModelo.isFavorite(id, "3", a));
        var f = row(server.favorites, "favorite_id", id);
        assertEquals(List.of(uid, "3", "Santa Rita"), List.of(f.get("mobile_user_id"), f.get("type_id"), f.get("titulo")));
        menu(a, fav);
        waitUntil(() -> str(R.string.fav_deleted).equals(toast()));
        assertEquals(R.mipmap.icon_addfav, res(fav.getIcon()));
        assertFalse(InstanciaDatosModelo.isFavorite(id, "3", a));
        assertNull(row(server.favorites, "favorite_id", id));
        // With the user removed, the toggle fails with the server's "Unknown user" toast and the
        // icon stays on icon_addfav.
        synchronized (server) { server.users.remove(uid); }
        menu(a, fav);
        waitUntil(() -> "Unknown user".equals(toast()));
        assertEquals(R.mipmap.icon_addfav, res(fav.getIcon()));
    }

    @Test
    public void editValidatesSavesAndReportsServerError() throws Exception {
        String id = church("San José", 0.01, "telefonos", "123");
        post("schedules_add", "church_id", id, "schedule_type_id", "1", "lunes", "7am");
        login(false);
        var a = start();
        details(a, "San José").findViewById(R.id.btnGoToEditChurch).performClick();
        View v = shows(a, ChurchEditFragment.class);
        // The edit form opens prefilled from the church and its schedule, with the location
        // already marked as located.
        assertEquals(List.of("San José", "123", "7am", str(R.string.located)), List.of(text(v, R.id.etName_editchurch),
                text(v, R.id.etPhone_editchurch), text(v, R.id.etLunesMisas_editchurch), text(v, R.id.btnIndicateMap_editchurch)));
        // An empty name is rejected with a toast before any confirmation dialog.
        type(v, R.id.etName_editchurch, "");
        v.findViewById(R.id.btnEditChurch).performClick();
        assertEquals(str(R.string.type_name_coords), toast());
        type(v, R.id.etName_editchurch, "San José II");
        type(v, R.id.etLunesConfesiones_editchurch, "6pm");
        // Repeating the Monday confession time copies "6pm" to the other days, checked below on
        // Saturday and Friday.
        v.findViewById(R.id.chkRepetirHorarioConfesiones_editchurch).performClick();
        v.findViewById(R.id.btnEditChurch).performClick();
        yes();
        waitUntil(() -> str(R.string.success_editchurch).equals(dialogText()));
        yes();
        View d = shows(a, ChurchDetailsFragment.class);
        waitUntil(() -> "San José II".equals(text(d, R.id.lblNombre_iglesiadetalles)));
        assertTrue(text(d, R.id.tvConfesiones_iglesiadetalles).contains(str(R.string.saturday) + ": 6pm"));
        assertEquals("San José II", row(server.churches, "id", id).get("nombre"));
        // Saving the confession schedule creates a type 2 row for this church.
        var conf = row(server.schedules, "schedule_type_id", "2");
        assertEquals(List.of(id, "6pm", "6pm"), List.of(conf.get("church_id"), conf.get("lunes"), conf.get("viernes")));
        d.findViewById(R.id.btnGoToEditChurch).performClick();
        View e = shows(a, ChurchEditFragment.class);
        type(e, R.id.etName_editchurch, "San José III");
        e.findViewById(R.id.btnEditChurch).performClick();
        // The confirm click runs while the server monitor is held.
        synchronized (server) { yes(); }
        // the church is saved, then gone before its schedules are
        while (!"San José III".equals(row(server.churches, "id", id).get("nombre"))) Thread.sleep(10);
        // Deleting the church after its own save makes the schedule step fail, which must show
        // error_editchurch.
        synchronized (server) { server.churches.remove(id); }
        waitUntil(() -> str(R.string.error_editchurch).equals(dialogText()));
        // With the church deleted before saving, the dialog shows the server's "Church not found"
        // message.
        d.findViewById(R.id.btnGoToEditChurch).performClick();
        synchronized (server) { server.churches.remove(id); }
        shows(a, ChurchEditFragment.class).findViewById(R.id.btnEditChurch).performClick();
        yes();
        waitUntil(() -> "Church not found".equals(dialogText()));
    }

    @Test
    public void screensOutliveRecreationAndLeftRequests() throws Exception {
        // One church plus the position marker gives the two markers awaited after each recreate.
        post("schedules_add", "church_id", church("Santa Clara", 0.01), "schedule_type_id", "1", "lunes", "7am");
        var c = Robolectric.buildActivity(ActividadBaseTabsAmen.class, new Intent(RuntimeEnvironment.getApplication(),
                ActividadBaseTabsAmen.class)).setup();
        var a = c.get();
        GoogleMap m = map(a, R.id.churchesMap, g -> g.getMarkers().size() == 2);
        menu(a, R.id.item_menu_search);
        ListView list = shows(a, ChurchsListFragment.class).findViewById(R.id.listIglesias);
        waitUntil(() -> rows(list) == 1);
        // After recreation the map rebuilds with both markers.
        c.recreate();
        m = map(c.get(), R.id.churchesMap, g -> g.getMarkers().size() == 2);
        // Details open and the activity is recreated while the server monitor is held; the rebuilt
        // activity shows the map again.
        synchronized (server) {
            m.clickInfoWindow(m.getMarkers().get(1));
            shows(c.get(), ChurchDetailsFragment.class);
            c.recreate();
        }
        map(c.get(), R.id.churchesMap, g -> g.getMarkers().size() == 2);
        // a failing map fetch that lands after its screen was left shows nothing there
        synchronized (server) { server.churches.clear(); }
        // Remembered so that the final assertSame proves no new error dialog appeared.
        var err = ShadowAlertDialog.getLatestAlertDialog();
        androidx.fragment.app.Fragment left;
        // Under the lock the test visits the add form, returns to a map fragment, marks its
        // txtCriterioIglesia as "held" and leaves it again before that fragment's fetch can be
        // served.
        synchronized (server) {
            menu(c.get(), R.id.item_menu_addchurch);
            shows(c.get(), ChurchAddFragment.class);
            menu(c.get(), android.R.id.home);
            shows(c.get(), ChurchsMapFragment.class);
            left = fragment(c.get());
            ReflectionHelpers.setField(left, "txtCriterioIglesia", "held");
            menu(c.get(), R.id.item_menu_addchurch);
            shows(c.get(), ChurchAddFragment.class);
        }
        // The left fragment resets txtCriterioIglesia to "" once its fetch ends; the sleep and
        // idle then flush any dialog it might post.
        waitUntil(() -> "".equals(ReflectionHelpers.getField(left, "txtCriterioIglesia")));
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(err, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void nonSubscriberGoesToDonationAndAddValidates() throws Exception {
        church("San Roque", 0.01);
        login(false);
        var a = start();
        map(a, R.id.churchesMap, g -> g.getMarkers().size() == 2);
        menu(a, R.id.item_menu_addchurch);
        View v = shows(a, ChurchAddFragment.class);
        // A name without a map location is rejected with type_name_coords.
        type(v, R.id.etName_addiglesia, "X");
        v.findViewById(R.id.btnAddChurch).performClick();
        assertEquals(str(R.string.type_name_coords), toast());
        // For a non-subscriber, picking a photo leads to DonateFragment; going back restores the
        // form.
        v.findViewById(R.id.btnPickphoto_addChurch).performClick();
        shows(a, DonateFragment.class);
        menu(a, android.R.id.home);
        shows(a, ChurchAddFragment.class);
        menu(a, android.R.id.home);
        v = details(a, "San Roque");
        // The locked Waze icon shows, and Google Maps also leads to donation.
        assertEquals(R.mipmap.ic_waze_locked, res(((ImageView) v.findViewById(R.id.btn_waze)).getDrawable()));
        v.findViewById(R.id.btn_gmaps).performClick();
        shows(a, DonateFragment.class);
        // Only San Roque is stored, so nothing was added along the way.
        synchronized (server) { assertEquals(1, server.churches.size()); }
    }
}
