/*
 * Shows the logged-in user's favorites as a paged list and sends a tap to the detail screen for
 * that favorite's type. Each onResume reads the user again and, if there is one, builds the list
 * and starts loading from the first page. Each page is fetched from the server on a worker thread
 * and applied on the UI thread. If the server returns nothing, the copy stored on the device is
 * used instead. A right-to-left swipe on a row shows its delete strip, and a successful delete on
 * the server also removes the item from the stored copy.
 */
package com.torronex.amenapp.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torronex.amenapp.ActividadBaseTabsAmen;
import com.torronex.amenapp.R;
import com.torronex.amenapp.custom.CustomActivity;
import com.torronex.amenapp.custom.PagingFragment;
import com.torronex.amenapp.custom.SwipeDetector;
import com.torronex.amenapp.models.Favorite;
import com.torronex.amenapp.models.FavoriteList;
import com.torronex.amenapp.models.InstanciaDatosModelo;
import com.torronex.amenapp.models.MobileUser;
import com.torronex.amenapp.models.Response;
import com.torronex.amenapp.utils.StringUtilsKt;
import com.torronex.amenapp.utils.Utils;
import com.torronex.amenapp.web.WebHelper;

import java.util.ArrayList;

public class FavoritesListFragment extends PagingFragment {
	
	/**
	 * Logged-in user, read in onCreateView and again in every onResume; null means logged out, and
	 * the server calls use its id.
	 */
	private MobileUser muser;
	
	/**
	 * Kept so onResume can hand the inflated root to setProgramList after the view is created.
	 */
	private View view = null;
	
	/**
	 * The list is created once, here, and the field is final, so the adapter always reads the same
	 * instance; loadEventList only clears it.
	 */
	public FavoritesListFragment() {
		pList = new ArrayList<>();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		super.onCreateView(inflater, container, savedInstanceState);
		
		view = inflater.inflate(R.layout.favoritos_listado, null);
		
		setHasOptionsMenu(true);
		
		muser = InstanciaDatosModelo.getMobileUser(parent);
		// With no user a login popup is shown, and onResume skips building the list, so nothing is
		// loaded.
		if (muser == null) Utils.showPopupNonLogged(parent);
		
		return view;
	}
	
	/**
	 * Passes the ListView and a new adapter to initPagingList, after which the inherited list,
	 * adapter and footer fields used below refer to them.
	 */
	private void setProgramList(View v) {
		ListView favoritesList = v.findViewById(R.id.listFavoritos);
		initPagingList(favoritesList, new ProgramAdapter());
		// One detector serves both listeners: the touch listener records the gesture, and the
		// click handler then asks whether that same touch was a swipe.
		final SwipeDetector detector = new SwipeDetector();
		list.setOnTouchListener(detector);
		list.setOnItemClickListener((adapterView, row, position, id) -> {
			Favorite favorite = pList.get(position);
			// A favorite with no type is ignored for both swipes and taps.
			if (null == favorite.getType()) return;
			if (detector.swipeDetected()){
				LinearLayout llBorrar = row.findViewById(R.id.llDelete_favitem);
				// Only a right-to-left swipe shows the delete strip; any other swipe hides it
				// again.
				if (detector.getAction() == SwipeDetector.Action.RL) llBorrar.setVisibility(View.VISIBLE);
				else llBorrar.setVisibility(View.INVISIBLE);
			} else {
				// Each type puts its id under the key its target screen reads (p_read_id, p_id,
				// pr_id, dm_id) and sets p_ret to favorites; the extras go on the host activity's
				// intent. A type with no case does nothing.
				switch (favorite.getType()) {
					case Favorite.FAV_SANTO: //santo del dia
						parent.getIntent().putExtra("p_read_id", favorite.getId());
						parent.getIntent().putExtra("p_ret", "favorites");
						((ActividadBaseTabsAmen)parent).launchFragment("saint");
						break;
					case Favorite.FAV_LECTURA:
						parent.getIntent().putExtra("p_ret", "favorites");
						parent.getIntent().putExtra("p_read_id", favorite.getId());
						((ActividadBaseTabsAmen)parent).launchFragment("evangelio");
						break;
					case Favorite.FAV_IGLESIA:
						parent.getIntent().putExtra("p_id", favorite.getId());
						parent.getIntent().putExtra("p_ret", "favorites");
						((ActividadBaseTabsAmen)parent).launchFragment("church_details");
						break;
					case Favorite.FAV_PRAYER:
						parent.getIntent().putExtra("pr_id", favorite.getId());
						parent.getIntent().putExtra("p_ret", "favorites");
						((ActividadBaseTabsAmen)parent).launchFragment("prayers_view");
						break;
					case Favorite.FAV_DAILY_MSG:
						parent.getIntent().putExtra("dm_id", favorite.getId());
						// Clears any dm_msg left on the shared intent by an earlier launch, so
						// only dm_id goes with this one.
						parent.getIntent().removeExtra("dm_msg");
						parent.getIntent().putExtra("p_ret", "favorites");
						((ActividadBaseTabsAmen)parent).launchFragment("dailymsg_details");
						break;
				}
			}
		});
		loadEventList();
	}
	
	
	/**
	 * Resets paging, empties the list and tells the adapter before the first page is requested, so
	 * rows from an earlier load are not shown while the new one runs.
	 */
	private void loadEventList() {
		reset();
		pList.clear();
		adapter.notifyDataSetChanged();
		footer.setVisibility(View.GONE);
		loadNextPage();
	}
	
	
	/*loads the favorites from the server and fills the adapter with them*/
	@Override
	protected void loadNextPage() {
		onStartLoading();
		getFavoritesFromServer();
	}
	
