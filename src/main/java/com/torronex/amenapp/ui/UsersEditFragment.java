/*
 * Profile editing screen. It loads the stored user, fills the form, and sends edits and account
 * deletion through the view model, observing its two LiveData streams. The first stream drives the
 * progress dialog and error toasts and, on success, replaces the stored user. The second reports
 * deletion and, on success, clears stored data and opens ACTION_CONFIG. Location and photo arrive
 * through the Localizador and ImageSelected callbacks and wait in fields until save sends them.
 */
package com.torronex.amenapp.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.torronex.amenapp.ActividadBaseTabsAmen;
import com.torronex.amenapp.R;
import com.torronex.amenapp.common.states.ViewState;
import com.torronex.amenapp.custom.CustomActivity;
import com.torronex.amenapp.custom.CustomFragment;
import com.torronex.amenapp.custom.DialogMap;
import com.torronex.amenapp.models.BasicResponse;
import com.torronex.amenapp.models.InstanciaDatosModelo;
import com.torronex.amenapp.models.MobileUser;
import com.torronex.amenapp.models.MobileUserV2;
import com.torronex.amenapp.utils.ImageUtils;
import com.torronex.amenapp.utils.Localizador;
import com.torronex.amenapp.utils.StringUtilsKt;
import com.torronex.amenapp.utils.Utils;
import com.torronex.amenapp.viewmodels.ProfileViewModel;

/**
 * Profile screen: edits the logged-in user's data, photo and location, or deletes the account.
 */
public class UsersEditFragment extends CustomFragment implements Localizador, ImageSelected {
    /**
     * Argument key; isEditCoords holds only when its value, read with getSerializable, is the
     * string "true".
     */
    public static final String PARAM_EDIT_COORDS = "p_edit_coords";
    private final ProfileViewModel profileViewModel;
    /**
     * Created anew on each photo-button press and kept so activity and permission results can be
     * forwarded to it.
     */
    private ImageHandler imageHandler;
    private View view;
    /**
     * The stored user, read on view creation and replaced by the server's copy after a successful
     * save.
     */
    private MobileUser usr;
    /**
     * Created on the first Loading state and reused for later ones.
     */
    private ProgressDialog pd;
    /**
     * Set only when picked on this screen; null leaves the stored value unchanged.
     */
    private String latitud, longitud, foto;

    public UsersEditFragment(ProfileViewModel profileViewModel) {
        this.profileViewModel = profileViewModel;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        super.onCreateView(inflater, container, bundle);
        view = inflater.inflate(R.layout.users_edit, null);
        // May be null when no user is stored; the form then stays empty and no button gets a click
        // listener.
        usr = InstanciaDatosModelo.getMobileUser(parent);
        // The fragment is the lifecycle owner, so states arrive only while it is started and
        // observation stops when it is destroyed.
        profileViewModel.getViewState().observe(this, this::handleStateChange);
        profileViewModel.getViewStateDel().observe(this, this::handleStateChangeDel);
        if (usr != null) {
            showDetails(view);
        }
        return view;
    }

