package ru.zaltevio.mydss.utils.theme;

/**
 * ThemeHelper calls these after a theme is stored or after themes are removed.
 */
public interface ThemeLoadListener {
    /**
     * Вызывается, когда тема успешно загружена
     *
     * @param appTheme *загруженная тема*
     * @param runByLoad true - темы с таким именем файла ещё не было среди сохранённых
     * */
    void onLoadSuccess(AppTheme appTheme, boolean runByLoad);

    /**
     * Вызывается, когда тема была удалена
     *
     * @param appTheme *тема, выбранная после удаления*
     * */
    void removeThemeSuccess(AppTheme appTheme);
}
