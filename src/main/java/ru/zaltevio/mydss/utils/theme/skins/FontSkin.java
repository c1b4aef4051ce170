/*
 * Describes the theming of one text element, keyed by a tag: a font name, a text colour, an
 * additional colour and backgrounds for the normal, pressed and disabled states, each kept as the
 * raw string from a JSON theme entry. loadTheme sets the tag, copies whichever keys are present,
 * then derives a fallback colour resource id for each slot from per-tag tables. The create* and
 * setViewBackground methods resolve each background by using the stored string when it is
 * non-empty and the fallback resource otherwise, then build pressed-state drawables or colour
 * lists for Android views. Static helpers apply a pressed/normal background, draw a vertical
 * gradient, or scale a colour's brightness.
 */
package ru.zaltevio.mydss.utils.theme.skins;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.utils.AndroidVersionUtil;
import ru.zaltevio.mydss.utils.theme.DrawableLessLHelper;
import ru.zaltevio.mydss.utils.theme.DrawableThanLHelper;

public class FontSkin extends Skin {

    private String font;

    /**
     * Colour strings are stored as loaded and may lack '#'; the to* accessors return them trimmed
     * (empty when unset), and the get* accessors add '#'.
     */
    private String color;
    private String additionalColor;

    /**
     * An empty value here makes the create* methods fall back to the matching default resource
     * instead of parsing the string.
     */
    private String backgroundNormal;
    private String backgroundPress;
    private String backgroundDisable;

    /**
     * Brightness multiplier used to derive a pressed colour when none is given: 0.8 keeps 80% of
     * each RGB channel.
     */
    private static final float FACTOR = 0.8f;

    /**
     * Colour resource ids picked from the tag during loadTheme; 0 where the tag has no entry in
     * the corresponding table.
     */
    private int defaultColor;
    private int defaultAdditionalColor;
    private int defaultBackgroundNormal;
    private int defaultBackgroundPress;
    private int defaultBackgroundDisable;

    /**
     * Unlike the colour getters, this returns the trimmed text with no '#' added.
     */
    public String getFont() {
        return checkStringValue(font);
    }

    public void setFont(String font) {
        this.font = font;
    }

    public String toColor() {
        return checkStringValue(color);
    }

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

    public String toAdditionalColor() {
        return checkStringValue(additionalColor);
    }

    public String getAdditionalColor() {
        return parseColor(toAdditionalColor());
    }

    public void setAdditionalColor(String additionalColor) {
        this.additionalColor = additionalColor;
    }

    public int getDefaultAdditionalColor() {
        return defaultAdditionalColor;
    }

    public void setDefaultAdditionalColor(int defaultAdditionalColor) {
        this.defaultAdditionalColor = defaultAdditionalColor;
    }

    public String toBackgroundNormal() {
        return checkStringValue(backgroundNormal);
    }

    public String getBackgroundNormal() {
        return parseColor(toBackgroundNormal());
    }

    public void setBackgroundNormal(String backgroundNormal) {
        this.backgroundNormal = backgroundNormal;
    }

    public String toBackgroundPress() {
        return checkStringValue(backgroundPress);
    }

    public String getBackgroundPress() {
        return parseColor(toBackgroundPress());
    }

    public void setBackgroundPress(String backgroundPress) {
        this.backgroundPress = backgroundPress;
    }

    public String toBackgroundDisable() {
        return checkStringValue(backgroundDisable);
    }

    public String getBackgroundDisable() {
        return parseColor(toBackgroundDisable());
    }

    public void setBackgroundDisable(String backgroundDisable) {
        this.backgroundDisable = backgroundDisable;
    }

    public int getDefaultBackgroundNormal() {
        return defaultBackgroundNormal;
    }

    public void setDefaultBackgroundNormal(int defaultBackgroundNormal) {
        this.defaultBackgroundNormal = defaultBackgroundNormal;
    }

    public int getDefaultBackgroundPress() {
        return defaultBackgroundPress;
    }

    public void setDefaultBackgroundPress(int defaultBackgroundPress) {
        this.defaultBackgroundPress = defaultBackgroundPress;
    }

    public int getDefaultBackgroundDisable() {
        return defaultBackgroundDisable;
    }

    public void setDefaultBackgroundDisable(int defaultBackgroundDisable) {
        this.defaultBackgroundDisable = defaultBackgroundDisable;
    }

