package melletec.sqlclient;

/**
 * 自定义条件解析器，解析关系类型为Custom的条件
 */
public interface ICustomParser {
	/**
	 * 生成自定义条件的sql片段
	 * 
	 * @param condition
	 *            条件
	 * @return sql片段
	 */
	public String parse(SqlCondition condition);
}
