package com.torronex.amenapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.core.splashscreen.SplashScreen;
import androidx.fragment.app.FragmentManager;

import com.torronex.amenapp.custom.CustomActivity;
import com.torronex.amenapp.custom.CustomFragment;
import com.torronex.amenapp.custom.FloatingActionButton;
import com.torronex.amenapp.custom.GpsTracking;
import com.torronex.amenapp.custom.MyObservable;
import com.torronex.amenapp.custom.MyObserver;
import com.torronex.amenapp.di.components.AppComponent;
import com.torronex.amenapp.di.components.DaggerAppComponent;
import com.torronex.amenapp.di.modules.ViewModelModule;
import com.torronex.amenapp.models.DigitalApostleTrack;
import com.torronex.amenapp.models.InstanciaDatosModelo;
import com.torronex.amenapp.models.MobileUser;
import com.torronex.amenapp.models.Response;
import com.torronex.amenapp.ui.ChurchAddFragment;
import com.torronex.amenapp.ui.ChurchDetailsFragment;
import com.torronex.amenapp.ui.ChurchEditFragment;
import com.torronex.amenapp.ui.ChurchsListFragment;
import com.torronex.amenapp.ui.ChurchsMapFragment;
import com.torronex.amenapp.ui.ConfigFragment;
import com.torronex.amenapp.ui.ConversationMessageFormFragment;
import com.torronex.amenapp.ui.ConversationMessagesFragment;
import com.torronex.amenapp.ui.ConversationsListFragment;
import com.torronex.amenapp.ui.DailyMessageDetailsFragment;
import com.torronex.amenapp.ui.DailyMessageFormFragment;
import com.torronex.amenapp.ui.DailyMessageListFragmentNew;
import com.torronex.amenapp.ui.DonateFragment;
import com.torronex.amenapp.ui.FavoritesListFragment;
import com.torronex.amenapp.ui.MoreOptionsFragment;
import com.torronex.amenapp.ui.PrayerDetailsFragment;
import com.torronex.amenapp.ui.PrayerFormFragmentV2;
import com.torronex.amenapp.ui.PrayersListFragment;
import com.torronex.amenapp.ui.PrayersTypeListFragment;
import com.torronex.amenapp.ui.ReadingDetailsFragmentV2;
import com.torronex.amenapp.ui.ReadingFormFragment;
import com.torronex.amenapp.ui.ReadingListFragment;
import com.torronex.amenapp.ui.UsersEditFragment;
import com.torronex.amenapp.utils.Commons;
import com.torronex.amenapp.utils.StringUtilsKt;
import com.torronex.amenapp.utils.Utils;
import com.torronex.amenapp.viewmodels.ProfileViewModel;
import com.torronex.amenapp.viewmodels.ReadingsViewModel;
import com.torronex.amenapp.web.WebHelper;
import com.parse.ParseInstallation;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Clase para gestionar el comportamiento de la aplicación.<br/>
 * Cada pantalla generada y cargada en la aplicación es un Fragment.
 * Esta clase actua como un contenedor en el que se cargan dichos fragments según lo que el user
 * hace en la APP. Gracias a esta clase se simula el comportamiento de una APP con varias activities
 * sin necesidad de crear "n" Activities.
 */
public class ActividadBaseTabsAmen extends CustomActivity implements MyObservable {

    public static final int PERMISSION_LOCATION_REQUEST_CODE = 1100;
    public static final int PERMISSION_READ_WRITE_REQUEST_CODE = 1101;
    public static final int PERMISSION_CAMERA_REQUEST_CODE = 1102;
    public static final int PERMISSION_GALLERY_REQUEST_CODE = 1103;
    public static final int PERMISSION_CALL_PHONE_CODE = 1104;
    public static final int PERMISSION_RECORD_AUDIO_CODE = 1105;
    // Constantes para el INTENT de las acciones
    public static final String PARAM_ACTION = "accion";
    public static final String PARAM_BACKVIEW = "p_ret";
    // Constantes para las acciones
    public static final String ACTION_SANTO = "saint";
    public static final String ACTION_EVANGELIO = "evangelio";
    public static final String ACTION_PERFIL = "user_perfil";
    public static final String ACTION_OPEN_DONATE = "user_donate";
    public static final String ACTION_IGLESIAS_LISTADO = "churchs_list";
    public static final String ACTION_IGLESIAS_MAPA = "churchs_mapa";
    public static final String ACTION_ADD_IGLESIA = "church_add";
    public static final String ACTION_EDIT_IGLESIA = "church_edit";
    public static final String ACTION_DETALLES_IGLESIA = "church_details";
    public static final String ACTION_FAVORITOS = "favorites";
    public static final String ACTION_MENSAJES_DEL_DIA = "dailymsg";
    public static final String ACTION_MENSAJEDELDIA_DETAILS = "dailymsg_details";
    public static final String ACTION_MENSAJEDELDIA_FORM = "dailymsg_add";
    public static final String ACTION_CONVERSACION = "conv_list";
    public static final String ACTION_ORACIONES = "prayers";
    public static final String ACTION_ORACIONES_ADD = "prayers_add";
    public static final String ACTION_ORACIONES_DETAILS = "prayers_view";
    public static final String ACTION_TIPO_ORACIONES = "prayertypes";
    public static final String ACTION_LECTURAS = "readings";
    public static final String ACTION_LECTURAS_ADD_OR_EDIT = "readings_edit";
    public static final String ACTION_CHAT = "chat_list";
    public static final String ACTION_CHAT_EDIT = "chat_edit";
    public static final String ACTION_MORE = "more";
    public static final String ACTION_CONFIG = "config";
    // Observadores de cambios de localización
    private static List<MyObserver> myObservers;


    AppComponent appComponent; // daggerComponent
    @Inject
    ReadingsViewModel readingsViewModel;
    @Inject
    ProfileViewModel profileViewModel;
    private String accion = "";

    private CustomFragment currentFragment = null;
    private FloatingActionButton fabButton = null;


    /**
     * Sobreescribimos el método onCreate(), en el cual se inicializan las dependencias, se carga la
     * pantalla inicial, se verifican los permisos y se validan los datos del usuario.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The splash screen has to be installed before super.onCreate, as the AndroidX
        // SplashScreen library requires, or the splash theme is not swapped out correctly.
        SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actividadbase);

        // Injection runs here so that readingsViewModel and profileViewModel are set before any
        // launchFragment call passes them to ConfigFragment, UsersEditFragment,
        // ReadingListFragment or ReadingDetailsFragmentV2.
        initializeDaggerComponent();
        // The first screen is not loaded here. It is loaded later, from a background thread that
        // first waits for the coordinates call, so onCreate returns with an empty container.
        initializeLegacyInfoFromSplash();

        // identificar localización del GPS
        new GpsTracking(this);

        // Validación de permisos
        Utils.validateCameraPermissions(this);
        Utils.validateReadWritePermissions(this);
        Utils.validateCallPhonePermissions(this);

        // Instanciar lista de observadores
        myObservers = new ArrayList<>();
        // Tener el locale bien
        syncLocale();

        // The back stack listener is registered in onCreate, so the title is already set for the
        // first transaction committed by the posted launch.
        setupContainer();

        //Verificamos instalación en Parse
        validarParse();

        //Verificar coordenadas del usuario
        validateCoordinatesUser();

    }

    private void initializeLegacyInfoFromSplash() {
        // The network call runs off the main thread. Its result and the choice of the first screen
        // are then applied back on the UI thread, because fragments and views can only be touched
        // there.
        new Thread(() -> {
            Response response = WebHelper.apiGps();
            runOnUiThread(() -> {
                // An activity destroyed meanwhile (recreated or closed) shows no first screen.
                if (isDestroyed()) return;
                if (response != null) {
                    // The data is read as a String array. Index 0 is passed as the latitude and
                    // index 1 as the longitude, so an array with fewer than two entries would fail
                    // here.
                    String[] coordinates = (String[]) response.getData();
                    if (coordinates != null) {
                        InstanciaDatosModelo.setApiCoordinates(coordinates[0], coordinates[1]);
                    }
                }

                MobileUser mobileUser = InstanciaDatosModelo.getMobileUser(this);
                // With no stored user, no id, no status, or status "I", the app always opens the
                // church map. The intent action is ignored in that case.
                if (mobileUser == null
                        || mobileUser.getId() == null
                        || mobileUser.getStatus() == null
                        || "I".equals(mobileUser.getStatus())) {
                    accion = ACTION_IGLESIAS_MAPA;
                } else {
                    // A known active user defaults to the conversations list. A non-empty
                    // PARAM_ACTION extra in the launching intent replaces that default.
                    accion = ACTION_CHAT;
                    // Verificar el parámetro de acción recibido en el intent
                    String accParam = getIntent().getStringExtra(PARAM_ACTION);
                    if (accParam != null && !accParam.equals("")) {
                        accion = accParam;
                    }
                }

                // launchFragment also stores the action in accion, so goBackHandler works from the
                // first screen onward.
                launchFragment(accion);
            });
        }).start();
    }

    private void initializeDaggerComponent() {
        appComponent = DaggerAppComponent.builder()
                .viewModelModule(new ViewModelModule())
                .build();
        appComponent.inject(this);
    }

    /**
     * Método para sincronizar el locale
     */
    public static void syncLocale() {
        // Tener el locale bien
        if (InstanciaDatosModelo.getMobileUser(THIS) != null) {
            // The stored user is read twice. Both reads must return the same non-null user for
            // getLocale to be safe.
            Utils.changeLocale(THIS, InstanciaDatosModelo.getMobileUser(THIS).getLocale());
        }
    }


