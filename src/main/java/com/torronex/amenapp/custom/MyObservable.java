/*
 * Contract for a subject that registers, removes and notifies MyObserver listeners.
 */
package com.torronex.amenapp.custom;

public interface MyObservable {
    void addObserver(MyObserver o);
    void removeObserver(MyObserver o);
    void notifyObservers();
}
