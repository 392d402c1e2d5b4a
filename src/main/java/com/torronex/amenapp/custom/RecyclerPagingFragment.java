/*
 * An empty abstract class that holds no state or behavior of its own.
 */
package com.torronex.amenapp.custom;

public abstract class RecyclerPagingFragment {
}
