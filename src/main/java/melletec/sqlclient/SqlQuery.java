/*
 * Holds the table, column list, conditions and ordering that SqlParser.getSelectCommandString
 * turns into a SELECT. A blank column list selects every column, and a blank orderBy is left out.
 */
package melletec.sqlclient;

import java.util.ArrayList;
import java.util.List;

/**
 * 查询对象：表名、字段（空为*）、条件、排序
 */
public class SqlQuery {
	private String tableName;
	private String fields;
	private List<SqlCondition> sqlConditions = new ArrayList<SqlCondition>();
	private String orderBy;

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getFields() {
		return fields;
	}

	public void setFields(String fields) {
		this.fields = fields;
	}

	public List<SqlCondition> getSqlConditions() {
		// Returns the live list, and conditions are added to it directly.
		return sqlConditions;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}
}
