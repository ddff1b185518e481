/*
 * Describes one comparison, or a group of child conditions that SqlParser puts in parentheses. A
 * group's own name, value and relation are ignored. Its logic type still joins the whole group to
 * the conditions before it.
 */
package melletec.sqlclient;

import java.util.ArrayList;
import java.util.List;

/**
 * 查询条件；含子条件时为一组（加括号）
 */
public class SqlCondition {
	private String name;
	private String value;
	private SqlLogicType logicType;
	private SqlRelationType relationType;
	private SqlParamType paramType;
	private List<SqlCondition> sqlConditions = new ArrayList<SqlCondition>();

	/**
	 * Used for groups, whose children are added through getSqlConditions.
	 */
	public SqlCondition() {
	}

	public SqlCondition(String name, String value, SqlLogicType logicType, SqlRelationType relationType, SqlParamType paramType) {
		this.name = name;
		this.value = value;
		this.logicType = logicType;
		this.relationType = relationType;
		this.paramType = paramType;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public SqlLogicType getLogicType() {
		return logicType;
	}

	public SqlRelationType getRelationType() {
		return relationType;
	}

	public SqlParamType getParamType() {
		return paramType;
	}

	/**
	 * 子条件
	 */
	public List<SqlCondition> getSqlConditions() {
		// Returns the live list, so adding to it turns this condition into a group.
		return sqlConditions;
	}
}
