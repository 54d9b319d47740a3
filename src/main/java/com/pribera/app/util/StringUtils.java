/*
 * Static checks for blank text, mainland phone numbers, e-mail addresses and passwords. Each check
 * returns false for null instead of throwing.
 */
package com.pribera.app.util;

import java.util.regex.Pattern;

/**
 * 字符串校验工具
 */
public class StringUtils {

    /**
     * Eleven digits: 1, then a digit from 3 to 9, then nine more.
     */
    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");
    /**
     * The domain must contain a dot and end in two or more letters, so user@host fails.
     */
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
    /** 6至14位，包含字母和数字 */
    private static final Pattern PASSWORD = Pattern.compile("^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d]{6,14}$");

    /**
     * null、空串或只含空白时为 true
     */
    public static boolean isEmpty(String input) {
        return input == null || input.trim().length() == 0;
    }

    /**
     * 是否为大陆手机号码
     */
    public static boolean isPhoneNumber(String phone) {
        return phone != null && PHONE.matcher(phone).matches();
    }

    /**
     * 是否为邮箱地址
     */
    public static boolean isEmail(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }

    /**
     * 密码是否为6至14位，包含字母和数字
     */
    public static boolean checkPassword(String password) {
        return password != null && PASSWORD.matcher(password).matches();
    }
}
