/*
 * Holds one themed text string, keyed by a tag, from a JSON theme entry. loadTheme sets the tag
 * through Skin, copies the optional "text", then fills defaultText from the tag. saveTheme appends
 * the tag and the trimmed text to a JSON array.
 */
package ru.zaltevio.mydss.utils.theme.skins;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zaltevio.mydss.MyApplication;
import ru.zaltevio.mydss.R;

public class TextSkin extends Skin {

    private String text;
    private String defaultText;

    public String getText() {
        return checkStringValue(text);
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getDefaultText() {
        return checkStringValue(defaultText);
    }

    public void setDefaultText(String defaultText) {
        this.defaultText = defaultText;
    }

    public boolean isFeedback() {
        return getTag().equalsIgnoreCase("_feedback");
    }

    public boolean isAbout() {
        return getTag().equalsIgnoreCase("_about");
    }

    /**
     * Overloads rather than overrides Skin.saveTheme; unset text is written as an empty string.
     */
    public void saveTheme(JSONArray jsonArray) throws Exception {
        final JSONObject jsonData = new JSONObject();
        super.saveTheme(jsonData);
        jsonData.put("text", getText());
        jsonArray.put(jsonData);
    }

    @Override
    public void loadTheme(JSONObject jsonData) throws Exception {
        super.loadTheme(jsonData);
        if (jsonData.has("text")) {
            setText(jsonData.getString("text"));
        }
        // Must follow super.loadTheme, since the default depends on the tag.
        initDefaultText();
    }

    private void initDefaultText() {
        setDefaultText(getDefaultText(getTag()));
    }

    /**
     * Only "_feedback" has a default, read from the application's string resources, so
     * MyApplication.getApplication() must be available at load time. Every other tag, including
     * "_about", gets "".
     */
    public static String getDefaultText(String tag) {
        if (tag.equalsIgnoreCase("_feedback")) {
            return MyApplication.getApplication().getString(R.string.txt_mail_app);
        }
        return "";
    }

    public TextSkin(JSONObject jsonData) throws Exception {
        loadTheme(jsonData);
    }

    public TextSkin() {
    }
}