    /**
     * Writes all six keys after Skin adds the tag, then appends the object to the array. Unset
     * values are written as empty strings, which loadTheme reads back as empty, so the defaults
     * still apply after a round trip.
     */
    public void saveTheme(JSONArray jsonArray) throws Exception {
        final JSONObject jsonData = new JSONObject();
        super.saveTheme(jsonData);
        jsonData.put("color", toColor());
        jsonData.put("additional_color", toAdditionalColor());
        jsonData.put("font", getFont());
        jsonData.put("background_normal", toBackgroundNormal());
        jsonData.put("background_press", toBackgroundPress());
        jsonData.put("background_disable", toBackgroundDisable());
        jsonArray.put(jsonData);
    }

    /**
     * Only "tag" is required, because Skin.loadTheme reads it with getString. Each other key is
     * optional, and an absent one leaves its field as it was.
     */
    @Override
    public void loadTheme(JSONObject jsonData) throws Exception {
        super.loadTheme(jsonData);
        if (jsonData.has("color")) {
            setColor(jsonData.getString("color"));
        }
        if (jsonData.has("additional_color")) {
            setAdditionalColor(jsonData.getString("additional_color"));
        }
        if (jsonData.has("font")) {
            setFont(jsonData.getString("font"));
        }
        if (jsonData.has("background_normal")) {
            setBackgroundNormal(jsonData.getString("background_normal"));
        }
        if (jsonData.has("background_press")) {
            setBackgroundPress(jsonData.getString("background_press"));
        }
        if (jsonData.has("background_disable")) {
            setBackgroundDisable(jsonData.getString("background_disable"));
        }
        // The defaults come last because each one reads the tag that super.loadTheme has just set.
        initDefaultColor();
        initDefaultAdditionalColor();
        initDefaultBackgroundNormalColor();
        initDefaultBackgroundPressColor();
        initDefaultBackgroundDisableColor();
    }

    private void initDefaultColor() {
        setDefaultColor(getDefaultColor(getTag()));
    }

    private void initDefaultAdditionalColor() {
        setDefaultAdditionalColor(getDefaultAdditionalColor(getTag()));
    }

    private void initDefaultBackgroundNormalColor() {
        setDefaultBackgroundNormal(getDefaultBackgroundNormalColor(getTag()));
    }

    private void initDefaultBackgroundPressColor() {
        setDefaultBackgroundPress(getDefaultBackgroundPressColor(getTag()));
    }

    private void initDefaultBackgroundDisableColor() {
        setDefaultBackgroundDisable(getDefaultBackgroundDisableColor(getTag()));
    }

    /**
     * Text colour fallback by tag, matched exactly apart from case. Unlisted tags, including the
     * two flat-button tags, return 0.
     */
    public static int getDefaultColor(String tag) {
        if (tag.equalsIgnoreCase("_main_menu_font")) {
            return R.color.color_black;
        }
        if (tag.equalsIgnoreCase("_key_menu_font")) {
            return R.color.color_black;
        }
        if (tag.equalsIgnoreCase("_key_menu_delete_font")) {
            return R.color.color_red;
        }
        if (tag.equalsIgnoreCase("_push_font")) {
            return R.color.color_white;
        }
        if (tag.equalsIgnoreCase("_main_font")) {
            return R.color.color_black;
        }
        if (tag.equalsIgnoreCase("_dialog_title_font")) {
            return R.color.color_black;
        }
        if (tag.equalsIgnoreCase("_sub_font")) {
            return R.color.color_black_transparent_54;
        }
        if (tag.equalsIgnoreCase("_hint_font")) {
            return R.color.color_black_transparent_54;
        }
        if (tag.equalsIgnoreCase("_error_font")) {
            return R.color.color_red;
        }
        if (tag.equalsIgnoreCase("_status_font")) {
            return R.color.color_blue;
        }
        if (tag.equalsIgnoreCase("_edittext_font")) {
            return R.color.color_et_active;
        }
        if (tag.equalsIgnoreCase("_confirm_font")) {
            return R.color.color_black;
        }
        if (tag.equalsIgnoreCase("_btn_protection_font")) {
            return R.color.color_white;
        }
        if (tag.equalsIgnoreCase("_btn_other_font")) {
            return R.color.color_white;
        }
        if (tag.equalsIgnoreCase("_toolbar_font")) {
            return R.color.color_black;
        }
        return 0;
    }

    public boolean isEditText() {
        return getTag().equalsIgnoreCase("_edittext_font");
    }

    /**
     * These two tags have defaults for the normal and pressed backgrounds but none for the text
     * colour or the disabled background.
     */
    public boolean isFlatButton() {
        return getTag().equalsIgnoreCase("_btn_decline_font") || getTag().equalsIgnoreCase("_btn_confirm_font");
    }

    /**
     * These are the only tags with a default disabled background, so
     * createDisableStateListDrawableForBtn has a fallback only for them.
     */
    public boolean isButton() {
        return getTag().equalsIgnoreCase("_btn_protection_font") || getTag().equalsIgnoreCase("_btn_other_font");
    }

