/*
 * Shows a paged list of churches near a given latitude and longitude. Each page is fetched from
 * WebHelper on a background thread and drawn by the inner adapter. Every page is appended both to
 * pList, the rows the adapter shows, and to churchsList, everything loaded so far. The search box
 * filters churchsList by name or by any schedule day text and swaps the result into pList. Tapping
 * a row stores the church id and a return tag in the activity's intent, then asks the activity to
 * open the details screen.
 */
package com.torronex.amenapp.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.torronex.amenapp.ActividadBaseTabsAmen;
import com.torronex.amenapp.R;
import com.torronex.amenapp.custom.PagingFragment;
import com.torronex.amenapp.models.Church;
import com.torronex.amenapp.models.InstanciaDatosModelo;
import com.torronex.amenapp.models.MobileUser;
import com.torronex.amenapp.models.Schedule;
import com.torronex.amenapp.utils.Const;
import com.torronex.amenapp.utils.StaticData;
import com.torronex.amenapp.utils.StringUtilsKt;
import com.torronex.amenapp.utils.Utils;
import com.torronex.amenapp.web.WebHelper;

import java.util.ArrayList;

public class ChurchsListFragment extends PagingFragment implements DialogInterface.OnClickListener{

	/**
	 * Intent extra keys for latitude, longitude and search criterion; the map screen writes all
	 * three as strings before launching this list.
	 */
	public static final String PARAM_LAT = "p_lat";
	public static final String PARAM_LON = "p_lon";
	public static final String PARAM_CRIT = "p_cri";
	
	/**
	 * Rows the adapter shows; paging appends to it and filtering replaces it wholesale.
	 */
	private ArrayList<Church> pList = new ArrayList<>();
	private View view;
	private String muser_id;

	/**
	 * Filtering reads this list but never changes it, so clearing the search brings back every
	 * page loaded so far.
	 */
	private ArrayList<Church> churchsList = new ArrayList<Church>();//lists of all churches, to be used when filtering

	/**
	 * Search centre; it stays 0 when the no-argument constructor is used.
	 */
	private double lat=0;
	private double lon=0;
	private String criterio;

	/**
	 * Double.parseDouble runs here, so a null or non-numeric coordinate fails on construction; for
	 * example "4.6" becomes 4.6.
	 */
	public ChurchsListFragment(String lat,String lon, String criterio){
		this.lat=Double.parseDouble(lat);
		this.lon=Double.parseDouble(lon);
		this.criterio=criterio;
	}

