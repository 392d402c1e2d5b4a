/*
 * Shows the signed-in user's conversations as a paged list. Each page loads on a background thread
 * from the web service and is appended to pList, which ProgramAdapter renders. onResume re-reads
 * the user and, only when one exists, binds the list and starts loading from the first page;
 * onCreateView never loads data. A tap passes the chosen conversation through the host activity's
 * intent extras before switching fragments. A right-to-left swipe reveals a per-row delete button
 * that ends the conversation on the server and rebuilds the list. The options menu offers a
 * new-conversation action to parishioners, first offering to update the profile's location.
 */
package com.torronex.amenapp.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.torronex.amenapp.ActividadBaseTabsAmen;
import com.torronex.amenapp.R;
import com.torronex.amenapp.custom.CustomFragment;
import com.torronex.amenapp.custom.PagingFragment;
import com.torronex.amenapp.custom.SwipeDetector;
import com.torronex.amenapp.models.Conversation;
import com.torronex.amenapp.models.InstanciaDatosModelo;
import com.torronex.amenapp.models.MobileUser;
import com.torronex.amenapp.models.Response;
import com.torronex.amenapp.utils.Commons;
import com.torronex.amenapp.utils.Const;
import com.torronex.amenapp.utils.StaticData;
import com.torronex.amenapp.utils.StringUtilsKt;
import com.torronex.amenapp.utils.Utils;
import com.torronex.amenapp.web.WebHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ConversationsListFragment extends PagingFragment {

    /**
     * Backing data for ProgramAdapter; in the shown code it is cleared, appended to and trimmed
     * only on the UI thread.
     */
    private final ArrayList<Conversation> pList = new ArrayList<>();
    /**
     * Current user, set in onCreateView and refreshed in onResume, then read by the loader, the
     * adapter and the menu handlers.
     */
    private MobileUser muser;

    /**
     * Shared deletion progress dialog: created on the first delete and re-shown on later ones.
     */
    private ProgressDialog pd = null;
    /**
     * Lets the deletion callback, which runs inside lambdas nested in ProgramAdapter, reach this
     * fragment's current view.
     */
    final CustomFragment selfFragment = this;

    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.conversation_listado, null);

        // Without this, onCreateOptionsMenu would not be called for this fragment.
        setHasOptionsMenu(true);

        // Read here only to decide whether to show the login prompt; the list is bound later in
        // onResume.
        muser = InstanciaDatosModelo.getMobileUser(parent);

        if (muser == null) Utils.showPopupNonLogged(parent);

        return v;
    }

    /**
     * Muestra el listado de conversaciones del usuario
     */
    private void setProgramList(View v) {
        ListView list = v.findViewById(R.id.listChat);

        // The adapter and footer used later in this class are inherited from PagingFragment and
        // tied to this list here.
        initPagingList(list, new ProgramAdapter());

        final SwipeDetector swipeDetector = new SwipeDetector();

        // The same detector is the touch listener and is queried on click, so a click that ends a
        // swipe toggles the delete button instead of opening the chat.
        list.setOnTouchListener(swipeDetector);
        list.setOnItemClickListener((adapterView, current, pos, id) -> {

            if (swipeDetector.swipeDetected()) {

                LinearLayout delete = current.findViewById(R.id.llDelete_chatitem);
                if (swipeDetector.getAction() == SwipeDetector.Action.RL) {
                    // Deslizar de derecha a izquierda muestra el botón de borrar
                    delete.setVisibility(View.VISIBLE);
                } else {
                    // Any other swipe direction hides the button again; INVISIBLE keeps the row's
                    // layout unchanged.
                    delete.setVisibility(View.INVISIBLE);
                }

            } else {

                if (pList.get(pos).getEstado().equals("I")) {
                    parent.getIntent().putExtra("param_from_sos", "true");
                } else {
                    parent.getIntent().putExtra("param_from_sos", "false");
                }
                // Both the id and the whole conversation go into the activity's intent, which is
                // how the next fragment is handed them.
                parent.getIntent().putExtra("conv_id", pList.get(pos).getId());
                parent.getIntent().putExtra("obj_conv", pList.get(pos));

                ((ActividadBaseTabsAmen) parent).launchFragment("conv_list");

            }

        });
        // Runs on every bind, so each resume or deletion restarts loading from the first page.
        loadEventList();
    }

    /**
     * Reinicia el listado de conversaciones, oculta el pie y carga la primera página.
     */
    private void loadEventList() {
        // The inherited paging reset runs before the data is cleared, so the next request starts
        // fresh.
        reset();
        pList.clear();
        // Notifying right after clearing keeps the ListView from reading rows that no longer exist
        // while the first page loads.
        adapter.notifyDataSetChanged();
        footer.setVisibility(View.GONE);
        loadNextPage();
    }

    @Override
    protected void loadNextPage() {
        onStartLoading();
        // A blocking progress dialog appears only for page 0; later pages load without one.
        final ProgressDialog dialog = page == 0 ? parent.showProgressDia(-1) : null;

        new Thread(() -> {
            // The network call runs off the UI thread, using muser, which onResume has already
            // confirmed is non-null.
            final Response resp = WebHelper.getListadoConversaciones(page, Const.PAGE_SIZE_20, muser.getId());

            // Dialog handling, pList changes and adapter updates all hop back to the main thread.
            parent.runOnUiThread(() -> {

                if (dialog != null)
                    dialog.dismiss();

                String message = null;
                // Errors are reported only for page 0: a null response shows the generic error,
                // and an empty or non-list payload shows the server message if any, else
                // info_not_found. On later pages these cases fall quietly to onFinishLoading(0).
                if (page == 0 && resp == null) {
                    Utils.showDialog(parent, StaticData.getErrorMessage(), false);
                } else if (page == 0 && (resp.getData() == null || !(resp.getData() instanceof ArrayList) || ((resp.getData() instanceof ArrayList) && ((ArrayList) resp.getData()).size() == 0))) {
                    message = parent.getString(R.string.info_not_found);
                    if (StringUtilsKt.isNotNullOrEmpty(resp.getMessage())) {
                        message = resp.getMessage();
                    }
                    Utils.showDialog(parent, message, false);
                }
                // Only a non-empty list payload is appended; its row count is passed to
                // onFinishLoading, while any other result passes 0.
                if (resp != null && resp.getData() != null && (resp.getData() instanceof ArrayList) && ((ArrayList) resp.getData()).size() != 0) {
                    final ArrayList conversations = (ArrayList) resp.getData();
                    pList.addAll(conversations);
                    adapter.notifyDataSetChanged();
                    onFinishLoading(conversations.size());

                } else {
                    onFinishLoading(0);

                }

            });
        }).start();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only parishioners get the add action in the menu.
        if (muser != null && muser.isParishioner()) {
            inflater.inflate(R.menu.menu_add_item, menu);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.item_menu_add) {

            if (muser == null) {
                Utils.showToastLong(parent, getString(R.string.mustbe_loged));
            } else {
                // The user is read again here instead of using muser, so the location flag
                // reflects the currently stored profile.
                MobileUser user = InstanciaDatosModelo.getMobileUser(parent);
                // Cleared so a new conversation is not tagged with the flag from an earlier tapped
                // one.
                parent.getIntent().removeExtra("param_from_sos");
                // The location prompt appears unless localizadoxusuario is exactly S; a null user
                // or empty value also triggers it.
                if (user == null || !StringUtilsKt.isNotNullOrEmpty(user.getLocalizadoxusuario())
                        || !user.getLocalizadoxusuario().equals("S")) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(parent);
                    builder.setMessage(parent.getString(R.string.doyouwanttoupdate)).setCancelable(
                            true).setPositiveButton(R.string.toupdate, (dialog, which) -> {

                        dialog.dismiss();
                        // The profile screen is opened with the return target and the
                        // coordinates-edit flag set.
                        parent.getIntent().putExtra("p_ret", "chat_list");
                        parent.getIntent().putExtra(UsersEditFragment.PARAM_EDIT_COORDS, "true");
                        ((ActividadBaseTabsAmen) parent).launchFragment("user_perfil");


                    }).setNeutralButton(R.string.notupdate, (dialog, which) -> {

                        dialog.dismiss();
                        parent.getIntent().putExtra("p_ret", "chat_list");
                        // Removed so no previously opened conversation is carried into the edit
                        // screen.
                        parent.getIntent().removeExtra("obj_conv");
                        parent.getIntent().removeExtra("conv_id");
                        ((ActividadBaseTabsAmen) parent).launchFragment("chat_edit");
                    });

                    AlertDialog alert = builder.create();
                    alert.show();

                } else {

                    // Location already set, so the edit screen opens directly with the same extras
                    // cleared.
                    parent.getIntent().putExtra("p_ret", "chat_list");
                    parent.getIntent().removeExtra("obj_conv");
                    parent.getIntent().removeExtra("conv_id");
                    ((ActividadBaseTabsAmen) parent).launchFragment("chat_edit");

                }

            }

            // The add action is consumed here; other items go to the superclass.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        // Clears the inherited loader before the view is torn down.
        if (loader != null) loader.clear();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The assignment and null test are combined: the list is bound only for a logged-in user,
        // and on every resume, so returning from another screen reloads from page 0.
        if ((muser = InstanciaDatosModelo.getMobileUser(parent)) != null) {

            setProgramList(getView());

            ((ActividadBaseTabsAmen) parent).validarParse();
        }

    }

    /**
     * Adaptador para el listado de conversaciones
     */
    private class ProgramAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return pList.size();
        }

        @Override
        public Conversation getItem(int pos) {
            return pList.get(pos);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parentView) {
            if (convertView == null) {
                convertView = getLayoutInflater(null).inflate(
                        R.layout.conversation_item,
                        null);
            }

            final Conversation item = getItem(position);

            TextView lbl = convertView.findViewById(R.id.lblConsulta_chatitem);
            // Parishioners and religious each have their own last-read timestamp; any other role
            // gets null, which counts as read below.
            String last = muser.isParishioner() ? item.getLastReadParishioner() : (muser.isReligious() ? item.getLastReadReligious() : null);


            // Subjects longer than 50 characters are cut to 47 plus an ellipsis, so a 60-character
            // subject shows as 50 characters.
            if (StringUtilsKt.isNotNullOrEmptyOrNullString(item.getAsunto()) && item.getAsunto().length() > 50) {
                lbl.setText(item.getAsunto().substring(0, 47) + "...");
            } else {
                lbl.setText(item.getAsunto());
            }

            // Leída salvo que la última lectura sea anterior a la última modificación
            boolean allRead = !(StringUtilsKt.isNotNullOrEmptyOrNullString(last) && (Commons.dateTimeToMillis(last) < Commons.dateTimeToMillis(item.getFechaModificacion())));

            // Reset first, because a recycled row may still be bold from an unread conversation.
            lbl.setTypeface(Typeface.DEFAULT);
            // Bold marks an unread conversation or one in state I.
            if (!allRead || item.getEstado().equals("I")) {
                lbl.setTypeface(Typeface.DEFAULT_BOLD);
            }

            lbl = convertView.findViewById(R.id.lblTiempo_chatitem);

            if (StringUtilsKt.isNotNullOrEmptyOrNullString(item.getFechaModificacion())) {

                try {
                    // Server text in yyyy-MM-dd HH:mm:ss is reformatted as month name, day, year
                    // and 12-hour time in the default locale.
                    SimpleDateFormat initDF = new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss");
                    Date initD = initDF.parse(item.getFechaModificacion());

                    SimpleDateFormat destDF = new SimpleDateFormat(
                            "MMM dd, yyyy h:mm a");
                    lbl.setText(destDF.format(initD));

                } catch (ParseException ex) {

                    // On a parse failure, the text before the first space is shown; for example,
                    // abc def shows abc.
                    String[] parts = item.getFechaModificacion().split(" ");
                    if (parts != null && parts.length > 0)
                        lbl.setText(parts[0]);
                    else
                        lbl.setText(item.getFechaModificacion());

                }
            }

            ImageView img = convertView.findViewById(R.id.imgChatItem);
            String photoUrl = null;
            // A photo is shown only when the other party's private flag is N: parishioners see the
            // receiver and religious users see the sender.
            if (muser.isParishioner() && item.getPrivate_receiver().equals("N")) {
                photoUrl = item.getReceiver().getImagen();
            } else if (muser.isReligious() && item.getPrivate_sender().equals("N")) {
                photoUrl = item.getSender().getImagen();
            }

            if (StringUtilsKt.isNotNullOrEmpty(photoUrl)) {
                // Remote photos are circle-cropped with the answered icon as placeholder; without
                // a photo, the icon reflects the read state.
                Glide.with(getContext()).load(photoUrl).centerCrop().transform(new CircleCrop()).placeholder(R.mipmap.chat_answered).into(img);
            } else {
                if (allRead) {
                    img.setImageResource(R.mipmap.chat_answered);
                } else {
                    img.setImageResource(R.mipmap.chat_unanswered);
                }
            }

            // Captured for the delete request, which runs after this row may have been recycled.
            final String id = item.getId();

            final ImageView btnDelete = convertView.findViewById(R.id.btnDelete_chatitem);
            btnDelete.setOnClickListener(view -> {

                if (view.equals(btnDelete)) {

                    // The dialog is built once and re-shown on later deletions.
                    if (pd == null) {
                        pd = parent.showProgressDia(-1);
                    } else {
                        pd.show();
                    }

                    new Thread(() -> {
                        final Response resp = WebHelper.endingConversation(muser.getId(), id, null);

                        parent.runOnUiThread(() -> {

                            // Dismissed before the isAdded check so it does not stay on screen
                            // after the fragment detaches.
                            pd.dismiss();
                            if (!isAdded()) return;

                            String message;
                            if (resp != null && resp.isSuccess()) {
                                message = getString(R.string.conversationdeleted);
                                // The conversation bound to the row is removed, not its bound
                                // position, which is stale once the list has changed since then.
                                pList.remove(item);
                                adapter.notifyDataSetChanged();
                            } else {
                                message = getString(R.string.couldntdeletedconversation);
                            }

                            // A non-empty server message replaces either default text, on success
                            // or failure.
                            if (resp != null && StringUtilsKt.isNotNullOrEmpty(resp.getMessage())) {
                                message = resp.getMessage();
                            }

                            // Rebinding re-registers the listeners and reloads from the first
                            // page, so the local removal is soon replaced by server data.
                            setProgramList(selfFragment.getView());

                            // Hidden after the reload has been started.
                            footer.setVisibility(View.GONE);

                            Utils.showToastLong(parent, message);
                        });
                    }).start();

                }
            });

            System.gc();
            return convertView;
        }

    }
}
