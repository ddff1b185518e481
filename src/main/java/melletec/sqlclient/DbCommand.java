/*
 * Builds an UPDATE or DELETE statement as literal SQL text in toString and leaves value formatting
 * and the WHERE condition to an ISqlParser. Fields and their value types are collected in two
 * parallel lists that addField keeps in step. The filter array is kept by reference until toString
 * runs.
 */
package melletec.sqlclient;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据库命令：toString()生成UPDATE或DELETE语句，值写入sql文本
 */
public class DbCommand {
	private ISqlParser sqlParser;
	private DbCommandType commandType;
	private String tableName;
	private List<String[]> fields = new ArrayList<String[]>();
	private List<SqlParamType> fieldTypes = new ArrayList<SqlParamType>();
	private SqlCondition[] filter;

	public DbCommand(ISqlParser sqlParser, DbCommandType commandType) {
		this.sqlParser = sqlParser;
		this.commandType = commandType;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	/**
	 * 添加字符串字段
	 */
	public void addField(String name, String value) {
		addField(name, value, SqlParamType.String);
	}

	/**
	 * 添加指定类型的字段
	 */
	public void addField(String name, String value, SqlParamType paramType) {
		// Both lists grow together, so the type of the field at index i is always at index i in
		// fieldTypes.
		fields.add(new String[] { name, value });
		fieldTypes.add(paramType);
	}

	/**
	 * 设置条件
	 */
	public void setFilter(SqlCondition[] filter) {
		this.filter = filter;
	}

	@Override
	public String toString() {
		StringBuilder sql = new StringBuilder();
		if (commandType == DbCommandType.UpdateCommand) {
			sql.append("UPDATE ").append(tableName).append(" SET ");
			for (int i = 0; i < fields.size(); i++) {
				if (i > 0) {
					sql.append(", ");
				}
				// Each value is written as a literal by its type, so the String value it's becomes
				// name = 'it''s'.
				sql.append(fields.get(i)[0]).append(" = ").append(sqlParser.getValueString(fields.get(i)[1], fieldTypes.get(i)));
			}
		}
		else {
			// Any type other than UpdateCommand gives a DELETE, and the collected fields are
			// ignored.
			sql.append("DELETE FROM ").append(tableName);
		}
		// The parser returns an empty string when there are no conditions, and the WHERE clause is
		// then left out.
		String where = sqlParser.getConditionString(filter);
		if (where.length() > 0) {
			sql.append(" WHERE ").append(where);
		}
		return sql.toString();
	}
}