    public boolean isMainFont() {
        return getTag().equalsIgnoreCase("_main_font");
    }

    /**
     * Only the edit-text and push tags have an additional-colour default; every other tag returns
     * 0.
     */
    public static int getDefaultAdditionalColor(String tag) {
        if (tag.equalsIgnoreCase("_edittext_font")) {
            return R.color.color_et_inactive;
        }
        if (tag.equalsIgnoreCase("_push_font")) {
            return R.color.color_blue;
        }

        return 0;
    }

    /**
     * The button tags share the blue resource except the decline tag, which uses red; the pressed
     * table below follows the same split.
     */
    public static int getDefaultBackgroundNormalColor(String tag) {
        if (tag.equalsIgnoreCase("_btn_protection_font")) {
            return R.color.color_btn_blue_normal;
        }
        if (tag.equalsIgnoreCase("_btn_confirm_font")) {
            return R.color.color_btn_blue_normal;
        }
        if (tag.equalsIgnoreCase("_btn_decline_font")) {
            return R.color.color_btn_red_normal;
        }
        if (tag.equalsIgnoreCase("_btn_other_font")) {
            return R.color.color_btn_blue_normal;
        }

        return 0;
    }

    public static int getDefaultBackgroundPressColor(String tag) {
        if (tag.equalsIgnoreCase("_btn_protection_font")) {
            return R.color.color_btn_blue_press;
        }
        if (tag.equalsIgnoreCase("_btn_confirm_font")) {
            return R.color.color_btn_blue_press;
        }
        if (tag.equalsIgnoreCase("_btn_decline_font")) {
            return R.color.color_btn_red_press;
        }
        if (tag.equalsIgnoreCase("_btn_other_font")) {
            return R.color.color_btn_blue_press;
        }

        return 0;
    }

    public static int getDefaultBackgroundDisableColor(String tag) {
        if (tag.equalsIgnoreCase("_btn_protection_font")) {
            return R.color.color_btn_disable;
        }
        if (tag.equalsIgnoreCase("_btn_other_font")) {
            return R.color.color_btn_disable;
        }

        return 0;
    }

    /**
     * Builds the skin straight from a theme entry, so it throws when "tag" is missing.
     */
    public FontSkin(JSONObject jsonData) throws Exception {
        loadTheme(jsonData);
    }

    /**
     * Leaves every field unset: string getters return empty text and the defaults stay 0 until
     * loadTheme runs.
     */
    public FontSkin() {
    }