	/**
	 * Fallback used when the server returns nothing. It reads the stored list on a worker thread,
	 * shows a progress dialog only for page 0, and posts the result to the UI thread.
	 */
	private void getFavoritesFromPersistence(){
		ProgressDialog pd = null;
		if (page==0) pd = CustomActivity.showProgressDia(-1);
		final ProgressDialog progressDialog = pd;
		new Thread(() -> {
			FavoriteList stored = InstanciaDatosModelo.getFavorites(parent);
			parent.runOnUiThread(() -> {
				if (progressDialog!=null) progressDialog.dismiss();
				// On page 0, a null stored list, or items that are null, not an ArrayList or
				// empty, gives the not-found toast. On later pages no toast is shown.
				if (page==0 && stored==null)
					Utils.showToastLong(parent, getString(R.string.info_not_found));
				else if (page==0 &&
						(stored.getItems()==null||!(stored.getItems() instanceof ArrayList) || 
								(stored.getItems() instanceof ArrayList && stored.getItems().size()==0)))
					Utils.showToastLong(parent,  parent.getString(R.string.info_not_found));
				// Items are added only when they are a non-empty ArrayList. Either way
				// onFinishLoading is called once, with the item count or 0.
				if (stored!=null && stored.getItems()!=null && (stored.getItems() instanceof ArrayList) &&
						stored.getItems().size()!=0){//si hay valores lo agregamos
					pList.addAll(stored.getItems());
					adapter.notifyDataSetChanged();
					onFinishLoading(stored.getItems().size());
				}else onFinishLoading(0);
			});
		}).start();
	}
	
	/**
	 * Fetches on a worker thread and touches pList and the adapter only inside runOnUiThread. A
	 * null or empty result falls through to getFavoritesFromPersistence, which opens its own
	 * page-0 dialog after this one is dismissed.
	 */
	private void getFavoritesFromServer(){
		ProgressDialog pd = null;
		if (page==0) pd = CustomActivity.showProgressDia(-1);
		final ProgressDialog progressDialog = pd;
		new Thread(() -> {
			final ArrayList<Favorite> favorites = WebHelper.getListadoFavoritos(muser.getId());
			parent.runOnUiThread(() -> {
				if (progressDialog!=null) progressDialog.dismiss();
				if (favorites!=null && favorites.size()!=0) {
					pList.addAll(favorites);
					adapter.notifyDataSetChanged();
					onFinishLoading(favorites.size());
				}else getFavoritesFromPersistence();
			});
		}).start();
	}
	
