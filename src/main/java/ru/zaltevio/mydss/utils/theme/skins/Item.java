/*
 * Base for theme entries: it gives an optional id that is compared without regard to case after
 * trimming, and the null-to-empty trimming helper that the skin accessors rely on.
 */
package ru.zaltevio.mydss.utils.theme.skins;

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

    public boolean equal(String tag) {
        return getId().equalsIgnoreCase(tag);
    }

    /**
     * Turns null into "" and strips surrounding whitespace from anything else, so " ab " gives
     * "ab".
     */
    public static String checkStringValue(String string) {
        if (string == null) {
            return "";
        }
        return string.trim();
    }

    public Item() {
    }

    public Item(final String id) {
        this.id = id;
    }
}
