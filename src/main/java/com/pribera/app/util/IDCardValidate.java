/*
 * Checks an 18-character ID number in stages and returns the message of the first stage that
 * fails. The stages are length, characters, area prefix, a real birth date from 1900-01-01 to now,
 * and the weighted check character. An empty string means the number is valid, and the static
 * isPassed flag becomes true only after every stage has passed.
 */
package com.pribera.app.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 18位居民身份证号码校验（GB 11643-1999）
 */
public class IDCardValidate {

    /** 最近一次校验是否通过 */
    public static boolean isPassed;

    /**
     * There is one weight for each of the first 17 digits. The weighted sum mod 11 is the index
     * into CHECK_CODES for the expected last character, so a remainder of 2 expects X.
     */
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_CODES = "10X98765432";
    private static final String[] AREA_CODES = {
            "11", "12", "13", "14", "15", "21", "22", "23",
            "31", "32", "33", "34", "35", "36", "37",
            "41", "42", "43", "44", "45", "46", "50", "51", "52", "53", "54",
            "61", "62", "63", "64", "65", "71", "81", "82", "91"};

    /**
     * 校验身份证号码，通过时返回空串，否则返回错误信息
     */
    public static String validate_effective(String idCard) {
        // Cleared first so that a failing call never leaves an earlier pass in place.
        isPassed = false;
        if (idCard == null || idCard.trim().length() == 0) {
            return "身份证号码为空";
        }
        // The length is taken before any trim, so surrounding spaces make an otherwise valid
        // number fail.
        if (idCard.length() != 18) {
            return "身份证号码长度应该为18位";
        }
        String body = idCard.substring(0, 17);
        // A lower-case x is accepted as X.
        char last = Character.toUpperCase(idCard.charAt(17));
        if (!body.matches("\\d{17}") || !(Character.isDigit(last) || last == 'X')) {
            return "身份证号码前17位应都为数字，最后一位应为数字或X";
        }
        // Only the first two digits are compared, and they must equal one of the listed codes.
        if (!isArea(body.substring(0, 2))) {
            return "身份证地区编码错误";
        }
        // Digits 7 to 14 hold the birth date as yyyyMMdd.
        String birthMsg = checkBirthday(body.substring(6, 14));
        if (birthMsg != null) {
            return birthMsg;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (body.charAt(i) - '0') * WEIGHTS[i];
        }
        if (CHECK_CODES.charAt(sum % 11) != last) {
            return "身份证无效，不是合法的身份证号码";
        }
        isPassed = true;
        return "";
    }

    private static boolean isArea(String code) {
        for (String area : AREA_CODES) {
            if (area.equals(code)) {
                return true;
            }
        }
        return false;
    }

    /** 出生日期有误时返回错误信息 */
    private static String checkBirthday(String birth) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        // Strict parsing rejects impossible dates such as 19990230 instead of rolling them into
        // March.
        format.setLenient(false);
        Date date;
        try {
            date = format.parse(birth);
        } catch (ParseException e) {
            return "身份证生日无效";
        }
        Calendar earliest = Calendar.getInstance();
        // clear() drops the current time fields, so the lower bound is exactly midnight on
        // 1900-01-01 in the default time zone.
        earliest.clear();
        earliest.set(1900, Calendar.JANUARY, 1);
        if (date.before(earliest.getTime()) || date.after(new Date())) {
            return "身份证生日不在有效范围";
        }
        return null;
    }
}
