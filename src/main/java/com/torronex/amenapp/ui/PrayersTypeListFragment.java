/*
 * Shows a paged list of prayer types fetched from a web service and passes the user's choice, or a
 * search text, to the "prayers" screen through the host activity's intent extras. Each time the
 * fragment resumes it re-reads the current mobile user, binds the list view to the adapter and
 * reloads from page 0; later pages come through the inherited loadNextPage hook. Each page is
 * fetched on a background thread, and its rows are appended to pList on the UI thread, which the
 * adapter reads directly. The search menu item appears only for a signed-in user: with a
 * subscription it opens a text dialog, without one it opens the donate screen.
 */
package com.torronex.amenapp.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torronex.amenapp.ActividadBaseTabsAmen;
import com.torronex.amenapp.R;
import com.torronex.amenapp.custom.CustomActivity;
import com.torronex.amenapp.custom.PagingFragment;
import com.torronex.amenapp.models.InstanciaDatosModelo;
import com.torronex.amenapp.models.MobileUser;
import com.torronex.amenapp.models.PrayerType;
import com.torronex.amenapp.models.Response;
import com.torronex.amenapp.utils.Const;
import com.torronex.amenapp.utils.StaticData;
import com.torronex.amenapp.utils.StringUtilsKt;
import com.torronex.amenapp.utils.Utils;
import com.torronex.amenapp.web.WebHelper;

import java.util.ArrayList;
import java.util.Locale;

public class PrayersTypeListFragment extends PagingFragment {

    private MobileUser muser;

