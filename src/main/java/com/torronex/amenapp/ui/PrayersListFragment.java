/*
 * Shows a paged list of prayers in one of two modes, chosen by whether a search criteria argument
 * was given. In search mode each page comes from ApiClient.searchPrayers through success and error
 * callbacks, as PrayerV2 items. Otherwise each page is fetched by prayer type on a worker thread,
 * and its Prayer items are converted to PrayerV2 before they are added. Each onResume reads the
 * user again and reloads from page 0. Row buttons delete, edit or play a prayer, and a swipe on
 * the user's own prayer toggles the row's edit/delete menu.
 */
package com.torronex.amenapp.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Html;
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
import com.torronex.amenapp.custom.AudioPlayerSheetFragment;
import com.torronex.amenapp.custom.CustomActivity;
import com.torronex.amenapp.custom.PagingFragment;
import com.torronex.amenapp.custom.SwipeDetector;
import com.torronex.amenapp.models.InstanciaDatosModelo;
import com.torronex.amenapp.models.MobileUser;
import com.torronex.amenapp.models.Prayer;
import com.torronex.amenapp.models.PrayerV2;
import com.torronex.amenapp.models.PrayerV2Kt;
import com.torronex.amenapp.models.Response;
import com.torronex.amenapp.utils.Const;
import com.torronex.amenapp.utils.StaticData;
import com.torronex.amenapp.utils.StringUtilsKt;
import com.torronex.amenapp.utils.Utils;
import com.torronex.amenapp.web.ApiClient;
import com.torronex.amenapp.web.WebHelper;

import java.util.ArrayList;
import java.util.Locale;

public class PrayersListFragment extends PagingFragment {
	
	/**
	 * Keys for the fragment arguments. This class reads only the type id and criteria keys.
	 */
	public static final String PARAM_PRAYER_TYPE_TITLE = "prayer_type_title",
					 PARAM_PRAYER_TYPE_ID = "prayer_type_id",
					 PARAM_CRITERIA = "pr_list_crit";
	
	private MobileUser muser;
	private ArrayList<PrayerV2> pList;
	/**
	 * When not null it puts the fragment in search mode, which changes both loadNextPage and the
	 * options menu.
	 */
	public String criteria = null;
	private String prayer_type_id = null;
	
	public PrayersListFragment() {
		pList = new ArrayList<>();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		super.onCreateView(inflater, container, savedInstanceState);
		
		View rootView = inflater.inflate(R.layout.prayer_list, null);
		
		setHasOptionsMenu(true);
		
		muser = InstanciaDatosModelo.getMobileUser(parent);
		
		// The type id is always read. Criteria is set only when its key is present, and stays null
		// otherwise.
		prayer_type_id = (String)getArg().getSerializable(PARAM_PRAYER_TYPE_ID);
		if (getArg().containsKey(PARAM_CRITERIA)) 
			criteria = (String)getArg().getSerializable(PARAM_CRITERIA); 
		return rootView;
	}
	
	private void setProgramList() {
		ListView prayerList = getView().findViewById(R.id.listOraciones);
		initPagingList(prayerList, new ProgramAdapter());
		final SwipeDetector detector = new SwipeDetector();
		list.setOnTouchListener(detector);
		list.setOnItemClickListener((adapterView, view, position, id) -> {
			// Opens the prayer if there is no user, the prayer has no owner id, the owner is
			// another user, or the touch was not a swipe. The row menu is toggled only when the
			// user swipes a prayer whose owner id equals their own.
			if (muser==null||!StringUtilsKt.isNotNullOrEmpty(pList.get(position).getPrayer().getMobileUserId()) ||
					!pList.get(position).getPrayer().getMobileUserId().equals(muser.getId())||!detector.swipeDetected()){
				// The whole PrayerV2 object is passed on the host intent under pr_obj.
				parent.getIntent().putExtra("pr_obj", pList.get(position));
				((ActividadBaseTabsAmen)parent).launchFragment("prayers_view");
			}else {
				LinearLayout llMenu = view.findViewById(R.id.llMenu_prayerItem);
				if (detector.getAction() == SwipeDetector.Action.RL) llMenu.setVisibility(View.VISIBLE);
				else llMenu.setVisibility(View.INVISIBLE);
			}
		});
		loadEventList();
	}
	
	
	/**
	 * Resets paging and empties the list before the first page is requested, so stale rows are not
	 * shown.
	 */
	private void loadEventList() {
		reset();
		pList.clear();
		adapter.notifyDataSetChanged();
		footer.setVisibility(View.GONE);
		loadNextPage();
	}
	
