/*
 * Wraps a ThemeManager and decides, per fragment, whether the built-in default theme or the stored
 * current theme is applied to views, windows and toolbars. Downloads go through
 * AppTheme.createAppThemeFromWeb with this object as the callback. onLoadSuccess then stores the
 * theme as current and forwards the result to every registered ThemeLoadListener, and theme
 * removal is forwarded the same way. Whenever more than one theme is stored, the default theme
 * wins for fragments that isDefaultFragment accepts.
 */
package ru.zaltevio.mydss.utils.theme;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import ru.zaltevio.mydss.fragments.AboutFragment;
import ru.zaltevio.mydss.fragments.CPFragment;
import ru.zaltevio.mydss.fragments.KeysFragment;
import ru.zaltevio.mydss.fragments.MainFragment;
import ru.zaltevio.mydss.fragments.SplashFragment;

public class ThemeHelper implements ThemeLoadListener {
    private ThemeManager manager;
    public ThemeManager getManager() {
        return manager;
    }

    /**
     * A stored theme whose isExist is false is reported as null, so every caller treats it like
     * having no theme.
     */
    public AppTheme getCurrentTheme() {
        AppTheme theme = getManager().getCurrentTheme();
        if ((theme != null) && (!theme.isExist())) return null;
        return theme;
    }

    public void setCurrentTheme(AppTheme theme) {
        getManager().setCurrentTheme(theme);
    }

    public AppTheme getDefaultTheme() {
        return getManager().getDefaultTheme();
    }

    public ThemeHelper(Context context) {
        this.manager = new ThemeManager(context);
    }

    /**
     * Listeners are compared with contains/equals, so adding the same one twice keeps a single
     * entry.
     */
    private List<ThemeLoadListener> loadListeners = new ArrayList<>();

    public List<ThemeLoadListener> getLoadListeners() {
        if (loadListeners == null) loadListeners = new ArrayList<>();
        return loadListeners;
    }

    public void addLoadListener(ThemeLoadListener loadListener) {
        if (!getLoadListeners().contains(loadListener))
            getLoadListeners().add(loadListener);
    }

    public void removeLoadListener(ThemeLoadListener loadListener) {
        if (getLoadListeners().contains(loadListener))
            getLoadListeners().remove(loadListener);
    }

    /**
     * True with no usable current theme, or with two or more stored themes. In the latter case
     * ThemeManager.setCurrentTheme also clears the current id.
     */
    public boolean isDefaultTheme() {
        return (getCurrentTheme() == null) || isMultipleKeys();
    }

    public void saveTheme() {
        if (getCurrentTheme() != null) getCurrentTheme().saveTheme();
    }

    public boolean isExistTheme(String filename) {
        AppTheme theme = getManager().getTheme(filename);
        return (theme != null) && (theme.isExist());
    }

    /**
     * Listeners are told only when the manager reports that something was removed. They receive
     * getLastTheme, which is the one remaining theme or null, and which also resets the current
     * id.
     */
    public void removeTheme() {
        if (getManager().removeTheme()) removeThemeSuccess(getThemeAfterRemove());
    }

    private AppTheme getThemeAfterRemove() {
        return getManager().getLastTheme();
    }

    /**
     * A theme already stored under the filename skips the web load. onLoadSuccess then finds it in
     * the map, so listeners get false as the second argument despite the true passed here.
     */
    public void downloadTheme(String theme, String filename) {
        AppTheme appTheme = getManager().getTheme(filename);
        if (appTheme == null)
            AppTheme.createAppThemeFromWeb(getManager().getContext(), theme, filename, this);
        else this.onLoadSuccess(appTheme, true);
    }

    public void applyDefaultTheme(ViewGroup view, Window window, boolean useStyle) {
        if (getDefaultTheme() != null)
            getDefaultTheme().applyTheme(view, window, useStyle);
    }


    /**
     * The default theme is used only when all three conditions hold. Otherwise the current theme
     * is used, and when it is null nothing is applied.
     */
    public void applyTheme(CPFragment fragment, ViewGroup view, Window window, boolean useStyle, boolean isForce) {
        if (isMultipleKeys() && isForce && isDefaultFragment(fragment)) {
            applyTheme(getDefaultTheme(), view, window, useStyle);
        } else {
            applyTheme(getCurrentTheme(), view, window, useStyle);
        }
    }

    /**
     * Unlike the view overloads, this one falls back to the default theme when there is no current
     * theme, so a toolbar is always themed.
     */
    public void applyThemeForToolbar(Toolbar toolbar, CPFragment fragment) {
        if ((isMultipleKeys() && isDefaultFragment(fragment)) || getCurrentTheme() == null) {
            getDefaultTheme().applyThemeForToolbar(toolbar, false);
        } else {
            getCurrentTheme().applyThemeForToolbar(toolbar, false);
        }
    }

    public void applyTheme(AppTheme theme, ViewGroup view, Window window, boolean useStyle) {
        if (theme != null)
            theme.applyTheme(view, window, useStyle);
    }

    public void setCurrentThemeId(String currentThemeId) {
        getManager().setCurrentThemeId(currentThemeId);
    }

    public boolean isMultipleKeys() {
        return (getManager().getThemes().size()) > 1;
    }

    public boolean isEmpty() {
        return (getManager().getThemes().isEmpty());
    }

    /**
     * Applies nothing at all when there is no current theme, even for default fragments.
     */
    public void applyTheme(CPFragment fragment, ViewGroup view) {
        if (getCurrentTheme() != null) {
            if (isMultipleKeys() && isDefaultFragment(fragment)) {
                getDefaultTheme().applyTheme(view);
            } else {
                getCurrentTheme().applyTheme(view);
            }
        }
    }

    /**
     * A null fragment counts as a default one.
     */
    private boolean isDefaultFragment(CPFragment fragment) {
        return (fragment == null) || (fragment instanceof SplashFragment) || (fragment instanceof MainFragment)
                || (fragment instanceof KeysFragment) || (fragment instanceof AboutFragment);
    }

    public void applyWindowBackground(Window window) {
        if (!isDefaultTheme()) {
            // Reaching here means isDefaultTheme was false, so getCurrentTheme is not null.
            getCurrentTheme().applyWindowBackground(window);
            Log.e("Theme", "applyWindowBackground");
        }
    }

    @Override
    public void onLoadSuccess(AppTheme appTheme, boolean runByLoad) {
        // The lookup must happen before setCurrentTheme, which adds the theme to the map.
        // Afterwards the lookup would always succeed and isNewTheme would always be false.
        AppTheme oldTheme = getManager().getTheme(appTheme.getFilename());
        boolean isNewTheme = oldTheme == null;

        // A theme flagged as having no theme of its own is filled from the default theme before it
        // is stored.
        if (appTheme.isWithoutTheme()) {
            appTheme.copy(getManager().getDefaultTheme());
        }

        setCurrentTheme(appTheme);

        // Iterating by index under the list's lock means a listener that adds another listener
        // during the callback extends the loop rather than throwing.
        synchronized (getLoadListeners()) {
            for (int i = 0; i < getLoadListeners().size(); i++) {
                ThemeLoadListener listener = getLoadListeners().get(i);
                if (listener != null) listener.onLoadSuccess(appTheme, isNewTheme);
            }
        }
    }

    @Override
    public void removeThemeSuccess(AppTheme appTheme) {
        synchronized (getLoadListeners()) {
            for (int i = 0; i < getLoadListeners().size(); i++) {
                ThemeLoadListener listener = getLoadListeners().get(i);
                if (listener != null) listener.removeThemeSuccess(appTheme);
            }
        }
    }
}