    private void showDetails(View v) {
        ((EditText) v.findViewById(R.id.etName_useredit)).setText(usr.getNombre());
        ((EditText) v.findViewById(R.id.etSurname_useredit)).setText(usr.getApellido());
        ((EditText) v.findViewById(R.id.etEmail_useredit)).setText(usr.getEmail());
        ((EditText) v.findViewById(R.id.etPhone_useredit)).setText(usr.getTelefono());
        ((EditText) v.findViewById(R.id.etComunidad_useredit)).setText(usr.getComunidad());
        ((EditText) v.findViewById(R.id.etConsagracion_useredit)).setText(usr.getConsagracion());
        // Community and consecration belong to religious users only.
        int religious = usr.isReligious() ? View.VISIBLE : View.GONE;
        v.findViewById(R.id.etComunidad_useredit).setVisibility(religious);
        v.findViewById(R.id.etConsagracion_useredit).setVisibility(religious);

        if (StringUtilsKt.isNotNullOrEmptyOrNullString(usr.getImagen())) {
            Glide.with(this).load(usr.getImagen()).placeholder(R.mipmap.icon_profile).into((ImageView) v.findViewById(R.id.imgPhoto_useredit));
        }
        // Only "S" changes the button text; any other value keeps the layout's default.
        if ("S".equals(usr.getLocalizadoxusuario())) {
            ((Button) v.findViewById(R.id.btnLocation_useredit)).setText(R.string.located);
        }
        // Clicks on all four buttons are routed to onClick below.
        for (int id : new int[]{R.id.btnPickphoto_useredit, R.id.btnLocation_useredit, R.id.btnSave_useredit, R.id.btnDelete_useredit}) {
            v.findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnPickphoto_useredit:
                // The handler receives this fragment as its ImageSelected callback; activity and
                // permission results reach it through the overrides below.
                imageHandler = new ImageHandler(UsersEditFragment.this, getActivity());
                break;

            case R.id.btnLocation_useredit:
                // Centres the map on a location picked earlier on this screen, else on the stored
                // one; null or unparsable coordinates become 0, 0.
                DialogMap mapDialog = new DialogMap(parent, UsersEditFragment.this, toDouble(latitud != null ? latitud : usr.getLatitud()), toDouble(longitud != null ? longitud : usr.getLongitud()), R.mipmap.gps_marker);
                mapDialog.show(getActivity().getFragmentManager(), "fragment_name");
                break;

            case R.id.btnSave_useredit:
                save();
                break;

            case R.id.btnDelete_useredit:
                new AlertDialog.Builder(parent).setMessage(R.string.are_you_sure).setCancelable(false)
                        .setPositiveButton(R.string.yes, (dialog, id) -> {
                            dialog.dismiss();
                            // The outcome arrives on the delete stream and is handled in
                            // handleStateChangeDel.
                            profileViewModel.deleteUserAccount(usr.getId());
                        }).setNegativeButton(R.string.cancel, null).show();
                break;
        }
    }

    private void save() {
        // Name and email are required; the password may be blank.
        String nombre = text(R.id.etName_useredit), email = text(R.id.etEmail_useredit), pwd = text(R.id.etPassword_useredit);
        if (nombre.isEmpty() || email.isEmpty()) {
            Utils.showToastLong(parent, getString(R.string.fill_form));
        } else if (isEditCoords() && latitud == null) {
            Utils.showToastLong(parent, getString(R.string.no_coordinates));
        } else {
            // located is true only after localizar ran on this screen, and only then are the
            // location source and the "S" flag sent.
            boolean religious = usr.isReligious(), located = latitud != null;
            // An empty password keeps the current one; tokenpush stays null because "-" signs out.
            profileViewModel.editMobileUserInfo(usr.getId(), nombre, text(R.id.etSurname_useredit), null, email, pwd.isEmpty() ? null : pwd, null,
                    religious ? text(R.id.etComunidad_useredit) : null, religious ? text(R.id.etConsagracion_useredit) : null, text(R.id.etPhone_useredit),
                    null, null, null, latitud, longitud, null, located ? "location" : null, located ? "S" : null, null, foto);
        }
    }

