/*
 * Keeps downloaded themes in a map keyed by filename and persists them in SharedPreferences as
 * {"themes":[...]} under the key "theme". It also holds a separately built default theme and the
 * id of the current theme. The current id is cleared whenever more than one theme is stored. With
 * one theme stored, getLastTheme restores that theme as current. removeTheme drops themes whose
 * keys match no PayControl key system id.
 */
package ru.zaltevio.mydss.utils.theme;

import android.content.Context;
import android.content.SharedPreferences;

import com.safetech.paycontrol.sdk.KeyInfo;
import com.safetech.paycontrol.sdk.utils.PCError;
import com.safetech.paycontrol.sdk.utils.PCListKeysCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zaltevio.mydss.MyApplication;
import ru.zaltevio.mydss.utils.LogSystem;

public class ThemeManager {
    private String currentThemeId;
    private AppTheme defaultTheme;
    /**
     * The keys here are theme filenames, and getThemesForRemove also compares them with PayControl
     * key system ids.
     */
    private HashMap<String, AppTheme> themes = new HashMap<>();
    private Context context;

    public Context getContext() {
        return context;
    }

    public ThemeManager(Context context) {
        this.context = context;
        // Built before loadThemes and kept outside the map, so it is never saved or removed.
        defaultTheme = AppTheme.createAppThemeFromWeb(context, DefaultTheme.json);
        loadThemes();
    }

    private void loadThemes() {
        String data = context.getSharedPreferences("com.safetech.paycontrol", Context.MODE_PRIVATE).getString("theme", null);
        if (data != null) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                if (jsonObject.has("themes")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("themes");
                    AppTheme theme;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // addTheme saves after every entry, so loading rewrites the stored JSON
                        // once per theme. A parse error stops the loop but keeps the themes
                        // already added.
                        theme = AppTheme.createAppThemeFromWeb(context, jsonArray.getJSONObject(i).toString());
                        if (theme != null)
                            addTheme(theme.getFilename(), theme);
                    }
                }
                // Called for its side effect of setting the current id when exactly one theme is
                // stored.
                getLastTheme();
            } catch (Exception ignored) {
            }
        }
        LogSystem.d("ThemeManager", "load:: = " + getThemes().size() + "::" + data);
    }

    private void saveThemes() {
        SharedPreferences.Editor editor = context.getSharedPreferences("com.safetech.paycontrol", Context.MODE_PRIVATE).edit();

        JSONObject object = new JSONObject();
        // If building the array throws, the object written may lack "themes", and a later load
        // then finds no themes.
        try {
            JSONArray jsonArray = new JSONArray();
            AppTheme theme;
            for (String key : getThemes().keySet()) {
                theme = getTheme(key);
                if (theme != null) jsonArray.put(theme.saveTheme());
            }
            object.put("themes", jsonArray);
        } catch (Exception ignored) {
        }

        editor.putString("theme", object.toString());
        editor.apply();

        LogSystem.d("ThemeManager", "save:: = " + getThemes().size() + "::" + object.toString());
    }

    public HashMap<String, AppTheme> getThemes() {
        if (themes == null) themes = new HashMap<>();
        return themes;
    }

    /**
     * A null filename is ignored, and an existing filename is overwritten. Every accepted call
     * persists the whole map.
     */
    public void addTheme(String filename, AppTheme appTheme) {
        if (filename != null) {
            getThemes().put(filename, appTheme);
            saveThemes();
        }
    }

    // Themes whose ids no longer match any key known to PayControl
    private List<String> getThemesForRemove() {
        List<String> items = new ArrayList<>();
        // The result holds only what the callback added before listKeys returns. On error it stays
        // empty, and then removeTheme removes nothing.
        MyApplication.getApplication().getPayControl().listKeys(new PCListKeysCallback() {
            @Override
            public void success(KeyInfo[] keyInfos) {
                List<String> list = new ArrayList<>();
                for (KeyInfo keyInfo : keyInfos) {
                    list.add(keyInfo.getSystemId());
                }
                for (String key : getThemes().keySet()) {
                    if (!list.contains(key)) {
                        items.add(key);
                    }
                }
            }

            @Override
            public void error(PCError pcError) {
            }
        });
        return items;
    }

    public boolean removeTheme() {
        List<String> removeThemes = getThemesForRemove();
        // Returns true only when at least one theme was dropped, and the map is saved just once
        // for the whole batch.
        boolean removed = !removeThemes.isEmpty();
        for (String id : removeThemes) {
            getTheme(id).removeTheme();
            getThemes().remove(id);
        }
        if (removed) saveThemes();
        return removed;
    }

    public AppTheme getDefaultTheme() {
        return defaultTheme;
    }

    public AppTheme getCurrentTheme() {
        return getTheme(currentThemeId);
    }

    /**
     * A null theme triggers removeTheme and clears the id. With two themes stored, setting either
     * one still leaves the id null, so getCurrentTheme returns null.
     */
    public void setCurrentTheme(AppTheme currentTheme) {
        if (currentTheme != null) {
            currentThemeId = currentTheme.getFilename();
            addTheme(currentThemeId, currentTheme);
        } else {
            removeTheme();
            currentThemeId = null;
        }
        if (getThemes().size() > 1) {
            currentThemeId = null;
        }
    }

    public void setCurrentThemeId(String currentThemeId) {
        this.currentThemeId = currentThemeId;
    }

    public AppTheme getTheme(String filename) {
        // Reads the field directly rather than through getThemes, and returns null for a null or
        // unknown filename.
        if ((filename != null) && themes.containsKey(filename)) {
            return themes.get(filename);
        }
        return null;
    }

    /**
     * Only a single stored theme can become current. For example, one theme that is not
     * isWithoutTheme sets the id to its filename and is returned, while zero or two themes set the
     * id to null and return null.
     */
    public AppTheme getLastTheme() {
        AppTheme theme = null;
        if (getThemes().size() == 1) {
            theme = getTheme(getThemes().keySet().toArray()[0].toString());
            if (theme.isWithoutTheme()) theme = null;
        }
        if (theme == null) {
            setCurrentThemeId(null);
        } else {
            setCurrentThemeId(theme.getFilename());
        }
        return theme;
    }
}
