/*
 * Runs a form for registering a church: name, contact details, a map location, an optional photo
 * and per-type weekly schedules. The map location arrives through the localizar callback from
 * DialogMap, and the photo through onBitmapSelected via ImageHandler; both are stored in fields
 * that are read at submit time. After a confirmation dialog, a worker thread sends the church with
 * WebHelper.addChurch. Back on the UI thread, a Church in the response starts addSchedules, which
 * walks the indexes of Schedule.sch_type_ids one request at a time before finalizarAgregacion
 * shows the outcome. The progress dialog pd is shared by the submit step and every schedule step.
 */
package com.torronex.amenapp.ui;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.torronex.amenapp.ActividadBaseTabsAmen;
import com.torronex.amenapp.R;
import com.torronex.amenapp.custom.CustomActivity;
import com.torronex.amenapp.custom.CustomFragment;
import com.torronex.amenapp.custom.DialogMap;
import com.torronex.amenapp.models.Church;
import com.torronex.amenapp.models.InstanciaDatosModelo;
import com.torronex.amenapp.models.MobileUser;
import com.torronex.amenapp.models.Response;
import com.torronex.amenapp.models.Schedule;
import com.torronex.amenapp.utils.ImageUtils;
import com.torronex.amenapp.utils.Localizador;
import com.torronex.amenapp.utils.StringUtilsKt;
import com.torronex.amenapp.utils.Utils;
import com.torronex.amenapp.web.WebHelper;

import java.util.Locale;

public class ChurchAddFragment extends CustomFragment implements Localizador, ImageSelected {

    /**
     * Inflated root of the form; onBitmapSelected uses it to show the delete-photo button.
     */
    private View view;
    /**
     * Created on first use by CustomActivity.showProgressDia(-1) and then reused with show/dismiss
     * for the church request and each schedule request.
     */
    private ProgressDialog pd;
    /**
     * Server message from a successful add; finalizarAgregacion shows it in place of the default
     * success text when it is non-empty.
     */
    private String result;
    /**
     * A coordinate of exactly 0 counts as not yet located, and submit is refused until localizar
     * sets both latitude and longitude to non-zero values.
     */
    private double latitud = 0;
    private double longitud = 0;
    /**
     * City, country and country code come only from localizar; they stay null until a location is
     * picked and are sent as they are.
     */
    private String nombreciudad;
    private String nombrepais;
    private String codigopais;
    /**
     * Compressed photo as base64, or null when no photo is chosen or it has been deleted; it is
     * sent with addChurch either way.
     */
    private String imagenBase64 = null;
    /**
     * Kept so that onActivityResult and onRequestPermissionsResult can pass their results to the
     * picker that was started.
     */
    private ImageHandler imageHandler;

    public ChurchAddFragment(){

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // Inflates with a null parent, and the view is stored so callbacks that come later can
        // reach its children.
        this.view = inflater.inflate(R.layout.iglesias_add, null);

        showDetails(view);
        
        return this.view;
    }

