package ru.zaltevio.mydss.utils;

/**
 * Enumerations shared by the app.
 */
public final class MyEnums {

    private MyEnums() {}

    /**
     * Device type, taken from the resource {@code R.string.type}.
     */
    public enum Type { Phone, Tablet }

    /**
     * Protection of a stored key. The ordinal is saved (ProtectionItem) and matches the rows of
     * {@code R.array.array_protection_choose}, so the order must not change.
     */
    public enum KeyProtectionType { LockOpen, LockClosed, Fingerprint }

    /**
     * State of the start-up security checks.
     */
    public enum BlockAppStatus { DETECTING_ROOT, ROOT, DETECTING_SPY, SPY, DETECTING_ANTIVIRUSES, NO_ROOT }

    /**
     * @param value 1 for a tablet, anything else for a phone.
     * @return the device type.
     */
    public static Type convertIntToType(int value) {
        return value == 1 ? Type.Tablet : Type.Phone;
    }
}
