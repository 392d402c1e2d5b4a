/*
 * Lists the messages of one conversation page by page and offers the actions a religious can take
 * on it. onCreateView reads the logged-in user and the arguments, optionally marks an SOS
 * conversation as updated on the server, and either uses the passed Conversation or fetches it by
 * id before setting the title and menu. Each onResume rebuilds the list from the first page;
 * loadNextPage fetches pages on a background thread and appends them to pList on the UI thread,
 * which the inner adapter renders. The options menu is built when the system asks for it and again
 * after a fetched conversation arrives, using the saved Menu and MenuInflater.
 */
package com.torronex.amenapp.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torronex.amenapp.ActividadBaseTabsAmen;
import com.torronex.amenapp.R;
import com.torronex.amenapp.custom.PagingFragment;
import com.torronex.amenapp.models.Conversation;
import com.torronex.amenapp.models.InstanciaDatosModelo;
import com.torronex.amenapp.models.Message;
import com.torronex.amenapp.models.MobileUser;
import com.torronex.amenapp.models.Response;
import com.torronex.amenapp.utils.Const;
import com.torronex.amenapp.utils.StringUtilsKt;
import com.torronex.amenapp.utils.Utils;
import com.torronex.amenapp.web.WebHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Se lista los mensajes de cada conversación individual de un feligres o religioso usando la técnica de scroll dinámico
 */
public class ConversationMessagesFragment extends PagingFragment {
    /**
     * Shared between loadNextPage, which appends on the UI thread, and ProgramAdapter, which reads
     * it; every change is followed by notifyDataSetChanged so the list matches it.
     */
    private final ArrayList<Message> pList = new ArrayList<>();

    private View view;
    private MobileUser muser;
    /**
     * One progress dialog reused by the SOS update, the conversation fetch and the end and report
     * actions.
     */
    private ProgressDialog pd = null;
    /**
     * Either passed in the arguments or filled by the fetch in onCreateView; while null, paging
     * has no fallback entries and no menu options are added.
     */
    private Conversation conversation = null;
    private String conversation_id;
    /**
     * Keeps setTitleScreen from setting the centre title more than once.
     */
    boolean titleSet = false;

