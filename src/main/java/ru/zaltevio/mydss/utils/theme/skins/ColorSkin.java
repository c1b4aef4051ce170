/*
 * Holds one themed colour keyed by a tag, loaded from and saved to a JSON theme entry. loadTheme
 * sets the tag through Skin, takes the optional "color" string, then picks a fallback colour
 * resource from the tag, so defaultColor only means something after loading. The is* checks
 * compare the tag without regard to case.
 */
package ru.zaltevio.mydss.utils.theme.skins;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zaltevio.mydss.R;

public class ColorSkin extends Skin {

    /**
     * Raw colour text as loaded, which may lack the leading '#'; it stays null until set, and the
     * accessors turn that into an empty string.
     */
    private String color;
    private int defaultColor;

    public String toColor() {
        return checkStringValue(color);
    }

    /**
     * Adds '#' only when the text has none, so "1E88E5" becomes "#1E88E5"; an unset colour yields
     * "#".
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

    public boolean isStatusBarColor() {
        return getTag().equalsIgnoreCase("_statusbar_color");
    }

    public boolean isBackgroundColor() {
        return getTag().equalsIgnoreCase("_background");
    }

    /**
     * Overloads rather than overrides Skin.saveTheme: builds a fresh object, lets Skin add the
     * tag, writes the trimmed colour and appends the object to the array.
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
        // Must follow super.loadTheme, because the fallback is chosen from the tag it sets.
        initDefaultColor();
    }

    private void initDefaultColor() {
        setDefaultColor(getDefaultColor(getTag()));
    }

    /**
     * Tags must match exactly apart from case; unlisted tags return 0, meaning no fallback
     * resource.
     */
    public static int getDefaultColor(String tag) {
        if (tag.equalsIgnoreCase("_background")) {
            return R.color.color_bg_keys;
        }
        if (tag.equalsIgnoreCase("_menu_background")) {
            return R.color.color_background;
        }
        if (tag.equalsIgnoreCase("_statusbar_color")) {
            return R.color.color_background;
        }
        if (tag.equalsIgnoreCase("_progress_color")) {
            return R.color.color_background;
        }
        if (tag.equalsIgnoreCase("_toolbar_color")) {
            return R.color.color_bg_keys;
        }
        if (tag.equalsIgnoreCase("_bottom_toolbar_color")) {
            return R.color.color_bg_keys;
        }
        return 0;
    }

    public boolean isProgressColor() {
        return getTag().equalsIgnoreCase("_progress_color");
    }

    public ColorSkin(JSONObject jsonData) throws Exception {
        loadTheme(jsonData);
    }

    public ColorSkin() {
    }
}
