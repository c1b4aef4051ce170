/*
 * Holds one key's protection record, made of its name, protection type and salt, and converts it
 * to and from a JSON object. The salt is stored as a lowercase hex string and the type as its enum
 * ordinal. parse and getJson read and write the same three fields, and the static helpers
 * byteToHex and hexStr2Bytes do the hex conversion in each direction.
 */
package ru.zaltevio.mydss.fingerprint;

import org.json.JSONObject;

import ru.zaltevio.mydss.utils.JsonSimpleParser;
import ru.zaltevio.mydss.utils.MyEnums;

public class ProtectionItem extends Item {

    private static final long serialVersionUID = 6789036479757621L;


    /**
     * Lookup table for byteToHex: the index is a 4-bit nibble value from 0 to 15, and the entry is
     * its lowercase hex digit.
     */
    protected final static char[] hexArray = "0123456789abcdef".toCharArray();

    private String keyName;

    private MyEnums.KeyProtectionType type;
    private byte[] salt;

    public String getKeyName() {
        return checkStringValue(keyName);
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public MyEnums.KeyProtectionType getType() {
        // A missing type reads as LockOpen, and that default is written into the field on the
        // first call.
        if (type == null)
            type = MyEnums.KeyProtectionType.LockOpen;
        return type;
    }

    public void setType(MyEnums.KeyProtectionType type) {
        this.type = type;
    }

    public byte[] getSalt() {
        return salt;
    }

    public void setSalt(byte[] salt) {
        this.salt = salt;
    }

    public void parse(JSONObject jsonObj) {

        setKeyName(JsonSimpleParser.getString(jsonObj, "keyName"));
        setSalt(hexStr2Bytes(JsonSimpleParser.getString(jsonObj, "salt")));
        // The JSON "type" is the enum ordinal written by getJson, so the order of the
        // KeyProtectionType constants fixes the meaning of stored records.
        setType(MyEnums.KeyProtectionType.values()[JsonSimpleParser.getInt(jsonObj, "type")]);

    }

    public JSONObject getJson() {

        JSONObject object = new JSONObject();

        try {

            object.put("keyName", keyName);
            object.put("salt", byteToHex(salt));
            object.put("type", type.ordinal());

        } catch (Exception e) {
        }

        return object;

    }

    public static String byteToHex(byte[] bytes) {
        if (bytes == null) return null;
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF turns the signed byte into 0–255; byte -1 becomes 255 and yields
            // "ff".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static byte[] hexStr2Bytes(final String hexStr) {
        // A string with any non-hex character returns null instead of bytes.
        if (!hexStr.matches("[0-9a-fA-F]+")) {
            return null;
        }
        int len = hexStr.length();
        byte[] data = new byte[len / 2];
        // Reads two characters per step, high nibble first: "a3" gives (10 << 4) + 3 = 163, which
        // is stored as byte -93.
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexStr.charAt(i), 16) << 4)
                    + Character.digit(hexStr.charAt(i + 1), 16));
        }
        return data;
    }

    public ProtectionItem() {
    }

    public ProtectionItem(String keyName, MyEnums.KeyProtectionType type, byte[] salt) {
        this.keyName = keyName;
        this.type = type;
        this.salt = salt;
    }

    /**
     * Leaves salt null, which is how the LockOpen items created elsewhere in this code are built.
     */
    public ProtectionItem(String keyName, MyEnums.KeyProtectionType type) {
        this.keyName = keyName;
        this.type = type;
    }

    @Override
    public String toString() {
        // The salt is left out of the text form.
        return "ProtectionItem{" +
                "keyName='" + keyName + '\'' +
                ", type=" + type +
                '}';
    }
}
