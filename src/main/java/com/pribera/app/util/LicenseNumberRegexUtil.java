/*
 * Checks an 18-character code against a 31-symbol alphabet, the digit block and a weighted mod-31
 * check character. It returns an empty string on success, or the message of the first rule that
 * fails; the static isPassed flag is true only after a full pass.
 */
package com.pribera.app.util;

/**
 * 统一社会信用代码校验（GB 32100-2015）
 */
public class LicenseNumberRegexUtil {

    /** 最近一次校验是否通过 */
    public static boolean isPassed;

    /** 代码字符集，不含 I O Z S V */
    private static final String CHARSET = "0123456789ABCDEFGHJKLMNPQRTUWXY";
    private static final int[] WEIGHTS = {1, 3, 9, 27, 19, 26, 16, 17, 20, 29, 25, 13, 8, 24, 10, 30, 28};

    /**
     * 校验统一社会信用代码，通过时返回空串，否则返回错误信息
     */
    public static String validate(String license) {
        isPassed = false;
        if (license == null || license.trim().length() == 0) {
            return "统一社会信用代码为空";
        }
        if (license.length() != 18) {
            return "统一社会信用代码长度应为18位";
        }
        for (int i = 0; i < 18; i++) {
            // Lower-case letters are not in the alphabet, so they are rejected here.
            if (CHARSET.indexOf(license.charAt(i)) < 0) {
                return "统一社会信用代码含有非法字符";
            }
        }
        // Characters 3 to 8 must all be digits.
        if (!license.substring(2, 8).matches("\\d{6}")) {
            return "统一社会信用代码行政区划码错误";
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += CHARSET.indexOf(license.charAt(i)) * WEIGHTS[i];
        }
        // The expected value is 31 minus the remainder, with 31 mapped to 0: a weighted sum with
        // remainder 5 gives 26, which is the character T; a remainder of 0 gives the character 0.
        int check = 31 - sum % 31;
        if (CHARSET.charAt(check == 31 ? 0 : check) != license.charAt(17)) {
            return "统一社会信用代码校验码错误";
        }
        isPassed = true;
        return "";
    }
}
