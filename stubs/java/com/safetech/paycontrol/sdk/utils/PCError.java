/*
 * Stand-in for com.safetech.paycontrol.sdk.utils.PCError of the PayControl SDK, which no registry
 * serves; written from the app's calls alone.
 */
package com.safetech.paycontrol.sdk.utils;

/**
 * Error of a local SDK operation, identified by its number; {@link #getMessage()} gives the text
 * shown to the user.
 */
public class PCError {

    public static final int GENERIC = 0;
    public static final int STORAGE = 2;
    public static final int KEY_INCOMPLETE = 5;
    public static final int EMPTY_NAME = 6;
    public static final int EMPTY_PASSWORD = 7;
    public static final int WRONG_PASSWORD = 8;
    public static final int KEY_NOT_FOUND = 10;
    public static final int NAME_EXISTS = 11;
    public static final int BAD_PASSWORD = 12;
    public static final int PASSWORD_NEEDED = 22;
    public static final int CHECKSUM = 26;
    public static final int PASSWORD_POLICY = 27;

    private final int type;

    public PCError(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public String getMessage() {
        switch (type) {
            case GENERIC:
                return "Ошибка обработки ключа";
            case EMPTY_NAME:
                return "Имя ключа не может быть пустым";
            case EMPTY_PASSWORD:
                return "Пароль не может быть пустым";
            case WRONG_PASSWORD:
                return "Неверный пароль";
            case KEY_NOT_FOUND:
                return "Ключ не найден";
            case NAME_EXISTS:
                return "Ключ с таким именем уже существует";
            case BAD_PASSWORD:
                return "Недопустимый пароль";
            case PASSWORD_NEEDED:
                return "Для вычисления кода введите пароль ключа";
            case CHECKSUM:
                return "Ошибка контрольной суммы ключа";
            case PASSWORD_POLICY:
                return "Пароль не соответствует требованиям ключа";
            default:
                return "Ошибка ключа (код " + type + ")";
        }
    }
}
