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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torronex.amenapp.ActividadBaseTabsAmen;
import com.torronex.amenapp.R;
import com.torronex.amenapp.custom.CustomActivity;
import com.torronex.amenapp.custom.CustomFragment;
import com.torronex.amenapp.custom.SwipeDetector;
import com.torronex.amenapp.models.Conversation;
import com.torronex.amenapp.models.InstanciaDatosModelo;
import com.torronex.amenapp.models.MobileUser;
import com.torronex.amenapp.models.Response;
import com.torronex.amenapp.utils.Commons;
import com.torronex.amenapp.utils.Const;
import com.torronex.amenapp.utils.Log;
import com.torronex.amenapp.utils.StaticData;
import com.torronex.amenapp.utils.StringUtilsKt;
import com.torronex.amenapp.utils.Utils;
import com.torronex.amenapp.web.WebHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ConversationsRecyclerListFragment extends CustomFragment {

    private RecyclerView mRecyclerView;
    private CustomAdapter mAdapter;
    private final ArrayList<Conversation> pList = new ArrayList<>();
    private MobileUser muser = null;
    private ProgressDialog pd = null;


    final CustomFragment selfFragment = this;
    private int page = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.conversation_listado_recycler, null);
        setHasOptionsMenu(true);

        // SE RECUPERA DEL GLOBALSTATE LA INFO
        muser = InstanciaDatosModelo.getMobileUser(parent);

        // With no logged-in user, a prompt is shown and the list is never loaded, since onResume
        // skips loading too.
        if(muser == null) Utils.showPopupNonLogged(parent);

        return v;
    }

    /**
     * Called from every onResume and after each delete, so listeners are set again each time on
     * the same RecyclerView; the divider is added only once.
     */
    private void setProgramList(View v) {

        // SET MENU RECYCLER
        mRecyclerView = v.findViewById(R.id.listChat_recycler);
        mRecyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(parent, layoutManager.getOrientation());
        if (mRecyclerView.getItemDecorationCount() == 0) mRecyclerView.addItemDecoration(dividerItemDecoration);

        SwipeDetector swipeDetector = new SwipeDetector();
        mRecyclerView.setOnTouchListener(swipeDetector);

        loadEventList();
    }

    private void loadEventList() {
        loadNextPage();
    }

    protected void loadNextPage() {

        // SHOW PROGRESS DIALOG
        ProgressDialog dialog = null;
        // Only the first page shows a progress dialog, and only the first page reports errors or
        // empty results, so later pages fail silently.
        if (page == 0) {
            dialog = CustomActivity.showProgressDia(-1);
        }
        final ProgressDialog finalDialog = dialog;

        // The web call runs off the main thread; the result is applied on the UI thread because
        // views and the adapter may only be touched there.
        new Thread(() -> {

            // Pages hold up to 100 conversations; muser must be non-null here, which onResume
            // ensures before calling in.
            final Response listadoConversaciones = WebHelper.getListadoConversaciones(page, Const.PAGE_SIZE_100, muser.getId());

            parent.runOnUiThread(() -> {

                if (finalDialog != null) finalDialog.dismiss();

                // A null response on the first page shows the generic error; the empty-data branch
                // below would otherwise dereference it.
                if(page == 0 && listadoConversaciones == null) {
                    Utils.showDialog(parent, StaticData.getErrorMessage(), false);
                }
                else if (page == 0 && (listadoConversaciones.getData() == null
                        || !(listadoConversaciones.getData() instanceof ArrayList<?>)
                        || listadoConversaciones.getData() instanceof ArrayList<?> && ((ArrayList) listadoConversaciones.getData()).size() == 0)) {

                    String noTieneInformacion = parent.getString(R.string.info_not_found);
                    // The server's message is preferred over the local "not found" text when it
                    // has any content.
                    String msgError = StringUtilsKt.isNotNullOrEmpty(listadoConversaciones.getMessage()) ? listadoConversaciones.getMessage() : noTieneInformacion;
                    Utils.showToastLong(parent, msgError);
                }

                // Only a non-empty list replaces the adapter; an empty or failed load leaves any
                // earlier adapter showing.
                if (listadoConversaciones != null && listadoConversaciones.getData() != null &&
                        listadoConversaciones.getData() instanceof ArrayList &&
                        ((ArrayList) listadoConversaciones.getData()).size() != 0) {

                    ArrayList<Conversation> data = (ArrayList<Conversation>) listadoConversaciones.getData();
                    // pList keeps growing across loads, while the new adapter is given only this
                    // page's data.
                    pList.addAll(data);

                    mAdapter = new CustomAdapter(data);
                    // Set CustomAdapter as the adapter for RecyclerView.
                    mRecyclerView.setAdapter(mAdapter);
                }
            });
        }).start();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Parishioners get the add item, religious users the daily-message and SOS items; with no
        // user no extra menu is added.
        if(muser != null && muser.isParishioner()) {
            inflater.inflate(R.menu.menu_add_item, menu);
        }
        else if (muser != null && muser.isReligious()) {
            inflater.inflate(R.menu.menu_goto_dailymsg, menu);
            inflater.inflate(R.menu.menu_sos, menu);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.item_menu_add) {

            if (muser == null) {
                Utils.showToastLong(parent, getString(R.string.mustbe_loged));
            }
            else {

                // SE RECUPERA DEL GLOBALSTATE LA INFO
                MobileUser user = InstanciaDatosModelo.getMobileUser(parent);

                // Only a user whose Localizadoxusuario is "S" goes straight to the chat editor;
                // others are first asked whether to update their profile.
                if (user != null && StringUtilsKt.isNotNullOrEmpty(user.getLocalizadoxusuario()) && user.getLocalizadoxusuario().equals("S")) {
                    parent.getIntent().putExtra("p_ret", "chat_list");
                    // Old conversation extras are cleared so the editor opens for a new
                    // conversation rather than an earlier one.
                    parent.getIntent().removeExtra("obj_conv");
                    parent.getIntent().removeExtra("conv_id");
                    ((ActividadBaseTabsAmen)parent).launchFragment("chat_edit");
                }
                else {

                    AlertDialog.Builder alertDlg = new AlertDialog.Builder(parent);
                    alertDlg.setMessage(parent.getString(R.string.doyouwanttoupdate))
                            .setCancelable(true)
                            .setPositiveButton(R.string.toupdate, (dialog, id) -> {
                                dialog.dismiss();
                                parent.getIntent().putExtra("p_ret", "chat_list");
                                // This flag asks the profile screen to edit coordinates, and p_ret
                                // tells it to come back to the chat list.
                                parent.getIntent().putExtra(UsersEditFragment.PARAM_EDIT_COORDS, "true");
                                ((ActividadBaseTabsAmen)parent).launchFragment("user_perfil");
                            })
                            .setNeutralButton(R.string.notupdate, (dialog, i) -> {
                                dialog.dismiss();
                                parent.getIntent().putExtra("p_ret", "chat_list");
                                parent.getIntent().removeExtra("obj_conv");
                                parent.getIntent().removeExtra("conv_id");
                                ((ActividadBaseTabsAmen)parent).launchFragment("chat_edit");
                            });
                    alertDlg.create();
                    alertDlg.show();
                }
            }

            // The add item is consumed here; the daily-message item still falls through to the
            // superclass.
            return true;
        }
        else if (item.getItemId() == R.id.item_menu_goto_dailymsg) {
            parent.getIntent().putExtra("p_ret", "chat_list");
            parent.getIntent().putExtra("dm_action", "dm_send");
            ((ActividadBaseTabsAmen)parent).launchFragment("dailymsg_add");
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {

        if (loader != null) {
            loader.clear();
        }

        super.onDestroyView();
    }

    @Override
    public void onResume() {

        super.onResume();

        // SE RECUPERA DEL GLOBALSTATE LA INFO
        muser = InstanciaDatosModelo.getMobileUser(parent);

        // Loading happens on every resume, so returning to this screen fetches page 0 again.
        if(muser != null) {

            //AGREGAR LOS DATOS DE LISTADO
            setProgramList(getView());
            ((ActividadBaseTabsAmen) parent).validarParse();
        }
    }

    public class CustomAdapter extends RecyclerView.Adapter<CustomAdapter.ViewHolder> {

        private ArrayList<Conversation> localDataSet;

        /**
         * Provide a reference to the type of views that you are using
         * (custom ViewHolder).
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            private final TextView textViewTitle;
            private final TextView textViewTime;
            private final ImageView imageViewDelete;
            private final ImageView imageItem;

            public ViewHolder(View view) {
                super(view);

                textViewTitle = view.findViewById(R.id.lblConsulta_chatitem);
                textViewTime = view.findViewById(R.id.lblTiempo_chatitem);
                imageViewDelete = view.findViewById(R.id.btnDelete_chatitem);
                imageItem = view.findViewById(R.id.imgChatItem);
            }

            public TextView getTextViewTitle() {
                return  textViewTitle;
            }

            public TextView getTextViewTime() {
                return  textViewTime;
            }

            public ImageView getImageViewDelete() {
                return  imageViewDelete;
            }

            public ImageView getImageViewItem() {
                return  imageItem;
            }
        }

        /**
         * Initialize the dataset of the CustomAdapter.
         *
         * @param dataSet ArrayList<Conversation> containing the data to populate views to be used by RecyclerView.
         */
        public CustomAdapter(ArrayList<Conversation> dataSet) {
            localDataSet = dataSet;
        }

        // Inicializar la vista con los datos que se van a mostrar
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.conversation_item, viewGroup, false);

            return new ViewHolder(view);
        }

        // Reemplazar el contenido de la vista, para que el LayoutManager le gestione los datos
        @Override
        public void onBindViewHolder(ViewHolder viewHolder, final int position) {

            final Conversation item = localDataSet.get(position);

            String lastDate = null;
            // A user who is neither parishioner nor religious has no last-read date, so every row
            // shows as answered.
            if(muser.isParishioner()) {
                lastDate = item.getLastReadParishioner();
            }
            else if(muser.isReligious()) {
                lastDate = item.getLastReadReligious();
            }

            // Unanswered when the conversation changed after the user's last read
            boolean answered = true;
            // A blank or missing last-read date leaves the conversation marked as answered; it
            // counts as unanswered only when a last-read date exists and is earlier than the
            // modification date.
            if(StringUtilsKt.isNotNullOrEmptyOrNullString(lastDate) && Commons.dateTimeToMillis(lastDate) < Commons.dateTimeToMillis(item.getFechaModificacion())) answered = false;

            if(StringUtilsKt.isNotNullOrEmptyOrNullString(item.getAsunto())) {

                // Subjects over 50 characters are cut to their first 47 plus "...", so the shown
                // title is at most 50 characters; a 60-character subject shows 47 characters and
                // the ellipsis.
                if(item.getAsunto().length() > 50) viewHolder.getTextViewTitle().setText(item.getAsunto().substring(0, 47) + "...");
                else viewHolder.getTextViewTitle().setText(item.getAsunto());

                // Bold marks an unanswered conversation whose status is not "I"; the title is only
                // set bold, never reset, so a recycled holder can keep a bold typeface from an
                // earlier item.
                if(!answered && !item.getEstado().equals("I")) {
                    Log.e("chatdebug", "recycler: " + item.getAsunto() + " - status:" + item.getEstado());
                    viewHolder.getTextViewTitle().setTypeface(Typeface.DEFAULT_BOLD);
                }
            }

            if(StringUtilsKt.isNotNullOrEmptyOrNullString(item.getFechaModificacion())) {

                String fecha = null;
                try {

                    // The stored modification time is on a 24-hour clock.
                    Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(item.getFechaModificacion());
                    // Shown on a 12-hour clock with padded minutes; month names and AM/PM follow
                    // the default locale.
                    SimpleDateFormat targetFormat = new SimpleDateFormat("MMM dd, yyyy h:mm a");
                    fecha = targetFormat.format(date);
                }
                catch (ParseException e) {

                    // When parsing fails, only the part before the first space is shown, usually
                    // the date alone; split always returns at least one element.
                    String[] parts = item.getFechaModificacion().split(" ");
                    if(parts != null && parts.length > 0) fecha = parts[0];
                    else fecha = item.getFechaModificacion();
                }

                viewHolder.getTextViewTime().setText(fecha);
            }

            if(answered) viewHolder.getImageViewItem().setImageResource(R.mipmap.chat_answered);
            else viewHolder.getImageViewItem().setImageResource(R.mipmap.chat_unanswered);

            final String id = item.getId();
            viewHolder.getImageViewDelete().setOnClickListener((View v) -> {

                if (v.equals(viewHolder.getImageViewDelete())) {

                    // The delete progress dialog is created once and then reused for every later
                    // delete in this fragment.
                    if (pd == null)
                        pd = CustomActivity.showProgressDia(-1);
                    else pd.show();

                    new Thread(() -> {

                        final Response response = WebHelper.endingConversation(muser.getId(), id, null);
                        parent.runOnUiThread(() -> {

                            pd.dismiss();
                            if (!isAdded()) return;

                            String fallback;
                            if (response != null && response.isSuccess()) {

                                // The bound conversation is removed from this adapter's own list.
                                localDataSet.remove(item);
                                mAdapter.notifyDataSetChanged();

                                fallback = getString(R.string.conversationdeleted);
                            }
                            else {
                                fallback = getString(R.string.couldntdeletedconversation);
                            }

                            String msg = response != null && StringUtilsKt.isNotNullOrEmpty(response.getMessage()) ? response.getMessage() : fallback;
                            // After a delete attempt, success or not, the list is rebuilt, which
                            // adds a divider decoration and a touch listener again and reloads the
                            // current page.
                            setProgramList(selfFragment.getView());
                            Utils.showToastLong(parent, msg);
                        });
                    }).start();
                }
            });

            // Called on every bind, that is for each row shown while scrolling.
            System.gc();
        }

        // Retorna el tamaño de tu dataset (invocado por el layout manager)
        @Override
        public int getItemCount() {
            return localDataSet.size();
        }
    }
}