    /**
     * Backing store for the adapter, changed only on the UI thread (cleared in loadEventList,
     * appended in the runOnUiThread block), so each change is followed by notifyDataSetChanged.
     */
    private final ArrayList<PrayerType> pList = new ArrayList();

    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.prayer_type_list, null);
        setHasOptionsMenu(true);
        // Read again in onResume, so a sign-in or sign-out while the fragment was paused is seen
        // before the list reloads.
        muser = InstanciaDatosModelo.getMobileUser(parent);
        return view;
    }

    private void setProgramList() {
        initPagingList((ListView) getView().findViewById(R.id.listTipoOraciones), new ProgramAdapter());
        list.setOnItemClickListener((adapterView, view, position, id) -> {
            parent.getIntent().putExtra("prayer_type_id", pList.get(position).getId());
            parent.getIntent().putExtra("prayer_type_title", pList.get(position).getTitulo());
            // Dropping any stored search criterion makes the prayers screen show the chosen type
            // rather than an earlier search.
            parent.getIntent().removeExtra("pr_list_crit");
            ((ActividadBaseTabsAmen) parent).launchFragment("prayers");
        });
        loadEventList();
    }

    /**
     * Steps run in order: reset paging state, empty the rows and refresh the adapter so old rows
     * vanish, hide the footer, then request the first page.
     */
    private void loadEventList() {
        reset();
        pList.clear();
        adapter.notifyDataSetChanged();
        footer.setVisibility(View.GONE);
        loadNextPage();
    }

    @Override
    protected void loadNextPage() {
        onStartLoading();
        // A progress dialog is shown only for the first page; later pages load without it.
        final ProgressDialog dialog = page == 0 ? CustomActivity.showProgressDia(-1) : null;
        new Thread(() -> {
            String owner = null, locale = null;
            // A signed-in user sends their id and their locale, or a null locale if it is empty;
            // with no user the owner is null and the device language is sent lowercased, e.g.
            // "en".
            if (muser != null) {
                owner = muser.getId();
                locale = StringUtilsKt.isNotNullOrEmpty(muser.getLocale()) ? muser.getLocale() : null;
            } else {
                locale = Locale.getDefault().getLanguage().toLowerCase();
            }
            final Response response = WebHelper.getListadoTipoOraciones(page, Const.PAGE_SIZE_20, owner, locale);
            // Dialog, list and adapter updates must happen on the UI thread.
            parent.runOnUiThread(() -> {
                if (dialog != null) {
                    dialog.dismiss();
                }

                // A null response on page 0 shows the error dialog, and the else branch below also
                // shows a toast.
                if (page == 0 && response == null)
                    Utils.showDialog(parent, StaticData.getErrorMessage(), false);

                // Rows are kept only when the data is a non-empty ArrayList; the raw cast takes
                // its elements to be PrayerType.
                if (response != null && response.getData() != null && response.getData() instanceof ArrayList &&
                        ((ArrayList) response.getData()).size() != 0) {
                    pList.addAll((ArrayList) response.getData());
                    adapter.notifyDataSetChanged();
                    onFinishLoading(((ArrayList) response.getData()).size(), Const.PAGE_SIZE_20);
                } else {
                    // Empty or failed page: the server's message is preferred over the generic
                    // not-found text, and the paging base is told zero rows arrived.
                    String message = parent.getString(R.string.info_not_found);
                    if (response != null && StringUtilsKt.isNotNullOrEmpty(response.getMessage())) {
                        message = response.getMessage();
                    }
                    Utils.showToastLong(parent, message);
                    onFinishLoading(0, Const.PAGE_SIZE_20);
                }
            });
        }).start();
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
        muser = InstanciaDatosModelo.getMobileUser(parent);
        // Runs on every resume, so coming back from the prayers screen fetches the list again from
        // page 0.
        setProgramList();

    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // The menu is added only for a signed-in user; item 0 gets the locked search icon unless
        // the subscription id is positive.
        if (InstanciaDatosModelo.getMobileUser(parent) != null) {
            inflater.inflate(R.menu.menu_search_items, menu);
            if (InstanciaDatosModelo.getSubscriptionId(getActivity()) > 0)
                menu.getItem(0).setIcon(R.mipmap.icon_search);
            else
                menu.getItem(0).setIcon(R.mipmap.icon_search_locked);
        }
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_menu_search:
                // Subscribers type a criterion in a dialog; others get "prayertypes" stored as the
                // return tag and are sent to the donate screen.
                if (InstanciaDatosModelo.getSubscriptionId(getActivity()) > 0) {
                    final EditText text = new EditText(parent);
                    text.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    Utils.showDialog(parent, getResources().getString(R.string.type_criteria_to_search),
                            getResources().getString(R.string.search), (dialog, which) -> {
                                Utils.hideKeyboard(parent, text);
                                searchPrayers(text.getText().toString());
                            }, text, true);
                } else {
                    parent.getIntent().putExtra("p_ret", "prayertypes");
                    ((ActividadBaseTabsAmen) parent).launchFragment("user_donate");
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void searchPrayers(String txt) {
        // At least three characters are needed: "ab" shows the hint toast, "abc" opens the prayers
        // screen with that criterion.
        if (txt != null && txt.length() > 2) {
            parent.getIntent().putExtra("pr_list_crit", txt);
            ((ActividadBaseTabsAmen) parent).launchFragment("prayers");
        } else
            Utils.showToastLong(parent,getResources().getString(R.string.type_min_3_chars));
    }

    private class ProgramAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return pList.size();
        }

        @Override
        public PrayerType getItem(final int position) {
            return pList.get(position);
        }

        @Override
        public long getItemId(final int position) {
            // The row position serves as the id; the click handler reads the real PrayerType id
            // from pList.
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                            final ViewGroup container) {
            // A recycled view is reused; a new row view is inflated only when none is given.
            if (convertView == null)
                convertView = getLayoutInflater(null).inflate(R.layout.prayer_type_item, null);
            final PrayerType row = getItem(position);

            TextView name = convertView.findViewById(R.id.lblTitulo_tipooracionitem);
            // An empty or "null" title hides the label; a recycled convertView shows it again for
            // later rows.
            if (StringUtilsKt.isNotNullOrEmptyOrNullString(row.getTitulo())) {
                name.setText(row.getTitulo());
                name.setVisibility(View.VISIBLE);
            } else
                name.setVisibility(View.GONE);

            System.gc();
            return convertView;
        }
    }
}