    /**
     * Sobreescribimos el evento onRequestPermissionsResult para obtener el resultado de la validación
     * de los permisos de la apliación:
     * <ul><li>PERMISSION_LOCATION_REQUEST_CODE: Permiso para utilizar el GPS.</li></ul>
     *
     * @param requestCode  Identificador para el permiso solicitado.
     * @param permissions  Lista de permisos solicitados.
     * @param grantResults Lista de resultados obtenidos por cada permiso solicitado.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_LOCATION_REQUEST_CODE:
                // An empty grantResults array means the request was interrupted, so GPS tracking
                // only restarts on an explicit grant.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // identificar localización del GPS
                    new GpsTracking(this);
                }
                break;
            case PERMISSION_READ_WRITE_REQUEST_CODE:
            case PERMISSION_CAMERA_REQUEST_CODE:
                // Storage and camera results are forwarded only to the fragments that pick or take
                // images. For any other current fragment the result is dropped.
                if (currentFragment instanceof UsersEditFragment || currentFragment instanceof ChurchEditFragment || currentFragment instanceof ChurchAddFragment || currentFragment instanceof DailyMessageFormFragment) {
                    currentFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;
        }
    }

    /**
     * <p>Evento: onActivityResult</p>
     * Evento usado para capturar el resultado de la captura de la galería de video o fotos.
     *
     * @param requestCode RequestCode que inició.
     * @param resultCode  Código de resultado.
     * @param data        Intent de resultado.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results reach the fragment. A cancelled pick or capture never calls the
        // fragment's handler.
        if (resultCode == RESULT_OK) {
            // Forwarding is limited to the same four image-handling fragments used for permission
            // results.
            if (currentFragment instanceof UsersEditFragment || currentFragment instanceof ChurchEditFragment || currentFragment instanceof ChurchAddFragment || currentFragment instanceof DailyMessageFormFragment) {
                currentFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }


    /**
     * Método para validar la instalación en el servicio (vía el id del dispositivo en Parse)
     */
    public static void validarParse() {

        // This is called from onCreate and again every time the chat tab is launched, so the push
        // id is re-checked each time the user opens chat.
        MobileUser mobileUserLogged = InstanciaDatosModelo.getMobileUser(THIS);

        // An update is sent in two cases, and only when the Parse installation has a non-empty
        // object id. The first case is when the user's stored push id is null, empty or "-". The
        // second is when the stored push id is set but differs from the installation's id. When
        // the two ids match, nothing is sent.
        if (mobileUserLogged != null &&
                (((mobileUserLogged.getPushUserId() == null || mobileUserLogged.getPushUserId().equals(null) || mobileUserLogged.getPushUserId().equals("") || mobileUserLogged.getPushUserId().equals("-")) && ParseInstallation.getCurrentInstallation() != null && ParseInstallation.getCurrentInstallation().getObjectId() != null && !ParseInstallation.getCurrentInstallation().getObjectId().equals(""))
                        ||
                        (mobileUserLogged.getPushUserId() != null && !mobileUserLogged.getPushUserId().equals(null) && !mobileUserLogged.getPushUserId().equals("") && ParseInstallation.getCurrentInstallation() != null && ParseInstallation.getCurrentInstallation().getObjectId() != null && !ParseInstallation.getCurrentInstallation().getObjectId().equals("") && !ParseInstallation.getCurrentInstallation().getObjectId().equals(mobileUserLogged.getPushUserId())))
        ) {
            // Mostrar progressbar
            final ProgressDialog progressDialog = showProgressDia(-1);

            // Iniciar hilo
            Thread thread = new Thread(() -> {
                // Every other profile field is passed as null, so only the push user id is sent.
                // Only the pushUserId slot carries the installation object id.
                Response resp;
                resp = WebHelper.actualizarDatosUsuario(
                        mobileUserLogged.getId(),
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        ParseInstallation.getCurrentInstallation().getObjectId(), // pushUserId
                        null,
                        null,
                        null,
                        null,
                        null,
                        null
                );

                // The response is handled on the UI thread because it updates the cached user and
                // dismisses a dialog.
                THIS.runOnUiThread(() -> {
                    // Validar respuesta
                    if (resp != null && resp.isSuccess()) {
                        if (resp.getData() != null) {
                            // On success the server's copy of the user replaces the cached one, so
                            // the next check sees the new push id and makes no further request.
                            InstanciaDatosModelo.setMobileUser((MobileUser) resp.getData(), THIS);
                        }
                    }
                    // Quitar progress
                    progressDialog.dismiss();
                });
            });
            // Arrancar hilo
            thread.start();
        }
    }

    /**
     * Método para validar en Back el registro de coordenadas del user,
     * si se posee localización pero no se ha grabado en backend la registra.
     */
    public static void validateCoordinatesUser() {
        // Obtener sesión de usuario
        MobileUser mobileUserLogged = InstanciaDatosModelo.getMobileUser(THIS);
        // These stay null when neither a GPS fix nor API coordinates exist, and a null value
        // blocks the update below.
        String value_latitud = null;
        String value_longitud = null;
        String value_coordSource = null;

        if (mobileUserLogged != null) {

            // A GPS fix takes priority over the coordinates returned by the API call made at
            // startup.
            if (InstanciaDatosModelo.getLocation() != null) {
                // Concatenating with "" turns the double into text. For example, a latitude of
                // 4.6097 becomes "4.6097".
                value_latitud = InstanciaDatosModelo.getLocation().getLatitude() + "";
                value_longitud = InstanciaDatosModelo.getLocation().getLongitude() + "";
                // The source label, "location" or "api", is sent along with the coordinates as
                // coordinateSource.
                value_coordSource = "location";
            } else if (InstanciaDatosModelo.getApiCoordinates() != null) {
                // Si no hay ubicación del GPS, usar las coordenadas obtenidas de la API
                value_latitud = InstanciaDatosModelo.getApiCoordinates().getLatitude() + "";
                value_longitud = InstanciaDatosModelo.getApiCoordinates().getLongitude() + "";
                value_coordSource = "api";
            }


            // Coordinates are saved only when the stored latitude or longitude is missing, empty
            // or "0", and the new pair is present and neither value is the string "0". Existing
            // stored coordinates are never overwritten by this method.
            if (
                    ((mobileUserLogged.getLatitud() == null || mobileUserLogged.getLatitud().equals("") || mobileUserLogged.getLatitud().equals("0"))
                            || (mobileUserLogged.getLongitud() == null || mobileUserLogged.getLongitud().equals("") || mobileUserLogged.getLongitud().equals("0")))
                            &&
                            (value_latitud != null && value_longitud != null && !value_latitud.equals("0") && !value_longitud.equals("0"))
            ) {
                // Mostrar progressbar
                final ProgressDialog progressDialog = showProgressDia(-1);
                // These final copies exist because the lambda below can only capture effectively
                // final locals.
                final String coordFrom = value_coordSource;
                final String latFrom = value_latitud;
                final String lonFrom = value_longitud;

                // Iniciar hilo
                Thread thread = new Thread(() -> {
                    Response resp;
                    // Only the latitude, longitude and coordinate source slots are filled. The
                    // remaining fields are sent as null.
                    resp = WebHelper.actualizarDatosUsuario(
                            mobileUserLogged.getId(),
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            latFrom, // latitud
                            lonFrom, // longitud
                            null,
                            coordFrom, // coordinateSource
                            null,
                            null
                    );

                    THIS.runOnUiThread(() -> {
                        // Validar respuesta
                        if (resp != null && resp.isSuccess()) {
                            if (resp.getData() != null) {
                                // The cached user is replaced with the server copy, so the stored
                                // coordinates are non-empty on the next run and no further call is
                                // made.
                                InstanciaDatosModelo.setMobileUser((MobileUser) resp.getData(), THIS);
                            }
                        }
                        // Quitar progress
                        progressDialog.dismiss();
                    });
                });
                // Arrancar hilo
                thread.start();
            }
        }
    }