    /**
     * ColorStateList returns the colour of the first state set that matches. The empty set matches
     * every state, so it must stay last. Pressed, focused and activated all map to the pressed
     * colour.
     */
    private ColorStateList getPressedColorSelector(int normal, int pressed) {
        return new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_pressed}, //1
                        new int[]{android.R.attr.state_focused}, //2
                        new int[]{android.R.attr.state_activated}, //3
                        new int[]{}
                },
                new int[]{
                        pressed, //1
                        pressed, //2
                        pressed, //3
                        normal   //4
                }
        );
    }

    /**
     * Rounded rectangle with a 2dp radius, converted to pixels with the system display density and
     * truncated to int; density 2.75 gives 5.5, stored as 5. The eight entries are the x and y
     * radii of the four corners, and the null inner arguments leave no cut-out.
     */
    private ShapeDrawable getColorDrawableFromColor(int color) {
        final float density = Resources.getSystem().getDisplayMetrics().density;
        float[] outerRadii = new float[8];
        int radius = (int) (2 * density);
        Arrays.fill(outerRadii, radius);
        RoundRectShape roundRectShape = new RoundRectShape(outerRadii, null, null);
        ShapeDrawable shapeDrawable = new ShapeDrawable(roundRectShape);
        Paint paint = shapeDrawable.getPaint();
        paint.setColor(color);
        return shapeDrawable;
    }

    /**
     * One catch-all state set, so the drawable always shows the disabled colour. A non-empty
     * stored string is passed to Color.parseColor, which throws IllegalArgumentException on text
     * it cannot read. Otherwise the default resource id is resolved, and that id is 0 for tags
     * without one.
     */
    public StateListDrawable createDisableStateListDrawableForBtn(Context context) {
        int backgroundColorDisable = (toBackgroundDisable().isEmpty())
                ? ContextCompat.getColor(context, getDefaultBackgroundDisable()) : Color.parseColor(getBackgroundDisable());

        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{}, getColorDrawableFromColor(backgroundColorDisable));

        return stateListDrawable;
    }

    /**
     * The pressed state is added before the empty catch-all because StateListDrawable uses the
     * first matching entry; reversing them would hide the pressed colour. Both colours use the
     * rounded shape.
     */
    public StateListDrawable createStateListDrawableForBtn(Context context) {
        int backgroundColorNormal = (toBackgroundNormal().isEmpty())
                ? ContextCompat.getColor(context, getDefaultBackgroundNormal()) : Color.parseColor(getBackgroundNormal());
        int backgroundColorPress = (toBackgroundPress().isEmpty())
                ? ContextCompat.getColor(context, getDefaultBackgroundPress()) : Color.parseColor(getBackgroundPress());

        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, getColorDrawableFromColor(backgroundColorPress));
        stateListDrawable.addState(new int[]{}, getColorDrawableFromColor(backgroundColorNormal));

        return stateListDrawable;
    }

    /**
     * Same pressed/normal resolution and ordering as createStateListDrawableForBtn, but with flat
     * ColorDrawables, so there are no rounded corners.
     */
    public StateListDrawable createStateListDrawable(Context context) {
        int backgroundColorNormal = (toBackgroundNormal().isEmpty())
                ? ContextCompat.getColor(context, getDefaultBackgroundNormal()) : Color.parseColor(getBackgroundNormal());
        int backgroundColorPress = (toBackgroundPress().isEmpty())
                ? ContextCompat.getColor(context, getDefaultBackgroundPress()) : Color.parseColor(getBackgroundPress());

        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(backgroundColorPress));
        stateListDrawable.addState(new int[]{}, new ColorDrawable(backgroundColorNormal));

        return stateListDrawable;
    }

    /**
     * Resolves the same two colours as the drawable builders and passes them to
     * getPressedColorSelector, which also uses the pressed colour for the focused and activated
     * states.
     */
    public ColorStateList createColorStateList(Context context) {
        int backgroundColorNormal = (toBackgroundNormal().isEmpty())
                ? ContextCompat.getColor(context, getDefaultBackgroundNormal()) : Color.parseColor(getBackgroundNormal());
        int backgroundColorPress = (toBackgroundPress().isEmpty())
                ? ContextCompat.getColor(context, getDefaultBackgroundPress()) : Color.parseColor(getBackgroundPress());
        return getPressedColorSelector(
                backgroundColorNormal,
                backgroundColorPress
        );
    }

    /**
     * Applies the resolved colours with a zero corner radius. A pressed colour that resolves to
     * the int 0 (fully transparent) is replaced by a darkened normal colour in the static
     * overload.
     */
    public void setViewBackground(Context context, View view) {
        int backgroundColorNormal = (toBackgroundNormal().isEmpty())
                ? ContextCompat.getColor(context, getDefaultBackgroundNormal()) : Color.parseColor(getBackgroundNormal());
        int backgroundColorPress = (toBackgroundPress().isEmpty())
                ? ContextCompat.getColor(context, getDefaultBackgroundPress()) : Color.parseColor(getBackgroundPress());

        setViewBackground(context, view, backgroundColorNormal, backgroundColorPress, 0);
    }

    public static void setViewBackground(
            Context context,
            View view,
            int color,
            int colorPressed,
            int radius
    ) {
        // A pressed value of 0 is treated as unset and derived from the normal colour at FACTOR
        // brightness. Drawing is then handed to a helper chosen by
        // AndroidVersionUtil.isGreaterThanL().
        colorPressed = (colorPressed == 0) ? manipulateColor(color, FACTOR) : colorPressed;
        (AndroidVersionUtil.isGreaterThanL()
                ? new DrawableThanLHelper() : new DrawableLessLHelper())
                .setBackground(context, view, color, colorPressed, radius);
    }

    /**
     * Fades from transparent at the top to the given colour at the bottom, with square corners,
     * and replaces the view's background.
     */
    public static void setGradientColor(View toolbar, int color) {
        final GradientDrawable gradientDrawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{
                        Color.TRANSPARENT,
                        color
                }
        );
        gradientDrawable.setCornerRadius(0f);
        toolbar.setBackgroundDrawable(gradientDrawable);
    }

    /**
     * Multiplies the red, green and blue channels by the factor, keeping alpha.
     */
    public static int manipulateColor(int color, float factor) {
        int a = Color.alpha(color);
        // The result is rounded rather than truncated: with factor 0.8, a green of 136 gives
        // 108.8, which becomes 109.
        int r = Math.round(Color.red(color) * factor);
        int g = Math.round(Color.green(color) * factor);
        int b = Math.round(Color.blue(color) * factor);
        // The caps only matter for factors above 1; for example, 200 * 1.5 = 300 is held at 255.
        return Color.argb(a,
                Math.min(r, 255),
                Math.min(g, 255),
                Math.min(b, 255));
    }
}
