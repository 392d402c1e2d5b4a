/*
 * Empty marker interface that ViewState implements, so its states share one supertype.
 */
package com.torronex.amenapp.common.interfaces

interface State