    /**
     * This only records the action. It does not change the screen or the tab icons.
     */
    public void changeAction(String action) {
        // Almacenar acción
        accion = action;
    }

    /**
     * <p>Callback: OnClick</p>
     * <br>
     * Método para manjerar cambio de panel cuando se presiona en uno de los TABS
     *
     * @param v View que presionó el user
     */
    public void lanzarAccion(View v) {
        // ocultar btn de crear nuevo chat
        removeFloatingButton();
        // ocultar teclado
        Utils.hideKeyboard(THIS);
        // Comando para saber el LlayoutTab que se presionó para saber que vista (Layout) se debe mostrar

        switch (v.getId()) {
            // Each tab sets the action, and launchFragment at the end of the method loads it. An
            // unknown view id keeps the previous action and reloads that screen.
            case R.id.llayoutTabChat: // Código para pantalla: Lista de conversaciones
                accion = ACTION_CHAT;
                break;
            case R.id.llayoutTabIglesias: // Código para pantalla: Mapa de iglesias
                accion = ACTION_IGLESIAS_MAPA;
                break;
            case R.id.llayoutTabEvangelio: // Código para pantalla: Vista Evangelio
                // The date filter is removed so the Gospel tab always opens on the default reading
                // list, not on a date chosen earlier.
                if (getIntent().hasExtra(ReadingListFragment.PARAM_FECHA)) {
                    getIntent().removeExtra(ReadingListFragment.PARAM_FECHA);
                }
                // Type "2" selects readings, as opposed to saints. changeTabBgImage and the
                // readings title both depend on this value.
                getIntent().putExtra("p_read_type", "2");

                // Limpiar criteria de busqueda
                InstanciaDatosModelo.setTempTxtCriteriaReading(THIS, null);

                accion = ACTION_LECTURAS;

                MobileUser mobileUser = InstanciaDatosModelo.getMobileUser(this);
                // The donation popup is shown only to parishioners with no subscription, whose
                // subscription id is zero or less.
                if (mobileUser != null && mobileUser.isParishioner() && InstanciaDatosModelo.getSubscriptionId(this) <= 0) {
                    DigitalApostleTrack apostleTrack = InstanciaDatosModelo.getDigitalApostleTrack(this);

                    // The popup appears at most once per calendar month. The current month is
                    // stored right after showing it, so later taps in the same month skip it.
                    if (apostleTrack == null || apostleTrack.getLastMonth() != Commons.getTodayMonth()) {
                        Utils.showPopupAskDonation(this);
                        InstanciaDatosModelo.setDigitalApostleTrack(new DigitalApostleTrack(Commons.getTodayMonth()), this);
                    }
                }
                break;
            case R.id.llayoutTabSanto: // Código para pantalla: Más opciones
                accion = ACTION_MORE;
                break;
            case R.id.llayoutTabConfig: // Código para pantalla: Configuración de Usuario
                accion = ACTION_CONFIG;
                break;
        }

        // lanzar pantalla
        launchFragment(accion);
    }


    /**
     * Metodo para cambiar la imagen de los diferentes TABS y controlar cual debe estar activo(seleccionado)
     *
     * @param action
     */
    public void changeTabBgImage(String action) {
        // Obtener sesión de usuario
        MobileUser mobileUserLogged = InstanciaDatosModelo.getMobileUser(this);

        // Cambiar la icon de la imagen para que parezca seleccionado el tab
        switch (action) {
            // Each case shows its own tab with the "2" icon and every other tab with the "1" icon.
            // The config tab uses the digital apostle icon instead of settings for subscribed
            // parishioners.
            case ACTION_CHAT:
                // Cargar iamgen de fondo para este tab
                ((ImageView) findViewById(R.id.llayoutTabChat)).setImageResource(R.mipmap.icon_chat2);
                // Cargar para los demas tabs la image default sin opacidad
                ((ImageView) findViewById(R.id.llayoutTabIglesias)).setImageResource(R.mipmap.icon_church1);
                ((ImageView) findViewById(R.id.llayoutTabEvangelio)).setImageResource(R.mipmap.icon_bible1);
                ((ImageView) findViewById(R.id.llayoutTabSanto)).setImageResource(R.mipmap.icon_cruzmaria1);
                // This subscription check must stay identical in every case, or the config tab
                // icon would change when switching tabs.
                if (mobileUserLogged != null && mobileUserLogged.isParishioner() && InstanciaDatosModelo.getSubscriptionId(this) > 0) {
                    ((ImageView) findViewById(R.id.llayoutTabConfig)).setImageResource(R.mipmap.ic_digital_apostle1);
                } else {
                    ((ImageView) findViewById(R.id.llayoutTabConfig)).setImageResource(R.mipmap.icon_settings1);
                }

                break;
            // The church list and map share the churches tab, so both highlight it.
            case ACTION_IGLESIAS_LISTADO:
            case ACTION_IGLESIAS_MAPA: // Código para pantalla: Vista del mapa o Listado de iglesias
                // Cargar iamgen de fondo para este tab
                ((ImageView) findViewById(R.id.llayoutTabChat)).setImageResource(R.mipmap.icon_chat1);
                ((ImageView) findViewById(R.id.llayoutTabIglesias)).setImageResource(R.mipmap.icon_church2);
                ((ImageView) findViewById(R.id.llayoutTabEvangelio)).setImageResource(R.mipmap.icon_bible1);
                ((ImageView) findViewById(R.id.llayoutTabSanto)).setImageResource(R.mipmap.icon_cruzmaria1);
                if (mobileUserLogged != null && mobileUserLogged.isParishioner() && InstanciaDatosModelo.getSubscriptionId(this) > 0) {
                    ((ImageView) findViewById(R.id.llayoutTabConfig)).setImageResource(R.mipmap.ic_digital_apostle1);
                } else {
                    ((ImageView) findViewById(R.id.llayoutTabConfig)).setImageResource(R.mipmap.icon_settings1);
                }
                break;
            case ACTION_LECTURAS: // Código para pantalla: Vista Evangelio
                // A missing type leaves typeRead empty, so no tab icon changes.
                String typeRead = "";
                if (getIntent().getSerializableExtra("p_read_type") != null) {
                    typeRead = (String) getIntent().getSerializableExtra("p_read_type");
                }
                // Validar si hay lecturas o santos
                if (typeRead.equals("2")) {
                    // Cargar iamgen de fondo para este tab
                    ((ImageView) findViewById(R.id.llayoutTabChat)).setImageResource(R.mipmap.icon_chat1);
                    ((ImageView) findViewById(R.id.llayoutTabIglesias)).setImageResource(R.mipmap.icon_church1);
                    ((ImageView) findViewById(R.id.llayoutTabEvangelio)).setImageResource(R.mipmap.icon_bible2);
                    ((ImageView) findViewById(R.id.llayoutTabSanto)).setImageResource(R.mipmap.icon_cruzmaria1);
                    if (mobileUserLogged != null && mobileUserLogged.isParishioner() && InstanciaDatosModelo.getSubscriptionId(this) > 0) {
                        ((ImageView) findViewById(R.id.llayoutTabConfig)).setImageResource(R.mipmap.ic_digital_apostle1);
                    } else {
                        ((ImageView) findViewById(R.id.llayoutTabConfig)).setImageResource(R.mipmap.icon_settings1);
                    }
                }
                break;
            case ACTION_MORE: // Código para pantalla: Más opciones
                // Cargar iamgen de fondo para este tab
                ((ImageView) findViewById(R.id.llayoutTabChat)).setImageResource(R.mipmap.icon_chat1);
                ((ImageView) findViewById(R.id.llayoutTabIglesias)).setImageResource(R.mipmap.icon_church1);
                ((ImageView) findViewById(R.id.llayoutTabEvangelio)).setImageResource(R.mipmap.icon_bible1);
                ((ImageView) findViewById(R.id.llayoutTabSanto)).setImageResource(R.mipmap.icon_cruzmaria2);
                if (mobileUserLogged != null && mobileUserLogged.isParishioner() && InstanciaDatosModelo.getSubscriptionId(this) > 0) {
                    ((ImageView) findViewById(R.id.llayoutTabConfig)).setImageResource(R.mipmap.ic_digital_apostle1);
                } else {
                    ((ImageView) findViewById(R.id.llayoutTabConfig)).setImageResource(R.mipmap.icon_settings1);
                }
                break;
            case ACTION_CONFIG: // Código para pantalla: Configuración de Usuario

                // Cargar iamgen de fondo para este tab
                ((ImageView) findViewById(R.id.llayoutTabChat)).setImageResource(R.mipmap.icon_chat1);
                ((ImageView) findViewById(R.id.llayoutTabIglesias)).setImageResource(R.mipmap.icon_church1);
                ((ImageView) findViewById(R.id.llayoutTabEvangelio)).setImageResource(R.mipmap.icon_bible1);
                ((ImageView) findViewById(R.id.llayoutTabSanto)).setImageResource(R.mipmap.icon_cruzmaria1);
                // This is the only case that uses the highlighted config or digital apostle icon.
                if (mobileUserLogged != null && mobileUserLogged.isParishioner() && InstanciaDatosModelo.getSubscriptionId(this) > 0) {
                    ((ImageView) findViewById(R.id.llayoutTabConfig)).setImageResource(R.mipmap.ic_digital_apostle2);
                } else {
                    ((ImageView) findViewById(R.id.llayoutTabConfig)).setImageResource(R.mipmap.icon_settings2);
                }
                break;
            // The conversation and chat edit screens keep the chat tab highlighted even though
            // they are reached from the chat list.
            case ACTION_CONVERSACION: // Tener este Case para mostrar igual el chat y poder entrar al boton de regresar
            case ACTION_CHAT_EDIT: // Tener este Case para mostrar igual el chat y poder entrar al boton de regresar
                // Cargar iamgen de fondo para este tab
                ((ImageView) findViewById(R.id.llayoutTabChat)).setImageResource(R.mipmap.icon_chat2);
                // Cargar para los demas tabs la image default sin opacidad
                ((ImageView) findViewById(R.id.llayoutTabIglesias)).setImageResource(R.mipmap.icon_church1);
                ((ImageView) findViewById(R.id.llayoutTabEvangelio)).setImageResource(R.mipmap.icon_bible1);
                ((ImageView) findViewById(R.id.llayoutTabSanto)).setImageResource(R.mipmap.icon_cruzmaria1);
                if (mobileUserLogged != null && mobileUserLogged.isParishioner() && InstanciaDatosModelo.getSubscriptionId(this) > 0) {
                    ((ImageView) findViewById(R.id.llayoutTabConfig)).setImageResource(R.mipmap.ic_digital_apostle1);
                } else {
                    ((ImageView) findViewById(R.id.llayoutTabConfig)).setImageResource(R.mipmap.icon_settings1);
                }
                break;
        }
    }


