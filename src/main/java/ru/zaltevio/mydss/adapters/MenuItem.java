package ru.zaltevio.mydss.adapters;

import ru.zaltevio.mydss.utils.MyEnums;

/**
 * Row of the drawer menu (title and icon) or of the protection list (title and protection type).
 */
public class MenuItem {

    private final String title;
    private int resource = -1;
    private MyEnums.KeyProtectionType type;

    /**
     * @param title row title.
     * @param resource icon resource id, -1 when there is none.
     */
    public MenuItem(String title, int resource) {
        this.title = title;
        this.resource = resource;
    }

    /**
     * @param title row title.
     * @param type protection the row chooses.
     */
    public MenuItem(String title, MyEnums.KeyProtectionType type) {
        this.title = title;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public int getResource() {
        return resource;
    }

    public MyEnums.KeyProtectionType getType() {
        return type;
    }
}
