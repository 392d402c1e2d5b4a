/*
 * Serializable holder of one church schedule of a single type: ids for the schedule, church and
 * type, plus one text field per day name and festivos. Each field starts as an empty string rather
 * than null, so getters return null only after a setter was given null.
 */
package com.torronex.amenapp.models;

import java.io.Serializable;

/**
 * A church's schedule of one type (sch_type_ids: masses, confessions, Blessed Sacrament).
 */
public class Schedule implements Serializable {
    /**
     * The three type ids are kept as text in the same String form as schedule_type_id, so the two
     * compare with equals.
     */
    public static final String[] sch_type_ids = {"1", "2", "3"};

    private String id = "", church_id = "", schedule_type_id = "", lunes = "", martes = "", miercoles = "",
            jueves = "", viernes = "", sabado = "", domingo = "", festivos = "";

    /**
     * id and church_id have setters only; this class offers no getter for either.
     */
    public void setId(String id) { this.id = id; }
    public void setChurch_id(String church_id) { this.church_id = church_id; }
    public String getSchedule_type_id() { return schedule_type_id; }
    public void setSchedule_type_id(String schedule_type_id) { this.schedule_type_id = schedule_type_id; }
    public String getLunes() { return lunes; }
    public void setLunes(String lunes) { this.lunes = lunes; }
    public String getMartes() { return martes; }
    public void setMartes(String martes) { this.martes = martes; }
    public String getMiercoles() { return miercoles; }
    public void setMiercoles(String miercoles) { this.miercoles = miercoles; }
    public String getJueves() { return jueves; }
    public void setJueves(String jueves) { this.jueves = jueves; }
    public String getViernes() { return viernes; }
    public void setViernes(String viernes) { this.viernes = viernes; }
    public String getSabado() { return sabado; }
    public void setSabado(String sabado) { this.sabado = sabado; }
    public String getDomingo() { return domingo; }
    public void setDomingo(String domingo) { this.domingo = domingo; }
    public String getFestivos() { return festivos; }
    public void setFestivos(String festivos) { this.festivos = festivos; }
}
