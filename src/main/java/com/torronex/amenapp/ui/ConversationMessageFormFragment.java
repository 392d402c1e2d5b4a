/*
 * Shows a form for writing a message in a conversation, either starting a new one or adding to an
 * existing one passed in the arguments, and sends it to the server. onCreateView reads the
 * logged-in user and the arguments, then showDetails fills the header, sets the hint, wires the
 * send and info buttons and restores a saved draft. Pressing send opens a dialog whose buttons
 * decide the rotation flag, then sendRequest posts the text on a background thread and returns to
 * the UI thread to show the result. The draft text is kept in InstanciaDatosModelo between visits
 * and cleared only after a successful send is acknowledged.
 */
package com.torronex.amenapp.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.torronex.amenapp.ActividadBaseTabsAmen;
import com.torronex.amenapp.R;
import com.torronex.amenapp.custom.CustomFragment;
import com.torronex.amenapp.models.Conversation;
import com.torronex.amenapp.models.InstanciaDatosModelo;
import com.torronex.amenapp.models.MobileUser;
import com.torronex.amenapp.models.Response;
import com.torronex.amenapp.utils.StringUtilsKt;
import com.torronex.amenapp.utils.Utils;
import com.torronex.amenapp.web.WebHelper;

/**
 * Crear fragmento (formulario) para enviar las preguntas y sugerencias a los curas (modo comunicación)
 */
public class ConversationMessageFormFragment extends CustomFragment {
    /**
     * Argument key for a serialized Conversation; ConversationMessagesFragment reads the same
     * keys, so both screens must keep them in step.
     */
    public static final String PARAM_CONV = "obj_conv";
    public static final String PARAM_CONV_ID = "conv_id";

