/*
 * Listener called with the changed data, typed only as Object.
 */
package com.torronex.amenapp.custom;

public interface MyObserver {
    void onChange(Object data);
}
