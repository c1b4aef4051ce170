package ru.zaltevio.mydss.utils;

/**
 * Check of a key password against the key's password policy.
 */
public final class Password {

    private Password() {}

    /**
     * Policies 0 and 1: at least 6 symbols. Policy 2: at least 8 symbols with upper and lower
     * case letters. Policy 3 and any other value: as 2, plus a digit.
     * @param password password.
     * @param policy password policy of the key.
     * @return true when the password meets the policy.
     */
    public static boolean isValid(String password, int policy) {
        if (password == null) {
            return false;
        }
        if (policy == 0 || policy == 1) {
            return password.length() >= 6;
        }
        boolean upper = false;
        boolean lower = false;
        boolean digit = false;
        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            upper |= Character.isUpperCase(c);
            lower |= Character.isLowerCase(c);
            digit |= Character.isDigit(c);
        }
        boolean valid = password.length() >= 8 && upper && lower;
        return policy == 2 ? valid : valid && digit;
    }
}
