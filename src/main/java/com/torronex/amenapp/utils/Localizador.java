/*
 * Callback receiving coordinates together with city, country and country code names.
 */
package com.torronex.amenapp.utils;

public interface Localizador {
    void localizar(double lat, double lon, String ciudad, String pais, String codigoPais);
}