    /**
     * The reference is cleared even when the button was already null. This lets addFloatingButton
     * create a fresh button afterwards.
     */
    public void removeFloatingButton() {
        if (fabButton != null) {
            fabButton.hideFloatingActionButton();
        }
        fabButton = null;
    }

    /**
     * Only one floating button exists at a time. A call while one is shown is ignored, so the
     * isFromSos value of the first call is kept.
     */
    public void addFloatingButton(Boolean isFromSos) {
        if (fabButton == null) {
            // The margins keep the button above the bottom tab bar at the lower right.
            fabButton = new FloatingActionButton.Builder(this).
                    withDrawable(getResources().getDrawable(R.mipmap.icon_add)).
                    withButtonColor(getResources().getColor(R.color.blue_amen)).
                    withGravity(Gravity.BOTTOM | Gravity.RIGHT).
                    withMargins(0, 0, 10, 60).
                    create();

            fabButton.setOnClickListener(view -> {
                // This guards against a second tap after the button was removed. Without it,
                // ACTION_CHAT_EDIT could be launched twice.
                if (fabButton != null) {
                    // ocultar btn
                    removeFloatingButton();
                    // lanzar fragment
                    if (isFromSos) {
                        // The SOS flag lives on the activity intent so that launchFragment copies
                        // it into the chat edit arguments. It is removed for a normal creation so
                        // an old flag does not carry over.
                        getIntent().putExtra("param_from_sos", "true");
                    } else {
                        getIntent().removeExtra("param_from_sos");
                    }
                    launchFragment(ACTION_CHAT_EDIT);
                }
            });
        }
    }


