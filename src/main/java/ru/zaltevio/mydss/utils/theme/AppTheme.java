/*
 * Holds a theme made of image, color, icon, font and text skin lists, and applies it to Android
 * view trees. A theme is built in one of two ways: by parsing a JSON string, or by downloading a
 * zip on a background AsyncTask. The download is saved to app-private storage, extracted into a
 * folder named after filename, and its skin/skin.json is parsed; saveTheme writes the same keys
 * back. applyTheme walks a ViewGroup recursively and matches each view's tag against the skins to
 * set backgrounds, tints, text colors and typefaces, optionally fading from a resource default
 * color. The context, filename and the shared animate flag tie loading, file paths and application
 * together.
 */
package ru.zaltevio.mydss.utils.theme;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.utils.AndroidVersionUtil;
import ru.zaltevio.mydss.utils.ImageLoader;
import ru.zaltevio.mydss.utils.LogSystem;
import ru.zaltevio.mydss.utils.theme.skins.ColorSkin;
import ru.zaltevio.mydss.utils.theme.skins.FontSkin;
import ru.zaltevio.mydss.utils.theme.skins.IconsSkin;
import ru.zaltevio.mydss.utils.theme.skins.ImageSkin;
import ru.zaltevio.mydss.utils.theme.skins.Item;
import ru.zaltevio.mydss.utils.theme.skins.TextSkin;

public class AppTheme extends Item {
    /**
     * Duration in milliseconds of every color fade started by this class: status bar, backgrounds,
     * tints and text color.
     */
    public static final int FADE_TIME = 250;
    private static final long serialVersionUID = 33332459011L;
    private List<ImageSkin> images = new ArrayList<>();
    private List<ColorSkin> colors = new ArrayList<>();
    private List<IconsSkin> icons = new ArrayList<>();
    private List<FontSkin> fonts = new ArrayList<>();
    private List<TextSkin> texts = new ArrayList<>();

    /**
     * True when the theme carries no skins of its own. The no-argument loadTheme sets it after a
     * download produced no archive, and it makes isExist report true without touching disk.
     */
    private boolean withoutTheme;
    private String url;
    /**
     * Name of the folder under the app files directory that holds the extracted theme. It also
     * names the downloaded archive (filename + ".zip") and prefixes the font and image paths.
     */
    private String filename;
    /**
     * Shared between calls. The one-argument applyTheme reads it, and the four-argument applyTheme
     * resets it to false after changing the status bar, so later partial passes apply colors
     * without fading.
     */
    private boolean animate;
    /**
     * Kept for resource color lookups and files-directory paths, including from the background
     * download task.
     */
    private Context context;
    /**
     * True only after a complete parse or after the no-argument loadTheme. createAppThemeFromWeb
     * uses it to decide whether to return the theme, and onPostExecute to decide whether to notify
     * the listener.
     */
    private boolean init;

    public boolean isWithoutTheme() {
        return withoutTheme;
    }

    public void setWithoutTheme(boolean withoutTheme) {
        this.withoutTheme = withoutTheme;
    }

    public boolean isAnimate() {
        return animate;
    }

    public void setAnimate(boolean animate) {
        this.animate = animate;
    }

    /**
     * Parses synchronously, so the theme is ready, or left with init false, when the constructor
     * returns.
     */
    public AppTheme(Context context, String file) {
        this.context = context;
        loadTheme(file);
    }

