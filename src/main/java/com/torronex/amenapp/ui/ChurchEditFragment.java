/*
 * Shows an edit form for one church passed in as a serialized argument, fills it from that church
 * and lets the user change its details, location, photo and three weekly schedule grids. Saving
 * runs in stages: a confirmation dialog, a background editChurch request, then editSchedules sends
 * the three schedule types one after another, and finalizarEdicion shows the result and opens the
 * church details screen. Location comes back through localizar from a map dialog, and a picked
 * photo comes back through onBitmapSelected as Base64 text. When a signed-in user without a
 * subscription taps the photo button, the typed form is kept as temporary church info and restored
 * when the form is next built for the same church id.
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
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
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

import java.util.ArrayList;
import java.util.Locale;

public class ChurchEditFragment extends CustomFragment implements Localizador, ImageSelected {
    /**
     * Created only when the photo button is allowed, so the activity-result and permission
     * callbacks forward to it only after that point.
     */
    private ImageHandler imageHandler;
    private View view;
    public static final String PARAM_CHURCH = "p_chruch";
    /**
     * Message returned by a successful editChurch call; finalizarEdicion shows it, or a default
     * success text when it is null or empty.
     */
    private String result;


    /**
     * A value of 0 on either axis counts as not located: the save button refuses to send, and the
     * map button keeps its default text.
     */
    private double latitud = 0, longitud = 0;
    /**
     * Set only by localizar, so if the map dialog never reports a place these are still null when
     * they are sent to editChurch.
     */
    private String nombreciudad, codigopais, nombrepais;
    /**
     * Starts as the text "null", becomes Java null when the photo is deleted, or the encoded
     * picture after a pick; editChurch receives whichever of these is current.
     */
    private String imagenBase64 = "null";
    private Church churchInfo;
    /**
     * One progress dialog reused across the church request and each schedule request: it is
     * created on first need and shown again after that.
     */
    private ProgressDialog pd;

    /**
     * Inflates the form, reads the church argument and fills the fields. When there is no church
     * argument, the layout is returned without data or listeners.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        super.onCreateView(inflater, container, bundle);
        view = (inflater.inflate(R.layout.iglesias_edit, null));

        churchInfo = (Church) getArg().getSerializable(PARAM_CHURCH);

        if (churchInfo != null) {
            // A stored temporary copy wins only if it has the same id, so edits saved before the
            // donate screen come back for that church; a copy for another church is cleared.
            if (InstanciaDatosModelo.getTempChurchInfo(parent) != null) {
                if (InstanciaDatosModelo.getTempChurchInfo(parent).getId().equals(churchInfo.getId())) {
                    churchInfo = InstanciaDatosModelo.getTempChurchInfo(parent);
                } else {
                    InstanciaDatosModelo.setTempChurchInfo(parent, null);
                }
            }
            showDetails(view);
        }
        return view;

    }

    /**
     * Fills every field from churchInfo, parses the coordinates, copies the schedules into the
     * matching grid and wires all click and check listeners to the views in v, which is the same
     * view held in the field.
     */
    private void showDetails(final View v) {

        EditText telefono = v.findViewById(R.id.etPhone_editchurch);
        telefono.setText(churchInfo.getTelefono());

        EditText nombre = v.findViewById(R.id.etName_editchurch);
        nombre.setText(churchInfo.getNombre());


        EditText direccion = v.findViewById(R.id.etAddress_editchurch);
        direccion.setText(churchInfo.getDireccion());

        EditText email = v.findViewById(R.id.etEmail_editchurch);
        email.setText(churchInfo.getEmail());

        EditText sitioweb = v.findViewById(R.id.etSitioweb_editchurch);
        sitioweb.setText(churchInfo.getSitioweb());

        EditText comunidad = v.findViewById(R.id.etComunidad_editchurch);
        comunidad.setText(churchInfo.getComunidad());

        EditText aInfo = v.findViewById(R.id.etAditionalInfo_editchurch);
        aInfo.setText(churchInfo.getDesc());

        // A coordinate that is null or fails to parse leaves the field at 0, which then counts as
        // not located.
        if (churchInfo.getLatitud() != null) {
            try {
                latitud = Double.parseDouble(churchInfo.getLatitud());
            } catch (Exception e) {
            }
        }

        if (churchInfo.getLongitud() != null) {
            try {
                longitud = Double.parseDouble(churchInfo.getLongitud());
            } catch (Exception e) {
            }

        }

        // For example, 4.6 and -74.1 change the map button to the located text, while a latitude
        // of exactly 0 keeps the default text even if the longitude is set.
        if (latitud != 0 && longitud != 0) {
            Button btn = view.findViewById(R.id.btnIndicateMap_editchurch);
            btn.setText(R.string.located);
        }


        // Each schedule goes to the grid chosen by its type id: sch_type_ids[0] fills the Misas
        // fields, [1] Confesiones and [2] Santisimo. A schedule with any other type id is skipped.
        if (churchInfo.getHorarios() != null && churchInfo.getHorarios().size() > 0) {
            for (int i = 0; i < churchInfo.getHorarios().size(); i++) {
                Schedule hor = churchInfo.getHorarios().get(i);
                if (hor != null) {
                    int[] textId = null;
                    // Same order as each textId array, Monday through Sunday and then holidays, so
                    // content[j] lands in the field for the same day.
                    String[] content = new String[]{hor.getLunes(), hor.getMartes(), hor.getMiercoles(), hor.getJueves(), hor.getViernes(), hor.getSabado(), hor.getDomingo(), hor.getFestivos()};
                    if (hor.getSchedule_type_id().equals(Schedule.sch_type_ids[0])) {
                        textId = new int[]{R.id.etLunesMisas_editchurch, R.id.etMartesMisas_editchurch, R.id.etMiercolesMisas_editchurch, R.id.etJuevesMisas_editchurch, R.id.etViernesMisas_editchurch, R.id.etSabadoMisas_editchurch, R.id.etDomingoMisas_editchurch, R.id.etFestivosMisas_editchurch};
                    } else if (hor.getSchedule_type_id().equals(Schedule.sch_type_ids[1])) {
                        textId = new int[]{R.id.etLunesConfesiones_editchurch, R.id.etMartesConfesiones_editchurch, R.id.etMiercolesConfesiones_editchurch, R.id.etJuevesConfesiones_editchurch, R.id.etViernesConfesiones_editchurch, R.id.etSabadoConfesiones_editchurch, R.id.etDomingoConfesiones_editchurch, R.id.etFestivosConfesiones_editchurch};
                    } else if (hor.getSchedule_type_id().equals(Schedule.sch_type_ids[2])) {
                        textId = new int[]{R.id.etLunesSantisimo_editchurch, R.id.etMartesSantisimo_editchurch, R.id.etMiercolesSantisimo_editchurch, R.id.etJuevesSantisimo_editchurch, R.id.etViernesSantisimo_editchurch, R.id.etSabadoSantisimo_editchurch, R.id.etDomingoSantisimo_editchurch, R.id.etFestivosSantisimo_editchurch};
                    }
                    if (textId != null) {
                        for (int j = 0; j < textId.length; j++) {
                            EditText edit = v.findViewById(textId[j]);
                            edit.setText(content[j]);
                        }
                    }
                    System.gc();
                }
            }
        }
        // One listener for every button in the form, dispatched by view id. It captures the
        // nombre, direccion and email fields found above.
        View.OnClickListener clickListener = clicked -> {
            switch (clicked.getId()) {
                case R.id.btnIndicateMap_editchurch:
                    FragmentManager fm = getActivity().getFragmentManager();
                    DialogMap dialog_map = new DialogMap(parent, ChurchEditFragment.this, latitud, longitud, R.mipmap.gps_church);
                    dialog_map.setRetainInstance(true);
                    dialog_map.show(fm, "fragment_name");

                    break;

                case R.id.btnPickphoto_delete_editChurch:
                    // Clears the pending image and shows the placeholder; the Java null set here
                    // is what editChurch receives unless a new photo is picked.
                    imagenBase64 = null;

                    ((ImageView) v.findViewById(R.id.imgPreview_editChurch)).setImageDrawable(null);
                    v.findViewById(R.id.imgPreview_editChurch).setBackgroundResource(R.mipmap.no_image2);
                    v.findViewById(R.id.btnPickphoto_delete_editChurch).setVisibility(View.GONE);
                    break;

                case R.id.btnPickphoto_editChurch:

                    // The picker opens when there is no signed-in user or the subscription id is
                    // positive; it uses the opposite test from the one that chooses the locked
                    // camera icon below.
                    if (InstanciaDatosModelo.getMobileUser(parent) == null || InstanciaDatosModelo.getSubscriptionId(parent) > 0) {
                        imageHandler = new ImageHandler(ChurchEditFragment.this, getActivity());

                    } else {
                        // The form is saved before leaving, and the extra tells the donate screen
                        // where to return, so onCreateView can restore the typed values
                        // afterwards.
                        saveTemporalInformation();
                        parent.getIntent().putExtra("p_ret", "church_edit");
                        ((ActividadBaseTabsAmen) parent).launchFragment("user_donate");

                    }

                    break;

                case R.id.btnEditChurch:
                    String nom = nombre.getText().toString();
                    String dire = direccion.getText().toString();
                    String ema = email.getText().toString();

                    // A church is sent only with a non-empty name and both coordinates non-zero;
                    // otherwise a toast asks for a name and coordinates.
                    if (nom != null && !nom.equals("") && latitud != 0 && longitud != 0) {
                        String userId = "";
                        MobileUser user = InstanciaDatosModelo.getMobileUser(parent);
                        if (user != null) {
                            userId = user.getId();
                        }
                        // Copied into a final local so the dialog and thread lambdas can capture
                        // it; it stays empty when no user is signed in.
                        final String fuserId = userId;
                        AlertDialog.Builder builder = new AlertDialog.Builder(parent);
                        builder.setMessage(R.string.are_you_sure).setCancelable(false).setPositiveButton(R.string.yes, (dialog, id) -> {
                            dialog.dismiss();
                            // Shown before the thread starts and dismissed on the UI thread when
                            // the response arrives.
                            if (pd == null) {
                                pd = CustomActivity.showProgressDia(-1);
                            } else {
                                pd.show();
                            }
                            new Thread(() -> {
                                // Uses the signed-in user's locale, or else the device language in
                                // lower case, for example "es".
                                String locale;
                                MobileUser currentUser = InstanciaDatosModelo.getMobileUser(parent);
                                if (currentUser != null) {
                                    locale = currentUser.getLocale();

                                } else {
                                    locale = Locale.getDefault().getLanguage().toLowerCase();
                                }
                                // Runs off the UI thread. Phone, extra info, website and community
                                // are read from the views at this moment, and the coordinates are
                                // sent as decimal strings.
                                Response response = WebHelper.editChurch(fuserId, churchInfo.getId(), nom, dire, ((EditText) v.findViewById(R.id.etPhone_editchurch)).getText().toString(), ema, latitud + "", longitud + "", ((EditText) v.findViewById(R.id.etAditionalInfo_editchurch)).getText().toString(), nombreciudad, nombrepais, codigopais, ((EditText) v.findViewById(R.id.etSitioweb_editchurch)).getText().toString(), ((EditText) v.findViewById(R.id.etComunidad_editchurch)).getText().toString(), locale, imagenBase64);

                                // Dialogs and views may be touched only on the UI thread, so the
                                // outcome is handled there.
                                parent.runOnUiThread(() -> {
                                    pd.dismiss();
                                    boolean cancelable = false;
                                    if (response != null) {
                                        // Schedules are sent only after the church update succeeds
                                        // with non-null data; a failure shows the server message,
                                        // or the default edit error when that message is empty.
                                        if (response.isSuccess() && response.getData() != null) {
                                            result = response.getMessage();
                                            editSchedules(churchInfo.getId(), 0);
                                        } else {
                                            String errorMsg = response.getMessage();
                                            if (errorMsg == null || errorMsg.equals("")) {
                                                errorMsg = getResources().getString(R.string.error_editchurch);
                                            }
                                            Utils.showDialog(parent, errorMsg, cancelable);

                                        }
                                    } else {
                                        Utils.showDialog(parent, getResources().getString(R.string.error_editchurch), cancelable);
                                    }
                                });
                            }).start();


                        });
                        builder.setNegativeButton(R.string.cancel, (dialog, id) -> dialog.dismiss());
                        builder.show();
                    } else {
                        Utils.showToastLong(parent, getString(R.string.type_name_coords));
                    }
                    break;

                // These three cases fall through on purpose, so each info icon shows the same hint
                // about repeating hours.
                case R.id.infoChkRepeatHorarioSantisimo_editchurch:

                case R.id.infoChkRepeatHorarioConfesiones_editchurch:

                case R.id.infoChkRepeatHorarioMisas_editchurch:
                    Utils.showToastLong(parent, getString(R.string.repeathour));
                    break;

                default:
                    break;
            }

        };


        v.findViewById(R.id.infoChkRepeatHorarioMisas_editchurch).setOnClickListener(clickListener);
        v.findViewById(R.id.infoChkRepeatHorarioConfesiones_editchurch).setOnClickListener(clickListener);
        v.findViewById(R.id.infoChkRepeatHorarioSantisimo_editchurch).setOnClickListener(clickListener);
        v.findViewById(R.id.btnPickphoto_delete_editChurch).setOnClickListener(clickListener);


        // A locked camera icon marks the case in which tapping the photo button leads to the
        // donate screen instead of the picker.
        if (InstanciaDatosModelo.getMobileUser(parent) != null && InstanciaDatosModelo.getSubscriptionId(parent) <= 0) {
            ((ImageButton) v.findViewById(R.id.btnPickphoto_editChurch)).setImageResource(R.mipmap.camera_locked);

        } else {
            ((ImageButton) v.findViewById(R.id.btnPickphoto_editChurch)).setImageResource(R.mipmap.camera);
        }

        v.findViewById(R.id.btnPickphoto_editChurch).setOnClickListener(clickListener);
        v.findViewById(R.id.btnIndicateMap_editchurch).setOnClickListener(clickListener);
        v.findViewById(R.id.btnEditChurch).setOnClickListener(clickListener);


        // Copies Monday's schedule to the rest of the weekdays up to Saturday
        CompoundButton.OnCheckedChangeListener checkedChangeListener = (buttonView, isChecked) -> {
            if (isChecked) {
                int[] textId = null;
                if (buttonView.getId() == R.id.chkRepetirHorarioMisas_editchurch) {
                    textId = new int[]{R.id.etLunesMisas_editchurch, R.id.etMartesMisas_editchurch, R.id.etMiercolesMisas_editchurch, R.id.etJuevesMisas_editchurch, R.id.etViernesMisas_editchurch, R.id.etSabadoMisas_editchurch};
                } else if (buttonView.getId() == R.id.chkRepetirHorarioConfesiones_editchurch) {
                    textId = new int[]{R.id.etLunesConfesiones_editchurch, R.id.etMartesConfesiones_editchurch, R.id.etMiercolesConfesiones_editchurch, R.id.etJuevesConfesiones_editchurch, R.id.etViernesConfesiones_editchurch, R.id.etSabadoConfesiones_editchurch};
                } else if (buttonView.getId() == R.id.chkRepetirHorarioSantisimo_editchurch) {
                    textId = new int[]{R.id.etLunesSantisimo_editchurch, R.id.etMartesSantisimo_editchurch, R.id.etMiercolesSantisimo_editchurch, R.id.etJuevesSantisimo_editchurch, R.id.etViernesSantisimo_editchurch, R.id.etSabadoSantisimo_editchurch};
                }
                if (textId != null) {
                    // Index 0 holds Monday, the source, so copying starts at 1. Unchecking the box
                    // changes nothing, and Sunday and holidays are never touched.
                    for (int j = 1; j < textId.length; j++) {
                        EditText edit = v.findViewById(textId[j]);
                        edit.setText(((EditText) v.findViewById(textId[0])).getText().toString());
                    }
                }

            }
        };


        ((CheckBox) v.findViewById(R.id.chkRepetirHorarioMisas_editchurch)).setOnCheckedChangeListener(checkedChangeListener);
        ((CheckBox) v.findViewById(R.id.chkRepetirHorarioConfesiones_editchurch)).setOnCheckedChangeListener(checkedChangeListener);
        ((CheckBox) v.findViewById(R.id.chkRepetirHorarioSantisimo_editchurch)).setOnCheckedChangeListener(checkedChangeListener);


        // The current picture loads only when the stored image value passes the not-null,
        // not-empty check, shown center-cropped into a circle.
        if (StringUtilsKt.isNotNullOrEmptyOrNullString(churchInfo.getImagen())) {
            Glide.with(this)
                    .load(churchInfo.getImagen())
                    .centerCrop()
                    .transform(new CircleCrop())
                    .into((ImageView) v.findViewById(R.id.imgPreview_editChurch));
        }
    }

    /**
     * Sends one schedule type per call and then calls itself with the next index on the UI thread.
     * Types 0, 1 and 2 are sent in order, and finalizarEdicion runs only after the last one. A
     * failed schedule stops the chain with the edit error instead of the success dialog.
     */
    private void editSchedules(final String church_id, final int sch_type_index) {
        // The schedule is read from the fields on the UI thread before the background request is
        // made.
        Schedule horario = getScheduleInfo(sch_type_index);
        if (pd == null) {
            pd = CustomActivity.showProgressDia(-1);
        } else {
            pd.show();
        }

        new Thread(() -> {
            Response schRes = WebHelper.editScheduleChurch(horario.getSchedule_type_id(), church_id, horario.getLunes(), horario.getMartes(), horario.getMiercoles(), horario.getJueves(), horario.getViernes(), horario.getSabado(), horario.getDomingo(), horario.getFestivos());
            parent.runOnUiThread(() -> {
                pd.dismiss();
                if (schRes == null || !schRes.isSuccess()) {
                    Utils.showDialog(parent, getResources().getString(R.string.error_editchurch), false);
                } else if (sch_type_index < Schedule.sch_type_ids.length - 1) {
                    editSchedules(church_id, sch_type_index + 1);
                } else {
                    finalizarEdicion();
                }
            });
        }).start();
    }

    /**
     * Builds a Schedule from the grid for index 0, 1 or 2 (Misas, Confesiones, Santisimo), reading
     * all eight day fields from the form view. Any other index returns null.
     */
    private Schedule getScheduleInfo(int sch_type) {
        Schedule horario = null;
        switch (sch_type) {
            case 0:
                horario = new Schedule();
                horario.setSchedule_type_id(Schedule.sch_type_ids[0]);
                horario.setLunes(((EditText) view.findViewById(R.id.etLunesMisas_editchurch)).getText().toString());
                horario.setMartes(((EditText) view.findViewById(R.id.etMartesMisas_editchurch)).getText().toString());
                horario.setMiercoles(((EditText) view.findViewById(R.id.etMiercolesMisas_editchurch)).getText().toString());
                horario.setJueves(((EditText) view.findViewById(R.id.etJuevesMisas_editchurch)).getText().toString());
                horario.setViernes(((EditText) view.findViewById(R.id.etViernesMisas_editchurch)).getText().toString());
                horario.setSabado(((EditText) view.findViewById(R.id.etSabadoMisas_editchurch)).getText().toString());
                horario.setDomingo(((EditText) view.findViewById(R.id.etDomingoMisas_editchurch)).getText().toString());
                horario.setFestivos(((EditText) view.findViewById(R.id.etFestivosMisas_editchurch)).getText().toString());

                break;
            case 1:
                horario = new Schedule();
                horario.setSchedule_type_id(Schedule.sch_type_ids[1]);
                horario.setLunes(((EditText) view.findViewById(R.id.etLunesConfesiones_editchurch)).getText().toString());
                horario.setMartes(((EditText) view.findViewById(R.id.etMartesConfesiones_editchurch)).getText().toString());
                horario.setMiercoles(((EditText) view.findViewById(R.id.etMiercolesConfesiones_editchurch)).getText().toString());
                horario.setJueves(((EditText) view.findViewById(R.id.etJuevesConfesiones_editchurch)).getText().toString());
                horario.setViernes(((EditText) view.findViewById(R.id.etViernesConfesiones_editchurch)).getText().toString());
                horario.setSabado(((EditText) view.findViewById(R.id.etSabadoConfesiones_editchurch)).getText().toString());
                horario.setDomingo(((EditText) view.findViewById(R.id.etDomingoConfesiones_editchurch)).getText().toString());
                horario.setFestivos(((EditText) view.findViewById(R.id.etFestivosConfesiones_editchurch)).getText().toString());

                break;
            case 2:
                horario = new Schedule();
                horario.setSchedule_type_id(Schedule.sch_type_ids[2]);
                horario.setLunes(((EditText) view.findViewById(R.id.etLunesSantisimo_editchurch)).getText().toString());
                horario.setMartes(((EditText) view.findViewById(R.id.etMartesSantisimo_editchurch)).getText().toString());
                horario.setMiercoles(((EditText) view.findViewById(R.id.etMiercolesSantisimo_editchurch)).getText().toString());
                horario.setJueves(((EditText) view.findViewById(R.id.etJuevesSantisimo_editchurch)).getText().toString());
                horario.setViernes(((EditText) view.findViewById(R.id.etViernesSantisimo_editchurch)).getText().toString());
                horario.setSabado(((EditText) view.findViewById(R.id.etSabadoSantisimo_editchurch)).getText().toString());
                horario.setDomingo(((EditText) view.findViewById(R.id.etDomingoSantisimo_editchurch)).getText().toString());
                horario.setFestivos(((EditText) view.findViewById(R.id.etFestivosSantisimo_editchurch)).getText().toString());

                break;
        }
        return horario;
    }

    /**
     * Last step of a save. It is reached only after the church and all schedule requests succeed,
     * and it shows the stored server message or the default success text.
     */
    private void finalizarEdicion() {
        String msg = "";
        if (result == null || result.equals("")) {
            msg = getResources().getString(R.string.success_editchurch);
        } else {
            msg = result;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(parent);
        builder.setMessage(msg).setCancelable(false).setPositiveButton(R.string.ok, (dialog, id) -> {
            dialog.dismiss();
            System.gc();
            // The edit is complete, so the temporary copy is cleared to keep it from being
            // restored into a later edit of this church.
            InstanciaDatosModelo.setTempChurchInfo(parent, null);
            Utils.hideKeyboard(parent);
            ((ActividadBaseTabsAmen) parent).launchFragment("church_details");

        });
        builder.show();
    }

    /**
     * Forwards picker results to the image handler so it can deliver the chosen bitmap; before the
     * photo button has opened it, nothing is forwarded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (imageHandler != null) {
            imageHandler.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Forwards permission answers to the image handler when one exists, in the same way as
     * activity results.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (imageHandler != null) {
            imageHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }
    }

    /**
     * Callback from the map dialog. It stores the picked place and marks the map button as
     * located; these values are used only when the save button is next tapped.
     */
    @Override
    public void localizar(double lat, double lon, String ciudad, String pais, String codigopais) {
        this.latitud = lat;
        this.longitud = lon;
        this.nombrepais = pais;
        this.codigopais = codigopais;
        this.nombreciudad = ciudad;
        Button btn = view.findViewById(R.id.btnIndicateMap_editchurch);
        btn.setText(R.string.located);
    }


    /**
     * Callback from the image handler. It shows the bitmap, stores its encoded form for the next
     * save and reveals the delete button.
     */
    @Override
    public void onBitmapSelected(Bitmap bitmap) {
        Glide.with(this)
                .load(bitmap)
                .centerCrop()
                .into((ImageView) ChurchEditFragment.this.getView().findViewById(R.id.imgPreview_editChurch));
        // The bitmap is compressed before encoding so the Base64 text sent with editChurch is
        // smaller.
        imagenBase64 = ImageUtils.encodeTobase64(ImageUtils.compressImage(bitmap));

        view.findViewById(R.id.btnPickphoto_delete_editChurch).setVisibility(View.VISIBLE);


    }

    /**
     * Copies the typed text fields and all three schedule grids into churchInfo and stores it as
     * the temporary church info. Coordinates, place names and the picked image are not part of
     * what is copied.
     */
    private void saveTemporalInformation() {
        churchInfo.setTelefono(((EditText) view.findViewById(R.id.etPhone_editchurch)).getText().toString());
        churchInfo.setNombre(((EditText) view.findViewById(R.id.etName_editchurch)).getText().toString());
        churchInfo.setDireccion(((EditText) view.findViewById(R.id.etAddress_editchurch)).getText().toString());
        churchInfo.setEmail(((EditText) view.findViewById(R.id.etEmail_editchurch)).getText().toString());
        churchInfo.setSitioweb(((EditText) view.findViewById(R.id.etSitioweb_editchurch)).getText().toString());
        churchInfo.setComunidad(((EditText) view.findViewById(R.id.etComunidad_editchurch)).getText().toString());
        churchInfo.setDesc(((EditText) view.findViewById(R.id.etAditionalInfo_editchurch)).getText().toString());
        ArrayList<Schedule> horarios = new ArrayList<>();
        for (int i = 0; i < Schedule.sch_type_ids.length; i++) {
            horarios.add(getScheduleInfo(i));
        }
        churchInfo.setHorarios(horarios);
        // onCreateView reads this back when the form is opened again for the same church id.
        InstanciaDatosModelo.setTempChurchInfo(parent, churchInfo);
    }


}
