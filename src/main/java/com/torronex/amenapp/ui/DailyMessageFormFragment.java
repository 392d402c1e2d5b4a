/*
 * Shows, creates or edits a daily message in a single fragment screen. onCreateView reads the
 * arguments (return view, action, and a ready message or a message id), fetches the message on a
 * background thread when only the id is given, and then calls showDetails. showDetails wires the
 * editing controls only in send or edit mode. A picked image comes back through onBitmapSelected
 * and a finished recording through onAudioRecorded, and both are kept as base64 strings in shared
 * fields. The send button checks the form, asks for confirmation and posts everything through
 * WebHelper.addOrEditDailyMessage off the main thread, then reports the result and navigates on
 * the UI thread.
 */
package com.torronex.amenapp.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.torronex.amenapp.ActividadBaseTabsAmen;
import com.torronex.amenapp.R;
import com.torronex.amenapp.custom.CustomActivity;
import com.torronex.amenapp.custom.CustomFragment;
import com.torronex.amenapp.models.DailyMessage;
import com.torronex.amenapp.models.InstanciaDatosModelo;
import com.torronex.amenapp.models.MobileUser;
import com.torronex.amenapp.models.Response;
import com.torronex.amenapp.utils.AudioHandler;
import com.torronex.amenapp.utils.AudioRecorded;
import com.torronex.amenapp.utils.AudioStatus;
import com.torronex.amenapp.utils.ImageUtils;
import com.torronex.amenapp.utils.StringUtilsKt;
import com.torronex.amenapp.utils.Utils;
import com.torronex.amenapp.web.WebHelper;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implements ImageSelected and AudioRecorded so the image and audio handlers it creates can hand
 * results back through onBitmapSelected, onAudioRecorded and onAudioStatusChanged.
 */
public class DailyMessageFormFragment extends CustomFragment implements ImageSelected, AudioRecorded {
    /**
     * Action values read from PARAM_ACTION; showDetails checks only for ACTION_SEND and
     * ACTION_EDIT, so ACTION_VIEW or no action leaves the editing panel hidden.
     */
    public static final String ACTION_SEND = "dm_send";
    public static final String ACTION_VIEW = "dm_view";
    public static final String ACTION_EDIT = "dm_edit";
    /**
     * Argument keys: PARAM_ID carries a message id to fetch, PARAM_MESSAGE a ready parcelable
     * message, PARAM_ACTION one of the action values above.
     */
    public static final String PARAM_ID = "dm_id";
    public static final String PARAM_ACTION = "dm_action";
    public static final String PARAM_MESSAGE = "dm_msg";
    /**
     * Stays null when no action argument is passed, and then showDetails wires nothing.
     */
    private String ACTION = null;
    /**
     * Fragment name taken from the "p_ret" argument, launched after a successful send; when null,
     * "dailymsg" is launched instead.
     */
    private String backview = null;
    /**
     * Either the parcelable argument, the server result for PARAM_ID (possibly null if not found),
     * or null when creating a new message.
     */
    private DailyMessage dm = null;
    private MobileUser muser;

    /**
     * Payloads sent to the server as they are; null means no image or no audio, and the delete and
     * remove buttons reset them to null.
     */
    private String imagenBase64 = null;
    private String audioBase64 = null;

    // Reproductor de audio
    private MediaPlayer player = null;



    // Requerrido para Audio
    private AudioHandler audioHandler;
    /**
     * Last status reported through onAudioStatusChanged.
     */
    private AudioStatus audioStatus;
    private Boolean mStartRecording = true;

    // Requerido para imagen
    private ImageHandler imageHandler;

    /**
     * Root view kept in a field so background callbacks, dialog buttons and the interface
     * callbacks can look up views after onCreateView returns.
     */
    private View v;
    /**
     * Created on the first confirmed send and shown again on later sends, so repeated sends reuse
     * one dialog.
     */
    private ProgressDialog pd;

    // Favorito
    private boolean isFav = false;




    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without attaching to the container; the fragment system attaches the returned
        // view.
        v = inflater.inflate(R.layout.daily_message_form, null);

        // Vista a la que se regresa al terminar
        if (getArg() != null && getArg().getSerializable("p_ret") != null)
            backview = (String) getArg().getSerializable("p_ret");

        // Si hay que modificarlo
        if (getArg() != null && getArg().getSerializable(PARAM_ACTION) != null)
            ACTION = (String) getArg().getSerializable(PARAM_ACTION);

