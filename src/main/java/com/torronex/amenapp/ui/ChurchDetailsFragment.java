/*
 * Loads one church's details from the web on a background thread and then fills a detail layout
 * with them, removing rows or hiding labels for fields that are missing. The church id comes from
 * the constructor, or from the arguments bundle under PARAM_ID, which takes precedence. The
 * fetched church is kept in infoIglesia, which showDetails, the button listeners and the
 * options-menu handlers all read. Whether the edit, map and navigation buttons act, lock or prompt
 * for login depends on the stored mobile user and the subscription id. The options menu (map
 * dialog, favorite toggle, share) is enabled only at the end of showDetails, after a successful
 * load.
 */
package com.torronex.amenapp.ui;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.torronex.amenapp.ActividadBaseTabsAmen;
import com.torronex.amenapp.R;
import com.torronex.amenapp.custom.CustomActivity;
import com.torronex.amenapp.custom.CustomFragment;
import com.torronex.amenapp.custom.DialogMap;
import com.torronex.amenapp.models.Church;
import com.torronex.amenapp.models.Favorite;
import com.torronex.amenapp.models.FavoriteList;
import com.torronex.amenapp.models.InstanciaDatosModelo;
import com.torronex.amenapp.models.MobileUser;
import com.torronex.amenapp.models.Response;
import com.torronex.amenapp.models.Schedule;
import com.torronex.amenapp.utils.StringUtilsKt;
import com.torronex.amenapp.utils.Utils;
import com.torronex.amenapp.web.WebHelper;

public class ChurchDetailsFragment extends CustomFragment {

    /**
     * Set by the constructor, then replaced in onCreateView if the arguments hold PARAM_ID; used
     * for the web fetch and passed on to the donation screen.
     */
    private String church_id;
    /**
     * Written on the worker thread and read on the UI thread after runOnUiThread; it stays null
     * until the fetch returns, and after a failed fetch.
     */
    private Church infoIglesia;
    /**
     * Recomputed from stored favorites each time the menu is created, and flipped only after the
     * server confirms an add or delete.
     */
    private boolean isFav = false;

    /**
     * Arguments key for the church id; goToDonation writes the same literal "p_id" into the
     * activity intent.
     */
    public static final String PARAM_ID = "p_id";

    public ChurchDetailsFragment(String id) {
        this.church_id = id;
    }

    /** Used by the system when it recreates this fragment. */
    public ChurchDetailsFragment() {
    }

    /**
     * Returns the inflated layout at once and fills it later, when the fetch thread posts back to
     * the UI thread.
     */
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View rootView = inflater.inflate(R.layout.iglesia_detalles, null);

        Utils.validateCallPhonePermissions(parent);

        // A non-null argument overrides the id given to the constructor, so recreated instances
        // built with the empty constructor still get an id.
        if (getArg().getSerializable(PARAM_ID) != null) {
            this.church_id = (String) getArg().getSerializable(PARAM_ID);
        }

        final ProgressDialog dialog = CustomActivity.showProgressDia(-1);
        dialog.show();
        
        // The web call runs off the main thread; the result is handed back through
        // parent.runOnUiThread.
        new Thread(() -> {
            infoIglesia = WebHelper.getDetallesIglesia(null, church_id);

            parent.runOnUiThread(() -> {
                // The dialog is dismissed before the isAdded check, so it closes even when the
                // fragment was detached during the fetch.
                dialog.dismiss();
                // getResources and showDetails need an attached fragment, so a result that arrives
                // after detaching is dropped.
                if (!isAdded()) {
                    return;
                }
                if (infoIglesia != null) {
                    showDetails(rootView);
                } else {
                    String txterr = getResources().getString(R.string.err_no_church);

                    Utils.showDialog(parent, txterr, false);
                }
            });
        }).start();