	/*loads the next page of prayers (search results or by type) and fills the adapter with it*/
	@Override
	protected void loadNextPage() {
		onStartLoading();
		ProgressDialog pd = null;
		// The progress dialog is shown only while the first page loads.
		if (page==0) pd = CustomActivity.showProgressDia(-1);
		if (criteria!=null) {
			final ProgressDialog progressDialog = pd;
			// Search mode reads muser.getId(), so it needs a logged-in user. The page index and a
			// page size of 20 are sent with the criteria.
			new ApiClient().searchPrayers(muser.getId(), criteria, null, page, Const.PAGE_SIZE_20, (response) -> {
				if (progressDialog!=null) progressDialog.dismiss();
				// A null response or empty data shows the server's message, or the not-found text
				// when there is none. Then, if criteria is non-empty, the prayer types screen is
				// launched.
				if (response ==null||response.getResponse()==null||response.getResponse().getData()==null||
								
					((ArrayList)response.getResponse().getData()).size()<=0){
						
						String serverMsg = (response != null && response.getResponse() != null) ? response.getResponse().getMessage() : null;
						String msg = null;
						if (StringUtilsKt.isItNullOrEmpty(serverMsg))
							msg = parent.getString(R.string.info_not_found);
						else msg = serverMsg;
						Utils.showDialog(parent, msg, false);
						
						if (StringUtilsKt.isNotNullOrEmpty(criteria))
							((ActividadBaseTabsAmen)parent).launchFragment("prayertypes");
						
					}else {
						fillPrayersV2((ArrayList<PrayerV2>)response.getResponse().getData()); //devuelve ARRAYLIST<PRAYERV2>;
					}
				
				return null;
			}, e -> {
				if (progressDialog!=null) progressDialog.dismiss();
				Utils.showDialog(parent, parent.getString(R.string.err_unexpect), false);
				return null;
			});
		}else {
			final ProgressDialog progressDialog = pd;
			new Thread(() -> {
				String uid = null;
				String lang = null;
				
				// Logged in: uid is the user's id and lang is their locale, or null if it is
				// unset. Logged out: uid stays null and lang is the device language in lower case.
				if (muser!=null){
					uid =  muser.getId();
					lang = (StringUtilsKt.isNotNullOrEmpty(muser.getLocale())) ? muser.getLocale() : null;
				}else{
					lang = Locale.getDefault().getLanguage().toLowerCase(); 
				}
				
				final Response res = WebHelper.getListadoOraciones(page, Const.PAGE_SIZE_20, uid,
						prayer_type_id, lang);
				
				parent.runOnUiThread(() -> {
					if (progressDialog!=null) progressDialog.dismiss();
					// A null response on page 0 first shows the StaticData error dialog, and then
					// the not-found dialog from the branch below.
					if (page==0&&res==null) 
						Utils.showDialog(parent, StaticData.getErrorMessage(), false);
					// Null, non-ArrayList or empty data ends loading with onFinishLoading(0, 20),
					// after showing the server message or the not-found text.
					if (res==null||res.getData()==null||!(res.getData() instanceof ArrayList) || 
									(res.getData() instanceof ArrayList && ((ArrayList)res.getData()).size()==0)) {
							String msg = null;
							if (res!=null && StringUtilsKt.isNotNullOrEmpty(res.getMessage())) msg = res.getMessage();
							else msg = parent.getString(R.string.info_not_found);
							Utils.showDialog(parent, msg, false);
							onFinishLoading(0,Const.PAGE_SIZE_20);
					}else fillPrayers((ArrayList<Prayer>)res.getData());
				});
			}).start();
		}
	}
	
	/**
	 * Converts each Prayer with toPrayerV2 so the adapter works with one item type.
	 * onFinishLoading gets the number received, not the converted list.
	 */
	private void fillPrayers(ArrayList<Prayer> items) {
		ArrayList<PrayerV2> converted = new ArrayList<>();
		items.forEach(prayer -> converted.add(PrayerV2Kt.toPrayerV2(prayer)));
		pList.addAll(converted);
		adapter.notifyDataSetChanged();
		onFinishLoading(items.size(), Const.PAGE_SIZE_20);
	}
	
