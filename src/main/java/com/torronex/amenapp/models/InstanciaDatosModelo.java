/*
 * Acts as a process-wide store for the app's model data, using static fields and static methods
 * only. Favorites, the mobile user and the digital apostle track are read from and written to
 * their own files on each get and set call, by creating a fresh instance and calling deSerializar
 * or serializar on it, so none of them is cached here. Screen values, the selected church, the
 * subscription id, coordinates and country name live only in static fields and are lost when the
 * process ends.
 */
package com.torronex.amenapp.models;

import android.app.Activity;
import android.location.Location;

import com.torronex.amenapp.ActividadBaseTabsAmen;

public class InstanciaDatosModelo 
{
	/**
	 * Plain static values shared across screens; they are not written to disk, so they start empty
	 * again in a new process.
	 */
	private static String tempTxtConversacionMsg = "", tempTxtTitleReading = "", tempTxtDescReading = "", tempTxtReadingType = "", tempTxtCriteriaReading = "",
			tempTxtCriteriaDailyMsg = "";
	private static Church tempChurchInfo;
	private static int subscriptionId;
	
	private static Location coordinates, apiCoordinates;
	private static String nombrePais;
	
	
	/**
	 * Reads ListadoFavoritos.bin anew on each call; returns null when the file is absent or
	 * unreadable, since deSerializar returns null on any exception, and also after a reset, since
	 * readObject then returns the stored null.
	 */
	public static FavoriteList getFavorites(Activity activity)
	{
		return (FavoriteList)new FavoriteList().deSerializar(activity);
	}
	
	/**
	 * Returns false when no favorites list can be read, instead of failing on a null list.
	 */
	public static boolean isFavorite(String id, String type, Activity activity)
	{
		boolean exists = false;
		FavoriteList favs = getFavorites(activity);
		if (favs != null)
			exists = favs.isFavorite(id, type);
		return exists;
	}
	
	public static void setFavorites(FavoriteList favorites, Activity activity)
	{		
		// Writes favorites into its own file name; a reset file later reads back as null.
		favorites.serializar(favorites, activity);
	}
	
	//mobile user
	public static MobileUser getMobileUser(Activity activity)
	{	
		// Same pattern as getFavorites for MobileUser.bin: null before the first save, after a
		// failed read or after a reset.
		return (MobileUser)new MobileUser().deSerializar(activity);
	}
	
	public static void setMobileUser(MobileUser muser, Activity activity)
	{	
		muser.serializar(muser, activity);
	}
	 
	// temps
	public static String getTempTxtConversacionMsg(Activity activity)
	{
		return tempTxtConversacionMsg;
	}
	public static void setTempTxtConversacionMsg(Activity activity, String tempTxtConversacionMsg_)
	{
		 tempTxtConversacionMsg = tempTxtConversacionMsg_;
	}
	public static String getTempTxtReadingType(Activity activity)
	{
		return tempTxtReadingType;
	}
	public static String getTempTxtTitleReading(Activity activity)
	{
		return tempTxtTitleReading;
	}
	/**
	 * Title and reading type are set together, so a caller replacing only the title must pass the
	 * type again.
	 */
	public static void setTempTxtTitleReading(Activity activity, String tempTxtTitleReading_, String tempTxtReadingType_)
	{
		tempTxtTitleReading = tempTxtTitleReading_;
		tempTxtReadingType = tempTxtReadingType_;
	}
	public static String getTempTxtDescReading(Activity activity)
	{
		return tempTxtDescReading;
	}
	public static void setTempTxtDescReading(Activity activity, String tempTxtDescReading_)
	{
		tempTxtDescReading = tempTxtDescReading_;
	}
	public static String getTempTxtCriteriaReading(Activity activity)
	{
		return tempTxtCriteriaReading;
	}
	public static void setTempTxtCriteriaReading(Activity activity, String tempTxtCriteriaReading_)
	{
		tempTxtCriteriaReading = tempTxtCriteriaReading_;
	}
	public static void setTempTxtCriteriaDailyMsg(Activity activity, String tempTxtCriteriaDailyMsg_)
	{
		tempTxtCriteriaDailyMsg = tempTxtCriteriaDailyMsg_;
	}
	public static String getTempTxtCriteriaDailyMsg(Activity activity)
	{
		return tempTxtCriteriaDailyMsg;
	}
	public static int getSubscriptionId(Activity activity) 
	{
		return subscriptionId;
	}
	public static void setSubscriptionId(Activity activity, int subscriptionId_) {
		subscriptionId = subscriptionId_;
	}
	public static Church getTempChurchInfo(Activity activity) {
		return tempChurchInfo;
	}
	public static void setTempChurchInfo(Activity activity, Church tempChurchInfo_) {
		tempChurchInfo = tempChurchInfo_;
	}
	  
