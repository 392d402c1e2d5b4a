/*
 * Shows a Google map centred on a known location, with a marker for that spot and one marker for
 * each church returned by WebHelper. The map arrives through getMapAsync, then onMapReady, then
 * initializeMapData, which takes the stored location, else the API coordinates, else the user's
 * saved coordinates. onChange, as an observer, can also initialize the map, but only for the first
 * GPS update. initializeMapInfo places the own marker, starts the church search on a background
 * thread and wires info-window clicks to open details by the id held in markerMap. The search menu
 * hands the current coordinates to the list screen through intent extras.
 */
package com.torronex.amenapp.ui;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.torronex.amenapp.ActividadBaseTabsAmen;
import com.torronex.amenapp.R;
import com.torronex.amenapp.custom.CustomFragment;
import com.torronex.amenapp.custom.MyObserver;
import com.torronex.amenapp.models.Church;
import com.torronex.amenapp.models.InstanciaDatosModelo;
import com.torronex.amenapp.models.MobileUser;
import com.torronex.amenapp.utils.StringUtilsKt;
import com.torronex.amenapp.utils.Utils;
import com.torronex.amenapp.web.WebHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ChurchsMapFragment extends CustomFragment implements OnMapReadyCallback, MyObserver {

	private GoogleMap mMap;
	/**
	 * Maps a map marker id to a church id; addMarker fills it and info-window clicks read it.
	 */
	private HashMap<String, String> markerMap = new HashMap<String, String>();
	private Marker markerMe;
	/**
	 * Coordinates as text, set by initializeMapInfo; while they are empty the search menu only
	 * shows a toast.
	 */
	private String txtLatitud="",txtLongitud="";
	private String muser_id;
	/**
	 * Criterion sent with the next fetch and emptied right after it.
	 */
	private String txtCriterioIglesia="";

	private boolean shownByGps = false;//map is initialized from a GPS update only once
	/**
	 * Makes sure the nearby-only toast is shown once for this fragment.
	 */
	private boolean popupShown = false;
	/**
	 * Zoom for the first camera move; any camera move at a different zoom counts as the user
	 * zooming.
	 */
	private float initZoom = 17;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.iglesias_mapa, container, false);
		initializeMapFragment();

		MobileUser usr = InstanciaDatosModelo.getMobileUser(parent);
		if (usr != null) {
			muser_id = usr.getId();
		} else {
			muser_id = "";
		}

		setHasOptionsMenu(true);
		showDetails(view);
		return view;
	}

	private void initializeMapFragment() {
		// The map is looked up in the activity's framework FragmentManager, and onDestroyView
		// removes it through the same manager.
		MapFragment mapFragment = (MapFragment) getActivity().getFragmentManager().findFragmentById(R.id.churchesMap);
		mapFragment.getMapAsync(this);
	}

	private void showDetails(View view) {
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A left map screen stops reacting to location changes.
		((ActividadBaseTabsAmen) getActivity()).removeObserver(this);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Can run twice, from onMapReady and from the first GPS update; each run clears the map in
	 * setupMarker and searches again.
	 */
	private void initializeMapInfo(Location location){
		this.txtLatitud ="" + location.getLatitude();
		this.txtLongitud = "" + location.getLongitude();

		setupMarker("" + location.getLatitude(), "" + location.getLongitude(), parent.getResources().getString(R.string.imhere));

		searchChurches(location);

		mMap.setOnInfoWindowClickListener(marker -> {
			// Clicking the own marker's info window does nothing.
			if(!marker.equals(markerMe)){//don't open details for my own marker
				marker.hideInfoWindow();
				parent.getIntent().putExtra("p_id", markerMap.get(marker.getId()));
				parent.getIntent().putExtra("p_ret", "churchs_mapa");
				((ActividadBaseTabsAmen)parent).launchFragment("church_details");
			}
		});

		String nombrePais = InstanciaDatosModelo.getNombrePais();
		// The country name is looked up only while none is stored. The English locale makes the
		// name come back in English, and an IOException leaves the name unset.
		if(StringUtilsKt.isItNullOrEmpty(nombrePais)){
			Locale desiredLocale = new Locale("en");
			Geocoder geocoder = new Geocoder(parent, desiredLocale);
			List<Address> addresses = null;
			try {
				addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (addresses != null && addresses.size() > 0) {
				InstanciaDatosModelo.setNombrePais(addresses.get(0).getCountryName());
			}
		}
	}

	private void searchChurches(final double lat, final double lon){
		LatLng coordsFinal = new LatLng(lat, lon);

		new Thread(()->{

			// Page 0 and size 0 are sent together with "20" and the current criterion.
			final ArrayList<Church> listAllChurches = WebHelper.getListadoIglesias(0, 0, muser_id, "" + lat, "" + lon, "20", txtCriterioIglesia);
			txtCriterioIglesia = "";

			parent.runOnUiThread(()-> {
				// The reply can arrive after the fragment is detached, and then no UI work is
				// done.
				if (!isAdded()) {
					return;
				}

				if(listAllChurches != null && !listAllChurches.isEmpty()){
					for (int i = 0; i < listAllChurches.size(); i++) {
						Church iglesia = listAllChurches.get(i);
						if (iglesia != null) {
							addMarker(iglesia);
						}
					}
				}else{
					// With no churches a dialog is shown, but the camera still moves to the search
					// point.
					Utils.showDialog(parent, parent.getString(R.string.err_no_churchs), false);
				}

				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(coordsFinal, initZoom));
				mMap.setOnCameraMoveListener(()->{
					// Zoom is compared exactly, so any zoom change fires the toast, once.
					if(mMap.getCameraPosition().zoom != initZoom && !popupShown){
						Utils.showToast(parent, getString(R.string.only_nearby_churchs));
						popupShown = true;
					}
				});
			});
		}).start();
	}

	private void searchChurches(Location loc){
		searchChurches(loc.getLatitude(), loc.getLongitude());
	}

	private void setupMarker(double lat, double lon, String titulo){
		// clear removes every marker, including church markers from an earlier search, before the
		// own marker is added.
		mMap.clear();
		LatLng loclatlon = new LatLng( lat, lon);
		MarkerOptions options = new MarkerOptions();
		options.position(loclatlon).title(titulo);
		options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.gps_marker));
		markerMe = mMap.addMarker(options);
	}
	public void setupMarker(String lat, String lon, String titulo) {
		setupMarker(Double.parseDouble(lat), Double.parseDouble(lon), titulo);
	}

	private void addMarker(Church church) {
		// Church coordinates are parsed from strings, so a non-numeric value throws here.
		LatLng loclatlon = new LatLng(Double.parseDouble(church.getLatitud()), Double.parseDouble(church.getLongitud()));
		MarkerOptions options = new MarkerOptions();
		options.position(loclatlon).title(church.getNombre());
		options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.gps_church));
		Marker marker = mMap.addMarker(options);
		markerMap.put(marker.getId(), church.getId());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_add_church, menu);
		inflater.inflate(R.menu.menu_search_items, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.item_menu_addchurch) {
			((ActividadBaseTabsAmen) parent).launchFragment("church_add");
			return true;
		} else if (item.getItemId() == R.id.item_menu_search) {
			goToSearchChurches();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void goToSearchChurches(){
		// Both coordinates must be non-empty and not "0" before the list screen opens.
		if (StringUtilsKt.isNotNullOrEmpty(txtLatitud) && !txtLatitud.equals("0") && StringUtilsKt.isNotNullOrEmpty(txtLongitud) && !txtLongitud.equals("0")) {
			parent.getIntent().putExtra(ChurchsListFragment.PARAM_LAT, txtLatitud);
			parent.getIntent().putExtra(ChurchsListFragment.PARAM_LON, txtLongitud);
			parent.getIntent().putExtra(ChurchsListFragment.PARAM_CRIT, txtCriterioIglesia);
			((ActividadBaseTabsAmen) parent).launchFragment("churchs_list");
		} else {
			Utils.showToastLong(parent, getString(R.string.no_coordinates));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onMapReady(GoogleMap gMap) {
		gMap.getUiSettings().setZoomControlsEnabled(true);
		mMap = gMap;
		initializeMapData();
	}

	private void initializeMapData(){

		if (mMap != null) {

			// create marker
			if(InstanciaDatosModelo.getLocation() != null){
				initializeMapInfo(InstanciaDatosModelo.getLocation());
			}else if(InstanciaDatosModelo.getApiCoordinates() != null){
				initializeMapInfo(InstanciaDatosModelo.getApiCoordinates());
			}else{
				MobileUser usr = InstanciaDatosModelo.getMobileUser(parent);
				// Saved coordinates equal to "0" count as missing; with no source at all the map
				// stays without markers.
				if (usr != null && StringUtilsKt.isNotNullOrEmpty(usr.getLatitud()) && !usr.getLatitud().equals("0") && StringUtilsKt.isNotNullOrEmpty(usr.getLongitud()) && !usr.getLongitud().equals("0")) {
					Location location = new Location("coordsprovider");
					location.setLatitude(Double.parseDouble(usr.getLatitud()));
					location.setLongitude(Double.parseDouble(usr.getLongitud()));
					initializeMapInfo(location);
				}
			}
		}
	}

	@Override
	public void onChange(Object data) {
		// shownByGps is set even when the map is not ready yet, so a GPS fix that comes before
		// onMapReady is dropped and initializeMapData's sources are used instead.
		if(!shownByGps){
			if (mMap != null) {
				initializeMapInfo((Location)data);
			}
			shownByGps = true;
		}
	}
	
	@Override
    public void onDestroyView() {
		super.onDestroyView();
		// commitAllowingStateLoss lets the map be removed even after the activity has saved its
		// state.
		MapFragment mapFragment = (MapFragment) getActivity().getFragmentManager().findFragmentById(R.id.churchesMap);
        if (mapFragment != null) 
            getActivity().getFragmentManager().beginTransaction().remove(mapFragment).commitAllowingStateLoss();
    }
}
