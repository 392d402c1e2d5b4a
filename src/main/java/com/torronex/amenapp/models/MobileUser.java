/*
 * Holds the signed-in user's profile as strings and persists it through Serializacion in
 * MobileUser.bin, so the whole object, including its inherited file name, is what serializar
 * writes and deSerializar returns. Accessors store and return fields as given; the exceptions are
 * the profile checks, which compare mobileuser_profile_id with fixed ids, and the latitude and
 * longitude getters, which turn null into "0". Setters accept null, so a field can end up null
 * even if it started empty.
 */
package com.torronex.amenapp.models;

public class MobileUser extends Serializacion 
{
	
	/**
	 * Kept fixed so a saved MobileUser.bin still reads back while the class stays compatible;
	 * changing it makes older files fail to load, which deSerializar reports as null.
	 */
	private static final long serialVersionUID = 3379007184591194784L;
	
	public static String modelName = "MobileUser";
	public static String modelNameSender = "Sender", modelNameReceiver = "Receiver";
	public static String statusActive = "A", statusVerified = "V";
	
	/**
	 * Profile ids as strings: "1" makes isParishioner true and "2" makes isReligious true; any
	 * other value, including the initial empty string, makes both false.
	 */
	private static String PROFILE_ID_FELIGRES = "1", PROFILE_ID_RELIGIOSO = "2";
	
	/**
	 * Fields with an initializer start as empty strings, or "0" for the coordinates; genero,
	 * city_name, apellido, city_id, country_id, status, created, fechanacimiento, push_user_id,
	 * locale and locale2 start null.
	 */
	private String nombre = "", email = "", telefono = "", password = "",
					imagen = "",  id = "", comunidad = "", 
					consagracion = "", 
					mobileuser_profile_id = "",
					genero, latitud = "0", longitud = "0", city_name, apellido, 
					city_id, country_id, status, created,
					emailnotifications = "", epaycoSubscriptionEnd = "",
					fechanacimiento, push_user_id, locale, locale2, localizadoxusuario = "";
	
	public MobileUser()
	{
		// Passes the file name that serializar and deSerializar use, so every MobileUser, even an
		// empty one made only to read or reset, points at the same file.
		super("MobileUser.bin");
	}
	
	public String getNombre() 
	{
		return nombre;
	}
	public void setNombre(String nombre) 
	{
		this.nombre = nombre;
	}
	
	public String getApellido() 
	{
		return apellido;
	}
	public void setApellido(String apellido) 
	{
		this.apellido = apellido;
	}
	public String getEmail() 
	{
		return email;
	}
	public void setEmail(String mail) 
	{
		this.email = mail;
	}

	public String getImagen() 
	{
		return imagen;
	}
	public void setImagen(String image) 
	{
		this.imagen = image;
	}
	public String getId() 
	{
		return id;
	}
	public void setId(String id) 
	{
		this.id = id;
	}
	public String getPassword() 
	{
		return password;
	}
	public void setPassword(String password) 
	{
		this.password = password;
	}

	public String getFechanacimiento() {
		return fechanacimiento;
	}

	public void setFechanacimiento(String fechanacimiento) {
		this.fechanacimiento = fechanacimiento;
	}
	
	/**
	 * This pair and getPush_user_id/setPush_user_id read and write the same push_user_id field, so
	 * either name sees the value set through the other.
	 */
	public String getPushUserId() {
		return push_user_id;
	}

	public void setPushUserId(String push_user_id_) {
		this.push_user_id = push_user_id_;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale_) {
		this.locale = locale_;
	}
	
	public String getLocale2() {
		return locale2;
	}

	public void setLocale2(String locale_) {
		this.locale2 = locale_;
	}
	
	public String getPush_user_id() {
		return push_user_id;
	}

	public void setPush_user_id(String push_user_id_) {
		this.push_user_id = push_user_id_;
	}
	
	public String getMobileuser_profile_id() {
		return mobileuser_profile_id;
	}

	public void setMobileuser_profile_id(String mobileuser_profile_id) {
		this.mobileuser_profile_id = mobileuser_profile_id;
	}
	
	// profile checks
	public boolean isParishioner()
	{
		// Calls equals on the stored id, so a profile id that was set to null throws here instead
		// of returning false.
		return mobileuser_profile_id.equals(PROFILE_ID_FELIGRES);
	}
	
	public boolean isReligious()
	{
		return mobileuser_profile_id.equals(PROFILE_ID_RELIGIOSO);
	}


	public String getCity_id() {
		return city_id;
	}

	public void setCity_id(String city_id) {
		this.city_id = city_id;
	}

	public String getCountry_id() {
		return country_id;
	}

	public void setCountry_id(String country_id) {
		this.country_id = country_id;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getCreated() {
		return created;
	}

	public void setCreated(String created) {
		this.created = created;
	}

	public String getComunidad() {
		return comunidad;
	}

	public void setComunidad(String comunidad) {
		this.comunidad = comunidad;
	}

	public String getConsagracion() {
		return consagracion;
	}

	public void setConsagracion(String consagracion) {
		this.consagracion = consagracion;
	}

	public void setGenero(String genero_) {
		this.genero = genero_;
	}

	public String getGenero() {
		return genero;
	}
	
	public void setLatitud(String latitud_) {
		this.latitud = latitud_;
	}

	public String getLatitud() {
		// A null coordinate is replaced by "0" and kept, so callers that parse the result get 0
		// rather than null; an empty string set through setLatitud is returned unchanged.
		if(null == latitud)
			latitud = "0";
		return latitud;
	}
	
	public void setLongitud(String longitud_) {
		this.longitud = longitud_;
	}

	public String getLongitud() {
		if(null == longitud)
			longitud = "0";
		return longitud;
	}

	public void setCity_name(String city_name_) {
		this.city_name = city_name_;
	}

	public String getCity_name() {
		return city_name;
	}

	public void setTelefono(String telefono_) {
		this.telefono = telefono_;
	}

	public String getTelefono() {
		return telefono;
	}

	public void setLocalizadoxusuario(String localizadoxusuario_) {
		this.localizadoxusuario = localizadoxusuario_;
	}

	public String getLocalizadoxusuario() {
		return localizadoxusuario;
	}

	public void setEmailnotifications(String emailnotifications_) {
		this.emailnotifications = emailnotifications_;
	}

	public String getEmailnotifications() {
		return emailnotifications;
	}

	public void setEpaycoSubscriptionEnd(String epaycoSubscriptionEnd_) {
		this.epaycoSubscriptionEnd = epaycoSubscriptionEnd_;
	}

	public String getEpaycoSubscriptionEnd() {
		return epaycoSubscriptionEnd;
	}
}