	private void fillPrayersV2(ArrayList<PrayerV2> items) {
		pList.addAll(items);
		adapter.notifyDataSetChanged();
		onFinishLoading(items.size(), Const.PAGE_SIZE_20);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The add item is offered only when browsing by type, never while showing search results.
		if (criteria==null) {
			inflater.inflate(R.menu.menu_add_item, menu);
			super.onCreateOptionsMenu(menu, inflater);
		} 
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.item_menu_add) {
			if (muser == null) Utils.showPopupNonLogged(parent);
			else {
				// Sets add mode and the current type on the shared intent, and removes any
				// pr_obj_edit left from an earlier edit.
				parent.getIntent().putExtra("pr_action", "pr_add");
				parent.getIntent().putExtra("pr_type_id", prayer_type_id);
				parent.getIntent().removeExtra("pr_obj_edit");
				((ActividadBaseTabsAmen)parent).launchFragment("prayers_add");
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	
	
	@Override
	public void onDestroyView() {
		if (loader!=null) loader.clear();
		super.onDestroyView();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reads the user again and rebuilds the list, which reloads from page 0 on every resume.
		muser = InstanciaDatosModelo.getMobileUser(parent);
		setProgramList();
	}
	
	private class ProgramAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return pList.size();
		}
		
		@Override
		public PrayerV2 getItem(int position) {
			return pList.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup container) {
			if (convertView == null) 
				convertView = getLayoutInflater(null).inflate(R.layout.prayer_item, null);
			final PrayerV2 item = getItem(position);
			TextView title = convertView.findViewById(R.id.lblTitulo_prayerItem);
			// A missing title hides the TextView; a recycled row shows it again for later items.
			if (StringUtilsKt.isNotNullOrEmptyOrNullString(item.getPrayer().getTitulo())){
				title.setText(item.getPrayer().getTitulo());
				title.setVisibility(View.VISIBLE);
			}else {
				title.setVisibility(View.GONE);
			}
			final String pid = item.getPrayer().getId();
			convertView.findViewById(R.id.btnDelete_prayerItem).setOnClickListener(v -> {
					if (v.getId()==R.id.btnDelete_prayerItem){
						final ProgressDialog dialog = CustomActivity.showProgressDia(-1);
						dialog.show();
						// Deletes through ApiClient. On success the item at the captured position
						// is removed and the server's message is shown, or the default deleted
						// text when it sends none.
						new ApiClient().deletePrayer(muser.getId(), pid, null, (response) -> {
							dialog.dismiss();
							String msg = null;
							if (response!=null&&response.getResponse()!=null&&response.getResponse().getSuccess()){
								pList.remove(position);
								adapter.notifyDataSetChanged();
								msg = StringUtilsKt.isNotNullOrEmpty(response.getResponse().getMessage()) ? response.getResponse().getMessage() : getString(R.string.prayer_deleted);
								
							}else msg = getString(R.string.info_non_deleted);
							
							// Rebuilds the list, which clears pList and starts a reload from page
							// 0 whether or not the delete succeeded.
							setProgramList();
							footer.setVisibility(View.GONE);
							onFinishLoading(pList.size(), Const.PAGE_SIZE_20);
							Utils.showToastLong(parent, msg);
							return null;
						}, (e) -> {
							dialog.dismiss();
							Utils.showToastLong(parent, getString(R.string.info_non_deleted));
							return null;
						});
						
					}
			});
			
			// Passes the whole item under pr_obj_edit with pr_action set to pr_edit, so the add
			// screen opens for editing.
			convertView.findViewById(R.id.btnEdit_prayerItem).setOnClickListener(v -> {
					if (v.getId()==R.id.btnEdit_prayerItem) {
						parent.getIntent().putExtra("pr_action", "pr_edit");
						parent.getIntent().putExtra("pr_obj_edit", item);
						((ActividadBaseTabsAmen) PrayersListFragment.this.parent).launchFragment("prayers_add");
					}
			});
			
			// Text for the audio sheet: the title, a newline, then the description with its HTML
			// turned into plain text by Html.fromHtml.
			String ptext = item.getPrayer().getTitulo() + "\n" + Html.fromHtml(item.getPrayer().getDescripcion());
			convertView.findViewById(R.id.btnPrayerPlay).setTag("s");
			convertView.findViewById(R.id.btnPrayerPlay).setOnClickListener(v -> {
				AudioPlayerSheetFragment modalBottomSheet = new AudioPlayerSheetFragment(ptext,item.getPrayer().getId());
				modalBottomSheet.show(parent.getSupportFragmentManager(),
						"AudioPlayerSheetFragment");
			});
			
			System.gc();
			return convertView;
		}
	}

}