    private View view;
    private MobileUser muser;
    /**
     * Created on the first send and reused with show() on later ones.
     */
    private ProgressDialog pd;
    /**
     * Null means a new conversation is being started; this changes the confirmation dialog and
     * whether the anonymity checkbox is shown.
     */
    private Conversation conversation = null;
    private String conversation_id;
    /**
     * Value of the "param_from_sos" argument, passed unchanged to the server with every message.
     */
    private String sos;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.menssajeconversacion_formulario, null);
        // Without a logged-in user only a toast is shown and showDetails is skipped, so the
        // returned view has no click listeners and nothing can be sent.
        if ((muser = InstanciaDatosModelo.getMobileUser(parent)) != null) {
            if (getArg() != null && getArg().getSerializable(PARAM_CONV_ID) != null) {
                conversation_id = (String) getArg().getSerializable(PARAM_CONV_ID);
            }
            if (getArg() != null && getArg().getSerializable(PARAM_CONV) != null) {
                conversation = (Conversation) getArg().getSerializable(PARAM_CONV);
            }
            if (getArg() != null && getArg().getSerializable("param_from_sos") != null) {
                sos = (String) getArg().getSerializable("param_from_sos");
            }
            showDetails(view);
        } else {
            Utils.showToastLong(parent, getString(R.string.mustbe_loged));
        }
        return view;
    }

    /**
     * Disabled while a request is in flight so a second tap cannot send the same text twice;
     * sendRequest re-enables it when the response arrives.
     */
    private void setEnableSendButton(boolean value) {
        view.findViewById(R.id.btnSendMessageChat).setEnabled(value);
    }

    private void showDetails(final View v) {
        // Imagen y nombre del usuario; el texto de ayuda depende de si es feligres o religioso
        if (StringUtilsKt.isNotNullOrEmpty(muser.getImagen())) {
            Glide.with(this)
                    .load(muser.getImagen())
                    .centerCrop()
                    .transform(new CircleCrop())
                    .into((ImageView)v.findViewById(R.id.ivUserType));
        }
        ((TextView)v.findViewById(R.id.tvUserType)).setText(muser.getNombre());
        if (muser.isParishioner()) {
            // A parishioner in a conversation whose state is anything but "I" gets the follow-up
            // hint; a new conversation, a missing state or state "I" gets the first-message hint.
            if (conversation != null && conversation.getEstado() != null && !conversation.getEstado().equals("I")) {
                ((TextView)v.findViewById(R.id.etMessage_addchat)).setHint(parent.getString(R.string.consulta));
            }else {
                ((TextView)v.findViewById(R.id.etMessage_addchat)).setHint(parent.getString(R.string.writehere_parishioner));
            }
        }else if (muser.isReligious()) {
            ((TextView)v.findViewById(R.id.etMessage_addchat)).setHint(parent.getString(R.string.respuesta));
        }

        View.OnClickListener listener = clicked -> {
            if (clicked.getId() == R.id.btnSendMessageChat) {
                String text = ((EditText)v.findViewById(R.id.etMessage_addchat)).getText().toString();
                if (StringUtilsKt.isNotNullOrEmpty(text)) {
                    // Defaults are for a new conversation: the user picks which religious should
                    // answer, and the dialog can be dismissed with back.
                    int alert_text = R.string.which_religious_reply;
                    int alert_text_button_pos = R.string.the_closest_one;
                    int alert_text_button_neg = R.string.any;
                    boolean cancelable = true;
                    // For an existing conversation the dialog becomes a plain yes/cancel
                    // confirmation that back cannot dismiss.
                    if (conversation != null) {
                        alert_text = R.string.are_you_sure;
                        alert_text_button_pos = R.string.yes;
                        alert_text_button_neg = R.string.cancel;
                        cancelable = false;
                    }
                    // alert dialog para preguntar si quiere respuesta por proximidad
                    Utils.hideKeyboard(parent);
                    AlertDialog.Builder builder = new AlertDialog.Builder(parent);
                    // The positive button sends with a null rotation flag, meaning the closest
                    // religious for a new conversation or a plain confirmation otherwise.
                    builder.setMessage(alert_text)
                            .setCancelable(cancelable)
                            .setPositiveButton(alert_text_button_pos, (dialog, id) -> {
                                setEnableSendButton(false);
                                dialog.dismiss();
                                sendRequest(v, text, null);
                            });
                    // The negative button sends only for a new conversation, passing "true" as the
                    // rotation flag so any religious may answer; for an existing conversation it
                    // is just cancel and the text stays in the field.
                    builder.setNegativeButton(alert_text_button_neg, (dialog, id) -> {
                        dialog.dismiss();
                        if (conversation == null) {
                            setEnableSendButton(false);
                            sendRequest(v, text, "true");
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    Utils.showToastLong(parent, getString(R.string.type_txttosend));
                }
            }else if (clicked.getId() == R.id.infoChkAnonimo) {
                Utils.showToastLong(parent, getString(R.string.info_anonimato));
            }

        };
        v.findViewById(R.id.btnSendMessageChat).setOnClickListener(listener);
        v.findViewById(R.id.infoChkAnonimo).setOnClickListener(listener);

        // Once a conversation exists with a state other than "I", anonymity can no longer be
        // chosen, so the checkbox row is hidden; sendRequest then sends no privacy value because
        // it checks this row's visibility.
        if (conversation != null && conversation.getEstado() != null && !conversation.getEstado().equals("I")) {
            v.findViewById(R.id.llChkAnonimo).setVisibility(View.GONE);
            boolean isPrivate = false;
            // A parishioner sees the label when the receiver flag is "S", a religious when the
            // sender flag is "S", so each side sees the label for the other party's flag.
            if (muser.isParishioner()) {
                isPrivate = conversation.getPrivate_receiver() != null && conversation.getPrivate_receiver().equals("S");
            }else if (muser.isReligious() && conversation.getPrivate_sender() != null && conversation.getPrivate_sender().equals("S")) {
                isPrivate = true;
            }
            if (isPrivate) {
                TextView tv = new TextView(parent);
                tv.setText(parent.getResources().getString(R.string.anonimo));
                tv.setTextColor(parent.getResources().getColor(R.color.white));
                tv.setTextSize(16);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // setMargins takes pixels, not dp, so the 20 top gap varies with screen density.
                params.setMargins(0, 20, 0, 0);
                tv.setLayoutParams(params);
                ((LinearLayout)v.findViewById(R.id.llTempAnonimo)).addView(tv);
            }
        }

        // Se verifica si existe un mensaje temporal
        ((EditText)v.findViewById(R.id.etMessage_addchat)).setText(InstanciaDatosModelo.getTempTxtConversacionMsg(parent));
        // The draft is saved each time the field loses focus; field is the EditText itself, and
        // findViewById on a view matches the view's own id, so the lookup returns that same field.
        v.findViewById(R.id.etMessage_addchat).setOnFocusChangeListener((field, hasFocus) -> {
            if (!hasFocus) {
                InstanciaDatosModelo.setTempTxtConversacionMsg(parent, ((EditText)field.findViewById(R.id.etMessage_addchat)).getText().toString());
            }
        });
    }

    /**
     * force_rotation is null or "true" as chosen in the dialog. The progress dialog is shown
     * before the thread starts and dismissed on the UI thread when the reply arrives.
     */
    private void sendRequest(final View v, final String txt, final String force_rotation) {
        if (pd == null) {
            pd = parent.showProgressDia(-1);
        }else {
            pd.show();
        }
        new Thread(() -> {
            String private_msg = null;
            try {
                // A checked box gives "S", unchecked "N". The view is read off the UI thread
                // inside a catch-all; any exception leaves private_msg null, the same as when the
                // row is hidden.
                if (v.findViewById(R.id.llChkAnonimo).getVisibility() != View.GONE) {
                    private_msg = ((CheckBox) v.findViewById(R.id.chkAnonimo)).isChecked() ? "S" : "N";
                }
            } catch (Exception e) {}

            final Response response = WebHelper.addMessageToConversation(muser.getId(), txt, private_msg, conversation_id, sos, force_rotation);
            parent.runOnUiThread(() -> {
                pd.dismiss();
                // getResources and the dialogs need an attached fragment, so if the user has left
                // the screen meanwhile nothing more is done, and the send button is not
                // re-enabled.
                if (!isAdded()) return;
                if (response != null && response.isSuccess()) {
                    ((ActividadBaseTabsAmen) parent).validarParse();
                    // A non-empty server message wins; otherwise the text is picked by role, with
                    // success_sendinfo for a user that is neither parishioner nor religious.
                    String message = response.getMessage();
                    if (StringUtilsKt.isItNullOrEmpty(message)) {
                        if (muser.isParishioner()) {
                            message = getResources().getString(R.string.success_addchat);
                        }else if (muser.isReligious()) {
                            message = getResources().getString(R.string.success_editchat);
                        }else {
                            message = getResources().getString(R.string.success_sendinfo);
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(parent);
                    // Only acknowledging this dialog clears the field and the saved draft and
                    // returns to the chat list; the dialog cannot be cancelled with back.
                    builder.setMessage(message).setCancelable(false).setPositiveButton(R.string.ok, (dialog, i) -> {
                        ((EditText)v.findViewById(R.id.etMessage_addchat)).setText("");
                        InstanciaDatosModelo.setTempTxtConversacionMsg(parent, "");
                        dialog.dismiss();
                        ((ActividadBaseTabsAmen)parent).launchFragment("chat_list");
                        System.gc();
                    });
                    builder.create();
                    builder.show();
                } else {
                    String fallbackError = "";
                    if (muser.isParishioner()) {
                        fallbackError = getResources().getString(R.string.error_chatadd);
                    }else if (muser.isReligious()) {
                        fallbackError = getResources().getString(R.string.error_chatresponder);
                    } else {
                        fallbackError = getResources().getString(R.string.error_sendinfo);
                    }
                    // As on success, the server's message is preferred over the role-based
                    // fallback; the field and draft are left as typed so the user can retry.
                    String msg = (response != null && StringUtilsKt.isNotNullOrEmpty(response.getMessage())) ? response.getMessage() : fallbackError;
                    Utils.showDialog(parent, msg, false);
                }
                // Reached on both outcomes while attached, so the user can send again after a
                // failure.
                setEnableSendButton(true);
            });
        }).start();
    }
}