	/** Used by the system when it recreates this fragment. */
	public ChurchsListFragment(){
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState){
		super.onCreateView(inflater, container, savedInstanceState);
		view = inflater.inflate(R.layout.iglesias_listado,null);
		
		// With no stored user the id is an empty string, and it is still sent with each page
		// request.
		MobileUser usr = InstanciaDatosModelo.getMobileUser(parent);
		if(usr!=null){
			muser_id = usr.getId();
		}else{
			muser_id="";
		}

		setHasOptionsMenu(true);

		SearchView etSearchList=view.findViewById(R.id.etSearchList);
		etSearchList.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				Utils.hideKeyboard(parent, view.findViewById(R.id.etSearchList));
				filtrarIglesias(query);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// While typing, only an emptied box triggers filtering; any other text waits for
				// submit. Returning false leaves the SearchView to its default handling.
				if(newText.length()==0){
					Utils.hideKeyboard(parent, view.findViewById(R.id.etSearchList));
					filtrarIglesias(newText);
				}
				return false;
			}
		});

		setProgramList(view);
		return view;
	}

	/**
	 * Get whole churchs list and filter according to input text
	 */
	private void filtrarIglesias(String txt){
		// The query and every compared field are lowercased, so "SAN" matches "San Pedro".
		txt=txt.toLowerCase();
		if(churchsList!=null){
			// Empty text restores every loaded church, and onFinishLoading is told the full
			// restored count.
			if(txt==null || txt.length()<=0){
				reset();
				pList.clear();
				pList.addAll(churchsList);
				adapter.notifyDataSetChanged();
				footer.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();

				onFinishLoading(churchsList.size());
			}else{
				ArrayList<Church> pListFiltered = new ArrayList();
				for(int i=0; i<churchsList.size(); i++){
					Church church = churchsList.get(i);
					if(church!=null){
						// A name match adds the church without looking at its schedules.
						if(church.getNombre().toLowerCase().contains(txt)){
							//add churchs if match by name
							pListFiltered.add(church);
						}else{
							//check if churchs have schedules matching
							ArrayList<Schedule> schedules = church.getHorarios();
							if(schedules!=null){
								for(int j=0; j<schedules.size(); j++){
									Schedule s = schedules.get(j);
									// A church is added when any day field of any of its schedules
									// contains the text; the break stops at the first match, so a
									// church is never added twice.
									if(s.getLunes().toLowerCase().contains(txt) ||
											s.getMartes().toLowerCase().contains(txt) ||
											s.getMiercoles().toLowerCase().contains(txt) ||
											s.getJueves().toLowerCase().contains(txt) ||
											s.getViernes().toLowerCase().contains(txt) ||
											s.getSabado().toLowerCase().contains(txt) ||
											s.getDomingo().toLowerCase().contains(txt) ||
											s.getFestivos().toLowerCase().contains(txt) ){
										pListFiltered.add(church);
										break;
									}
								}
							}
						}
					}
				}
				pListFiltered.trimToSize();
				// With no match the visible list stays as it was, and only a toast is shown.
				if(pListFiltered.size()>0){
					reset();
					pList.clear();
					pList.addAll(pListFiltered);
					adapter.notifyDataSetChanged();
					footer.setVisibility(View.GONE);
					adapter.notifyDataSetChanged();
					onFinishLoading(pListFiltered.size());
				}else{
					Utils.showToastLong(parent, getString(R.string.churchs_notfound));
				}
			}
		}
	}
	
	private void setProgramList(View view){
		
		ListView listIglesia = view.findViewById(R.id.listIglesias);
		ProgramAdapter adaptProgram = new ProgramAdapter();
		
		initPagingList(listIglesia, adaptProgram);
		list.setOnItemClickListener((listView, itemView, position, id) -> {
            // position indexes pList, the list the adapter shows, so the stored id is the tapped
            // church even after filtering.
            parent.getIntent().putExtra("p_id", pList.get(position).getId());
            parent.getIntent().putExtra("p_ret", "churchs_list");
            ((ActividadBaseTabsAmen)parent).launchFragment("church_details");
        });
		
		loadEventList();
	}
	
	/**
	 * Starts at the first page with an empty list; it runs once, when the view is built.
	 */
	private void loadEventList(){
		reset();
		pList.clear();
		adapter.notifyDataSetChanged();
		footer.setVisibility(View.GONE);
		loadNextPage();
	}
	
	@Override
	protected void loadNextPage(){
		
		onStartLoading();

		// The blocking progress dialog appears only for the first page; later pages load without
		// it.
		final ProgressDialog dialog = page == 0 ? parent.showProgressDia(-1) :  null;
		
		new Thread(()->{

			// Runs off the UI thread; page and PAGE_SIZE_20 select the slice, lat and lon are sent
			// as text such as "4.6", and null fills the argument that the map screen passes as
			// "20".
			final ArrayList<Church> list=WebHelper.getListadoIglesias(page, Const.PAGE_SIZE_20, muser_id,lat+"",lon+"",null, criterio);
			parent.runOnUiThread(()->{

				if(dialog!=null){
					dialog.dismiss();
				}
				
				// On the first page, null shows the stored error message and an empty list shows a
				// not-found toast; later pages say nothing in either case.
				if(page==0 && list==null){

					Utils.showDialog(parent, StaticData.getErrorMessage(), false);
				}else if (page==0 && list.size() == 0){

					Toast.makeText(parent, R.string.info_not_found, Toast.LENGTH_LONG).show();
				}

				// Both null and empty results report zero items to onFinishLoading.
				if(list == null || list.size() == 0){
					onFinishLoading(0);
				}else{
					// Each page goes into both lists, so later filtering also covers it.
					pList.addAll(list);
					churchsList.addAll(list);

					adapter.notifyDataSetChanged();
					onFinishLoading(list.size());
				}
			});
		}).start();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The map entry is always added; the add-church entry appears only when a user is stored.
		inflater.inflate(R.menu.menu_goto_map, menu);

		MobileUser usr = InstanciaDatosModelo.getMobileUser(parent);
		if(usr!=null){
			inflater.inflate(R.menu.menu_add_church, menu);
		}


		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if(item.getItemId()==R.id.item_menu_gotomap){
			((ActividadBaseTabsAmen)parent).launchFragment("churchs_mapa");
			return true;
		}else if(item.getItemId()==R.id.item_menu_addchurch){
			((ActividadBaseTabsAmen)parent).launchFragment("church_add");
			return true;
		}

        return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroyView() {
		if(loader!=null){
			loader.clear();
		}
		super.onDestroyView();
	}


    @Override
    public void onClick(DialogInterface dialog, int which) {
    	dialog.dismiss();
	}
    
    //===========Adaptador===========
	private class ProgramAdapter extends BaseAdapter{

		public ProgramAdapter(){
		}

		@Override
		public int getCount(){
			return pList.size();
		}

		@Override
		public Church getItem(int position){
			return pList.get(position);
		}

		@Override
		public long getItemId(int position){
			// The row position doubles as its id.
			return position;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent){

			View row = convertView;
			Schedule horario = null;

			if(row == null){
				// A recycled row keeps removed views from its last church and nothing restores
				// them.
				LayoutInflater inflater = ChurchsListFragment.this.getLayoutInflater(null);
				row=inflater.inflate(R.layout.iglesia_item, null);
			}

			try{

				Church iglesia = getItem(position);

				//Image config.
				if(StringUtilsKt.isNotNullOrEmptyOrNullString(iglesia.getImagen()))
					Glide.with(getContext()).load(iglesia.getImagen()).centerCrop().transform(new CircleCrop())
						.placeholder(R.mipmap.icon_church4).into((ImageView)row.findViewById(R.id.imgIglesia));
				else
					((ImageView)row.findViewById(R.id.imgIglesia)).setImageResource(R.mipmap.icon_church4);

				TextView txtNombre=row.findViewById(R.id.lblNombreIglesia_iglesiaitem);
				if(StringUtilsKt.isNotNullOrEmptyOrNullString(iglesia.getNombre()))
					txtNombre.setText(iglesia.getNombre());
				else
					txtNombre.setText("");

				TextView txtDistancia=row.findViewById(R.id.lblDistanciaIglesia_iglesiaitem);
				// The distance is shown as-is with "km" appended, so 2.5 becomes "2.5km".
				txtDistancia.setText(iglesia.getDistancia()+"km");

				TextView txtDireccion=row.findViewById(R.id.lblDireccionIglesia_iglesiaitem);
				if(StringUtilsKt.isNotNullOrEmptyOrNullString(iglesia.getDireccion()))
					txtDireccion.setText(iglesia.getDireccion());
				else{
					// An empty address clears the text and removes the address view from its
					// grandparent layout.
					txtDireccion.setText("");
					((LinearLayout)((LinearLayout)txtDireccion.getParent()).getParent()).removeView(row.findViewById(R.id.lblDireccionIglesia_iglesiaitem));
				}

				TextView txtHorario=row.findViewById(R.id.lblHorarioIglesia_iglesiaitem);
				if(iglesia.getHorarios()!=null && iglesia.getHorarios().size()>0){
					// Picks the first schedule whose type id is "1". If none matches, the loop
					// ends with horario holding the last entry, so that schedule is shown.
					for(int i=0; i<iglesia.getHorarios().size(); i++){
						horario=iglesia.getHorarios().get(i);
						if(horario!=null && horario.getSchedule_type_id().equals("1"))
							break;
					}
					if(horario!=null){
						// Each non-empty day adds "label: value" on its own line, with holidays
						// last and no trailing newline; a schedule with only Monday "7:00" gives
						// the Monday label, ": 7:00" and a newline.
						String textoHorario = "";
						if(horario.getLunes()!=null && !horario.getLunes().equals(""))
							textoHorario+=getString(R.string.monday)+": "+horario.getLunes()+"\n";
						if(horario.getMartes()!=null && !horario.getMartes().equals(""))
							textoHorario+=getString(R.string.tuesday)+": "+horario.getMartes()+"\n";
						if(horario.getMiercoles()!=null && !horario.getMiercoles().equals(""))
							textoHorario+=getString(R.string.wednesday)+": "+horario.getMiercoles()+"\n";
						if(horario.getJueves()!=null && !horario.getJueves().equals(""))
							textoHorario+=getString(R.string.thursday)+": "+horario.getJueves()+"\n";
						if(horario.getViernes()!=null && !horario.getViernes().equals(""))
							textoHorario+=getString(R.string.friday)+": "+horario.getViernes()+"\n";
						if(horario.getSabado()!=null && !horario.getSabado().equals(""))
							textoHorario+=getString(R.string.saturday)+": "+horario.getSabado()+"\n";
						if(horario.getDomingo()!=null && !horario.getDomingo().equals(""))
							textoHorario+=getString(R.string.sunday)+": "+horario.getDomingo()+"\n";
						if(horario.getFestivos()!=null && !horario.getFestivos().equals(""))
							textoHorario+=getString(R.string.hollydays)+": "+horario.getFestivos();

						row.findViewById(R.id.llHorarioIglesia_iglesiaitem).setVisibility(View.VISIBLE);
						txtHorario.setText(textoHorario);
					}else{
						row.findViewById(R.id.llHorarioIglesia_iglesiaitem).setVisibility(View.GONE);
					}
				}else{
					row.findViewById(R.id.llHorarioIglesia_iglesiaitem).setVisibility(View.GONE);
				}


			}catch (Exception ex){

			}
			System.gc();
			return row;
		}
	}
}