	// clears stored user data and temporary values
	public static void resetearDatosSerializados(Activity activity)
	{
		// The three file resets run first; the static values follow, with nombrePais and the
		// church set to null and the subscription id to 0 rather than to empty strings.
		resetearMobileUserSerealizado(activity);
		resetearFavoritosSerealizado(activity);
		resetearDigitalApostleTrackSerealizado(activity);
		setTempTxtConversacionMsg(activity, "");
		setTempTxtTitleReading(activity, "", "");
		setTempTxtDescReading(activity, "");
		setTempTxtCriteriaReading(activity, "");
		setNombrePais(null);
		subscriptionId = 0;
		setTempChurchInfo(activity, null);
		System.gc();
	}
	
	public static void resetearMobileUserSerealizado(Activity activity)
	{
		// A new MobileUser is made only to reach its file name; writing null replaces whatever was
		// stored in MobileUser.bin.
		MobileUser muser = new MobileUser();
		muser.serializar(null, activity);
		System.gc();
	}
	public static void resetearFavoritosSerealizado(Activity activity)
	{
		FavoriteList fav = new FavoriteList();
		fav.serializar(null, activity);
		System.gc();
	}
	// apicoordinates
	public static void setApiCoordinates(String latitude, String longitude)
	{
		// One Location is created on the first call and then changed in place, so a reference
		// returned earlier by getApiCoordinates sees later values.
		if(apiCoordinates == null)
			apiCoordinates = new Location("apiprovider");
		// parseDouble throws on text that is not a number and on null; since latitude is set
		// first, a bad longitude leaves the new latitude with the old longitude, e.g. ("4.6", "x")
		// moves only the latitude before the exception.
		apiCoordinates.setLatitude(Double.parseDouble(latitude));
		apiCoordinates.setLongitude(Double.parseDouble(longitude));
	}
	public static Location getApiCoordinates()
	{
		return apiCoordinates;
	}
	
	// user coordinates
	public static void setLocation(Location location)
	{
		// The field is assigned before observers are notified, so an observer reading getLocation
		// during the notification gets the new location; a null location is stored as is.
		coordinates = location;
		ActividadBaseTabsAmen.notifyLocationObservers();
	}
	public static Location getLocation()
	{
		return coordinates;
	}
	
	// country name
	public static void setNombrePais(String pais)
	{
		nombrePais = pais;
	}
	public static String getNombrePais()
	{
		return nombrePais;
	}
	
	// digital apostle track
	public static DigitalApostleTrack getDigitalApostleTrack(Activity activity) 
	{
		// Same file-backed pattern as the favorites: a new DigitalApostleTrack supplies the file
		// name and the read result, possibly null, is cast back.
		return (DigitalApostleTrack)new DigitalApostleTrack().deSerializar(activity);
	}
	public static void setDigitalApostleTrack(DigitalApostleTrack info, Activity activity) 
	{
		info.serializar(info, activity);
	}
	public static void resetearDigitalApostleTrackSerealizado(Activity activity)
	{
		DigitalApostleTrack info = new DigitalApostleTrack();
		info.serializar(null, activity);
		System.gc();
	}

	
}
