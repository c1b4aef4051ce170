/*
 * Adds the tag that drives each skin's defaults and predicates, its JSON read and write, and the
 * '#'-prefixing and parsing of colour strings.
 */
package ru.zaltevio.mydss.utils.theme.skins;

import android.graphics.Color;

import org.json.JSONObject;

public class Skin extends Item {

    private static final long serialVersionUID = 3345459011L;
    public static final int WRONG_COLOR = 0;
    private String tag;

    public String getTag() {
        return checkStringValue(tag);
    }

    /**
     * Compares the trimmed tag with the object's toString() without regard to case; null never
     * matches.
     */
    public boolean equalTag(Object object) {
        if (object == null) {
            return false;
        }
        return getTag().equalsIgnoreCase(object.toString());
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void saveTheme(JSONObject jsonData) throws Exception {
        jsonData.put("tag", getTag());
    }

    public void loadTheme(JSONObject jsonData) throws Exception {
        // getString makes "tag" mandatory; a missing key throws JSONException.
        setTag(jsonData.getString("tag"));
    }

    public static String parseColor(String color) {
        if (color.contains("#")) {
            return color;
        } else {
            return "#" + color;
        }
    }

    /**
     * Any parse failure returns WRONG_COLOR, which is the same int as fully transparent black, so
     * the two results look alike.
     */
    public static int parseColorToInt(String color) {
        int resultColor = WRONG_COLOR;
        try {
            resultColor = Color.parseColor(color);
        } catch (Exception ignore) {}
        return resultColor;
    }
}
