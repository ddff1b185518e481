/*
 * Builds an IN filter with one placeholder per value, so in("id", 1, 2, 3) gives id IN (?, ?, ?)
 * with those three values.
 */
package melletec.orm.sql;

/**
 * 条件工具类
 */
public class FilterUtil {
	/**
	 * column IN (?, ...)
	 */
	public static Filter in(String column, Object... values) {
		StringBuilder text = new StringBuilder(column).append(" IN (");
		for (int i = 0; i < values.length; i++) {
			text.append(i > 0 ? ", ?" : "?");
		}
		return new Filter(text.append(")").toString(), values);
	}
}