	@Override
	public void onDestroyView() {
		if (loader!=null) loader.clear();
		super.onDestroyView();
	}
	
	
	/**
	 * Backing list for ProgramAdapter. It is only changed on the UI thread: cleared in
	 * loadEventList and filled inside runOnUiThread.
	 */
	private final ArrayList<Favorite> pList;
	
	@Override
	public void onResume() {
		super.onResume();
		// Reading the user again lets a login made elsewhere take effect. Every resume with a user
		// rebuilds the list and reloads from page 0.
		muser = InstanciaDatosModelo.getMobileUser(parent);
		if (muser!=null) {
			setProgramList(view);
			// Runs right after the first fetch is started, before it returns; the fetch later
			// calls onFinishLoading again with its own count.
			onFinishLoading(0);
		}
		// Asks for the options menu to be rebuilt, since the user may have changed since it was
		// last built.
		parent.invalidateOptionsMenu();
	}
	
	private class ProgramAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			return pList.size();
		}
		
		@Override
		public Favorite getItem(int position) {
			return pList.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup container) {
			if (convertView == null) {
				convertView = getLayoutInflater(null).inflate(R.layout.fav_item, null);
			}

			final Favorite item = getItem(position);
			TextView titulo = convertView.findViewById(R.id.lblFavorito_favitem);
			if (StringUtilsKt.isNotNullOrEmptyOrNullString(item.getName())){
				titulo.setText(item.getName());
			}
			
			ImageView cabecera = convertView.findViewById(R.id.imgFavItem);
			
			// Picks the header icon by type. For a type with no case, the image view is left as it
			// is.
			if (StringUtilsKt.isNotNullOrEmpty(item.getType()))
			switch (item.getType()) {
				case Favorite.FAV_SANTO:
					cabecera.setImageResource(R.mipmap.fav_santo);
					break;
				case Favorite.FAV_LECTURA:
					cabecera.setImageResource(R.mipmap.fav_evangelio);
					break;
				case Favorite.FAV_IGLESIA:
					cabecera.setImageResource(R.mipmap.fav_church);
					break;
				case Favorite.FAV_PRAYER:
					cabecera.setImageResource(R.mipmap.icon_prayers);
					break;
				case Favorite.FAV_DAILY_MSG:
					cabecera.setImageResource(R.mipmap.icon_dailymessage);
					break;
			}
			
			// Captured so the delete listener acts on this row's favorite, even if the row is
			// later recycled.
			final String fid = item.getId();
			final String ftype = item.getType();
			
			ImageView ibBorrar = convertView.findViewById(R.id.btnDelete_favitem);
			// A new listener is set on every getView, replacing any one left on a recycled row.
			ibBorrar.setOnClickListener(v -> {
					if (v.equals(ibBorrar)){
						final ProgressDialog dialog = CustomActivity.showProgressDia(-1);
						dialog.show();
						new Thread(() -> {
							final Response response = WebHelper.removeFavorite(muser.getId(), ftype, fid);
							parent.runOnUiThread(() -> {
								dialog.dismiss();
								if (response != null && response.isSuccess()) {
									FavoriteList fList = InstanciaDatosModelo.getFavorites(parent);
									// With no stored copy (the list came from the server) there is
									// nothing to update.
									if (fList != null) {
										// Removes the item from the stored copy too, so the
										// persistence fallback no longer shows it.
										fList.removeFavorite(item.getId(), item.getType());
										InstanciaDatosModelo.setFavorites(fList, parent);
									}
								}
								String msg = response != null && response.isSuccess() ? getString(R.string.fav_deleted) : getString(R.string.info_not_found);
								Utils.showToastLong(parent, msg);
								// On success the favorites screen is launched again, which reloads
								// from the server instead of removing the row in place.
								if (response != null && response.isSuccess()) ((ActividadBaseTabsAmen) FavoritesListFragment.this.parent).launchFragment("favorites");
							});
						}).start();
					}
			});
			
			System.gc();
			return convertView;
		}
	}
	

}
