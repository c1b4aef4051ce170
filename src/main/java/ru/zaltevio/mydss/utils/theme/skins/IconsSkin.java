/*
 * Holds the tint for one themed icon, keyed by a tag, loaded from and saved to a JSON theme entry.
 * loadTheme sets the tag through Skin, copies the optional "color" string, then sets defaultColor
 * from the tag, so the default is valid only after loading. saveTheme appends an object with the
 * tag and the trimmed colour to the given array.
 */
package ru.zaltevio.mydss.utils.theme.skins;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zaltevio.mydss.R;

public class IconsSkin extends Skin {

    private String color;
    private int defaultColor;

    public String toColor() {
        return checkStringValue(color);
    }

    /**
     * Adds '#' only when missing, so "FFFFFF" becomes "#FFFFFF"; an unset colour gives just "#".
     */
    public String getColor() {
        return parseColor(toColor());
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getDefaultColor() {
        return defaultColor;
    }

    public void setDefaultColor(int defaultColor) {
        this.defaultColor = defaultColor;
    }

    /**
     * Overloads rather than overrides Skin.saveTheme; an unset colour is written as an empty
     * string.
     */
    public void saveTheme(JSONArray jsonArray) throws Exception {
        final JSONObject jsonData = new JSONObject();
        super.saveTheme(jsonData);
        jsonData.put("color", toColor());
        jsonArray.put(jsonData);
    }

    @Override
    public void loadTheme(JSONObject jsonData) throws Exception {
        super.loadTheme(jsonData);
        if (jsonData.has("color")) {
            setColor(jsonData.getString("color"));
        }
        // Runs after super.loadTheme because the default depends on the tag it sets.
        initDefaultColor();
    }

    private void initDefaultColor() {
        setDefaultColor(getDefaultColor(getTag()));
    }

    /**
     * Each listed tag falls back to R.color.color_transparent; any other tag returns 0, meaning no
     * fallback resource.
     */
    public static int getDefaultColor(String tag) {
        if (tag.equalsIgnoreCase("_main_menu_icon")) {
            return R.color.color_transparent;
        }
        if (tag.equalsIgnoreCase("_key_icon")) {
            return R.color.color_transparent;
        }
        if (tag.equalsIgnoreCase("_key_menu_icon")) {
            return R.color.color_transparent;
        }
        if (tag.equalsIgnoreCase("_key_menu_delete_icon")) {
            return R.color.color_transparent;
        }
        if (tag.equalsIgnoreCase("_error_icon")) {
            return R.color.color_transparent;
        }
        if (tag.equalsIgnoreCase("_qr_scanner_laser")) {
            return R.color.color_transparent;
        }
        if (tag.equalsIgnoreCase("_qr_scanner_aim")) {
            return R.color.color_transparent;
        }
        return 0;
    }

    public IconsSkin(JSONObject jsonData) throws Exception {
        loadTheme(jsonData);
    }

    public IconsSkin() {
    }
}
