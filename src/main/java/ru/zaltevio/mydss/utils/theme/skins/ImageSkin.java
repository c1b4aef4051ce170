/*
 * Holds one themed image, keyed by a tag: an optional "url" string from a JSON theme entry and a
 * fallback drawable resource chosen by the tag. loadTheme sets the tag through Skin, copies the
 * url when present, then fills defaultImage from the tag table; saveTheme appends the tag and the
 * trimmed url to a JSON array.
 */
package ru.zaltevio.mydss.utils.theme.skins;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zaltevio.mydss.R;

public class ImageSkin extends Skin {

    private String url;
    private int defaultImage;

    /**
     * Returned trimmed with no '#' handling, unlike the colour skins; empty when the entry had no
     * "url".
     */
    public String getUrl() {
        return checkStringValue(url);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getDefaultImage() {
        return defaultImage;
    }

    public void setDefaultImage(int defaultImage) {
        this.defaultImage = defaultImage;
    }

    /**
     * Overloads rather than overrides Skin.saveTheme; an unset url is written as an empty string,
     * which loads back as empty.
     */
    public void saveTheme(JSONArray jsonArray) throws Exception {
        final JSONObject jsonData = new JSONObject();
        super.saveTheme(jsonData);
        jsonData.put("url", getUrl());
        jsonArray.put(jsonData);
    }

    @Override
    public void loadTheme(JSONObject jsonData) throws Exception {
        super.loadTheme(jsonData);
        if (jsonData.has("url")) {
            setUrl(jsonData.getString("url"));
        }
        // Must come after super.loadTheme, since the drawable is chosen from the tag it sets.
        initDefaultImage();
    }

    private void initDefaultImage() {
        setDefaultImage(getDefaultImage(getTag()));
    }

    /**
     * Matching is exact apart from case, so "_img_key_small" never falls into the "_img_key"
     * branch. Unlisted tags return 0, meaning no fallback drawable.
     */
    public static int getDefaultImage(String tag) {
        if (tag.equalsIgnoreCase("_img_logomydss")) {
            return R.drawable.img_logomydss;
        }
        if (tag.equalsIgnoreCase("_img_logomydss_w")) {
            return R.drawable.img_logomydss_w;
        }
        if (tag.equalsIgnoreCase("_img_logocrypto")) {
            return R.drawable.img_logocrypto;
        }
        if (tag.equalsIgnoreCase("_img_bg")) {
            return R.drawable.img_bg;
        }
        if (tag.equalsIgnoreCase("_img_key_small")) {
            return R.drawable.ic_key_red_small;
        }
        if (tag.equalsIgnoreCase("_img_key")) {
            return R.drawable.ic_key_red;
        }
        if (tag.equalsIgnoreCase("_img_approve")) {
            return R.drawable.img_approve;
        }
        if (tag.equalsIgnoreCase("_img_key_cloud_big")) {
            return R.drawable.img_key_cloud_big;
        }
        if (tag.equalsIgnoreCase("_img_key_error")) {
            return R.drawable.img_key_error;
        }
        if (tag.equalsIgnoreCase("_img_key_ok")) {
            return R.drawable.img_key_ok;
        }
        if (tag.equalsIgnoreCase("_img_keycloud_small")) {
            return R.drawable.img_keycloud_small;
        }
        return 0;
    }

    public ImageSkin(JSONObject jsonData) throws Exception {
        loadTheme(jsonData);
    }

    public ImageSkin() {
    }
}