        return rootView;
    }

    /**
     * Must run on the UI thread with infoIglesia non-null. Each optional field either fills its
     * label or removes or hides the matching views, so an absent field leaves no empty row.
     */
    private void showDetails(View rootView) {
        TextView lblNombre = rootView.findViewById(R.id.lblNombre_iglesiadetalles);

        // The preview image is shown only when the church has an image URL; Glide loads it
        // circle-cropped and sized to img_preview_size on both sides.
        if ((StringUtilsKt.isNotNullOrEmptyOrNullString(infoIglesia.getImagen()))) {
            ImageView imgview = rootView.findViewById(R.id.imgPreview_churchDetails);
            imgview.setVisibility(View.VISIBLE);


            Glide.with(this)
                    .load(infoIglesia.getImagen())
                    .centerCrop()
                    .transform(new CircleCrop())
                    .apply(new RequestOptions().override((int) parent.getResources().getDimension(R.dimen.img_preview_size),
                            (int) parent.getResources().getDimension(R.dimen.img_preview_size)))
                    .into(imgview);


            imgview.setOnClickListener(view -> {
                Utils.openIntentViewImageFromUrl(infoIglesia.getImagen(), getContext());
            });
        }

        // A missing name clears the label instead of removing it, so the header row always stays.
        if (StringUtilsKt.isNotNullOrEmptyOrNullString(infoIglesia.getNombre()))
            lblNombre.setText(infoIglesia.getNombre());
        else
            lblNombre.setText("");

        TextView lblDireccion = rootView.findViewById(R.id.lblDireccion_iglesiadetalles);

        if (StringUtilsKt.isNotNullOrEmptyOrNullString(infoIglesia.getDireccion())) {
            lblDireccion.setText(infoIglesia.getDireccion());
        } else {
            // For a missing address, the label's row is removed from its grandparent container.
            LinearLayout parent = (LinearLayout) lblDireccion.getParent();
            LinearLayout grandparent = (LinearLayout) parent.getParent();
            grandparent.removeView(parent);
        }

        TextView lblTelefono = rootView.findViewById(R.id.lblTelefono_iglesiadetalles);

        // The phone label becomes tappable and starts a call through Utils.makeCall; that
        // permission was checked in onCreateView.
        if (StringUtilsKt.isNotNullOrEmptyOrNullString(infoIglesia.getTelefono())) {
            lblTelefono.setText(infoIglesia.getTelefono());
            lblTelefono.setVisibility(View.VISIBLE);

            lblTelefono.setOnClickListener(v -> Utils.makeCall(getActivity(), infoIglesia.getTelefono(), true));
        } else {
            // The removed view is the phone row looked up by its own id, not the label's direct
            // parent as in the address branch.
            LinearLayout parent = (LinearLayout) lblTelefono.getParent();
            LinearLayout grandparent = (LinearLayout) parent.getParent();
            grandparent.removeView(rootView.findViewById(R.id.llTelefono_iglesiadetalles));
        }

        TextView lblEmail = rootView.findViewById(R.id.lblEmail_iglesiadetalles);
        if (StringUtilsKt.isNotNullOrEmptyOrNullString(infoIglesia.getEmail()))
            lblEmail.setText(infoIglesia.getEmail());
        else {
            LinearLayout parent = (LinearLayout) lblEmail.getParent();
            LinearLayout grandparent = (LinearLayout) parent.getParent();
            grandparent.removeView(rootView.findViewById(R.id.llEmail_iglesiadetalles));
        }

        TextView lblSitioweb = rootView.findViewById(R.id.lblSitioweb_iglesiadetalles);
        if (StringUtilsKt.isNotNullOrEmptyOrNullString(infoIglesia.getSitioweb())) {
            lblSitioweb.setText(infoIglesia.getSitioweb());
        } else {
            LinearLayout parent = (LinearLayout) lblSitioweb.getParent();
            LinearLayout grandparent = (LinearLayout) parent.getParent();
            grandparent.removeView(rootView.findViewById(R.id.llSitioweb_iglesiadetalles));
        }

        TextView lblComunidad = rootView.findViewById(R.id.lblComunidad_iglesiadetalles);
        if (StringUtilsKt.isNotNullOrEmptyOrNullString(infoIglesia.getComunidad())) {
            lblComunidad.setText(infoIglesia.getComunidad());
        } else {
            LinearLayout parent = (LinearLayout) lblComunidad.getParent();
            LinearLayout grandparent = (LinearLayout) parent.getParent();
            grandparent.removeView(rootView.findViewById(R.id.llComunidad_iglesiadetalles));
        }

        TextView lblDesc = rootView.findViewById(R.id.tvInfoextra_iglesiadetalles);
        // With no description, both the text view and its heading label are hidden.
        if (StringUtilsKt.isNotNullOrEmptyOrNullString(infoIglesia.getDesc()))
            lblDesc.setText(infoIglesia.getDesc());
        else {
            rootView.findViewById(R.id.tvInfoextra_iglesiadetalles).setVisibility(View.GONE);
            rootView.findViewById(R.id.lbInfoextra_iglesiadetalles).setVisibility(View.GONE);
        }


        // Text is rebuilt for each schedule, one "Day: hours" line per non-empty day. For example,
        // Lunes "8:00" and Domingo "10:00" give "Monday: 8:00\nSunday: 10:00\n"; the holidays line
        // has no trailing newline.
        String horarios;
        if (infoIglesia.getHorarios() != null && infoIglesia.getHorarios().size() > 0) {

            for (int i = 0; i < infoIglesia.getHorarios().size(); i++) {
                Schedule sch = infoIglesia.getHorarios().get(i);

                horarios = "";

                if (sch != null) {
                    if (StringUtilsKt.isNotNullOrEmpty(sch.getLunes())) {
                        horarios += getString(R.string.monday) + ": " + sch.getLunes() + "\n";
                    }

                    if (StringUtilsKt.isNotNullOrEmpty(sch.getMartes())) {
                        horarios += getString(R.string.tuesday) + ": " + sch.getMartes() + "\n";
                    }

                    if (StringUtilsKt.isNotNullOrEmpty(sch.getMiercoles())) {
                        horarios += getString(R.string.wednesday) + ": " + sch.getMiercoles() + "\n";
                    }

                    if (StringUtilsKt.isNotNullOrEmpty(sch.getJueves())) {
                        horarios += getString(R.string.thursday) + ": " + sch.getJueves() + "\n";
                    }

                    if (StringUtilsKt.isNotNullOrEmpty(sch.getViernes())) {
                        horarios += getString(R.string.friday) + ": " + sch.getViernes() + "\n";
                    }

                    if (StringUtilsKt.isNotNullOrEmpty(sch.getSabado())) {
                        horarios += getString(R.string.saturday) + ": " + sch.getSabado() + "\n";
                    }

                    if (StringUtilsKt.isNotNullOrEmpty(sch.getDomingo())) {
                        horarios += getString(R.string.sunday) + ": " + sch.getDomingo() + "\n";
                    }

                    if (StringUtilsKt.isNotNullOrEmpty(sch.getFestivos())) {
                        horarios += getString(R.string.hollydays) + ": " + sch.getFestivos();
                    }

                    // The schedule type picks the target view: sch_type_ids index 0 fills masses,
                    // 1 confessions and 2 the holy-sacrament view. Other types are ignored, and a
                    // later schedule of the same type overwrites an earlier one.
                    if (sch.getSchedule_type_id().equals(Schedule.sch_type_ids[0])) {
                        TextView tv_masses = rootView.findViewById(R.id.tvMisas_iglesiadetalles);

                        // An empty result hides both the text and its heading. A type with no
                        // schedule at all leaves its views as the layout defines them.
                        if (StringUtilsKt.isNotNullOrEmptyOrNullString(horarios))
                            tv_masses.setText(horarios);
                        else {
                            rootView.findViewById(R.id.tvMisas_iglesiadetalles).setVisibility(View.GONE);
                            rootView.findViewById(R.id.lbMisas_iglesiadetalles).setVisibility(View.GONE);
                        }

                    } else if (sch.getSchedule_type_id().equals(Schedule.sch_type_ids[1])) {
                        TextView tv_confessions = rootView.findViewById(R.id.tvConfesiones_iglesiadetalles);

                        if (StringUtilsKt.isNotNullOrEmptyOrNullString(horarios))
                            tv_confessions.setText(horarios);
                        else {
                            rootView.findViewById(R.id.tvConfesiones_iglesiadetalles).setVisibility(View.GONE);
                            rootView.findViewById(R.id.lbConfesiones_iglesiadetalles).setVisibility(View.GONE);
                        }

                    } else if (sch.getSchedule_type_id().equals(Schedule.sch_type_ids[2])) {
                        TextView tv_holysacrament = rootView.findViewById(R.id.tvSantisimo_iglesiadetalles);

                        if (StringUtilsKt.isNotNullOrEmptyOrNullString(horarios))
                            tv_holysacrament.setText(horarios);
                        else {
                            rootView.findViewById(R.id.tvSantisimo_iglesiadetalles).setVisibility(View.GONE);
                            rootView.findViewById(R.id.lbSantisimo_iglesiadetalles).setVisibility(View.GONE);
                        }

                    }
                }

            }
        }

        View btnGoEdit = rootView.findViewById(R.id.btnGoToEditChurch);

        // Editing needs a logged-in user; the church and a return tag travel to the edit fragment
        // as extras on the host activity's intent.
        btnGoEdit.setOnClickListener(v -> {
            MobileUser user = InstanciaDatosModelo.getMobileUser(parent);
            if (user != null) {
                parent.getIntent().putExtra("p_chruch", infoIglesia);
                parent.getIntent().putExtra("p_ret", "church_details");
                ((ActividadBaseTabsAmen) parent).launchFragment("church_edit");
            } else {
                Utils.showPopupNonLogged(parent);
            }
        });

        // Logged-out users don't see the navigation buttons. Logged-in users see either the normal
        // or the locked icons, depending on whether the subscription id is positive.
        if (InstanciaDatosModelo.getMobileUser(parent) == null) {
            rootView.findViewById(R.id.btn_gmaps).setVisibility(View.GONE);
            rootView.findViewById(R.id.btn_waze).setVisibility(View.GONE);
        } else {
            if (InstanciaDatosModelo.getSubscriptionId(getActivity()) > 0) {
                ((ImageButton)rootView.findViewById(R.id.btn_gmaps)).setImageResource(R.mipmap.ic_gmaps);
                ((ImageButton)rootView.findViewById(R.id.btn_waze)).setImageResource(R.mipmap.ic_waze);
            } else {
                ((ImageButton)rootView.findViewById(R.id.btn_gmaps)).setImageResource(R.mipmap.ic_gmaps_locked);
                ((ImageButton)rootView.findViewById(R.id.btn_waze)).setImageResource(R.mipmap.ic_waze_locked);
            }
        }

        // Listeners are attached whatever the icon state. A positive subscription opens the app at
        // the church's coordinates; otherwise a logged-out user gets the login popup and a
        // logged-in one is sent to the donation screen.
        rootView.findViewById(R.id.btn_gmaps).setOnClickListener(v -> {
            if (InstanciaDatosModelo.getSubscriptionId(getActivity()) > 0) {
                Utils.openGoogleMaps(infoIglesia.getLatitud(), infoIglesia.getLongitud(), parent);
            } else {
                if (InstanciaDatosModelo.getMobileUser(parent) == null) {
                    Utils.showPopupNonLogged(parent);
                } else {
                    goToDonation();
                }
            }
        });

        rootView.findViewById(R.id.btn_waze).setOnClickListener(v -> {
            if (InstanciaDatosModelo.getSubscriptionId(getActivity()) > 0) {
                Utils.openWaze(infoIglesia.getLatitud(), infoIglesia.getLongitud(), parent);
            } else {
                if (InstanciaDatosModelo.getMobileUser(parent) == null) {
                    Utils.showPopupNonLogged(parent);
                } else {
                    goToDonation();
                }
            }

        });

        // The menu is enabled only here, after infoIglesia is known non-null, because
        // onCreateOptionsMenu reads infoIglesia.getId() without a null check.
        this.setHasOptionsMenu(true);
    }

    /**
     * Passes the church id and a return tag through the activity intent, then asks the host
     * activity to switch to the donation fragment.
     */
    private void goToDonation() {
        parent.getIntent().putExtra("p_id", church_id);
        parent.getIntent().putExtra("p_ret", "church_details");
        ((ActividadBaseTabsAmen) parent).launchFragment("user_donate");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The inflation order sets the item positions. getItem(1) below relies on the map resource
        // adding a single item, so the favorite item lands at index 1.
        inflater.inflate(R.menu.menu_goto_map, menu);
        inflater.inflate(R.menu.menu_add_favorite, menu);
        inflater.inflate(R.menu.menu_share_item, menu);

        // isFav is synced from locally stored favorites each time the menu is built, so the icon
        // reflects changes made elsewhere.
        if (InstanciaDatosModelo.isFavorite(infoIglesia.getId(), Favorite.FAV_IGLESIA, parent))
            isFav = true;
        else
            isFav = false;

        if (isFav) {
            menu.getItem(1).setIcon(R.mipmap.icon_isfav);
        } else {
            menu.getItem(1).setIcon(R.mipmap.icon_addfav);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_menu_gotomap:
                if (infoIglesia != null) {
                    FragmentManager fm = getActivity().getFragmentManager();

                    // Latitude and longitude are stored as strings and parsed to double here for
                    // the map dialog.
                    DialogMap dialogMap = new DialogMap(parent, null, Double.parseDouble(infoIglesia.getLatitud()), Double.parseDouble(infoIglesia.getLongitud()), R.mipmap.gps_church);
                    dialogMap.setRetainInstance(true);
                    dialogMap.show(fm, "fragment_name");
                }

                break;

            case R.id.item_menu_add_favorite:
                if (InstanciaDatosModelo.getMobileUser(parent) == null) {
                    Utils.showPopupNonLogged(parent);
                } else {
                    // The action is fixed at tap time from isFav, so the request and the later
                    // local update agree even if the state changes meanwhile.
                    String action = (isFav) ? "del" : "add";
                    final ProgressDialog dialog = CustomActivity.showProgressDia(-1);

                    new Thread(() -> {
                        // Login was checked just before this, so user is expected to be non-null
                        // here.
                        MobileUser user = InstanciaDatosModelo.getMobileUser(parent);

                        // The favorites list is read before the request, and on success it is
                        // changed locally and saved back, so it stays in step with the server
                        // without a refetch.
                        FavoriteList favlst = InstanciaDatosModelo.getFavorites(parent);
                        Response res = null;

                        if (action.equals("add")) {
                            res = WebHelper.addFavorite(user.getId(), Favorite.FAV_IGLESIA, infoIglesia.getId(), infoIglesia.getNombre());

                        } else if (action.equals("del")) {
                            res = WebHelper.removeFavorite(user.getId(), Favorite.FAV_IGLESIA, infoIglesia.getId());
                        }

                        // A final copy is needed because res is reassigned and can't be captured
                        // by the UI-thread lambda.
                        final Response response = res;

                        parent.runOnUiThread(() -> {
                            dialog.dismiss();
                            // A null response, for example when neither branch ran, falls through
                            // to the error toast.
                            if (response != null && response.isSuccess()) {
                                if (action.equals("add")) {
                                    favlst.addFavorite(infoIglesia.getId(), infoIglesia.getNombre(), Favorite.FAV_IGLESIA);
                                } else if (action.equals("del")) {
                                    favlst.removeFavorite(infoIglesia.getId(), Favorite.FAV_IGLESIA);
                                }

                                InstanciaDatosModelo.setFavorites(favlst, parent);

                                // Flipped only on success, so a failed request leaves the icon and
                                // the stored state unchanged.
                                isFav = (isFav) ? false : true;

                                String text = "";

                                if (isFav) {
                                    text = getString(R.string.fav_added);
                                    item.setIcon(R.mipmap.icon_isfav);
                                } else {
                                    text = getString(R.string.fav_deleted);
                                    item.setIcon(R.mipmap.icon_addfav);
                                }

                                Utils.showToastLong(parent, text);

                            } else {
                                // The server's message is preferred when present; otherwise the
                                // generic send error is shown.
                                String txterr = (response != null && StringUtilsKt.isNotNullOrEmptyOrNullString(response.getMessage())) ? response.getMessage() : getString(R.string.error_sendinfo);

                                Utils.showToastLong(parent, txterr);

                            }
                        });

                    }).start();
                }
                break;

            case R.id.item_menu_share:
                if (infoIglesia != null) {
                    // Shares the church name and address as plain text through a chooser titled
                    // with the chooseone string.
                    Utils.shareTextAmen(
                            getString(R.string.church) + ": " + infoIglesia.getNombre() + "\n" + getString(R.string.address) + ": " + infoIglesia.getDireccion() + "\n\n",
                            getString(R.string.app_name),
                            getString(R.string.chooseone),
                            parent
                    );
                }
                break;
        }
        // Every item, handled or not, also goes through the superclass handler, and its result is
        // returned.
        return super.onOptionsItemSelected(item);
    }
}
