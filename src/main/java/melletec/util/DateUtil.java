/*
 * Formats a date by pattern with a new SimpleDateFormat on each call, using the default locale and
 * time zone.
 */
package melletec.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具类
 */
public class DateUtil {
    /**
     * 按格式输出日期字符串
     */
    public static String formatDateString(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }
}
