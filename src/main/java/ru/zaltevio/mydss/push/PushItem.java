package ru.zaltevio.mydss.push;

import org.json.JSONObject;

/**
 * Number of pending operations announced by push for one PayControl user. Stored as a JSON
 * string {"userId": ..., "count": ...}.
 */
public class PushItem {

    private static final String USER_ID = "userId";
    private static final String COUNT = "count";

    private String userId = "";
    private int count;

    public PushItem() {}

    /**
     * The first push of a user.
     * @param userId user id.
     */
    public PushItem(String userId) {
        this.userId = userId == null ? "" : userId;
        this.count = 1;
    }

    /**
     * @return the user id, never null.
     */
    public String getUserId() {
        return userId;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * @return the item as a JSON string.
     */
    public String save() {
        try {
            JSONObject object = new JSONObject();
            object.put(USER_ID, userId);
            object.put(COUNT, count);
            return object.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Restores the item from {@link #save()}. An empty or malformed string leaves the count at 0.
     * @param saved saved string.
     */
    public void parse(String saved) {
        try {
            JSONObject object = new JSONObject(saved);
            userId = object.optString(USER_ID, "");
            count = object.optInt(COUNT, 0);
        } catch (Exception e) {
            userId = "";
            count = 0;
        }
    }
}
