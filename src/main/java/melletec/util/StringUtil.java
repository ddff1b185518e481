/*
 * Small string helpers that accept null.
 */
package melletec.util;

/**
 * 字符串工具类
 */
public class StringUtil {
    /**
     * 是否为空或空字符串
     */
    public static boolean isNullOrEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * 去除尾部的指定字符
     */
    public static String trimEnd(String str, char[] trimChars) {
        if (str == null) {
            return null;
        }
        int end = str.length();
        // Scans back from the end while the character is one of trimChars: "a,b,," with {','}
        // gives "a,b".
        while (end > 0 && new String(trimChars).indexOf(str.charAt(end - 1)) > -1) {
            end--;
        }
        return str.substring(0, end);
    }

    /**
     * 取右边的len个字符，不足时返回原字符串
     */
    public static String right(String str, int len) {
        if (str == null || str.length() <= len) {
            return str;
        }
        // For "abcdef" and 2 this returns "ef"; if len is at least the string's length, the whole
        // string is returned.
        return str.substring(str.length() - len);
    }
}