    private void showDetails(final View v) {
        // One listener serves every button on the form and branches on the id of the clicked view.
        View.OnClickListener oclBtnAddChurch = new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                switch (clicked.getId()) {
                    case R.id.btnAddChurch:
                        // Name and email are read on the UI thread before the dialog; they are
                        // final because the worker lambda captures them.
                        final String name = ((EditText) v.findViewById(R.id.etName_addiglesia)).getText().toString();
                        String address = ((EditText) v.findViewById(R.id.etAddress_addiglesia)).getText().toString();
                        final String email = ((EditText) v.findViewById(R.id.etEmail_addiglesia)).getText().toString();
                        // Example: a name with no map location leaves latitud at 0, so only the
                        // toast asking for a name and coordinates appears.
                        if (StringUtilsKt.isNotNullOrEmpty(name) && latitud != 0 && longitud != 0) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(parent);
                            builder.setMessage(R.string.are_you_sure)
                                    .setCancelable(false)
                                    .setPositiveButton(
                                            R.string.yes,
                                            (dialog, id) -> {
                                                dialog.dismiss();

                                                // Reuses the dialog if an earlier submit or schedule
                                                // step has already created it.
                                                if (pd == null) {
                                                    pd = CustomActivity.showProgressDia(-1);
                                                } else {
                                                    pd.show();
                                                }
                                                // The network call runs off the UI thread; every
                                                // result is handled back on it through
                                                // runOnUiThread.
                                                new Thread(() -> {

                                                    // With no stored user, userid stays empty and locale
                                                    // falls back to the device language in lower case,
                                                    // for example "es".
                                                    MobileUser u = InstanciaDatosModelo.getMobileUser(parent);

                                                    String locale = "";
                                                    String userid = "";
                                                    if (u != null) {
                                                        locale = u.getLocale();
                                                        userid = u.getId();
                                                    } else {
                                                        locale = Locale.getDefault().getLanguage().toLowerCase();
                                                    }
                                                    // Phone, extra info, website and community are read
                                                    // from their fields at send time on this worker
                                                    // thread, unlike name and email.
                                                    Response r = WebHelper.addChurch(userid, name, address,
                                                            ((EditText) v.findViewById(R.id.etPhone_addiglesia)).getText().toString(),
                                                            email, latitud + "", longitud + "",
                                                            ((EditText) v.findViewById(R.id.etAditionalInfo_addiglesia)).getText().toString(),
                                                            nombreciudad, nombrepais, codigopais,
                                                            ((EditText) v.findViewById(R.id.etSitioweb_addiglesia)).getText().toString(),
                                                            ((EditText) v.findViewById(R.id.etComunidad_addiglesia)).getText().toString(), locale, imagenBase64);


                                                    // Dismissing the dialog and showing later dialogs
                                                    // must happen on the UI thread.
                                                    parent.runOnUiThread(() -> {
                                                        pd.dismiss();


                                                        // A null response, a failure flag or null data all
                                                        // count as failure; the server message is shown, or
                                                        // error_addchurch when that message is null or
                                                        // empty.
                                                        if (r == null || !r.isSuccess() || r.getData() == null) {
                                                            String msg = r == null || r.getMessage() == null ? "" : r.getMessage();
                                                            if (StringUtilsKt.isItNullOrEmpty(msg)) {
                                                                msg = getResources().getString(R.string.error_addchurch);
                                                            }

                                                            Utils.showDialog(parent, msg, false);

                                                        } else {
                                                            // Stored so the closing dialog, shown after any
                                                            // schedule requests, can repeat the server text.
                                                            if (r.getMessage() != null) {
                                                                result = r.getMessage();
                                                            }

                                                            // Schedules need the new church id, so they are sent
                                                            // only when the data is a Church; any other data
                                                            // type goes straight to the closing dialog.
                                                            if (r.getData() instanceof Church) {
                                                                String church_id = ((Church) r.getData()).getId();
                                                                addSchedules(church_id, v, 0);
                                                            } else {
                                                                finalizarAgregacion();
                                                            }
                                                        }
                                                    });
                                                }).start();
                                            });

                            builder.setNegativeButton(R.string.cancel, (dialog, id) -> {
                                dialog.dismiss();
                            });

                            AlertDialog alert = builder.create();
                            alert.show();
                        } else {
                            Utils.showToastLong(parent, getString(R.string.type_name_coords));
                        }
                        break;
                    // Opens the map dialog at the current coordinates (0,0 before the first pick)
                    // and passes this fragment as the Localizador that receives the choice.
                    case R.id.btnIndicateMap_addiglesia:
                        FragmentManager fm = getActivity().getFragmentManager();
                        DialogMap dialogFragment = new DialogMap(parent, ChurchAddFragment.this, latitud,longitud,R.mipmap.gps_church);
                        // Retaining the dialog instance keeps the picker alive across
                        // configuration changes.
                        dialogFragment.setRetainInstance(true);
                        dialogFragment.show(fm, "fragment_name");

                        break;
                    case R.id.btnPickphoto_addChurch:

                        // A logged-in user whose subscription id is 0 or lower is sent to the
                        // donation fragment, with p_ret set to "church_add" in the activity
                        // intent; anonymous users and subscribers get the image picker.
                        if (InstanciaDatosModelo.getMobileUser(parent) != null && InstanciaDatosModelo.getSubscriptionId(getActivity())<=0) {
                            parent.getIntent().putExtra("p_ret","church_add");
                            ((ActividadBaseTabsAmen)parent).launchFragment("user_donate");

                        } else {
                            imageHandler = new ImageHandler(ChurchAddFragment.this,getActivity());
                        }
                        break;
                    case R.id.btnPickphoto_delete_addChurch:

                        // Clearing the base64 means addChurch sends no photo; the preview goes
                        // back to the placeholder and the delete button hides again.
                        imagenBase64 = null;

                        ((ImageView)v.findViewById(R.id.imgPreview_addChurch)).setImageDrawable(null);
                        v.findViewById(R.id.imgPreview_addChurch).setBackgroundResource(R.mipmap.no_image2);
                        v.findViewById(R.id.btnPickphoto_delete_addChurch).setVisibility(View.GONE);

                        break;
                    // The three info icons next to the repeat checkboxes only explain the repeat
                    // option.
                    case R.id.infoChkRepeatHorarioMisas_addiglesia:
                    case R.id.infoChkRepeatHorarioConfesiones_addiglesia:
                    case R.id.infoChkRepeatHorarioSantisimo_addiglesia:
                        Utils.showToastLong(parent, getString(R.string.repeathour));
                        break;
                }
            }
        };


        v.findViewById(R.id.infoChkRepeatHorarioMisas_addiglesia).setOnClickListener(oclBtnAddChurch);
        v.findViewById(R.id.infoChkRepeatHorarioConfesiones_addiglesia).setOnClickListener(oclBtnAddChurch);
        v.findViewById(R.id.infoChkRepeatHorarioSantisimo_addiglesia).setOnClickListener(oclBtnAddChurch);

        v.findViewById(R.id.btnAddChurch).setOnClickListener(oclBtnAddChurch);


        v.findViewById(R.id.btnIndicateMap_addiglesia).setOnClickListener(oclBtnAddChurch);
        v.findViewById(R.id.btnPickphoto_delete_addChurch).setOnClickListener(oclBtnAddChurch);
        // The camera icon shows the same subscription condition that the pick-photo click checks,
        // so locked users see the locked icon.
        if (InstanciaDatosModelo.getMobileUser(parent) != null && InstanciaDatosModelo.getSubscriptionId(getActivity())<=0) {
            ((ImageButton)v.findViewById(R.id.btnPickphoto_addChurch)).setImageResource(R.mipmap.camera_locked);
        }else{
            ((ImageButton)v.findViewById(R.id.btnPickphoto_addChurch)).setImageResource(R.mipmap.camera);
        }
        v.findViewById(R.id.btnPickphoto_addChurch).setOnClickListener(oclBtnAddChurch);

        // When checked, copies Monday's entry into the remaining weekdays of that schedule
        CompoundButton.OnCheckedChangeListener oclChkRepeatHorario = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    // Stays null for an unknown checkbox id, and then nothing is copied.
                    int[] dayFields = null;
                    if (buttonView.getId() == R.id.chkRepetirHorarioMisas_addiglesia) {
                        dayFields = new int[]{ R.id.etLunesMisas_addiglesia, R.id.etMartesMisas_addiglesia, R.id.etMiercolesMisas_addiglesia, R.id.etJuevesMisas_addiglesia, R.id.etViernesMisas_addiglesia, R.id.etSabadoMisas_addiglesia};
                    }else if (buttonView.getId() == R.id.chkRepetirHorarioConfesiones_addiglesia) {
                        dayFields = new int[]{ R.id.etLunesConfesiones_addiglesia, R.id.etMartesConfesiones_addiglesia, R.id.etMiercolesConfesiones_addiglesia, R.id.etJuevesConfesiones_addiglesia, R.id.etViernesConfesiones_addiglesia, R.id.etSabadoConfesiones_addiglesia};
                    }else if (buttonView.getId() == R.id.chkRepetirHorarioSantisimo_addiglesia) {
                        dayFields = new int[]{ R.id.etLunesSantisimo_addiglesia, R.id.etMartesSantisimo_addiglesia, R.id.etMiercolesSantisimo_addiglesia, R.id.etJuevesSantisimo_addiglesia, R.id.etViernesSantisimo_addiglesia, R.id.etSabadoSantisimo_addiglesia};
                    }

                    if (dayFields != null) {
                        // Index 0 holds Monday; its text is copied to indexes 1 to 5, Tuesday to
                        // Saturday, while Sunday and holidays keep their own text. Unchecking
                        // restores nothing.
                        for (int i = 1; i < dayFields.length; i++) {
                            ((EditText)v.findViewById(dayFields[i])).setText(((EditText)v.findViewById(dayFields[0])).getText().toString());
                        }
                    }

                }

            }
        };
        ((CheckBox)v.findViewById(R.id.chkRepetirHorarioMisas_addiglesia)).setOnCheckedChangeListener(oclChkRepeatHorario);
        ((CheckBox)v.findViewById(R.id.chkRepetirHorarioConfesiones_addiglesia)).setOnCheckedChangeListener(oclChkRepeatHorario);
        ((CheckBox)v.findViewById(R.id.chkRepetirHorarioSantisimo_addiglesia)).setOnCheckedChangeListener(oclChkRepeatHorario);

    }

    /**
     * Shows the server message saved in result, or success_addchurch when it is null or empty, in
     * a dialog that cannot be cancelled.
     */
    private void finalizarAgregacion() {
        String msg = result;
        if (msg == null || msg.equals("")) {
            msg = getResources().getString(R.string.success_addchurch);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(parent);
        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(
                        R.string.ok,
                        (dialog, id) -> {
                            dialog.dismiss();
                            // After OK, the keyboard is hidden and the activity switches to the
                            // churchs_mapa fragment.
                            System.gc();

                            Utils.hideKeyboard(parent);

                            ((ActividadBaseTabsAmen) parent).launchFragment("churchs_mapa");

                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Sends the schedule at index i and then calls itself with i + 1, so requests go out one after
     * another in index order. Index 0 reads the Misas fields, 1 the Confesiones fields and 2 the
     * Santisimo fields. After the last index of Schedule.sch_type_ids, finalizarAgregacion runs.
     */
    private void addSchedules(final String church_id, final View v, final int i) {

        Schedule s = null;

        if (i == 0) {
            s = new Schedule();
            s.setLunes(((EditText)v.findViewById(R.id.etLunesMisas_addiglesia)).getText().toString());
            s.setMartes(((EditText)v.findViewById(R.id.etMartesMisas_addiglesia)).getText().toString());
            s.setMiercoles(((EditText)v.findViewById(R.id.etMiercolesMisas_addiglesia)).getText().toString());
            s.setJueves(((EditText)v.findViewById(R.id.etJuevesMisas_addiglesia)).getText().toString());
            s.setViernes(((EditText)v.findViewById(R.id.etViernesMisas_addiglesia)).getText().toString());
            s.setSabado(((EditText)v.findViewById(R.id.etSabadoMisas_addiglesia)).getText().toString());
            s.setDomingo(((EditText)v.findViewById(R.id.etDomingoMisas_addiglesia)).getText().toString());
            s.setFestivos(((EditText)v.findViewById(R.id.etFestivosMisas_addiglesia)).getText().toString());
        }else if (i == 1) {
            s = new Schedule();
            s.setLunes(((EditText)v.findViewById(R.id.etLunesConfesiones_addiglesia)).getText().toString());
            s.setMartes(((EditText)v.findViewById(R.id.etMartesConfesiones_addiglesia)).getText().toString());
            s.setMiercoles(((EditText)v.findViewById(R.id.etMiercolesConfesiones_addiglesia)).getText().toString());
            s.setJueves(((EditText)v.findViewById(R.id.etJuevesConfesiones_addiglesia)).getText().toString());
            s.setViernes(((EditText)v.findViewById(R.id.etViernesConfesiones_addiglesia)).getText().toString());
            s.setSabado(((EditText)v.findViewById(R.id.etSabadoConfesiones_addiglesia)).getText().toString());
            s.setDomingo(((EditText)v.findViewById(R.id.etDomingoConfesiones_addiglesia)).getText().toString());
            s.setFestivos(((EditText)v.findViewById(R.id.etFestivosConfesiones_addiglesia)).getText().toString());
        }else if (i == 2) {
            s = new Schedule();
            s.setLunes(((EditText)v.findViewById(R.id.etLunesSantisimo_addiglesia)).getText().toString());
            s.setMartes(((EditText)v.findViewById(R.id.etMartesSantisimo_addiglesia)).getText().toString());
            s.setMiercoles(((EditText)v.findViewById(R.id.etMiercolesSantisimo_addiglesia)).getText().toString());
            s.setJueves(((EditText)v.findViewById(R.id.etJuevesSantisimo_addiglesia)).getText().toString());
            s.setViernes(((EditText)v.findViewById(R.id.etViernesSantisimo_addiglesia)).getText().toString());
            s.setSabado(((EditText)v.findViewById(R.id.etSabadoSantisimo_addiglesia)).getText().toString());
            s.setDomingo(((EditText)v.findViewById(R.id.etDomingoSantisimo_addiglesia)).getText().toString());
            s.setFestivos(((EditText)v.findViewById(R.id.etFestivosSantisimo_addiglesia)).getText().toString());
        }

        // Copied into a final local so the worker lambda can capture it.
        final Schedule schedule = s;

        // All eight fields, the seven days plus holidays, must be non-empty. Example: a blank
        // holiday field for confessions skips index 1 with no request and moves on to index 2.
        if (StringUtilsKt.isNotNullOrEmpty(schedule.getLunes()) && StringUtilsKt.isNotNullOrEmpty(schedule.getMartes()) &&
                StringUtilsKt.isNotNullOrEmpty(schedule.getMiercoles()) && StringUtilsKt.isNotNullOrEmpty(schedule.getJueves()) &&
                StringUtilsKt.isNotNullOrEmpty(schedule.getViernes()) && StringUtilsKt.isNotNullOrEmpty(schedule.getSabado()) &&
                StringUtilsKt.isNotNullOrEmpty(schedule.getDomingo()) && StringUtilsKt.isNotNullOrEmpty(schedule.getFestivos())
                ) {

            if (pd == null) {
                pd = CustomActivity.showProgressDia(-1);
            } else {
                pd.show();
            }
            // Each schedule request gets its own worker thread; the next one starts only after
            // this one's UI callback runs.
            new Thread(() -> {

                // The type id is taken from Schedule.sch_type_ids at the same index that chose the
                // field set. The return value is not read, so the chain goes on whatever the
                // request result.
                WebHelper.addScheduleChurch(Schedule.sch_type_ids[i], church_id, schedule.getLunes(), schedule.getMartes(),
                        schedule.getMiercoles(), schedule.getJueves(), schedule.getViernes(), schedule.getSabado(),
                        schedule.getDomingo(), schedule.getFestivos());


                parent.runOnUiThread(() -> {
                    pd.dismiss();


                    // Recursion happens on the UI thread, where the next call can read the form
                    // fields and show pd again.
                    if (i < Schedule.sch_type_ids.length - 1) {
                        addSchedules(church_id, v, i + 1);
                    } else {
                        finalizarAgregacion();
                    }
                });
            }).start();
        } else {
            // A skipped type advances the chain at once on the current thread, so the closing
            // dialog is still reached when every schedule is left blank.
            if (i < Schedule.sch_type_ids.length - 1) {
                addSchedules(church_id, v, i + 1);
            } else {
                finalizarAgregacion();
            }
        }
    }

    /**
     * Picker results reach the handler only if the pick-photo button has created one.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(imageHandler !=null) {
            imageHandler.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(imageHandler !=null) {
            imageHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }


    }


    @Override
    public void localizar(double latitud, double longitud, String ciudad, String pais, String codigo_pais) {

        this.latitud = latitud;
        this.longitud = longitud;
        this.nombrepais = pais;
        this.codigopais = codigo_pais;
        this.nombreciudad = ciudad;

        ((Button)getActivity().findViewById(R.id.btnIndicateMap_addiglesia)).setText(R.string.located);
    }

    @Override
    public void onBitmapSelected(Bitmap bitmap) {
        Glide.with(this)
                .load(bitmap)
                .centerCrop()
                .into( ((ImageView)getView().findViewById(R.id.imgPreview_addChurch)));

        imagenBase64 = ImageUtils.encodeTobase64(ImageUtils.compressImage(bitmap));
        view.findViewById(R.id.btnPickphoto_delete_addChurch).setVisibility(View.VISIBLE);

    }}
