/*
 * Lets a new user register. onCreate builds a centred action-bar title and starts a background
 * fetch of user profiles. The profile names are added to the type spinner after a prompt entry,
 * and ticking the terms box opens the terms page in a dialog. The add-user click checks the form,
 * then sends the registration on another thread with the best coordinates it has. On success it
 * stores the returned user and opens the tab screen on its map view. A type can only be chosen
 * once the profiles have loaded, because until then the spinner holds only the prompt and its
 * position is used to pick from perfiles.
 */
package com.torronex.amenapp;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.torronex.amenapp.custom.DialogBrowser;
import com.torronex.amenapp.models.FavoriteList;
import com.torronex.amenapp.models.InstanciaDatosModelo;
import com.torronex.amenapp.models.MobileUser;
import com.torronex.amenapp.models.MobileUserProfile;
import com.torronex.amenapp.models.Response;
import com.torronex.amenapp.utils.StaticData;
import com.torronex.amenapp.utils.StringUtilsKt;
import com.torronex.amenapp.utils.TouchEffect;
import com.torronex.amenapp.utils.Utils;
import com.torronex.amenapp.web.WebAccess;
import com.torronex.amenapp.web.WebHelper;

import java.util.ArrayList;
import java.util.Locale;

/*Pantalla que permite registrarse en la plataforma a un usuario nuevo*/
public class RegistroActivity extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener
{
    /**
     * Static, so every view passed to setTouchNClick shares this one listener instance.
     */
    public static final TouchEffect TOUCH = new TouchEffect();
    /**
     * Holds the prompt at position 0, then one name per profile in the same order as perfiles.
     */
    private ArrayAdapter adapterTipo;
    private Spinner spinnerTipo;
    private ProgressDialog progressDialog;
    /**
     * Filled by the background request in onCreate; index i here matches spinner position i+1.
     */
    private ArrayList<MobileUserProfile> perfiles;
    /**
     * Sent in the registration request as the string "false", not as a boolean.
     */
    private String login_with_facebook = "false";
    /**
     * Never assigned in this class, so the request is sent with this value null.
     */
    private String imagenBase64 = null;

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.registro);
        setTouchNClick(R.id.btnAddUser);
        setTouchNClick(R.id.txtSignin);

        /**Icono y título barra de acción*/
        getActionBar().setDisplayShowCustomEnabled(true);
        // A plain TextView takes the place of the default title so it can be centred, sized and
        // coloured. setDisplayOptions below then leaves only the custom view flag on, and the
        // later calls add the up arrow and hide the home icon.
        TextView tv = new TextView(this);
        tv.setText(getString(R.string.user_add));
        tv.setTextSize(18);
        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(getResources().getColor(R.color.white));
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(tv);
        getActionBar().setBackgroundDrawable(getResources().getDrawable(R.mipmap.actionbar_bg));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        getActionBar().setDisplayShowHomeEnabled(false);

        /**Inicializamos los datos estáticos*/
        StaticData.init(this);

        // An existing adapter is cleared rather than replaced, so the prompt added next is always
        // the first and only entry before the server names arrive.
        if(adapterTipo==null)
        {
            adapterTipo = new ArrayAdapter(this, android.R.layout.simple_spinner_item);
            adapterTipo.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }
        else
            adapterTipo.clear();

        // Position 0 is this prompt. onClick rejects it by requiring a selected position above 0.
        adapterTipo.add(getString(R.string.chooseusertype));

        if(spinnerTipo==null)
            spinnerTipo = findViewById(R.id.spinnerTipo);
        else
            spinnerTipo.setSelection(0);

        spinnerTipo.setAdapter(adapterTipo);
        spinnerTipo.setOnItemSelectedListener(this);

        // A new dialog is only configured here. It is shown only when this instance already held
        // one, and the thread below dismisses it in both cases.
        if(progressDialog==null) {
            progressDialog = new ProgressDialog(this, R.style.MyTheme);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        else
            progressDialog.show();

        /** Buscamos los tipos de usuario al servidor */
        new Thread(() -> {
            // The network call runs off the UI thread. The result goes into the field so onClick
            // can map the chosen spinner position back to a profile id.
            perfiles = WebHelper.getListadoPerfilesUsuario(null, Locale.getDefault().getLanguage());
            // Adapter changes must run on the UI thread. With profiles A and B, the adapter
            // becomes prompt, A, B. A null or empty list leaves only the prompt, so no type can
            // pass validation.
            runOnUiThread(() -> {
                progressDialog.dismiss();
                if(perfiles!=null && perfiles.size()>0){
                    for(int i=0;i<perfiles.size();i++) // Conocer los diferentes tipos de usuario para añadirlo al spinner
                        adapterTipo.add(perfiles.get(i).getName());
                }
            });
        }).start();

        CheckBox chkTerminos = findViewById(R.id.chkTemrinos);
        chkTerminos.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {

            // Only ticking the box opens the terms; unticking does nothing. The URL carries the
            // device language in lower case, for example ?locale=es.
            if(isChecked) {
                FragmentManager fm = getFragmentManager();
                String url = WebAccess.WS_TERMINOS + "?locale=" + Locale.getDefault().getLanguage().toLowerCase();

                DialogBrowser termsDialog = new DialogBrowser(this, DialogBrowser.LOAD_URL, url);
                // Retaining the fragment keeps the dialog alive across configuration changes such
                // as rotation.
                termsDialog.setRetainInstance(true);
                termsDialog.show(fm, "fragment_name");
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // No queremos que se ejecute el evento normal si se presiona en "atras".
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            /*Cerramos la actividad y terminamos el proceso*/
            finish();
            // The process is ended instead of returning to an earlier screen, and returning true
            // below stops the default back handling.
            System.exit(0);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        View view = getCurrentFocus();
        // Hides the soft keyboard of the focused view before any menu action, so it does not stay
        // open after the screen closes.
        if (view != null)
        {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        switch (item.getItemId())
        {
            // The up arrow only closes this screen, whereas the back key ends the whole process.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.btnAddUser:
                //Damos de alta al usuario. Primero revisamos valores
                String name = ((EditText) findViewById(R.id.etName_registro)).getText().toString();
                String email = ((EditText) findViewById(R.id.etEmail_registro)).getText().toString();
                String password = ((EditText) findViewById(R.id.etPassword_registro)).getText().toString();
                String confirmPassword = ((EditText) findViewById(R.id.etConfirmPassword_registro)).getText().toString();
                // Every field must be filled, the email must be valid, a real type must be chosen
                // and the terms must be ticked. Otherwise one generic toast lists all the
                // requirements.
                if(  spinnerTipo.getSelectedItemPosition()>0 && StringUtilsKt.isNotNullOrEmpty(name) && StringUtilsKt.isNotNullOrEmpty(email)
                    && Utils.isValidEmail(email)  && StringUtilsKt.isNotNullOrEmpty(password) && StringUtilsKt.isNotNullOrEmpty(confirmPassword) && ((CheckBox)findViewById(R.id.chkTemrinos)).isChecked())
                {
                    // Collects both password problems so they are reported together, each on its
                    // own line. For example, "ab" typed twice matches but is shorter than 3, so
                    // msg gets one line and nothing is sent.
                    String msg = "";
                    if(!password.equals(confirmPassword))
                        msg = "\n"+getString(R.string.passwordsnocoinciden);
                    if(password.length()<3)
                        msg += "\n"+getString(R.string.pwd_min_3_chars);

                    if(StringUtilsKt.isNotNullOrEmpty(msg))
                        Utils.showToastLong(this, msg);
                    else{
                        //Si los datos están completos, los enviamos al servidor
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        // Uses each field's window token to close the keyboard, whichever field
                        // held focus.
                        imm.hideSoftInputFromWindow(findViewById(R.id.etName_registro).getWindowToken(), 0);
                        imm.hideSoftInputFromWindow(findViewById(R.id.etEmail_registro).getWindowToken(), 0);
                        imm.hideSoftInputFromWindow(findViewById(R.id.etPassword_registro).getWindowToken(), 0);
                        imm.hideSoftInputFromWindow(findViewById(R.id.etConfirmPassword_registro).getWindowToken(), 0);

                        // ProgressDialog.show creates and shows an indeterminate dialog in a
                        // single step.
                        if(progressDialog==null)
                            progressDialog = ProgressDialog.show(this, "", this.getString(R.string.cargando), true);
                        else
                            progressDialog.show();

                        new Thread(() -> {

                            String lat = null;
                            String lon = null;
                            String location_src = null; // Si el origen es location o api
                            // Device location is preferred over coordinates from the API. With
                            // neither, lat, lon and location_src are all sent as null.
                            // Concatenating with "" turns 40.4 into "40.4".
                            if(InstanciaDatosModelo.getLocation()!=null){
                                lat = InstanciaDatosModelo.getLocation().getLatitude() + "";
                                lon = InstanciaDatosModelo.getLocation().getLongitude() + "";
                                location_src = "location";
                            }else if(InstanciaDatosModelo.getApiCoordinates()!=null){
                                lat = InstanciaDatosModelo.getApiCoordinates().getLatitude() + "";
                                lon = InstanciaDatosModelo.getApiCoordinates().getLongitude() + "";
                                location_src = "api";
                            }
                            // Subtracts 1 to skip the prompt at position 0, so spinner position 2
                            // maps to perfiles index 1.
                            Response response = WebHelper.addUser(
                                    perfiles.get(spinnerTipo.getSelectedItemPosition()-1).getId(),
                                    email, password, name, null, null, null, Locale.getDefault().getLanguage().toLowerCase(),
                                    lat, lon, null, null, login_with_facebook, null, InstanciaDatosModelo.getNombrePais(), imagenBase64, location_src);
                            //Comprobamos si el registro ha sido correcto o no
                            runOnUiThread(() -> {
                                progressDialog.dismiss();
                                // A null response is handled the same way as an unsuccessful one.
                                if(response!=null && response.isSuccess())
                                {
                                    //Mostramos un mensaje de bienvenida
                                    String mensaje = response.getMessage();
                                    // Falls back to the local success text when the server sends
                                    // no message or an empty one.
                                    if(mensaje==null || mensaje.equals(""))
                                        mensaje = getResources().getString(R.string.success_registro);

                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

                                    // set dialog message
                                    alertDialogBuilder
                                            .setMessage(mensaje)
                                            .setCancelable(false)
                                            .setPositiveButton(R.string.ok,(dialog, id) -> {
                                                // The dialog cannot be cancelled, so these steps run
                                                // only through OK after a successful registration.
                                                dialog.dismiss();

                                                // Local data is reset and the user is stored only
                                                // when the response carries data. Closing this
                                                // screen and opening the tab screen happen either
                                                // way.
                                                if (response.getData() != null) {

                                                    /**Reseteamos los datos serializados*/
                                                    InstanciaDatosModelo.resetearDatosSerializados(this);
                                                    //Si no hay favoritos, ponemos una lista vacia
                                                    if(InstanciaDatosModelo.getFavorites(this)==null)
                                                        InstanciaDatosModelo.setFavorites(new FavoriteList(), this);

                                                    // The response payload is cast to MobileUser and
                                                    // saved as the current user.
                                                    MobileUser user = (MobileUser) response.getData();
                                                    if(user!=null)
                                                        InstanciaDatosModelo.setMobileUser(user, this);

                                                    Utils.showToastLong(this, getString(R.string.welcome) + " " + user.getNombre());
                                                }

                                                finish();
                                                Intent intent = new Intent(this, ActividadBaseTabsAmen.class);
                                                intent.putExtra("accion", "churchs_mapa");
                                                // CLEAR_TOP recreates the tab activity and drops the
                                                // screens above it, with "churchs_mapa" telling it
                                                // which view to open.
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(intent);
                                                System.gc();
                                            });
                                    alertDialogBuilder.create();
                                    alertDialogBuilder.show();
                                }
                                else
                                {
                                    // Uses the server's message when it is not empty, and
                                    // otherwise the generic registration error.
                                    String msgError = getResources().getString(R.string.error_registro);

                                    if(response!=null && StringUtilsKt.isNotNullOrEmpty(response.getMessage()))
                                        msgError = response.getMessage();
                                    Utils.showDialog(this, msgError, false);
                                }
                            });
                        }).start();

                    }
                }
                else
                    Utils.showToastLong(this, getString(R.string.type_name_pwd_email_chkterms_chooseusertype));
                break;
            case R.id.txtSignin:
                // Passes request code 10, but onActivityResult only calls super, so no login
                // result is acted on here.
                startActivityForResult(new Intent(this, LoginActivity.class), 10);
                break;
        }
    }

    /**
     * Selection changes are ignored because onClick reads the chosen position straight from the
     * spinner.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }

    /*Ponemos listener a un elemento y le aplicamos un efecto para que no se vea el cursor feo del touch*/
    public View setTouchNClick(int id)
    {
        // Returns null and attaches nothing when the id is not in the current layout.
        View v = setClick(id);
        if(v!=null)
            v.setOnTouchListener(TOUCH);
        return v;
    }
    /*Ponemos listener a un elemento*/
    public View setClick(int id)
    {
        View v = findViewById(id);
        if(v!=null)
            v.setOnClickListener(this);
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * These lifecycle overrides only call super, so no form state is saved. The adapter and
     * perfiles are rebuilt by onCreate instead.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
}