    /**
     * Método vital para cargar los fragments en la aplicación. Estos fragments son
     * los mismos que antes se usaban como si fueran activities.
     *
     * @param action
     */
    public void launchFragment(String action) {

        // aCTUALIZAR TAB SEGUN LO SELECCIONADO
        changeAction(action);
        // The action and tab icons are updated before the fragment is built, so they change even
        // for an action that matches no case.
        changeTabBgImage(action);

        // The title is used as the back stack entry name, and setActionBarTitle reads it from
        // there.
        String title = null;

        // Cambiar el icon hogar en el ActionBar
        getActionBar().setDisplayHomeAsUpEnabled(false);
        // Cambiar el background del ActionBar
        getActionBar().setBackgroundDrawable(getResources().getDrawable(R.mipmap.actionbar_bg));

        // Crear el fragment que corresponde a la acción pedida
        switch (action) {


            /** ----------------------------------- PANTALLA LISTA DE MENSAJES DES DIA ----------------------------------- **/
            case ACTION_MENSAJES_DEL_DIA: {

                title = getString(R.string.dailymessages);
                // Fragments receive their arguments through setArg, copied from the activity
                // intent extras. Each extra is copied only when present.
                currentFragment = new DailyMessageListFragmentNew();

                Bundle argsDaily = new Bundle();

                // Pasar Criteria por si la tiene
                if (getIntent().getSerializableExtra(DailyMessageListFragmentNew.PARAM_CRITERIA) != null) {
                    argsDaily.putSerializable(DailyMessageListFragmentNew.PARAM_CRITERIA, getIntent().getSerializableExtra(DailyMessageListFragmentNew.PARAM_CRITERIA));
                }

                // Asignar argumentos al fragment
                currentFragment.setArg(argsDaily);

                break;
            }
            /** ----------------------------------- PANTALLA FORMULARIO MENSAJE DEL DIA ----------------------------------- **/
            case ACTION_MENSAJEDELDIA_FORM: {

                title = getString(R.string.dailymessages);
                currentFragment = new DailyMessageFormFragment();

                Bundle argsDetail = new Bundle();

                // dm_action, dm_id and dm_msg are read from the intent and are not removed, so
                // they stay available for a later launch of the same screen.
                if (getIntent().getSerializableExtra("dm_action") != null) {
                    argsDetail.putSerializable("dm_action", getIntent().getSerializableExtra("dm_action"));
                }

                if (getIntent().getSerializableExtra("dm_id") != null) {
                    argsDetail.putSerializable("dm_id", getIntent().getSerializableExtra("dm_id"));
                }

                if (getIntent().getParcelableExtra("dm_msg") != null) {
                    argsDetail.putParcelable("dm_msg", getIntent().getParcelableExtra("dm_msg"));
                }

                if (getIntent().getSerializableExtra(PARAM_BACKVIEW) != null) {
                    argsDetail.putSerializable(PARAM_BACKVIEW, getIntent().getSerializableExtra(PARAM_BACKVIEW));
                }

                // Asignar argumentos al fragment
                currentFragment.setArg(argsDetail);

                break;
            }
            /** ----------------------------------- PANTALLA DETALLES MENSAJE DEL DIA ----------------------------------- **/
            case ACTION_MENSAJEDELDIA_DETAILS: {

                title = getString(R.string.dailymessages);
                currentFragment = new DailyMessageDetailsFragment();

                Bundle argsDetail = new Bundle();

                if (getIntent().getSerializableExtra("dm_id") != null) {
                    argsDetail.putSerializable("dm_id", getIntent().getSerializableExtra("dm_id"));
                }

                if (getIntent().getParcelableExtra("dm_msg") != null) {
                    argsDetail.putParcelable("dm_msg", getIntent().getParcelableExtra("dm_msg"));
                }

                if (getIntent().getSerializableExtra(PARAM_BACKVIEW) != null) {
                    argsDetail.putSerializable(PARAM_BACKVIEW, getIntent().getSerializableExtra(PARAM_BACKVIEW));
                }

                // Asignar argumentos al fragment
                currentFragment.setArg(argsDetail);

                break;
            }
            /** ----------------------------------- PANTALLA FAVORITOS ----------------------------------- **/
            case ACTION_FAVORITOS:
                title = getString(R.string.favorites);
                currentFragment = new FavoritesListFragment();
                // Asignar argumentos al fragment
                currentFragment.setArg(null);
                break;
            /** ----------------------------------- PANTALLA CHAT ----------------------------------- **/
            case ACTION_CHAT_EDIT:
                // mostrar el icon hogar en el ActionBar
                getActionBar().setDisplayHomeAsUpEnabled(true);

                Bundle args = new Bundle();
                if (getIntent().getSerializableExtra("obj_conv") != null) {
                    args.putSerializable("obj_conv", getIntent().getSerializableExtra("obj_conv"));
                }
                if (getIntent().getSerializableExtra("conv_id") != null) {
                    args.putSerializable("conv_id", getIntent().getSerializableExtra("conv_id"));
                }
                // Además en caso de agregar la bandera del sos
                if (getIntent().getSerializableExtra("param_from_sos") != null) {
                    args.putSerializable("param_from_sos", getIntent().getSerializableExtra("param_from_sos"));
                }

                // Asignar arg para crear conversación
                currentFragment = new ConversationMessageFormFragment();
                // Asignar argumentos al fragment
                currentFragment.setArg(args);

                title = "";

                break;
            /** ----------------------------------- PANTALLA CHAT ----------------------------------- **/
            case ACTION_CHAT:

                // Validar installation
                ActividadBaseTabsAmen.validarParse();

                title = "";
                // Asignar arg vacio
                currentFragment = new ConversationsListFragment();
                // Asignar argumentos al fragment
                currentFragment.setArg(null);

                break;
            /** ----------------------------------- PANTALLA MENSAJES ----------------------------------- **/
            case ACTION_CONVERSACION:

                Bundle argsConv = new Bundle();
                // Pasar la conversación si esta viene seleccionada
                if (getIntent().getSerializableExtra("obj_conv") != null) {
                    argsConv.putSerializable("obj_conv", getIntent().getSerializableExtra("obj_conv"));
                }
                // Pasar el id de la conversación, si este viene
                if (getIntent().getSerializableExtra("conv_id") != null) {
                    argsConv.putSerializable("conv_id", getIntent().getSerializableExtra("conv_id"));
                }
                // Pasar el flag si esta es llamada desde el sos
                if (getIntent().getSerializableExtra("param_from_sos") != null) {
                    argsConv.putSerializable("param_from_sos", getIntent().getSerializableExtra("param_from_sos"));
                }

                title = "";
                // Asignar arg vacio
                currentFragment = new ConversationMessagesFragment();
                // Asignar argumentos al fragment
                currentFragment.setArg(argsConv);

                break;
            /** ----------------------------------- PANTALLA MÁS OPCIONES ----------------------------------- **/
            case ACTION_MORE:

                currentFragment = new MoreOptionsFragment();
                // Asignar argumentos al fragment
                currentFragment.setArg(null);
                title = getString(R.string.more);

                break;
            /** ----------------------------------- PANTALLA CONFIGURACIÓN ----------------------------------- **/
            case ACTION_CONFIG:
                title = getString(R.string.settings);
                // The config and profile screens receive the injected view model through their
                // constructors, so injection must already have run.
                currentFragment = new ConfigFragment(profileViewModel);
                // Asignar argumentos al fragment
                currentFragment.setArg(null);

                break;
            /** ----------------------------------- PANTALLA USUARIO ----------------------------------- **/
            case ACTION_PERFIL:

                // Asignar bundle con los args
                Bundle argsUser = new Bundle();
                if (getIntent().getSerializableExtra(UsersEditFragment.PARAM_EDIT_COORDS) != null) {
                    argsUser.putSerializable(UsersEditFragment.PARAM_EDIT_COORDS, getIntent().getSerializableExtra(UsersEditFragment.PARAM_EDIT_COORDS));
                    // Borrar para que no se repita si se destruye la actividad
                    getIntent().removeExtra(UsersEditFragment.PARAM_EDIT_COORDS);
                }
                // Obtener sesión user
                MobileUser mobileUserLogged = InstanciaDatosModelo.getMobileUser(this);
                String titlePanel = getString(R.string.user_edit);
                if (InstanciaDatosModelo.getSubscriptionId(this) > 0 && mobileUserLogged != null && mobileUserLogged.isParishioner()) {
                    titlePanel = getString(R.string.digital_apostle);
                }

                title = titlePanel;
                currentFragment = new UsersEditFragment(profileViewModel);
                // Asignar argumentos al fragment
                currentFragment.setArg(argsUser);

                break;
            /** ----------------------------------- PANTALLA IGLESIAS CERCA DE MI < LISTADO > ----------------------------------- **/
            case ACTION_IGLESIAS_LISTADO:

                // Latitude, longitude and criteria are cast to String. A null extra is allowed and
                // reaches the fragment as null.
                String latitud = (String) getIntent().getSerializableExtra("p_lat");
                String longitud = (String) getIntent().getSerializableExtra("p_lon");
                String criteria = (String) getIntent().getSerializableExtra("p_cri");
                title = getString(R.string.churchs);
                currentFragment = new ChurchsListFragment(latitud, longitud, criteria);
                // Asignar argumentos al fragment
                currentFragment.setArg(null);


                break;
            /** ----------------------------------- PANTALLA IGLESIAS CERCA DE MI < MAPA > ----------------------------------- **/
            case ACTION_IGLESIAS_MAPA:

                currentFragment = new ChurchsMapFragment();
                // Asignar argumentos al fragment
                currentFragment.setArg(null);

                // Agregar Observador
                ActividadBaseTabsAmen.this.addObserver((MyObserver) currentFragment);

                title = getString(R.string.churchs);

                break;
            /** ----------------------------------- PANTALLA IGLESIAS CERCA DE MI < VISTA EDITAR > ----------------------------------- **/
            case ACTION_EDIT_IGLESIA:

                title = getString(R.string.church_edit);
                currentFragment = new ChurchEditFragment();

                Bundle argsChurch = new Bundle();
                if (getIntent().getSerializableExtra("p_chruch") != null) {
                    argsChurch.putSerializable("p_chruch", getIntent().getSerializableExtra("p_chruch"));
                }
                if (getIntent().getSerializableExtra(PARAM_BACKVIEW) != null) {
                    argsChurch.putSerializable(PARAM_BACKVIEW, getIntent().getSerializableExtra(PARAM_BACKVIEW));
                }

                // Asignar argumentos al fragment
                currentFragment.setArg(argsChurch);

                break;
            /** ----------------------------------- PANTALLA IGLESIAS CERCA DE MI < VISTA AÑADIR > ----------------------------------- **/
            case ACTION_ADD_IGLESIA:

                title = getString(R.string.church_add);
                currentFragment = new ChurchAddFragment();
                // Asignar argumentos al fragment
                currentFragment.setArg(null);

                break;
            /** ----------------------------------- PANTALLA IGLESIAS CERCA DE MI < VISTA DETALLES > ----------------------------------- **/
            case ACTION_DETALLES_IGLESIA:
                Bundle argsDetailsChurch = new Bundle();
                if (getIntent().getSerializableExtra(PARAM_BACKVIEW) != null) {
                    argsDetailsChurch.putSerializable(PARAM_BACKVIEW, getIntent().getSerializableExtra(PARAM_BACKVIEW));
                }

                // The church id is passed through the constructor and is not taken from the
                // bundle.
                String churchId = (String) getIntent().getSerializableExtra("p_id");

                title = getString(R.string.church_details);
                currentFragment = new ChurchDetailsFragment(churchId);
                // Asignar argumentos al fragment
                currentFragment.setArg(argsDetailsChurch);


                break;
            /** ----------------------------------- PANTALLA LECTURAS ----------------------------------- **/
            case ACTION_LECTURAS:

                Bundle argsReads = new Bundle();
                if (getIntent().getSerializableExtra(ReadingListFragment.PARAM_FECHA) != null) {
                    argsReads.putSerializable(ReadingListFragment.PARAM_FECHA, getIntent().getSerializableExtra(ReadingListFragment.PARAM_FECHA));
                }
                if (getIntent().getSerializableExtra(ReadingListFragment.PARAM_CRITERIA) != null) {
                    argsReads.putSerializable(ReadingListFragment.PARAM_CRITERIA, getIntent().getSerializableExtra(ReadingListFragment.PARAM_CRITERIA));
                }
                if (getIntent().getSerializableExtra("p_read_type") != null) {
                    argsReads.putSerializable("p_read_type", getIntent().getSerializableExtra("p_read_type"));
                } else {
                    // Si no enviamos el tipo asignarle lectura por default
                    argsReads.putSerializable("p_read_type", "2");
                }
                // Se asigna el titulo segua la acción pedida
                title = argsReads.get("p_read_type").equals("2") ? getString(R.string.readings) : getString(R.string.saints);

                currentFragment = new ReadingListFragment(readingsViewModel);

                // Asignar argumentos al fragment
                currentFragment.setArg(argsReads);

                break;
            /** ----------------------------------- PANTALLA LECTURAS - FORMULARIO ----------------------------------- **/
            case ACTION_LECTURAS_ADD_OR_EDIT:

                Bundle argsAddReads = new Bundle();
                if (getIntent().getSerializableExtra("rd_action") != null) {
                    argsAddReads.putSerializable("rd_action", getIntent().getSerializableExtra("rd_action"));
                }
                if (getIntent().getSerializableExtra("rd_id") != null) {
                    argsAddReads.putSerializable("rd_id", getIntent().getSerializableExtra("rd_id"));
                }
                if (getIntent().getParcelableExtra("rd_msg") != null) {
                    argsAddReads.putParcelable("rd_msg", getIntent().getParcelableExtra("rd_msg"));
                }
                if (getIntent().getSerializableExtra(PARAM_BACKVIEW) != null) {
                    argsAddReads.putSerializable(PARAM_BACKVIEW, getIntent().getSerializableExtra(PARAM_BACKVIEW));
                }
                // Enviar también el tipo de form
                argsAddReads.putSerializable("rd_type", getIntent().getSerializableExtra("rd_type"));

                // Se asigna el titulo segua la acción pedida
                title = argsAddReads.get("rd_type").equals("2") ? getString(R.string.reading_add) : getString(R.string.saint_add);

                currentFragment = new ReadingFormFragment();

                // Asignar argumentos al fragment
                currentFragment.setArg(argsAddReads);

                break;
            /** ----------------------------------- SANTO ----------------------------------- **/
            case ACTION_SANTO:
                Bundle argsSaint = new Bundle();
                // Esto mismo para llamar a la función de lecturas pero pasando el tipo Santo
                argsSaint.putSerializable("p_read_type", "1");

                if (getIntent().getSerializableExtra("p_read_id") != null) {
                    argsSaint.putSerializable("p_read_id", getIntent().getSerializableExtra("p_read_id"));
                }

                if (getIntent().getSerializableExtra(PARAM_BACKVIEW) != null) {
                    argsSaint.putSerializable(PARAM_BACKVIEW, getIntent().getSerializableExtra(PARAM_BACKVIEW));
                } else {
                    // Without a return screen, back from the saint detail goes to the readings
                    // list.
                    argsSaint.putSerializable(PARAM_BACKVIEW, ActividadBaseTabsAmen.ACTION_LECTURAS);
                }

                currentFragment = new ReadingDetailsFragmentV2(readingsViewModel);

                // Asignar argumentos al fragment
                currentFragment.setArg(argsSaint);

                title = getString(R.string.santodeldia);

                break;
            /** ----------------------------------- VISTA EVANGELIO ----------------------------------- **/
            case ACTION_EVANGELIO:

                Bundle argsGospel = new Bundle();
                // The Gospel view is the same details fragment with type "2".
                argsGospel.putSerializable("p_read_type", "2");

                if (getIntent().getSerializableExtra("p_read_id") != null) {
                    argsGospel.putSerializable("p_read_id", getIntent().getSerializableExtra("p_read_id"));
                }

                currentFragment = new ReadingDetailsFragmentV2(readingsViewModel);

                // Asignar argumentos al fragment
                currentFragment.setArg(argsGospel);

                title = "";

                break;
            /** ----------------------------------- PANTALLA LISTA TIPOS DE ORACIONES ----------------------------------- **/
            case ACTION_TIPO_ORACIONES:
                title = getString(R.string.prayertypes);
                currentFragment = new PrayersTypeListFragment();

                // Asignar argumentos al fragment
                currentFragment.setArg(null);

                break;
            /** ----------------------------------- PANTALLA LISTA ORACIONES ----------------------------------- **/
            case ACTION_ORACIONES:
                Bundle argsPrayer = new Bundle();
                if (getIntent().getSerializableExtra("prayer_type_id") != null) {
                    argsPrayer.putSerializable("prayer_type_id", getIntent().getSerializableExtra("prayer_type_id"));
                }
                if (getIntent().getSerializableExtra("pr_list_crit") != null) {
                    argsPrayer.putSerializable("pr_list_crit", getIntent().getSerializableExtra("pr_list_crit"));
                }

                String labelPrayer = getString(R.string.prayers);
                if (getIntent().getSerializableExtra("prayer_type_title") != null) {
                    // A custom title replaces the default prayers title only when the extra
                    // exists.
                    labelPrayer = getIntent().getStringExtra("prayer_type_title");
                }
                title = labelPrayer;

                currentFragment = new PrayersListFragment();
                // Asignar argumentos al fragment
                currentFragment.setArg(argsPrayer);

                break;
            /** ----------------------------------- PANTALLA ADD ORACIÓN ----------------------------------- **/
            case ACTION_ORACIONES_ADD:
                title = getString(R.string.prayer_add);

                Bundle argsPrayerFormAdd = new Bundle();
                if (getIntent().getSerializableExtra(PARAM_BACKVIEW) != null) {
                    argsPrayerFormAdd.putSerializable(PARAM_BACKVIEW, getIntent().getSerializableExtra(PARAM_BACKVIEW));
                }
                // An id or an object to edit switches the title from "add" to the prayers title.
                if (getIntent().getSerializableExtra("pr_id") != null) {
                    argsPrayerFormAdd.putSerializable("pr_id", getIntent().getSerializableExtra("pr_id"));
                    // Cambiar el título de la vista
                    title = getString(R.string.prayers);
                    // Borrar para no afectar el regreso
                    getIntent().removeExtra("pr_id");
                }
                if (getIntent().getSerializableExtra("pr_action") != null) {
                    argsPrayerFormAdd.putSerializable("pr_action", getIntent().getSerializableExtra("pr_action"));
                    // Borrar para no afectar el regreso
                    getIntent().removeExtra("pr_action");
                }
                if (getIntent().getSerializableExtra("pr_type_id") != null) {
                    argsPrayerFormAdd.putSerializable("pr_type_id", getIntent().getSerializableExtra("pr_type_id"));
                    // Borrar para no afectar el regreso
                    getIntent().removeExtra("pr_type_id");
                }

                if (getIntent().getParcelableExtra("pr_obj_edit") != null) {
                    argsPrayerFormAdd.putParcelable("pr_obj_edit", getIntent().getParcelableExtra("pr_obj_edit"));
                    // Cambiar el título de la vista
                    title = getString(R.string.prayers);
                    // Borrar para no afectar el regreso
                    getIntent().removeExtra("pr_obj_edit");
                }

                currentFragment = new PrayerFormFragmentV2();
                // Asignar argumentos al fragment
                currentFragment.setArg(argsPrayerFormAdd);

                break;
            /** ----------------------------------- PANTALLA VIEW ORACIÓN ----------------------------------- **/
            case ACTION_ORACIONES_DETAILS:
                title = getString(R.string.prayers);

                Bundle argsPrayerView = new Bundle();

                if (getIntent().getSerializableExtra(PARAM_BACKVIEW) != null) {
                    argsPrayerView.putSerializable(PARAM_BACKVIEW, getIntent().getSerializableExtra(PARAM_BACKVIEW));
                }
                if (getIntent().getSerializableExtra("pr_id") != null) {
                    argsPrayerView.putSerializable("pr_id", getIntent().getSerializableExtra("pr_id"));
                    // Borrar para no afectar el regreso
                    getIntent().removeExtra("pr_id");
                }
                if (getIntent().getSerializableExtra("pr_type_id") != null) {
                    argsPrayerView.putSerializable("pr_type_id", getIntent().getSerializableExtra("pr_type_id"));
                    // Borrar para no afectar el regreso
                    getIntent().removeExtra("pr_type_id");
                }

                if (getIntent().getParcelableExtra("pr_obj") != null) {
                    argsPrayerView.putParcelable("pr_obj", getIntent().getParcelableExtra("pr_obj"));
                    // Borrar para no afectar el regreso
                    getIntent().removeExtra("pr_obj");
                }

                currentFragment = new PrayerDetailsFragment();
                // Asignar argumentos al fragment
                currentFragment.setArg(argsPrayerView);

                break;
            /** ----------------------------------- PANTALLA DONACIONES ----------------------------------- **/
            case ACTION_OPEN_DONATE:
                Bundle argsDonate = new Bundle();
                if (getIntent().getSerializableExtra(PARAM_BACKVIEW) != null) {
                    argsDonate.putSerializable(PARAM_BACKVIEW, getIntent().getSerializableExtra(PARAM_BACKVIEW));
                }

                title = getString(R.string.digital_apostle);
                currentFragment = new DonateFragment();
                // Asignar argumentos al fragment
                currentFragment.setArg(argsDonate);

                break;
        }


        // currentFragment still holds the previous fragment when the action matched no case, so an unknown
        // action re-adds the last fragment.
        if (currentFragment != null) {

            // Antes de cargar el Fragment Principal, eliminar todo lo almacenado en el backStack
            while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                // The back stack is emptied before every launch, so it holds one entry, except for
                // church details. Church details keep the earlier entries so the previous screen
                // stays underneath.
                if (!action.equals(ACTION_DETALLES_IGLESIA)) {
                    getSupportFragmentManager().popBackStackImmediate();
                } else {
                    break;
                }
            }

            // The title is stored as the back stack entry name, and setActionBarTitle reads it
            // from there.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame_actividadbase, currentFragment)
                    .addToBackStack(title)
                    .commitAllowingStateLoss();

            // These actions are secondary screens and get a back arrow in the centered title. The
            // tab screens get no arrow.
            if (action.equals(ACTION_CHAT_EDIT) || action.equals(ACTION_PERFIL)
                    || action.equals(ACTION_OPEN_DONATE) || action.equals(ACTION_ADD_IGLESIA) || action.equals(ACTION_EDIT_IGLESIA)|| action.equals(ACTION_DETALLES_IGLESIA) || action.equals(ACTION_FAVORITOS)
                    || action.equals(ACTION_MENSAJES_DEL_DIA) || action.equals(ACTION_MENSAJEDELDIA_FORM) || accion.equals(ACTION_MENSAJEDELDIA_DETAILS) || action.equals(ACTION_CONVERSACION)
                    || action.equals(ACTION_ORACIONES) || action.equals(ACTION_ORACIONES_ADD) || action.equals(ACTION_TIPO_ORACIONES) || action.equals(ACTION_ORACIONES_DETAILS)
                    || action.equals(ACTION_SANTO) || action.equals(ACTION_EVANGELIO) || action.equals(ACTION_LECTURAS) || action.equals(ACTION_LECTURAS_ADD_OR_EDIT)) {

                // The readings list is a tab screen. It shows the arrow only for saints (type not
                // "2") or when a search text is active.
                Boolean showBack = true;
                if (action.equals(ACTION_LECTURAS)) {
                    String typeRead = "";
                    if (getIntent().getSerializableExtra("p_read_type") != null) {
                        typeRead = (String) getIntent().getSerializableExtra("p_read_type");
                    }
                    // Validar si esta viniendo del menu lateral y si esque tiene un criterio aplicado para no mostrar la flecha
                    showBack = !typeRead.equals("2") || !StringUtilsKt.isItNullOrEmpty(InstanciaDatosModelo.getTempTxtCriteriaReading(THIS));
                }

                setCenterTitle(title, showBack);
            } else {
                setCenterTitle(title, false);
            }

        }
    }

    /**
     * Método para actualizar el título del ActionBar cuando cambia el backStack
     */
    private void setupContainer() {
        // The listener keeps the action bar title in step with the top back stack entry after
        // every commit or pop.
        getSupportFragmentManager().addOnBackStackChangedListener(this::setActionBarTitle);
    }

    private void setActionBarTitle() {
        FragmentManager fm = getSupportFragmentManager();
        int stackCount = fm.getBackStackEntryCount();
        // With an empty stack, the current title is left as it is.
        if (stackCount == 0) return;

        FragmentManager.BackStackEntry entry =
                fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1);

        String title = entry.getName();

        // aplicar título que debe tener (lo recibe del fragment)
        getActionBar().setTitle(Html.fromHtml("<font color=\"white\">" + title + "</font>"));
        // A transparent icon and a hidden home icon leave room for the title alone.
        getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        getActionBar().setDisplayShowHomeEnabled(false);
    }

    /**
     * Evento: onPostCreate
     *
     * @param savedInstanceState Estado de la instancia guardada.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Evento: onConfigurationChanged
     *
     * @param newConfig La configuración actual del dispositivo.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Método: onOptionsItemSelected<br>
     * Evento lanzado al cargar un item del menú del ActionBar.
     *
     * @param item El item cargado.
     * @return boolean El resultado de la operación.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Desde aquí buscamos también el evento que se genera por el icon hogar del ActionBar
            case android.R.id.home:
                // When goBackHandler does not handle the home button, the event goes to the
                // default handling. forceBack is false here so the up arrow never closes the app.
                if (goBackHandler(false)) {
                    return true;
                } else {
                    return super.onOptionsItemSelected(item);
                }
        }

        return super.onOptionsItemSelected(item);
    }

    private boolean goBackHandler(boolean forceBack) {
        // These actions have an explicit back target. For any other action, the hardware back
        // closes the activity and the up arrow is not handled here.
        if (accion.equals(ACTION_CHAT_EDIT) || accion.equals(ACTION_PERFIL) || accion.equals(ACTION_OPEN_DONATE) ||
                accion.equals(ACTION_IGLESIAS_LISTADO) || accion.equals(ACTION_ADD_IGLESIA) || accion.equals(ACTION_EDIT_IGLESIA) || accion.equals(ACTION_DETALLES_IGLESIA) || accion.equals(ACTION_FAVORITOS)
                || accion.equals(ACTION_MENSAJES_DEL_DIA) || accion.equals(ACTION_MENSAJEDELDIA_DETAILS) || accion.equals(ACTION_MENSAJEDELDIA_FORM) || accion.equals(ACTION_CONVERSACION)
                || accion.equals(ACTION_ORACIONES) || accion.equals(ACTION_ORACIONES_ADD) || accion.equals(ACTION_ORACIONES_DETAILS) || accion.equals(ACTION_TIPO_ORACIONES)
                || accion.equals(ACTION_SANTO) || accion.equals(ACTION_EVANGELIO) || accion.equals(ACTION_LECTURAS) || accion.equals(ACTION_LECTURAS_ADD_OR_EDIT)) {

            // Ocultar teclado
            View view = this.getCurrentFocus();
            // The keyboard is hidden before the screen changes, so it does not stay open over the
            // next fragment.
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            if (accion.equals(ACTION_CONVERSACION)) {
                removeFloatingButton();
                // PARAM_BACKVIEW is a one-shot return target. It is removed after use so the next
                // back uses the default target.
                if (getIntent().getSerializableExtra(PARAM_BACKVIEW) != null) {
                    // The return target is launched first and the extra removed afterwards. This
                    // works because launchFragment reads PARAM_BACKVIEW only for the screen it
                    // builds.
                    launchFragment((String) getIntent().getSerializableExtra(PARAM_BACKVIEW));
                    getIntent().removeExtra(PARAM_BACKVIEW);
                } else {
                    launchFragment(ACTION_CHAT);
                }
            } else if (accion.equals(ACTION_CHAT_EDIT)) {

                if (getIntent().getSerializableExtra(PARAM_BACKVIEW) != null) {
                    launchFragment((String) getIntent().getSerializableExtra(PARAM_BACKVIEW));
                    getIntent().removeExtra(PARAM_BACKVIEW);
                } else {
                    // Without a return target, back from the message form goes to the conversation
                    // screen.
                    launchFragment(ACTION_CONVERSACION);
                }
            } else if (accion.equals(ACTION_PERFIL) || accion.equals(ACTION_OPEN_DONATE)) {
                if (getIntent().getSerializableExtra(PARAM_BACKVIEW) != null) {
                    launchFragment((String) getIntent().getSerializableExtra(PARAM_BACKVIEW));
                    getIntent().removeExtra(PARAM_BACKVIEW);
                } else {
                    launchFragment(ACTION_CONFIG);
                }
            } else if (accion.equals(ACTION_EVANGELIO) || accion.equals(ACTION_SANTO) || accion.equals(ACTION_LECTURAS_ADD_OR_EDIT)) {
                // The saved search text is put back into the intent, so the readings list reopens
                // filtered.
                if (StringUtilsKt.isNotNullOrEmpty(InstanciaDatosModelo.getTempTxtCriteriaReading(THIS))) {
                    getIntent().putExtra(ReadingListFragment.PARAM_CRITERIA, InstanciaDatosModelo.getTempTxtCriteriaReading(THIS));
                }

                if (getIntent().getSerializableExtra(PARAM_BACKVIEW) != null) {
                    launchFragment((String) getIntent().getSerializableExtra(PARAM_BACKVIEW));
                    getIntent().removeExtra(PARAM_BACKVIEW);
                } else {
                    launchFragment(ACTION_LECTURAS);
                }

            } else if (accion.equals(ACTION_FAVORITOS)) {
                launchFragment(ACTION_MORE);
            } else if (accion.equals(ACTION_DETALLES_IGLESIA) || accion.equals(ACTION_EDIT_IGLESIA) || accion.equals(ACTION_MENSAJEDELDIA_FORM) || accion.equals(ACTION_MENSAJEDELDIA_DETAILS)) {

                if (accion.equals(ACTION_DETALLES_IGLESIA)) {
                    if (getIntent().getSerializableExtra(PARAM_BACKVIEW) != null) {
                        launchFragment((String) getIntent().getSerializableExtra(PARAM_BACKVIEW));
                        getIntent().removeExtra(PARAM_BACKVIEW);
                    } else {
                        launchFragment(ACTION_IGLESIAS_MAPA);
                    }
                } else if (accion.equals(ACTION_EDIT_IGLESIA)) {
                    if (getIntent().getSerializableExtra(PARAM_BACKVIEW) != null) {
                        launchFragment((String) getIntent().getSerializableExtra(PARAM_BACKVIEW));
                        getIntent().removeExtra(PARAM_BACKVIEW);
                    } else {
                        launchFragment(ACTION_IGLESIAS_MAPA);
                    }
                } else if (accion.equals(ACTION_MENSAJEDELDIA_FORM) || accion.equals(ACTION_MENSAJEDELDIA_DETAILS)) {

                    // Si se muestren o no mensajes depende del criterio
                    if (StringUtilsKt.isNotNullOrEmpty(InstanciaDatosModelo.getTempTxtCriteriaDailyMsg(THIS))) {
                        getIntent().putExtra(DailyMessageListFragmentNew.PARAM_CRITERIA, InstanciaDatosModelo.getTempTxtCriteriaDailyMsg(THIS));
                    }

                    if (getIntent().getSerializableExtra(PARAM_BACKVIEW) != null) {
                        launchFragment((String) getIntent().getSerializableExtra(PARAM_BACKVIEW));
                        getIntent().removeExtra(PARAM_BACKVIEW);
                    } else {
                        launchFragment(ACTION_MENSAJES_DEL_DIA);
                    }
                } else {
                    launchFragment(ACTION_IGLESIAS_MAPA);
                }
            } else if (accion.equals(ACTION_MENSAJES_DEL_DIA)) {
                if (accion.equals(ACTION_MENSAJES_DEL_DIA)) {
                    // The first back from a filtered daily message list clears the filter and
                    // reloads the full list. A second back leaves the list.
                    if (StringUtilsKt.isNotNullOrEmpty(InstanciaDatosModelo.getTempTxtCriteriaDailyMsg(THIS))) {
                        // Borrar para tener lista completa del listado
                        InstanciaDatosModelo.setTempTxtCriteriaDailyMsg(THIS, null);
                        launchFragment(ACTION_MENSAJES_DEL_DIA);
                        return true;
                    }
                }

                if (getIntent().getSerializableExtra(PARAM_BACKVIEW) != null) {
                    launchFragment((String) getIntent().getSerializableExtra(PARAM_BACKVIEW));
                    getIntent().removeExtra(PARAM_BACKVIEW);
                } else {
                    launchFragment(ACTION_MORE);
                }
            } else if (accion.equals(ACTION_IGLESIAS_LISTADO) || accion.equals(ACTION_ADD_IGLESIA)) {
                // The church list and add screen always return to the map and ignore
                // PARAM_BACKVIEW.
                launchFragment(ACTION_IGLESIAS_MAPA);
            } else if (accion.equals(ACTION_ORACIONES)) {
                // The prayers list always returns to the prayer types list.
                launchFragment(ACTION_TIPO_ORACIONES);
            } else if (accion.equals(ACTION_ORACIONES_ADD) || accion.equals(ACTION_ORACIONES_DETAILS)) {
                if (getIntent().getSerializableExtra(PARAM_BACKVIEW) != null) {
                    launchFragment((String) getIntent().getSerializableExtra(PARAM_BACKVIEW));
                    getIntent().removeExtra(PARAM_BACKVIEW);
                } else {
                    launchFragment(ACTION_ORACIONES);
                }
            } else if (accion.equals(ACTION_TIPO_ORACIONES)) {
                if (getIntent().getSerializableExtra(PARAM_BACKVIEW) != null) {
                    launchFragment((String) getIntent().getSerializableExtra(PARAM_BACKVIEW));
                    getIntent().removeExtra(PARAM_BACKVIEW);
                } else {
                    launchFragment(ACTION_MORE);
                }
            } else if (accion.equals(ACTION_LECTURAS)) {

                String readType = "";
                if (getIntent().getSerializableExtra("p_read_type") != null) {
                    readType = (String) getIntent().getSerializableExtra("p_read_type");
                    // The type is removed, so a later readings launch without this extra falls
                    // back to readings ("2").
                    getIntent().removeExtra("p_read_type");
                }
                // Si viene de un criterio de busqueda en lecturas únicamente retornara a la lista
                if (StringUtilsKt.isNotNullOrEmpty(InstanciaDatosModelo.getTempTxtCriteriaReading(THIS))) {
                    // Borrar para tener lista completa del listado
                    InstanciaDatosModelo.setTempTxtCriteriaReading(THIS, null);
                    // The type is restored only in this branch, so clearing the search keeps the
                    // list on the same type.
                    getIntent().putExtra("p_read_type", readType);
                    launchFragment(ACTION_LECTURAS);
                } else {
                    // Si es la lista de santos regresar a más opciones
                    if (readType.equals("1")) {
                        launchFragment(ACTION_MORE);
                    } else {
                        // The Gospel readings list is a tab screen: as there, the hardware back
                        // closes the activity and the up arrow is left to the default handling.
                        if (!forceBack) return false;
                        finish();
                    }
                }

            }
        } else {
            // For tab screens, the up arrow is left to the default handling, while the hardware
            // back closes the activity.
            if (!forceBack) return false;
            // Si no hay pantalla a la que regresar salir de la app
            finish();
        }
        return true;
    }


    /**
     * Sobreescribir el evento: onKeyDown<br>
     * Capturar el evento del botón de regresar del dispositivo.
     *
     * @param keyCode Código del botón.
     * @param event   El evento obtenido.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:

                // The hardware back is always consumed here, either by moving to another screen or
                // by finish().
                return goBackHandler(true);
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * Evento: onResume
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Evento: onStart
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Evento: onRestart
     */
    @Override
    public void onRestart() {
        super.onRestart();
    }

    /**
     * Evento: onPause
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Evento: onStop
     */
    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Evento: onDestroy
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Método addObserver
     *
     * @param o Agrega un nuevo observador.
     */
    @Override
    public void addObserver(MyObserver o) {
        // Agregar Observador
        myObservers.add(o);
    }

    /**
     * Método removeObserver
     *
     * @param o Observador que se quita.
     */
    @Override
    public void removeObserver(MyObserver o) {
        // Removing an observer that is not in the list changes nothing.
        myObservers.remove(o);
    }

    /**
     * Método notifyLocationObservers<br>
     * Notificar a todos los observatores el cambio de localización.
     */
    public static void notifyLocationObservers() {
        // recorrer el listado de observers y notificarles de la posición
        for (MyObserver o : myObservers) {
            // Each observer receives the current stored location, which may be null if no fix
            // exists yet. The static version lets code without an activity reference trigger
            // notification.
            o.onChange(InstanciaDatosModelo.getLocation());
        }
    }

    /**
     * Método notifyObservers (interfaz MyObservable)<br>
     * Notificar a todos los observatores el cambio de localización.
     */
    @Override
    public void notifyObservers() {
        // recorrer el listado de observers y notificarles de la posición
        for (MyObserver o : myObservers) {
            // This has the same behaviour as notifyLocationObservers, reached through the
            // MyObservable interface.
            o.onChange(InstanciaDatosModelo.getLocation());
        }
    }
}