        // Read before showDetails, which uses the user's image, and before sending, which uses the
        // user's id.
        muser = InstanciaDatosModelo.getMobileUser(parent);

        // Si me manda ya cargado el DM aqui lo recibo y muestro !!
        if (getArg() != null && getArg().getParcelable(PARAM_MESSAGE) != null) {
            // A passed message takes precedence over PARAM_ID, so no network call is made in this
            // case.
            dm = getArg().getParcelable(PARAM_MESSAGE);
            showDetails(v);
        }

        // Si ya hay un MSG q mostrar
        else if (getArg() != null && getArg().getSerializable(PARAM_ID) != null) {
            // The loading dialog is dismissed on the UI thread once the fetch returns, whatever
            // its result.
            final ProgressDialog loadingDialog = CustomActivity.showProgressDia(-1);
            // The web call runs on a plain thread because network work is not allowed on the main
            // thread; dm is written here and read on the UI thread afterwards.
            new Thread(() -> {
                // Obtenemos los detalles del mensaje
                dm = WebHelper.getDetallesMensajeDelDia(null, (String) getArg().getSerializable(PARAM_ID));
                parent.runOnUiThread(() -> {
                    loadingDialog.dismiss();
                    // The fragment may have been removed while loading; showDetails needs
                    // getContext and getResources, which require it to be attached. The dialog is
                    // dismissed first so it never stays on screen.
                    if (!isAdded()) return;
                    // Called even when dm is null, so in send or edit mode the form is still wired
                    // and a new message can be sent; the not-found dialog follows.
                    showDetails(v);
                    if (dm == null)
                        Utils.showDialog(parent, getResources().getString(R.string.info_not_found), false);
                });
            }).start();
        }

        // Si hay que crearlo
        else
            showDetails(v);

