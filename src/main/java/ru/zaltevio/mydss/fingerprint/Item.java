/*
 * Serializable base for objects identified by a string id, where a null id reads as empty and
 * surrounding spaces are ignored.
 */
package ru.zaltevio.mydss.fingerprint;

import java.io.Serializable;

public abstract class Item implements Serializable {
    private static final long serialVersionUID = 2447538136479757621L;

    private String id;

    private String getId() {
        return checkStringValue(id);
    }
    public void setId(String id) {
    	this.id = id;
    }
    
    /**
     * Only the stored id is trimmed: with id " Abc ", equal("abc") is true but equal(" abc") is
     * false, and null gives false.
     */
    public boolean equal(String value) {
        return getId().equalsIgnoreCase(value);
    }
    
    public static String checkStringValue(String value) {
        if (value == null) return "";
        return value.trim();
    }
    
    Item() {};
    
    public Item(String id) {
    	this.id = id;
    }

}
