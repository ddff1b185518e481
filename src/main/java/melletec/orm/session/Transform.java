/*
 * Wraps a query as a derived table aliased t, so select a from b becomes select count(*) from
 * (select a from b) t.
 */
package melletec.orm.session;

/**
 * sql变换
 */
public class Transform {
	/**
	 * 生成统计行数的sql
	 */
	public String getCountSql(String sql) {
		return "select count(*) from (" + sql + ") t";
	}
}
