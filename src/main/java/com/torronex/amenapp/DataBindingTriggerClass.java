/*
 * Declares an empty public class with no fields or methods.
 */
package com.torronex.amenapp;

public class DataBindingTriggerClass {
}
