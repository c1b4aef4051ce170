package ru.zaltevio.mydss.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;

import ru.zaltevio.mydss.utils.theme.AppTheme;

/**
 * Loads skin images from the app's files folder into image views.
 */
public final class ImageLoader {

    private ImageLoader() {}

    /**
     * Shows the image {@code <files>/<folder>/<fileName>}. The view keeps its image when the file
     * is missing or cannot be decoded.
     */
    public static void loadImage(Context c, ImageView v, String fileName, String folder) {
        Bitmap bitmap = decode(c, fileName, folder);
        if (bitmap != null) {
            v.setImageBitmap(bitmap);
        }
    }

    /**
     * As {@link #loadImage}, then fades the view in over {@link AppTheme#FADE_TIME}.
     */
    public static void loadFadeImage(Context c, ImageView v, String fileName, String folder) {
        Bitmap bitmap = decode(c, fileName, folder);
        if (bitmap != null) {
            v.setImageBitmap(bitmap);
            v.setAlpha(0f);
            v.animate().alpha(1f).setDuration(AppTheme.FADE_TIME).start();
        }
    }

    private static Bitmap decode(Context c, String fileName, String folder) {
        File file = new File(c.getFilesDir(), folder + "/" + fileName);
        if (!file.isFile()) {
            LogSystem.w("ImageLoader", "No image " + file);
            return null;
        }
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }
}