    // Menu
    private Menu menu;
    /**
     * Saved from onCreateOptionsMenu so createMenuOptions can add items again after the
     * conversation has been fetched.
     */
    private MenuInflater inflater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.conversation_mensajes, null);
        // Esta línea es importante, nos indica que el fragment tiene su propio menu
        setHasOptionsMenu(true);
        if ((muser = InstanciaDatosModelo.getMobileUser(parent)) != null) {
            if (getArg() != null && getArg().getSerializable(ConversationMessageFormFragment.PARAM_CONV_ID) != null) {
                conversation_id = (String) getArg().getSerializable(ConversationMessageFormFragment.PARAM_CONV_ID);
            }
            if (getArg() != null && getArg().getSerializable(ConversationMessageFormFragment.PARAM_CONV) != null) {
                conversation = (Conversation) getArg().getSerializable(ConversationMessageFormFragment.PARAM_CONV);
            }
            // Only the exact string "true" triggers the update; its response is ignored and only
            // the progress dialog is dismissed afterwards.
            if ( getArg() != null && getArg().getSerializable("param_from_sos") != null && "true".equals(getArg().getSerializable("param_from_sos"))) {
                if (pd == null) {
                    pd = parent.showProgressDia(-1);
                }else {
                    pd.show();
                }
                new Thread(() -> {
                    WebHelper.updateConversacion(muser.getId(), conversation_id);
                    parent.runOnUiThread(() -> pd.dismiss());
                }).start();
            }
            // With neither a conversation nor an id nothing is fetched, so no title or menu
            // options are set and paging runs with a null id.
            if (conversation == null) {
                if (conversation_id != null) {
                    if (pd == null) {
                        pd = parent.showProgressDia(-1);
                    }else {
                        pd.show();
                    }
                    new Thread(() -> {
                        final Response response = WebHelper.getConversacion(muser.getId(), conversation_id);
                        parent.runOnUiThread(() -> {
                            pd.dismiss();
                            // The data must be a Conversation instance; any other result leaves
                            // the screen without title and menu options, with no message shown.
                            if (response != null && response.getData() != null && response.getData() instanceof Conversation) {
                                conversation = (Conversation) response.getData();
                                setTitleScreen(conversation);
                                createMenuOptions();
                            }
                        });
                    }).start();
                }
            }else {
                setTitleScreen(conversation);
            }
        } else {
            Utils.showPopupNonLogged(parent);
        }
        return view;
    }

    /**
     * Metodo para obtener el nombre del usuario con el que se inicia conversación y actualizar el titulo de la pantalla
     * @param conv conversación de la que se toma el nombre
     */
    private void setTitleScreen(Conversation conv) {
        // Storing the conversation in the activity's intent lets later reads of that intent get it
        // under the same key.
        if (conversation != null) {
            parent.getIntent().putExtra(ConversationMessageFormFragment.PARAM_CONV, conversation);
        }
        // Example: a parishioner whose conversation has private_receiver "N" and a named receiver
        // gets that name as title; with "S" or a null flag no title is set. If the name is missing
        // the title is still set, but empty.
        String title_chat = "";
        boolean needAddTitle = false;
        if (muser.isParishioner()) {
            if (conv.getPrivate_receiver() != null && conv.getPrivate_receiver().equals("N")) {
                if (conv.getReceiver() != null && conv.getReceiver().getNombre() != null) {
                    title_chat = conv.getReceiver().getNombre();
                }
                needAddTitle = true;
            }
        }else if (muser.isReligious()) {
            if (conv.getPrivate_sender() != null && conv.getPrivate_sender().equals("N")) {
                if (conv.getSender() != null && conv.getSender().getNombre() != null) {
                    title_chat = conv.getSender().getNombre();
                }
                needAddTitle = true;
            }
        }
        // Only the first qualifying call sets the title; later calls leave it as it is even if the
        // conversation has changed.
        if (!titleSet && needAddTitle) {
            parent.setCenterTitle(title_chat, true);
            titleSet = true;
        }
    }

    /**
     * Called from every onResume, so coming back to the screen throws away the loaded pages and
     * starts from page 0.
     */
    private void setProgramList(View view) {
        ListView list = view.findViewById(R.id.listConversation);
        initPagingList(list, new ProgramAdapter());

        loadEventList();
    }

    private void loadEventList() {
        // remove all preloaded data
        reset();
        // Clearing and notifying before the first request keeps the adapter from showing stale
        // rows while page 0 loads, and the footer is hidden.
        pList.clear();
        adapter.notifyDataSetChanged();
        footer.setVisibility(View.GONE);

        // load the first page
        loadNextPage();
    }

    @Override
    protected void loadNextPage() {
        onStartLoading();

        // The blocking loading dialog is shown only for the first page; later pages load without
        // it.
        final ProgressDialog dialog = page == 0 ? parent.showProgressDia(R.string.alert_loading) : null;
        new Thread(() -> {
            // The device language, lowercased, is used unless the user has a non-empty locale of
            // their own.
            String locale = Locale.getDefault().getLanguage().toLowerCase();
            if (muser != null && muser.getLocale() != null && !muser.getLocale().equals(""))
                locale = muser.getLocale();
            final Response response = WebHelper.getListadoMensajesConversacion(page, Const.PAGE_SIZE_20, muser.getId(),conversation_id, locale);
            parent.runOnUiThread(() -> {
                if (dialog != null)
                    dialog.dismiss();
                // A non-empty list is appended and its size handed to onFinishLoading; an empty
                // list, a missing response or data of another type all fall to the else branch.
                if (response != null && response.getData() != null && response.getData() instanceof ArrayList && ((ArrayList<Message>)response.getData()).size() != 0) {
                    pList.addAll((ArrayList<Message>)response.getData());
                    adapter.notifyDataSetChanged();

                    onFinishLoading(((ArrayList<Message>)response.getData()).size());
                } else {
                    // When the server returns no messages, up to two entries are built from the
                    // conversation itself: the subject from the sender at creation time, and the
                    // last reply from the receiver at modification time. Only an empty first page
                    // gets them, so a later empty page ends paging without repeating them.
                    if (conversation != null) {
                        ArrayList<Message> messages = new ArrayList<Message>();
                        if (page == 0 && conversation.getAsunto() != null) {
                            Message message = new Message();
                            message.setReply(conversation.getAsunto());
                            message.setMuser(conversation.getSender());
                            message.setCreated(conversation.getFechaCreacion());
                            messages.add(message);
                        }
                        if (page == 0 && conversation.getLastReply() != null) {
                            Message message = new Message();
                            message.setReply(conversation.getLastReply());
                            message.setMuser(conversation.getReceiver());
                            message.setCreated(conversation.getFechaModificacion());
                            messages.add(message);
                        }
                        pList.addAll(messages);
                        adapter.notifyDataSetChanged();

                        onFinishLoading(messages.size());
                    }else {
                        String fallbackError = parent.getString(R.string.info_not_found);
                        String msg = (response != null && StringUtilsKt.isNotNullOrEmpty(response.getMessage())) ? response.getMessage() : fallbackError;
                        Utils.showToastLong(parent, msg);
                        onFinishLoading(0);
                    }
                }

            });
        }).start();
    }

    /**
     * Menu para terminar la conversación y reportar el usuario
     */
    private void createMenuOptions() {
        //Agregar las opciones de menú al fragment
        if (muser != null && conversation != null && conversation.getEstado() != null && !conversation.getEstado().equals("D") && !conversation.getEstado().equals("TR") && !conversation.getEstado().equals("TS")) {
            // Reached only for a known user and a conversation whose state is set and not "D",
            // "TR" or "TS". A religious gets the stop and report items, and the floating button
            // receives true only in state "I".
            if (muser.isReligious()) {
                this.inflater.inflate(R.menu.menu_stop_chat, menu);
                this.inflater.inflate(R.menu.menu_report_user, menu);
                Boolean buttonstate = conversation.getEstado().equals("I") ? true : false;
                ((ActividadBaseTabsAmen)parent).addFloatingButton(buttonstate);
            }else if (muser.isParishioner()) {
                // A parishioner gets no menu items; the floating button is added with false,
                // except in state "I", where none is added.
                if (!conversation.getEstado().equals("I")) {
                    ((ActividadBaseTabsAmen)parent).addFloatingButton(false);
                }
            }
        }
        // Passes the saved menu and inflater on to the base implementation whether or not items
        // were added.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Saved before building so a later call from the conversation fetch can add items to the
        // same menu.
        this.menu = menu;
        this.inflater = inflater;
        createMenuOptions();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Ver que option del menu fue seleccionado
        if (item.getItemId() == R.id.item_menu_stopchat) {
            // Ending a conversation asks first and cannot be cancelled with back; only "yes"
            // contacts the server.
            AlertDialog alert = new AlertDialog.Builder(parent)
                    .setMessage(R.string.remember_endingconversation)
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes, (dialog, i) -> {
                        dialog.dismiss();
                        Utils.hideKeyboard(parent);
                        if (pd == null) {
                            pd = parent.showProgressDia(-1);
                        }else {
                            pd.show();
                        }

                        new Thread(() -> {
                            // The result decides between a success dialog and an error dialog; the
                            // server message is preferred in both.
                            final Response response = WebHelper.endingConversation(muser.getId(), conversation_id, "true");
                            parent.runOnUiThread(() -> {
                                pd.dismiss();
                                // If the fragment was detached while the request ran, no dialog is
                                // shown, since getResources needs an attached fragment.
                                if (!isAdded()) return;
                                if (response != null && response.isSuccess()) {
                                    String message = response.getMessage();
                                    if (message == null || message.equals("")) {
                                        message = getResources().getString(R.string.success_endingchat);
                                    }
                                    AlertDialog.Builder builder = new AlertDialog.Builder(parent);
                                    builder.setMessage(message)
                                            .setCancelable(false)
                                            .setPositiveButton(R.string.ok, (doneDialog, which) -> {
                                                // After acknowledgement the floating button is
                                                // removed and the chat list is opened, so this
                                                // screen is left.
                                                doneDialog.dismiss();
                                                ((ActividadBaseTabsAmen)parent).removeFloatingButton();
                                                ((ActividadBaseTabsAmen)parent).launchFragment("chat_list");
                                                System.gc();
                                            });
                                    builder.create();
                                    builder.show();

                                } else {
                                    String fallbackError = getResources().getString(R.string.error_endingchat);
                                    String msg = (response != null && StringUtilsKt.isNotNullOrEmpty(response.getMessage())) ? response.getMessage() : fallbackError;
                                    Utils.showDialog(parent, msg, false);
                                }
                            });
                        }).start();

                    }
                )
                .setNegativeButton(R.string.cancel, (dialog, i) -> dialog.dismiss()).create();
            alert.show();
            return true;
        }else if (item.getItemId() == R.id.item_menu_reportuser) {
            AlertDialog alert = new AlertDialog.Builder(parent)
                    .setMessage(R.string.alert_report_user)
                    .setCancelable(false)
                    .setPositiveButton(R.string.toreport, (dialog, i) -> {
                        dialog.dismiss();
                        Utils.hideKeyboard(parent);
                        if (pd == null) {
                            pd = parent.showProgressDia(-1);
                        }else {
                            pd.show();
                        }

                        new Thread(() -> {
                            // Reporting goes through blockUser with the same conversation id;
                            // success and failure are handled like ending the chat, with
                            // success_sendinfo and error_sendinfo as fallbacks.
                            final Response response = WebHelper.blockUser(muser.getId(), conversation_id);
                            parent.runOnUiThread(() -> {
                                pd.dismiss();
                                if (!isAdded()) return;
                                if (response != null && response.isSuccess()) {
                                    String message = response.getMessage();
                                    if (StringUtilsKt.isItNullOrEmpty(message)) {
                                        message = getResources().getString(R.string.success_sendinfo);
                                    }
                                    AlertDialog.Builder builder = new AlertDialog.Builder(parent);
                                    builder.setMessage(message)
                                            .setCancelable(false)
                                            .setPositiveButton(R.string.ok, (doneDialog, which) -> {
                                                doneDialog.dismiss();
                                                ((ActividadBaseTabsAmen) parent).removeFloatingButton();
                                                ((ActividadBaseTabsAmen) parent).launchFragment("chat_list");
                                                System.gc();
                                            });
                                    builder.create();
                                    builder.show();

                                } else {
                                    String fallbackError = getResources().getString(R.string.error_sendinfo);
                                    String msg = (response != null && StringUtilsKt.isNotNullOrEmpty(response.getMessage())) ? response.getMessage() : fallbackError;
                                    Utils.showDialog(parent, msg, false);
                                }
                            });
                        }).start();

                    }
                )
                .setNegativeButton(R.string.cancel, ((dialog, i) -> dialog.dismiss()))
                .create();
            alert.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        // loader comes from the paging base; it is cleared before the base tears the view down.
        if (loader != null)
            loader.clear();

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The user is read again on each resume, so a logout while away stops the list from
        // loading.
        if ((muser = InstanciaDatosModelo.getMobileUser(parent)) != null) {
            setProgramList(view);
        }
    }

    private class ProgramAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return pList.size();
        }

        @Override
        public Message getItem(int position) {
            return pList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids because rows have no stable identity of their own.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                // A new row is inflated only when there is none to recycle; rows are reused, so
                // any value set below stays until overwritten.
                convertView = getLayoutInflater(null).inflate(R.layout.mensajechat_item, null);
            }

            final Message message = getItem(position);

            LinearLayout llConversationitem = convertView.findViewById(R.id.llConversationitem);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Messages written by the current user get a 40 pixel left margin, others a 40 pixel
            // right margin, so the two sides are offset; a message with no author counts as the
            // other side.
            if (muser != null && message.getMuser() != null && muser.getId().equals(message.getMuser().getId())) {
                params.setMargins(40, 4, 0, 4);
            }else {
                params.setMargins(0, 4, 40, 4);
            }
            llConversationitem.setLayoutParams(params);

            TextView lblDescripcion_conversationitem = convertView.findViewById(R.id.lblTxt_conversationitem);
            // A missing text empties the label, so a recycled view does not keep the previous
            // row's text; the date is set only when present.
            if (StringUtilsKt.isNotNullOrEmptyOrNullString(message.getReply())) {
                lblDescripcion_conversationitem.setText(message.getReply());
            } else {
                lblDescripcion_conversationitem.setText("");
            }

            TextView lblDate_conversationitem = convertView.findViewById(R.id.lblTiempo_conversationitem);
            if (StringUtilsKt.isNotNullOrEmptyOrNullString(message.getCreated())) {
                try {
                    // A created value in "yyyy-MM-dd HH:mm:ss" form is reformatted as abbreviated
                    // month, day, year and 12-hour time with AM/PM; month names follow the default
                    // locale. Both formatters are built per row.
                    Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(message.getCreated());
                    SimpleDateFormat targetFormat = new SimpleDateFormat("MMM dd, yyyy h:mm a");
                    String formattedDate = targetFormat.format(date);
                    lblDate_conversationitem.setText(formattedDate);
                } catch (ParseException e) {
                    // When parsing fails the text before the first space is shown, which for a
                    // "date time" value is only the date part.
                    String[] tempDate = message.getCreated().split(" ");
                    if (tempDate != null && tempDate.length > 0) {
                        lblDate_conversationitem.setText(tempDate[0]);
                    }else {
                        lblDate_conversationitem.setText(message.getCreated());
                    }

                }
            }

            System.gc();

            return convertView;
        }
    }
}