    /**
     * filename must be assigned before downloadTheme starts, because the background task uses it
     * to name the archive and the extraction folder.
     */
    public AppTheme(Context context, String file, String filename, ThemeLoadListener listener) {
        this.context = context;
        this.filename = filename;
        downloadTheme(file, listener);
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Lazily replaces a null list, for example after setIcons(null), so callers can iterate
     * without null checks; the other list getters follow the same pattern.
     */
    public List<IconsSkin> getIcons() {
        if (icons == null) {
            icons = new ArrayList<>();
        }
        return icons;
    }

    public void setIcons(List<IconsSkin> icons) {
        this.icons = icons;
    }

    public List<FontSkin> getFonts() {
        if (fonts == null) {
            fonts = new ArrayList<>();
        }
        return fonts;
    }

    public void setFonts(List<FontSkin> fonts) {
        this.fonts = fonts;
    }

    public List<ImageSkin> getImages() {
        if (images == null) {
            images = new ArrayList<ImageSkin>();
        }
        return images;
    }

    public List<ColorSkin> getColors() {
        if (colors == null) {
            colors = new ArrayList<ColorSkin>();
        }
        return colors;
    }

    public List<TextSkin> getTexts() {
        if (texts == null) {
            texts = new ArrayList<TextSkin>();
        }
        return texts;
    }

    public void setTexts(List<TextSkin> texts) {
        this.texts = texts;
    }


    public void setImages(List<ImageSkin> images) {
        this.images = images;
    }

    public void setColors(List<ColorSkin> colors) {
        this.colors = colors;
    }


    /**
     * Parses the given JSON text itself and makes no network request. Returns null when the text
     * is null or any part fails to parse, because init then stays false.
     */
    public static AppTheme createAppThemeFromWeb(Context context, String file) {
        AppTheme theme = new AppTheme(context, file);

        return !theme.init ? null : theme;
    }

    public static AppTheme createAppThemeFromWeb(Context context, String file, String filename, ThemeLoadListener listener) {
        // The download is still running here; the listener gets the theme once it has loaded.
        return new AppTheme(context, file, filename, listener);
    }

    /**
     * Writes each skin list under the same keys loadTheme reads, so the result can be fed back to
     * loadTheme(String). Any exception is swallowed and the partly filled object is returned. With
     * org.json on Android, putting a null filename or url removes that key, so it is simply absent
     * on reload.
     */
    public JSONObject saveTheme() {
        JSONObject theme = new JSONObject();
        try {
            JSONArray jarray = new JSONArray();
            for (ImageSkin skin : getImages()) {
                skin.saveTheme(jarray);
            }
            theme.put("images", jarray);
            jarray = new JSONArray();
            for (ColorSkin skin : getColors()) {
                skin.saveTheme(jarray);
            }
            theme.put("colors", jarray);

            jarray = new JSONArray();
            for (IconsSkin skin : getIcons()) {
                skin.saveTheme(jarray);
            }
            theme.put("icons", jarray);

            jarray = new JSONArray();
            for (FontSkin skin : getFonts()) {
                skin.saveTheme(jarray);
            }
            theme.put("fonts", jarray);

            jarray = new JSONArray();
            for (TextSkin skin : getTexts()) {
                skin.saveTheme(jarray);
            }
            theme.put("texts", jarray);

            theme.put("filename", filename);
            theme.put("url", url);
            theme.put("withoutTheme", withoutTheme);

        } catch (Exception ex) {

        }
        return theme;
    }

    /**
     * Marks the theme as loaded with no skins. The download path uses this when no archive was
     * saved, so the listener still receives a usable theme.
     */
    public void loadTheme() {
        init = true;
        setWithoutTheme(true);
    }

    /**
     * Appends to the current lists rather than replacing them, so parsing twice into the same
     * object duplicates skins. Every section is optional, and a missing withoutTheme key means
     * false. A parse error partway through keeps the skins read so far but leaves init false.
     */
    public void loadTheme(String file) {
        init = false;
        if (file == null) return;
        try {
            JSONObject json = new JSONObject(file);
            if (json.has("images")) {
                JSONArray images = json.getJSONArray("images");
                for (int i = 0; i < images.length(); i++) {
                    getImages().add(new ImageSkin(images.getJSONObject(i)));
                }
            }

            if (json.has("colors")) {
                JSONArray colors = json.getJSONArray("colors");
                for (int i = 0; i < colors.length(); i++) {
                    getColors().add(new ColorSkin(colors.getJSONObject(i)));
                }
            }

            if (json.has("icons")) {
                JSONArray icons = json.getJSONArray("icons");
                for (int i = 0; i < icons.length(); i++) {
                    getIcons().add(new IconsSkin(icons.getJSONObject(i)));
                }
            }

            if (json.has("fonts")) {
                JSONArray fonts = json.getJSONArray("fonts");
                for (int i = 0; i < fonts.length(); i++) {
                    getFonts().add(new FontSkin(fonts.getJSONObject(i)));
                }
            }

            if (json.has("texts")) {
                JSONArray texts = json.getJSONArray("texts");
                for (int i = 0; i < texts.length(); i++) {
                    getTexts().add(new TextSkin(texts.getJSONObject(i)));
                }
            }

            if (json.has("filename")) {
                setFilename(json.getString("filename"));
            }
            if (json.has("url")) {
                setUrl(json.getString("url"));
            }


            if (json.has("withoutTheme")) {
                setWithoutTheme(json.getBoolean("withoutTheme"));
            } else {
                setWithoutTheme(false);
            }

            init = true;


        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Assigns the other theme's list objects rather than copies, so both themes then share the
     * same lists and later additions show in both. filename, url and the flags are not taken over.
     */
    public void copy(AppTheme theme) {
        setFonts(theme.getFonts());
        setIcons(theme.getIcons());
        setTexts(theme.getTexts());
        setImages(theme.getImages());
        setColors(theme.getColors());

    }


    /**
     * The url is recorded before the task starts, so saveTheme can persist it even if the download
     * fails.
     */
    public void downloadTheme(String file, ThemeLoadListener listener) {
        setUrl(file);
        new DownloadFileFromURL(listener).execute(file);
    }

    /**
     * Background Async Task to download file
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {
        /**
         * May be null; every callback site checks it before use.
         */
        private ThemeLoadListener loadListener;

        public DownloadFileFromURL(ThemeLoadListener listener) {
            this.loadListener = listener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Downloading file in background thread
         * */
        @Override
        protected String doInBackground(String... urls) {
            // Streams the response in 1 KB chunks into filename + ".zip" and returns that absolute
            // path, which matches the files directory where openFileOutput writes. Any exception,
            // including an unknown host, is logged and yields null, which onPostExecute treats as
            // "no theme".
            int count;
            try {
                URL url = new URL(urls[0]);
                URLConnection connection = url.openConnection();
                connection.connect();

                // input stream to read file - with 8k buffer
                InputStream input = new BufferedInputStream(url.openStream(), 8192);

                // Output stream to write file
                String outputFile = context.getFilesDir().getAbsolutePath() + "/" + filename + ".zip";
                OutputStream output = context.openFileOutput(filename + ".zip", Context.MODE_PRIVATE);

                byte data[] = new byte[1024];

                while ((count = input.read(data)) != -1) {
                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();

                input.close();

                return outputFile;
            } catch (Exception e) {
                LogSystem.e("Error: ", e.getMessage());
                if (e instanceof UnknownHostException) {
                    return null;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String zipPath) {
            // Runs on the main thread. A null path falls back to the empty theme and still reports
            // success. Otherwise the archive is extracted and skin/skin.json is parsed; if
            // extraction, reading or parsing fails, the listener is not called at all.
            if (zipPath == null) {
                loadTheme();
                if (this.loadListener != null)
                    this.loadListener.onLoadSuccess(AppTheme.this, true);

            } else {
                File file = unzipped(zipPath, filename);
                if (file != null) {
                    String value = readingJson(file);

                    if (value != null) {
                        loadTheme(value);

                        if (this.loadListener != null && init)
                            this.loadListener.onLoadSuccess(AppTheme.this, true);


                    }
                }
            }
        }

    }

    /**
     * Reads line by line and rejoins with '\n', so the text ends with a newline and CRLF endings
     * become LF. The reader uses the platform default charset, which is UTF-8 on Android. Returns
     * null on any read error.
     */
    private String readingJson(File file) {

        try {

            StringBuilder text = new StringBuilder();
            InputStream is = new FileInputStream(file);

            BufferedReader br = new BufferedReader(new InputStreamReader(new BufferedInputStream(is)));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
            return text.toString();
        } catch (Exception e) {
            LogSystem.e("Error: ", e.getMessage());
            return null;
        }
    }

    /**
     * Returns true for a skinless theme without checking disk. Otherwise it is true when the
     * extraction folder exists; for example, filename "dark" checks <filesDir>/dark.
     */
    public boolean isExist() {
        if (withoutTheme) return true;
        String file = context.getFilesDir().getAbsolutePath() + "/" + filename;
        File folder = new File(file);
        return folder.exists();
    }

    /**
     * Deletes the extracted folder only. After a successful extraction, unzipped has already
     * removed the archive.
     */
    public void removeTheme() {
        String file = context.getFilesDir().getAbsolutePath() + "/" + filename;
        deleteRecursive(new File(file));

    }

    /**
     * Depth-first, because File.delete fails on a non-empty directory, so children must go before
     * their parent. The results of delete are not checked.
     */
    void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] items = fileOrDirectory.listFiles();
            for (File child : items) {
                deleteRecursive(child);
            }
        }

        fileOrDirectory.delete();
    }


    /**
     * Extracts next to the archive, into a folder named by dropping a trailing ".zip":
     * <filesDir>/dark.zip goes into <filesDir>/dark. It then deletes the archive and returns
     * <filesDir>/dark/skin/skin.json without checking that it exists; readingJson returns null if
     * it is absent.
     */
    private File unzipped(String zipFilePath, String destDirectory) {
        try {

            String path = zipFilePath.replaceAll("\\.zip$", "");

            File folder = new File(path);
            folder.mkdirs();
            ZipFile zipFile = new ZipFile(zipFilePath);
            File base = folder.getCanonicalFile();
            // Every entry is checked before anything is written. If a single entry resolves
            // outside the folder, the whole archive is rejected with null and the zip file is left
            // in place.
            for (Object header : zipFile.getFileHeaders()) {
                if (!isInsideFolder(base, ((FileHeader) header).getFileName())) {
                    return null;
                }
            }
            zipFile.extractAll(path);
            new File(zipFilePath).delete();

            return new File(path + "/skin/skin.json");
        } catch (Exception e) {
            LogSystem.e("Error: ", e.getMessage());
        }
        return null;
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved first. With base
     * /f/dark, "skin/a.png" becomes /f/dark/skin/a.png and passes, while "../x" becomes /f/x and
     * fails. "../dark2/x" becomes /f/dark2/x and also fails, because the prefix must include the
     * separator after base.
     */
    private boolean isInsideFolder(File base, String entryName) throws java.io.IOException {
        File target = new File(base, entryName).getCanonicalFile();
        return target.equals(base) || target.getPath().startsWith(base.getPath() + File.separator);
    }


    /**
     * Returns the first feedback skin's text, or its default text when that text is empty. Returns
     * an empty string when no text skin is a feedback skin.
     */
    public String getFeedback() {
        String text = "";
        for (TextSkin skin : getTexts()) {
            if (skin.isFeedback()) {
                text = skin.getText().isEmpty() ? skin.getDefaultText() : skin.getText();
                break;
            }
        }
        return text;
    }

    /**
     * Unlike getFeedback, there is no default-text fallback, so an empty skin text is returned as
     * is.
     */
    public String getAbout() {
        String text = "";
        for (TextSkin skin : getTexts()) {
            if (skin.isAbout()) {
                text = skin.getText();
                break;
            }
        }
        return text;
    }

    /**
     * Takes the first progress color skin. It uses the resource default when toColor() is empty,
     * otherwise the parsed skin color. Returns -1 when no skin matches, which as a color int is
     * also opaque white (0xFFFFFFFF). Color.parseColor throws on a malformed string, and nothing
     * here catches it.
     */
    public int getProgressColor() {
        int color = -1;
        for (ColorSkin skin : getColors()) {
            if (skin.isProgressColor()) {
                color = skin.toColor().isEmpty() ? ContextCompat.getColor(context, skin.getDefaultColor()) : Color.parseColor(skin.getColor());
                break;
            }
        }
        return color;
    }

    /**
     * Same lookup as getProgressColor, applied to the first background color skin, with -1 when
     * none exists.
     */
    public int getBackground() {
        int color = -1;
        for (ColorSkin skin : getColors()) {
            if (skin.isBackgroundColor()) {
                color = skin.toColor().isEmpty() ? ContextCompat.getColor(context, skin.getDefaultColor()) : Color.parseColor(skin.getColor());
                break;
            }
        }
        return color;
    }

    /**
     * Read from the font skins, not the color skins: this is the first main font's color.
     */
    public int getMainColor() {
        int color = -1;
        for (FontSkin skin : getFonts()) {
            if (skin.isMainFont()) {
                color = skin.toColor().isEmpty() ? ContextCompat.getColor(context, skin.getDefaultColor()) : Color.parseColor(skin.getColor());
                break;
            }
        }
        return color;
    }

    /**
     * Returns null when no font skin is marked as an edit-text skin.
     */
    public FontSkin getEditTextSkin() {
        FontSkin font = null;
        for (FontSkin skin : getFonts()) {
            if (skin.isEditText()) {
                font = skin;
                break;
            }
        }
        return font;
    }


    /**
     * Uses the stored animate flag and leaves the status bar alone, so no window is needed.
     */
    public void applyTheme(ViewGroup parent) {
        applyTheme(parent, null, isAnimate(), false);
    }

    /**
     * Also recolors the status bar, after which the stored animate flag is reset to false.
     */
    public void applyTheme(ViewGroup parent, Window window, boolean animate) {
        applyTheme(parent, window, animate, true);
    }

    /**
     * Colors the parent itself first, then dispatches each direct child by type. Branch order
     * matters: EditText and tagged buttons are TextViews, and Toolbar and RecyclerView are
     * ViewGroups, so the more specific checks come first. Image, icon and font work is skipped
     * outright when the matching list is empty.
     */
    public void applyTheme(ViewGroup parent, Window window, boolean animate, boolean changeStatusBar) {
        setAnimate(animate);

        applyThemeForColor(parent, animate);

        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof ImageView) {
                if (!getImages().isEmpty()) {
                    applyThemeForImage((ImageView) child, animate);
                }
                if (!getIcons().isEmpty()) {
                    applyThemeForIcons((ImageView) child, animate);
                }
            } else {
                if (child instanceof EditText) {
                    if (!getFonts().isEmpty()) {
                        applyThemeForEditText((EditText) child, animate);
                    }
                } else if (child instanceof AppCompatTextView && child.getTag() != null && child.getTag().toString().startsWith("_btn")) {
                    if (!getFonts().isEmpty()) {
                        applyThemeForFont((TextView) child, animate, true);
                        applyThemeForFont((AppCompatTextView) child);
                    }
                } else if (child instanceof TextView) {
                    if (!getFonts().isEmpty()) {
                        applyThemeForFont((TextView) child, animate, false);
                    }
                } else if (child instanceof Toolbar) {
                    applyThemeForToolbar((Toolbar) child, animate);
                } else if (child instanceof RecyclerView) {
                    // Rows are not walked here. notifyDataSetChanged makes the adapter rebind
                    // them, so the adapter's own code handles their theming.
                    RecyclerView recycler = (RecyclerView) child;
                    if (recycler.getAdapter() != null) {
                        recycler.getAdapter().notifyDataSetChanged();
                    }
                } else if (child instanceof ViewGroup) {
                    // Nested groups get a color background and then a font-skin state-list
                    // background before recursing. The recursive call colors the group again on
                    // entry, so a matching color skin's background ends up replacing the state
                    // list.
                    applyThemeForColor(child, animate);
                    applyThemeForFont(child);
                    applyTheme((ViewGroup) child, null, animate, false);
                }
            }

        }
        // Recursive calls pass false, so the status bar is set at most once per top-level pass.
        if (changeStatusBar) {
            changeStatusBar(window, animate);
        }
        // After a full pass with a window, animations stop, so later applyTheme(parent) calls
        // apply colors instantly.
        if (changeStatusBar)
            setAnimate(false);

    }

    /**
     * Uses only the first status bar skin. Without a skin color, the resource default is set
     * directly. With one, FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is added (the window needs it to paint
     * its status bar color), and the color is then set or faded from the default. Below Lollipop
     * nothing changes. A skin that throws is skipped and the loop moves on.
     */
    public void changeStatusBar(Window window, boolean animate) {
        if (window != null && !getColors().isEmpty()) {
            for (ColorSkin skin : getColors()) {
                try {
                    if (skin.isStatusBarColor()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            if (skin.toColor().isEmpty()) {
                                window.setStatusBarColor(ContextCompat.getColor(context, skin.getDefaultColor()));
                            } else {
                                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

                                if (animate) {
                                    ObjectAnimator colorFade = ObjectAnimator.ofObject(window, "statusBarColor", new ArgbEvaluator(), ContextCompat.getColor(context, skin.getDefaultColor()), Color.parseColor(skin.getColor()));
                                    colorFade.setDuration(FADE_TIME);
                                    colorFade.start();
                                } else {
                                    window.setStatusBarColor(Color.parseColor(skin.getColor()));
                                }
                            }
                        }
                        break;
                    }
                } catch (Exception ex) {

                }
            }
        }
    }


    /**
     * The first image skin with a matching tag wins. An empty url shows the default drawable, or
     * hides the view when that default is 0. Otherwise ImageLoader loads the url with filename +
     * "/skin" as its folder argument, fading when animating.
     */
    private void applyThemeForImage(ImageView child, boolean animate) {
        for (ImageSkin skin : getImages()) {
            if (skin.equalTag(child.getTag())) {
                try {
                    if (skin.getUrl().isEmpty()) {
                        if (skin.getDefaultImage() == 0) {
                            child.setVisibility(View.GONE);
                        } else {
                            child.setVisibility(View.VISIBLE);
                            child.setImageResource(skin.getDefaultImage());
                        }
                    } else {
                        child.setVisibility(View.VISIBLE);
                        if (animate) {
                            ImageLoader.loadFadeImage(child.getContext(), child, skin.getUrl(), filename + "/skin");
                        } else {
                            ImageLoader.loadImage(child.getContext(), child, skin.getUrl(), filename + "/skin");
                        }
                    }
                    break;
                } catch (Exception ex) {

                }
            }
        }
    }

    /**
     * The first color skin matching the view's tag sets the background. It uses the resource
     * default when the skin has no color, otherwise the skin color, faded from the default when
     * animating. If a step throws, the break is skipped and the next matching skin is tried.
     */
    private void applyThemeForColor(View child, boolean animate) {
        for (ColorSkin skin : getColors()) {
            if (skin.equalTag(child.getTag())) {
                try {
                    if (skin.toColor().isEmpty()) {
                        child.setBackgroundColor(ContextCompat.getColor(context, skin.getDefaultColor()));
                    } else {
                        if (animate) {
                            ObjectAnimator colorFade = ObjectAnimator.ofObject(child, "backgroundColor", new ArgbEvaluator(), ContextCompat.getColor(context, skin.getDefaultColor()), Color.parseColor(skin.getColor()));
                            colorFade.setDuration(FADE_TIME);
                            colorFade.start();
                        } else {
                            child.setBackgroundColor(Color.parseColor(skin.getColor()));
                        }
                    }
                    break;
                } catch (Exception ex) {

                }

            }
        }
    }

    /**
     * Tints from icon skins first, then from font skins; when both match, the font skin's tint is
     * applied last and stays. Toolbar icons are retagged "_toolbar_font", which lets this second
     * loop match them.
     */
    private void applyThemeForIcons(ImageView child, boolean animate) {
        for (IconsSkin skin : getIcons()) {
            if (skin.equalTag(child.getTag())) {
                try {
                    if (skin.toColor().isEmpty()) {
                        child.setColorFilter(ContextCompat.getColor(context, skin.getDefaultColor()));
                    } else {
                        if (animate) {
                            ObjectAnimator colorFade = ObjectAnimator.ofObject(child, "colorFilter", new ArgbEvaluator(), ContextCompat.getColor(context, skin.getDefaultColor()), Color.parseColor(skin.getColor()));
                            colorFade.setDuration(FADE_TIME);
                            colorFade.start();
                        } else {
                            child.setColorFilter(Color.parseColor(skin.getColor()));
                        }
                    }
                    break;
                } catch (Exception ex) {

                }

            }
        }
        for (FontSkin skin : getFonts()) {
            if (skin.equalTag(child.getTag())) {

                try {
                    if (skin.toColor().isEmpty()) {
                        child.setColorFilter(ContextCompat.getColor(context, skin.getDefaultColor()));
                    } else {
                        if (animate) {
                            ObjectAnimator colorFade = ObjectAnimator.ofObject(child, "colorFilter", new ArgbEvaluator(), ContextCompat.getColor(context, skin.getDefaultColor()), Color.parseColor(skin.getColor()));
                            colorFade.setDuration(FADE_TIME);
                            colorFade.start();
                        } else {
                            child.setColorFilter(Color.parseColor(skin.getColor()));
                        }
                    }
                    break;
                } catch (Exception ex) {

                }
            }
        }
    }

    /**
     * Multiplies the existing background drawable by the skin color and sets it back. The font
     * skin's text color and typeface are then applied in every case. A null background throws
     * inside the try, so that skin is skipped.
     */
    public void applyThemeForEditText(EditText editText, boolean animate) {
        for (FontSkin skin : getFonts()) {
            if (skin.equalTag(editText.getTag())) {
                try {
                    Drawable background = editText.getBackground();
                    background.setColorFilter(skin.toColor().isEmpty() ? ContextCompat.getColor(context, skin.getDefaultColor()) : Color.parseColor(skin.getColor()), PorterDuff.Mode.MULTIPLY);
                    if (AndroidVersionUtil.isGreaterThanJellyBean()) {
                        editText.setBackground(background);
                    } else {
                        editText.setBackgroundDrawable(background);
                    }
                    break;
                } catch (Exception ex) {

                }

            }
        }
        applyThemeForFont(editText, animate, false);

    }

    /**
     * Flat buttons take a color state list from the skin instead of a single color. A font file
     * name loads the typeface from <filesDir>/<filename>/skin/<font>. Without one, isMedium
     * chooses between Typeface.DEFAULT and the medium family named in resources.
     */
    private void applyThemeForFont(TextView child, boolean animate, boolean isMedium) {
        for (FontSkin skin : getFonts()) {
            if (skin.equalTag(child.getTag())) {
                try {
                    if (!skin.isFlatButton()) {
                        String colorString = skin.getColor();
                        int defColor = skin.getDefaultColor();

                        // Push-styled text also recolors its background with the skin's additional
                        // color before the text color is set.
                        if (skin.getTag().equalsIgnoreCase("_push_font")) {
                            applyThemeForBackground(child, skin, animate);
                        }

                        if (skin.toColor().isEmpty()) {
                            child.setTextColor(ContextCompat.getColor(context, defColor));
                        } else {
                            if (animate) {
                                ObjectAnimator colorFade = ObjectAnimator.ofObject(child, "textColor", new ArgbEvaluator(), ContextCompat.getColor(context, defColor), Color.parseColor(colorString));
                                colorFade.setDuration(FADE_TIME);
                                colorFade.start();
                            } else {
                                child.setTextColor(Color.parseColor(colorString));
                            }
                        }
                    } else {
                        child.setTextColor(skin.createColorStateList(context));
                    }

                    if (!skin.getFont().isEmpty()) {
                        Typeface tf = Typeface.createFromFile(context.getFilesDir().getAbsolutePath() + "/" + filename + "/skin/" + skin.getFont());
                        child.setTypeface(tf);
                    } else {
                        if (!isMedium) {
                            child.setTypeface(Typeface.DEFAULT);
                        } else {
                            Typeface typeface = Typeface.create(context.getString(R.string.font_fontFamily_medium), Typeface.NORMAL);
                            child.setTypeface(typeface);
                        }
                    }
                    break;
                } catch (Exception ex) {

                }
            }
        }

    }

    /**
     * Changes the color of the view's current background drawable in place, for shape, gradient
     * and plain color drawables. Any other drawable kind, or a null background, is left untouched.
     */
    public void applyThemeForBackground(View child, FontSkin skin, boolean animate) {

        int additionalColor = skin.toAdditionalColor().isEmpty() ? ContextCompat.getColor(context, skin.getDefaultAdditionalColor()) : Color.parseColor(skin.getAdditionalColor());

        Drawable background = child.getBackground();
        if (background instanceof ShapeDrawable) {
            //cast to 'ShapeDrawable'
            ShapeDrawable shapeDrawable = (ShapeDrawable) background;
            shapeDrawable.getPaint().setColor(additionalColor);
        } else if (background instanceof GradientDrawable) {
            //cast to 'GradientDrawable'
            GradientDrawable gradientDrawable = (GradientDrawable) background;
            gradientDrawable.setColor(additionalColor);
        } else if (background instanceof ColorDrawable) {
            ColorDrawable colorDrawable = (ColorDrawable) background;
            colorDrawable.setColor(additionalColor);
        }

    }

    /**
     * Only button font skins apply. Enabled views get the skin's own background; disabled views
     * get the disabled state-list drawable. The enabled state is read once here, so toggling it
     * later needs another call.
     */
    public void applyThemeForFont(AppCompatTextView child) {
        for (FontSkin skin : getFonts()) {
            if (skin.equalTag(child.getTag()) && skin.isButton()) {
                try {
                    if (child.isEnabled()) {
                        skin.setViewBackground(context, child);
                    } else {
                        if (AndroidVersionUtil.isGreaterThanJellyBean()) {
                            child.setBackground(skin.createDisableStateListDrawableForBtn(context));
                        } else {
                            child.setBackgroundDrawable(skin.createDisableStateListDrawableForBtn(context));
                        }
                    }
                    break;
                } catch (Exception ex) {

                }
            }
        }
    }

    /**
     * Used for nested groups: sets a state-list background built by the matching font skin.
     */
    private void applyThemeForFont(View child) {
        for (FontSkin skin : getFonts()) {
            if (skin.equalTag(child.getTag())) {
                try {
                    if (AndroidVersionUtil.isGreaterThanJellyBean()) {
                        child.setBackground(skin.createStateListDrawable(context));
                    } else {
                        child.setBackgroundDrawable(skin.createStateListDrawable(context));
                    }
                    break;
                } catch (Exception ex) {

                }
            }
        }
    }

    /**
     * Overwrites the tags of the toolbar and its direct children, so later passes see these tags
     * instead of the original ones. Text children are tagged for color, colored, then retagged for
     * font, ending with "_toolbar_font". Image children get only the font tag, which routes them
     * to the font-skin tint.
     */
    public void applyThemeForToolbar(Toolbar toolbar, boolean animate) {
        if (toolbar != null) {
            try {
                toolbar.setTag("_toolbar_color");
                applyThemeForColor(toolbar, animate);
                for (int i = 0; i < toolbar.getChildCount(); i++) {
                    View v = toolbar.getChildAt(i);
                    if (v instanceof TextView) {
                        v.setTag("_toolbar_color");
                        applyThemeForColor(v, animate);
                        v.setTag("_toolbar_font");
                        applyThemeForFont((TextView) v, animate, true);
                    } else {
                        if (v instanceof ImageView) {
                            v.setTag("_toolbar_font");
                            applyThemeForIcons((ImageView) v, animate);
                        }
                    }
                }
            } catch (Exception ex) {

            }
        }
    }


    /**
     * Unlike the getters, there is no break: every background color skin is applied in turn, so
     * the last one in the list decides the decor view color. A skin that throws is skipped.
     */
    public void applyWindowBackground(Window window) {
        if (window != null && !getColors().isEmpty()) {
            for (ColorSkin skin : getColors()) {
                try {
                    if (skin.isBackgroundColor()) {
                        if (skin.toColor().isEmpty()) {
                            window.getDecorView().setBackgroundColor(ContextCompat.getColor(context, skin.getDefaultColor()));
                        } else {
                            window.getDecorView().setBackgroundColor(Color.parseColor(skin.getColor()));
                        }
                    }

                } catch (Exception ex) {

                }
            }
        }
    }

}
