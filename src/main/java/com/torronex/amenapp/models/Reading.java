/*
 * Holds one reading with a generic title and description plus Spanish, English and French
 * variants, all strings that start empty, and implements Serializable for Java serialization. The
 * language-specific description setters strip caption blocks before storing, while setDesc stores
 * its text unchanged.
 */
package com.torronex.amenapp.models;

import java.io.Serializable;

public class Reading implements Serializable
{
	public static String modelName = "Reading";
	private static final long serialVersionUID = 6691117184591197907L;
	
	private String id = "", title = "", title_es = "", title_en = "", title_fr = "",
					desc = "", desc_es = "", desc_en = "", desc_fr = "",
					fecha = "", reading_type_id = "";
	public String getTitulo_es()
	{
		return title_es;
	}
	public void setTitulo_es(String title_es_)
	{
		title_es = title_es_;
	}
	public String getTitulo() 
	{
		return title;
	}
	public void setTitulo(String title_) 
	{
		title = title_;
	}
	
	public String getDesc_Es() 
	{
		return desc_es;
	}
	public void setDesc_es(String desc_es_) 
	{
		// Removes caption markup with the same pattern as Church.setDesc: "Hola
		// [caption]x[/caption] mundo" becomes "Hola  mundo", keeping both spaces; null is stored
		// as null.
		if(null != desc_es_) 
			desc_es_ = desc_es_.replaceAll("\\[caption*.*\\[/caption\\]", "");
		this.desc_es = desc_es_;
	}
	public String getDesc() 
	{
		return desc;
	}
	public void setDesc(String desc_) 
	{
		desc = desc_;
	}
	public String getId() 
	{
		return id;
	}
	public void setId(String id) 
	{
		this.id = id;
	}
	public String getFecha() 
	{
		return fecha;
	}
	public void setFecha(String fecha)
	{
		this.fecha = fecha;
	}
	public String getReading_type_id()
	{
		return reading_type_id;
	}
	public void setReading_type_id(String reading_type_id)
	{
		this.reading_type_id = reading_type_id;
	}
	/**
	 * getTitle_es/setTitle_es and getTitulo_es/setTitulo_es work on the same title_es field, just
	 * as getDesc_Es and getDesc_es both return desc_es.
	 */
	public String getTitle_es() {
		return title_es;
	}
	public void setTitle_es(String title_es) {
		this.title_es = title_es;
	}
	public String getTitulo_en() {
		return title_en;
	}
	public void setTitulo_en(String title_en) {
		this.title_en = title_en;
	}
	public String getTitulo_fr() {
		return title_fr;
	}
	public void setTitulo_fr(String title_fr) {
		this.title_fr = title_fr;
	}
	public String getDesc_en() {
		return desc_en;
	}
	public void setDesc_en(String desc_en_) {
		if(null != desc_en_)
			desc_en_ = desc_en_.replaceAll("\\[caption*.*\\[/caption\\]", "");
		desc_en = desc_en_;
	}
	public String getDesc_fr() {
		return desc_fr;
	}
	public void setDesc_fr(String desc_fr_) {
		if(null != desc_fr_)
			desc_fr_ = desc_fr_.replaceAll("\\[caption*.*\\[/caption\\]", "");
		desc_fr = desc_fr_;
	}
	public String getDesc_es() {
		return desc_es;
	}
	
}