        return v;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Asks for the audio permission in every mode, including view mode, where showDetails does
        // not ask.
        super.onViewCreated(view, savedInstanceState);
        // Verifico el permiso de audio
        Utils.validateAudioRecordPermissions(getActivity());
    }


    /**
     * Does nothing unless ACTION is send or edit. Otherwise it reveals the edit panel and attaches
     * the listeners for sending, image, audio and the anonymous info. It runs once per view, from
     * onCreateView directly or after the background fetch.
     */
    private void showDetails(final View v) {
        if (ACTION != null && (ACTION.equals(ACTION_SEND) || ACTION.equals(ACTION_EDIT))) {

            // Mostrar el panel de edicion
            v.findViewById(R.id.gp_edit_dailymsg).setVisibility(View.VISIBLE);


            // Fondo del formulario y color del icono de usuario
            v.findViewById(R.id.sv_dailymsg).setBackgroundResource(R.color.blue_amen);
            ((ImageView) v.findViewById(R.id.ivUserType_DailyMessage)).setColorFilter(getContext().getColor(R.color.white));

            // Pongo la imagen del muser
            if (muser != null && StringUtilsKt.isNotNullOrEmpty(muser.getImagen())) {
                // Replaces the white-tinted user-type icon with the user's own photo, cropped to a
                // circle, when the user has an image.
                Glide.with(this)
                        .load(muser.getImagen())
                        .centerCrop()
                        .transform(new CircleCrop())
                        .into((ImageView) v.findViewById(R.id.ivUserType_DailyMessage));
            }



            // Click sobre Boton ENVIAR y sobre borrar imagen
            if (v.findViewById(R.id.btnSend_DailyMessage) != null) {
                // One listener serves both the send button and the image delete button, and the
                // view id picks the branch.
                View.OnClickListener ocl = (View view) -> {
                    switch (view.getId()) {
                        case R.id.btnPickphoto_delete_addDailyMsg: {
                            // Clearing the field is what drops the image from the request; the
                            // preview reset and hiding the delete button only update the screen.
                            imagenBase64 = null;
                            ((ImageView) v.findViewById(R.id.imgPreview_addDailyMsg)).setImageDrawable(null);
                            v.findViewById(R.id.imgPreview_addDailyMsg).setBackgroundResource(R.mipmap.no_image2);
                            v.findViewById(R.id.btnPickphoto_delete_addDailyMsg).setVisibility(View.GONE);
                            break;
                        }
                        case R.id.btnSend_DailyMessage: {
                            // The check below requires a title plus at least one of text, audio or
                            // image. For example, title "Hola" with empty text and a recorded
                            // audio passes, while an empty title always shows the toast.
                            final String titulo = ((EditText) v.findViewById(R.id.etTitulo_DailyMessage)).getText().toString();
                            final String descripcion = ((EditText) v.findViewById(R.id.etMessage_DailyMessage)).getText().toString();

                            // Falta el titulo o no hay texto, audio ni imagen
                            if (!StringUtilsKt.isNotNullOrEmpty(titulo) ||
                                    !(StringUtilsKt.isNotNullOrEmpty(descripcion) || StringUtilsKt.isNotNullOrEmpty(audioBase64) || StringUtilsKt.isNotNullOrEmpty(imagenBase64)))
                                Utils.showToastLong(parent, getString(R.string.type_txttosend_and_title));

                            // Confirmar y enviar
                            else {
                                // Not cancelable, so the user must pick yes or cancel before
                                // anything is sent.
                                AlertDialog.Builder builder = new AlertDialog.Builder(parent);
                                builder.setMessage(R.string.remember_justonesent)
                                        .setCancelable(false)
                                        .setPositiveButton(R.string.yes, (DialogInterface dialog, int id) -> {
                                            dialog.dismiss();
                                            Utils.hideKeyboard(parent);
                                            // Keyboard hidden and progress shown before the
                                            // background thread starts, so the wait is visible at
                                            // once.
                                            if (pd == null) pd = CustomActivity.showProgressDia(-1);
                                            else pd.show();
                                            new Thread(() -> {
                                                // Anonymity is sent as "S" or "N", the same encoding
                                                // the edit prefill reads back from
                                                // getPrivate_message.
                                                final String anonimo = ((CheckBox) v.findViewById(R.id.chkAnonimo_DailyMessage)).isChecked() ? "S" : "N";
                                                final Date currentTime = new Date(System.currentTimeMillis());
                                                // The date is today's date in the device's default
                                                // time zone, formatted as year-month-day.
                                                final String fecha = new SimpleDateFormat("yyyy-MM-dd").format(currentTime);
                                                // Editing sends the existing id so the server
                                                // updates that message. A null id, also when the
                                                // message to edit was not found, makes it a new
                                                // one. This line needs ACTION to be non-null, which
                                                // holds because the dialog can only open in send or
                                                // edit mode.
                                                final String idDm = ACTION.equals(ACTION_EDIT) && dm != null ? dm.getId() : null;
                                                // Text fields are sent trimmed; the image and audio
                                                // go as the stored base64 strings or null.
                                                final Response res = WebHelper.addOrEditDailyMessage(muser.getId(), idDm, fecha, titulo.trim(), descripcion.trim(), anonimo, imagenBase64, audioBase64);
                                                parent.runOnUiThread(() -> {
                                                    // The progress dialog is dismissed before branching,
                                                    // so it closes on success and on failure alike.
                                                    pd.dismiss();
                                                    if (res != null && res.isSuccess()) {
                                                        ActividadBaseTabsAmen.validarParse();

                                                        // The server's message is shown when present;
                                                        // otherwise the generic success string is used.
                                                        String msg = res.getMessage();
                                                        if (StringUtilsKt.isItNullOrEmpty(msg))
                                                            msg = getResources().getString(R.string.success_sendinfo);

                                                        AlertDialog.Builder successBuilder = new AlertDialog.Builder(parent);
                                                        successBuilder.setMessage(msg)
                                                                .setCancelable(false)
                                                                .setPositiveButton(R.string.ok,
                                                                        (DialogInterface successDialog, int which) -> {
                                                                            successDialog.dismiss();
                                                                            // Navigation happens only after the user confirms
                                                                            // the success dialog, returning to backview when one
                                                                            // was passed.
                                                                            if (backview != null)
                                                                                ((ActividadBaseTabsAmen) parent).launchFragment(backview);
                                                                            else
                                                                                ((ActividadBaseTabsAmen) parent).launchFragment("dailymsg");
                                                                            System.gc();
                                                                        });
                                                        successBuilder.create();
                                                        successBuilder.show();
                                                    } else {
                                                        // Covers both a null response and a failed one,
                                                        // preferring the server's text over the generic
                                                        // error string.
                                                        final String msg = res != null && StringUtilsKt.isNotNullOrEmpty(res.getMessage()) ? res.getMessage() : getResources().getString(R.string.error_sendinfo);
                                                        Utils.showDialog(parent, msg, false);
                                                    }
                                                });
                                            }).start();
                                        });
                                builder.setNegativeButton(R.string.cancel, (DialogInterface dialog, int id) -> dialog.dismiss());
                                builder.create();
                                builder.show();
                            }
                            break;
                        }
                    }
                };
                // Both buttons share the listener above; the delete button is wired only when the
                // send button exists in the layout.
                v.findViewById(R.id.btnSend_DailyMessage).setOnClickListener(ocl);
                v.findViewById(R.id.btnPickphoto_delete_addDailyMsg).setOnClickListener(ocl);
            }

            // Click sobre Info para Checkbox para ANONIMO
            v.findViewById(R.id.infoChkAnonimo_DailyMessage).setOnClickListener(view -> {
                // Explains the anonymous checkbox with a long toast.
                if (view.getId() == R.id.infoChkAnonimo_DailyMessage)
                    Utils.showToastLong(parent, getString(R.string.info_anonimato));
            });

            // In edit mode the button reads "update" and the fields, the anonymous box included,
            // are prefilled only when dm is loaded. A message that has not loaded yet leaves them
            // empty.
            if (ACTION.equals(ACTION_EDIT)) {
                ((Button) v.findViewById(R.id.btnSend_DailyMessage)).setText(R.string.toupdate);
                // Prefill uses dm as it is now. In edit mode with PARAM_ID, showDetails runs only
                // after the fetch, so a found message is filled in.
                if (dm != null) {
                    ((TextView) v.findViewById(R.id.etTitulo_DailyMessage)).setText(dm.getTitulo());
                    ((TextView) v.findViewById(R.id.etMessage_DailyMessage)).setText(dm.getDescripcion());
                    ((CheckBox) v.findViewById(R.id.chkAnonimo_DailyMessage)).setChecked("S".equals(dm.getPrivate_message()));
                }
            }


            // Seleccionar la imagen
            // Every tap creates a new ImageHandler. onActivityResult and
            // onRequestPermissionsResult forward to the latest one.
            v.findViewById(R.id.btnPickphoto_addDailyMsg).setOnClickListener(view -> {
                if (view.getId() == R.id.btnPickphoto_addDailyMsg)
                    imageHandler = new ImageHandler(this, getActivity());
            });


            // Mantengo apretado para grabar y al soltar se detiene
            // Seteo el icono del mic en MENTENIDO (recording)
            v.findViewById(R.id.iv_record_audio).setVisibility(View.VISIBLE);
            // The first long press creates the AudioHandler, and later long presses reuse it until
            // the remove button sets it to null. Returning false leaves the long click unconsumed.
            v.findViewById(R.id.iv_record_audio).setOnLongClickListener(view -> {
                ((ImageView) v.findViewById(R.id.iv_record_audio)).setImageResource(R.mipmap.ic_recording);
                // Lo recibo en el callback onAudioRecorded
                if (audioHandler == null)
                    audioHandler = new AudioHandler(this, getActivity(), requireContext());
                return false;
            });

            // Al soltar detengo la grabacion
            v.findViewById(R.id.iv_record_audio).setOnTouchListener((view, event) -> {
                // Runs for every touch; only lifting the finger matters here. Returning false lets
                // the view keep handling the event.
                view.onTouchEvent(event);
                // A short tap without a long press leaves audioHandler null, so lifting the finger
                // just resets the icon.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Seteo el icono del mic en DESMANTENIDO (not recording)
                    ((ImageView) v.findViewById(R.id.iv_record_audio)).setImageResource(R.mipmap.ic_recording_start);
                    // Detengo la grabacion
                    if (audioHandler != null)
                        audioHandler.onRecord(false);
                }
                return false;
            });

            // Play audio seleccionado
            v.findViewById(R.id.btnPlayAudio_addDailyMsg).setTag("p");
            v.findViewById(R.id.btnPlayAudio_addDailyMsg).setOnClickListener(view -> {
                if (view.getTag() == "p") {
                    ((ImageButton)view).setImageResource(R.mipmap.icon_playing);
                    // The play row is made visible by onAudioRecorded, after a long press has
                    // created audioHandler.
                    audioHandler.onPlay(true);
                    view.setTag("s");
                }
                else {
                    ((ImageButton)view).setImageResource(R.mipmap.icon_play);
                    audioHandler.onPlay(false);
                    view.setTag("p");
                }
            });

            // Eliminar audio seleccionado
            v.findViewById(R.id.btnRemoveAudio_addDailyMsg).setOnClickListener(view -> {
                // After release, the handler is dropped so the next long press creates a new one.
                audioHandler.release();
                // After release, audioBase64 is cleared so no audio is sent, and the record icon
                // comes back in place of the play row.
                audioHandler = null;
                audioBase64 = null;
                ((ImageButton)v.findViewById(R.id.btnPlayAudio_addDailyMsg)).setImageResource(R.mipmap.icon_play);
                v.findViewById(R.id.llPlayAudio).setVisibility(View.GONE);
                v.findViewById(R.id.iv_record_audio).setVisibility(View.VISIBLE);

            });

            // Asegurarse que se solicite los permisos requeridos
            Utils.validateAudioRecordPermissions(getActivity());
        }
    }


    // MANEJO DE AUDIO
    @Override
    public void onDestroy() {

        // Asegurarme de liberar recursos
        if (player != null) {
            // stop can throw when the player is in a state that does not allow it, so errors are
            // ignored and the field is cleared either way.
            try{
                player.stop();
                player.release();
            }
            catch (Exception e){}
            player = null;
        }

        // Releases the recorder or playback owned by the handler when the fragment goes away.
        if (audioHandler != null) audioHandler.release();
        super.onDestroy();
    }

    /**
     * Results for the two image request codes below go to the most recent ImageHandler; any other
     * code is ignored here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Resultados de la seleccion de imagen
        switch (requestCode) {
            case 1103:
            case 1102:
                if (imageHandler != null) imageHandler.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }



    /**
     * Routes permission results by request code: gallery and camera to the image handler, storage
     * and recording to the audio handler, each only if it exists.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Permisos de imagen y de audio
        switch (requestCode) {
            case ActividadBaseTabsAmen.PERMISSION_GALLERY_REQUEST_CODE:
            case ActividadBaseTabsAmen.PERMISSION_CAMERA_REQUEST_CODE:
                if (imageHandler != null) imageHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case ActividadBaseTabsAmen.PERMISSION_READ_WRITE_REQUEST_CODE:
            case ActividadBaseTabsAmen.PERMISSION_RECORD_AUDIO_CODE:
                if (audioHandler != null) audioHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }




    // Implements de imageSelected
    @Override
    public void onBitmapSelected(Bitmap bitmap) {
        // The preview is loaded with Glide and center-cropped, while the value stored for sending
        // is built separately from the same bitmap.
        Glide.with(this)
                .load(bitmap)
                .centerCrop()
                .into((ImageView) getView().findViewById(R.id.imgPreview_addDailyMsg));
        // The bitmap is compressed before encoding, and the result replaces any earlier image.
        imagenBase64 = ImageUtils.encodeTobase64(ImageUtils.compressImage(bitmap));
        // Showing the delete button lets the user clear the image through the shared click
        // listener.
        v.findViewById(R.id.btnPickphoto_delete_addDailyMsg).setVisibility(View.VISIBLE);
    }



    // Implement interface AudioRecorded
    // Avisa q hubo una grabacion
    @Override
    public void onAudioRecorded(String fileName) {
        // Reads the whole recording into memory and encodes it. If opening or reading fails, the
        // exception is ignored and the record button stays visible.
        try {
            File file = new File(fileName);
            FileInputStream fis = new FileInputStream(file);
            // The buffer is sized to the file length at call time.
            byte[] bytes = new byte[(int) file.length()];
            fis.read(bytes);
            // NO_WRAP produces one line with no line breaks.
            audioBase64 = Base64.encodeToString(bytes, Base64.NO_WRAP);

            // Deshabilito el boton
            fis.close();
            // Swaps the record button for the play and remove row, so only one recording is kept
            // at a time until it is removed.
            v.findViewById(R.id.iv_record_audio).setVisibility(View.GONE);
            v.findViewById(R.id.llPlayAudio).setVisibility(View.VISIBLE);

        } catch (Exception ex) {
        }
    }

    // Avisa q hubo un cambio en el status de Audio
    @Override
    public void onAudioStatusChanged(AudioStatus status) {
        // Por ahora lo estoy salvando
        audioStatus = status;
        // No case takes any action; the status is only stored in audioStatus.
        switch (status) {
            case RecordingStarted:
            case PlayStarted:
            case RecordingStopped:
            case PlayStopped:
                break;
        }
    }


}
