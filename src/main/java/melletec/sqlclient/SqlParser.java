/*
 * Writes queries, condition trees and values as literal SQL text. getSelectCommandString and
 * DbCommand both go through getConditionString, which folds the conditions left to right and
 * recurses into groups. Each single condition goes through getRelationString, which formats values
 * with getValueString, quote and getListString. A custom parser set beforehand handles Custom
 * relations.
 */
package melletec.sqlclient;

import java.math.BigDecimal;
import java.util.List;

/**
 * Sql解析器：值按类型写入sql文本（字符串与日期加引号，单引号双写；数值须可解析为数字）
 */
public class SqlParser implements ISqlParser {
	private ICustomParser customParser = null;

	@Override
	public void setCustomParser(ICustomParser parser) {
		this.customParser = parser;
	}

	@Override
	public String getSelectCommandString(SqlQuery query) {
		String fields = query.getFields();
		// A null or blank field list selects every column.
		if (fields == null || fields.trim().length() == 0) {
			fields = "*";
		}
		StringBuilder sql = new StringBuilder("SELECT ").append(fields).append(" FROM ").append(query.getTableName());
		List<SqlCondition> conditions = query.getSqlConditions();
		String where = getConditionString(conditions.toArray(new SqlCondition[conditions.size()]));
		if (where.length() > 0) {
			sql.append(" WHERE ").append(where);
		}
		if (query.getOrderBy() != null && query.getOrderBy().trim().length() > 0) {
			sql.append(" ORDER BY ").append(query.getOrderBy());
		}
		return sql.toString();
	}

	@Override
	public String getConditionString(SqlCondition[] conditions) {
		String result = "";
		if (conditions == null) {
			return result;
		}
		for (int i = 0; i < conditions.length; i++) {
			SqlCondition c = conditions[i];
			String text;
			// A condition with children is rendered recursively and wrapped in parentheses, and
			// its own relation is not used.
			if (!c.getSqlConditions().isEmpty()) {
				List<SqlCondition> group = c.getSqlConditions();
				text = "(" + getConditionString(group.toArray(new SqlCondition[group.size()])) + ")";
			}
			else {
				text = getRelationString(c);
			}
			// 第一个条件不写逻辑类型，缺省为And
			if (i == 0) {
				result = text;
			}
			else if (c.getLogicType() == SqlLogicType.Or) {
				result = result + " OR " + text;
			}
			else if (c.getLogicType() == SqlLogicType.AndAll) {
				// AndAll and OrAll put brackets around everything built so far: A, then B with Or,
				// then C with AndAll gives (A OR B) AND C.
				result = "(" + result + ") AND " + text;
			}
			else if (c.getLogicType() == SqlLogicType.OrAll) {
				result = "(" + result + ") OR " + text;
			}
			else {
				// And and a null logic type both join with AND.
				result = result + " AND " + text;
			}
		}
		return result;
	}

	@Override
	public String getValueString(String value, SqlParamType paramType) {
		if (value == null) {
			return "NULL";
		}
		if (paramType == SqlParamType.Numeric) {
			try {
				// Parsing only checks the value. The trimmed original text is what gets written,
				// so 1e3 stays 1e3.
				new BigDecimal(value.trim());
			}
			catch (NumberFormatException e) {
				throw new IllegalArgumentException("Not a numeric value: " + value);
			}
			return value.trim();
		}
		else if (paramType == SqlParamType.Boolean) {
			// true in any letter case, or 1, gives TRUE; every other text, including an empty one,
			// gives FALSE.
			return Boolean.parseBoolean(value.trim()) || "1".equals(value.trim()) ? "TRUE" : "FALSE";
		}
		// String, DateTime and a null type are all written as quoted strings.
		return quote(value);
	}

	/**
	 * 生成单个条件的sql
	 */
	protected String getRelationString(SqlCondition c) {
		String name = c.getName();
		String value = c.getValue();
		SqlParamType type = c.getParamType();
		switch (c.getRelationType()) {
		case Equal:
			return name + " = " + getValueString(value, type);
		case NotEqual:
			return name + " <> " + getValueString(value, type);
		case Than:
			return name + " > " + getValueString(value, type);
		case Less:
			return name + " < " + getValueString(value, type);
		case ThanEqual:
			return name + " >= " + getValueString(value, type);
		case LessEqual:
			return name + " <= " + getValueString(value, type);
		case Like:
			// The value gets % on both sides before quoting, so ab becomes LIKE '%ab%'. CustomLike
			// keeps the caller's own wildcards.
			return name + " LIKE " + quote("%" + value + "%");
		case NotLike:
			return name + " NOT LIKE " + quote("%" + value + "%");
		case CustomLike:
			return name + " LIKE " + quote(value);
		case ILike:
			// Both sides are uppercased, so the match ignores case.
			return "UPPER(" + name + ") LIKE UPPER(" + quote("%" + value + "%") + ")";
		case IEqual:
			return "UPPER(" + name + ") = UPPER(" + quote(value) + ")";
		case In:
			return name + " IN (" + getListString(value, type) + ")";
		case NotIn:
			return name + " NOT IN (" + getListString(value, type) + ")";
		case Between:
			// Between expects exactly two comma-separated values: 1,10 with Numeric gives x
			// BETWEEN 1 AND 10.
			String[] range = value.split(",");
			if (range.length != 2) {
				throw new IllegalArgumentException("Between takes two values: " + value);
			}
			return name + " BETWEEN " + getValueString(range[0].trim(), type) + " AND " + getValueString(range[1].trim(), type);
		case IsNull:
			return name + " IS NULL";
		case IsNotNull:
			return name + " IS NOT NULL";
		case Exists:
			// Exists and NotExists write the value unchanged as a subquery.
			return "EXISTS (" + value + ")";
		case NotExists:
			return "NOT EXISTS (" + value + ")";
		default:
			// Custom：有自定义解析器时由其生成，否则原样写入
			return customParser != null ? customParser.parse(c) : value;
		}
	}

	private String getListString(String value, SqlParamType type) {
		StringBuilder list = new StringBuilder();
		// The value is split at every comma, so no single item can contain a comma. a,b as String
		// gives 'a', 'b'.
		for (String item : value.split(",")) {
			if (list.length() > 0) {
				list.append(", ");
			}
			list.append(getValueString(item.trim(), type));
		}
		return list.toString();
	}

	private String quote(String value) {
		// Doubling each single quote keeps the literal closed: it's becomes 'it''s'.
		return "'" + value.replace("'", "''") + "'";
	}
}
