package melletec.sqlclient;

/**
 * Sql解析器，将查询对象与条件生成sql文本（值直接写入文本）
 */
public interface ISqlParser {
	/**
	 * 设置自定义条件解析器
	 * 
	 * @param parser
	 */
	public void setCustomParser(ICustomParser parser);

	/**
	 * 生成查询sql
	 * 
	 * @param query
	 *            查询对象
	 * @return 查询sql
	 */
	public String getSelectCommandString(SqlQuery query);

	/**
	 * 生成条件sql（不含WHERE），无条件时为空字符串
	 * 
	 * @param conditions
	 *            条件
	 * @return 条件sql
	 */
	public String getConditionString(SqlCondition[] conditions);

	/**
	 * 按值类型生成sql字面值
	 * 
	 * @param value
	 *            值
	 * @param paramType
	 *            值类型
	 * @return 字面值
	 */
	public String getValueString(String value, SqlParamType paramType);
}
