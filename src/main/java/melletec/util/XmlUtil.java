/*
 * Escapes text for use in XML content and attribute values.
 */
package melletec.util;

/**
 * XML工具类
 */
public class XmlUtil {
    /**
     * 转义XML特殊字符，null返回空字符串
     */
    public static String escapeXml(String text) {
        if (text == null) {
            return "";
        }
        // Starts at the input's length, since most characters are copied unchanged.
        StringBuilder builder = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            // All five predefined entities are replaced: a<b & 'c' becomes a&lt;b &amp;
            // &apos;c&apos;. Every other character, control characters included, is copied as it
            // is.
            switch (c) {
            case '&':
                builder.append("&amp;");
                break;
            case '<':
                builder.append("&lt;");
                break;
            case '>':
                builder.append("&gt;");
                break;
            case '"':
                builder.append("&quot;");
                break;
            case '\'':
                builder.append("&apos;");
                break;
            default:
                builder.append(c);
            }
        }
        return builder.toString();
    }
}
