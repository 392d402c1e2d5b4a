/*
 * Serializable id and name pair whose fields start as empty strings, not null, when built with the
 * no-argument constructor.
 */
package com.torronex.amenapp.models;

import java.io.Serializable;

public class Item implements Serializable {
    private String id = "", name = "";

    public Item() {
    }

    public Item(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