    private void handleStateChange(ViewState state) {
        if (state instanceof ViewState.Loading) {
            // showProgressDia builds the dialog on CustomActivity.THIS, the last resumed activity,
            // not necessarily this fragment's host.
            if (pd == null) {
                pd = CustomActivity.showProgressDia(-1);
            } else {
                pd.show();
            }
        } else if (state instanceof ViewState.FinishLoading) {
            // A FinishLoading that arrives before any Loading has no dialog to dismiss.
            if (pd != null) {
                pd.dismiss();
            }
        } else if (state instanceof ViewState.NoData) {
            String msg = ((ViewState.NoData) state).getMessage();
            Utils.showToastLong(parent, msg != null ? msg : getString(R.string.err_unexpect));
        } else if (state instanceof ViewState.HasSingleData) {
            ViewState.HasSingleData<?> res = (ViewState.HasSingleData<?>) state;
            // The data must be a MobileUserV2; any other type throws ClassCastException here.
            usr = ((MobileUserV2) res.getData()).toMobileUser();
            // Saved before the toast and navigation so that later screens read the updated user.
            InstanciaDatosModelo.setMobileUser(usr, parent);
            Utils.showToastLong(parent, StringUtilsKt.isNotNullOrEmpty(res.getMessage()) ? res.getMessage() : getString(R.string.success_sendinfo));
            // Opened to update the location before a chat: go back to where it came from.
            if (isEditCoords()) {
                // The target is read and then removed from the intent, so a later save on this
                // screen falls back to ACTION_CONFIG.
                String ret = (String) parent.getIntent().getSerializableExtra(ActividadBaseTabsAmen.PARAM_BACKVIEW);
                parent.getIntent().removeExtra(ActividadBaseTabsAmen.PARAM_BACKVIEW);
                ((ActividadBaseTabsAmen) parent).launchFragment(ret != null ? ret : ActividadBaseTabsAmen.ACTION_CONFIG);
            }
        }
    }

    private void handleStateChangeDel(ViewState state) {
        if (state instanceof ViewState.HasSingleData) {
            // The view model does not check success, so it is checked here.
            BasicResponse<?> res = (BasicResponse<?>) ((ViewState.HasSingleData<?>) state).getData();
            // The server message comes first; otherwise the deleted or not-deleted text is chosen
            // by success.
            String msg = StringUtilsKt.isNotNullOrEmpty(res.getMessage()) ? res.getMessage() : getString(res.getSuccess() ? R.string.info_deleted : R.string.info_non_deleted);
            Utils.showToastLong(parent, msg);
            if (res.getSuccess()) {
                // Stored data is cleared only on success; a failed delete leaves it untouched.
                InstanciaDatosModelo.resetearDatosSerializados(parent);
                ((ActividadBaseTabsAmen) parent).launchFragment(ActividadBaseTabsAmen.ACTION_CONFIG);
            }
        } else {
            // Loading, FinishLoading and NoData on the delete stream reuse the edit stream's
            // handling and share its dialog.
            handleStateChange(state);
        }
    }

    private boolean isEditCoords() {
        // Any other value, or no arguments at all, means normal editing.
        return getArg() != null && "true".equals(getArg().getSerializable(PARAM_EDIT_COORDS));
    }

    private String text(int id) {
        // Reads from the inflated view, so it works only after onCreateView has set view.
        return ((EditText) view.findViewById(id)).getText().toString();
    }

    private static double toDouble(String s) {
        // Null throws NullPointerException and bad text throws NumberFormatException, and both
        // give 0; for example "4.6" gives 4.6 and "" gives 0.
        try {
            return Double.parseDouble(s);
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Null until the photo button is pressed, so results arriving before then are ignored.
        if (imageHandler != null) {
            imageHandler.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (imageHandler != null) {
            imageHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void localizar(double lat, double lon, String ciudad, String pais, String codigopais) {
        // Kept as decimal text, so 4.6 becomes "4.6"; the city and country arguments are not
        // stored.
        latitud = "" + lat;
        longitud = "" + lon;
        ((Button) view.findViewById(R.id.btnLocation_useredit)).setText(R.string.located);
    }

    @Override
    public void onBitmapSelected(Bitmap bitmap) {
        ((ImageView) view.findViewById(R.id.imgPhoto_useredit)).setImageBitmap(bitmap);
        // The preview shows the full bitmap, while the sent photo is shrunk to at most 1024 px on
        // its longest side and JPEG-encoded as base64.
        foto = ImageUtils.encodeTobase64(ImageUtils.compressImage(bitmap));
    }
}
