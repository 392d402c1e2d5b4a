/*
 * Holds one church's listing as plain strings: name, description, coordinates, address, contact
 * details and community, plus a list of Schedule entries, and implements Serializable so it can be
 * written with Java serialization. Setters store their argument as given, except that setDesc
 * first strips caption blocks and addHorario creates the schedule list on its first call.
 * Coordinates and distance are kept as text, not numbers, so a caller doing arithmetic has to
 * parse them first.
 */
package com.torronex.amenapp.models;

import java.io.Serializable;
import java.util.ArrayList;

public class Church implements Serializable
{
	public static String modelName = "Church";
	/**
	 * Fixed version id, so stored streams of this class keep reading back while the field layout
	 * stays compatible.
	 */
	private static final long serialVersionUID = 4480117184591195785L;
	
	private String title = "";
	private String desc = ""; 
	private String latitud = "", longitud = "";
	private String image, fechaCreacion, direccion = "", comunidad = ""; 
	private String distancia = "";
	private String telefono = "", email = "", sitioweb = "";  
	private String id = "";
	private String thumbnail;
	private String fechaConsumido;
	/**
	 * Stays null until setHorarios or addHorario runs, so getHorarios can return null for a new
	 * Church.
	 */
	private ArrayList<Schedule> horarios;

	
	/**
	 * Sets most strings to empty; longitud, distancia, comunidad, sitioweb and id already start
	 * empty from their declarations, while fechaConsumido and horarios stay null.
	 */
	public Church()
	{
		this.title = "";
		this.desc = "";
		this.latitud = "";
		this.image = "";
		this.fechaCreacion = "";
		this.direccion = "";
		this.telefono = "";
		this.email = "";
		this.thumbnail = "";
	}
	 
	public String getNombre() 
	{
		return title;
	}
	public void setNombre(String nombre) 
	{
		this.title = nombre;
	}
	public String getDesc() 
	{
		return desc;
	}
	public void setDesc(String desc) 
	{
		// Because .* is greedy and does not cross line breaks, one match runs from the first
		// "[captio" on a line to the last "[/caption]" on that line, so "a[caption
		// x]img[/caption]b[caption y]c[/caption]d" becomes "ad"; null is stored as null.
		if(null != desc)
			desc = desc.replaceAll("\\[caption*.*\\[/caption\\]", "");
		this.desc = desc;
	}
	public String getLatitud() 
	{
		return latitud;
	}
	public void setLatitud(String latitud) 
	{
		this.latitud = latitud;
	}
	public String getImagen() 
	{
		return image;
	}
	public void setImagen(String imagen) 
	{
		this.image = imagen;
	}
	public String getThumbnail() 
	{
		return thumbnail;
	}
	public void setThumbnail(String thumbnail_) 
	{
		this.thumbnail = thumbnail_;
	}
	public String getId() 
	{
		return id;
	}
	public void setId(String id) 
	{
		this.id = id;
	}


	public String getLongitud() {
		return longitud;
	}


	public void setLongitud(String longitud) {
		this.longitud = longitud;
	}
	public void setFechaCreacion(String fecha)
	{ 
		fechaCreacion = fecha;
	}
	public String getFechaCreacion(){
		return fechaCreacion;
	}
	public void setFechaConsumido(String fecha) {
		fechaConsumido = fecha;
	}
	public String getDireccion(){
		return direccion;
	}
	public void setDireccion(String dir) {
		direccion = dir;
	}
	public String getTelefono() {
		return telefono;
	}
	public void setTelefono(String tel) {
		telefono = tel;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String mail) {
		email = mail;
	}
	

	public ArrayList<Schedule> getHorarios() {
		return horarios;
	}
	public void setHorarios(ArrayList<Schedule> horarios) {
		this.horarios = horarios;
	}
	public void addHorario(Schedule horario) {
		if (horarios == null)
			horarios = new ArrayList<Schedule>();
		horarios.add(horario);
	}

	public String getDistancia() {
		return distancia;
	}


	public void setDistancia(String distancia_) {
		this.distancia = distancia_;
	}


	public String getSitioweb() {
		return sitioweb;
	}


	public void setSitioweb(String sitioweb_) {
		this.sitioweb = sitioweb_;
	}


	public String getComunidad() {
		return comunidad;
	}


	public void setComunidad(String comunidad_) {
		this.comunidad = comunidad_;
	}
}
