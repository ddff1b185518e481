/*
 * Cuts a path or URL down to its directory part, keeping the trailing slash.
 */
package melletec.util;

/**
 * 文件工具类
 */
public class FileUtil {
    /**
     * 获取路径或URL的目录部分，以"/"结尾
     * 
     * @param path
     *            文件路径或URL
     * @param isLocal
     *            是否本地路径（按系统分隔符处理"\"）
     */
    public static String getFilePath(String path, boolean isLocal) {
        String dir = path;
        int query = dir.indexOf('?');
        if (query > -1) {
            dir = dir.substring(0, query);
        }
        if (isLocal) {
            dir = dir.replace('\\', '/');
        }
        // For docs/a/b.html?x=/y the query is removed first, giving docs/a/. With isLocal,
        // C:\d\f.txt gives C:/d/. A path with no slash gives an empty string.
        return dir.substring(0, dir.lastIndexOf('/') + 1);
    }
}
