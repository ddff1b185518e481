/*
 * Checks the SQL text that SqlParser builds from SqlCondition lists, value literals, SqlQuery
 * selects and DbCommand updates and deletes. Each test compares exact strings, so any change in
 * spacing, keyword case or quoting will break it. The c helpers build conditions, and where
 * renders them through the one shared parser. relationTypes installs a custom parser at its very
 * end, so nothing after that point relies on the default Custom output.
 */
package melletec.sqlclient;

import static org.junit.Assert.*;

import org.junit.Test;

public class SqlParserTest {
	private final SqlParser parser = new SqlParser();

	private static SqlCondition c(String name, String value, SqlLogicType logic, SqlRelationType relation, SqlParamType type) {
		return new SqlCondition(name, value, logic, relation, type);
	}

	/**
	 * Fills in And logic and String type, so values come out quoted, as in A = 'v'.
	 */
	private static SqlCondition c(String name, String value, SqlRelationType relation) {
		return c(name, value, SqlLogicType.And, relation, SqlParamType.String);
	}

	private String where(SqlCondition... conditions) {
		return parser.getConditionString(conditions);
	}

	@Test
	public void relationTypes() {
		// Each pair holds a SqlRelationType constant name and the text expected for column A with
		// value v.
		String[][] expect = { { "Equal", "A = 'v'" }, { "NotEqual", "A <> 'v'" }, { "Than", "A > 'v'" }, { "Less", "A < 'v'" }, { "ThanEqual", "A >= 'v'" },
				{ "LessEqual", "A <= 'v'" }, { "Like", "A LIKE '%v%'" }, { "NotLike", "A NOT LIKE '%v%'" }, { "CustomLike", "A LIKE 'v'" },
				{ "ILike", "UPPER(A) LIKE UPPER('%v%')" }, { "IEqual", "UPPER(A) = UPPER('v')" }, { "IsNull", "A IS NULL" }, { "IsNotNull", "A IS NOT NULL" },
				{ "Exists", "EXISTS (v)" }, { "NotExists", "NOT EXISTS (v)" }, { "Custom", "v" } };
		for (String[] e : expect) {
			assertEquals(e[1], where(c("A", "v", SqlRelationType.valueOf(e[0]))));
		}
		// In, NotIn and Between take comma-separated lists and are checked below. With 16 rows the
		// enum must have exactly 19 constants, so a new constant fails here until it is covered.
		assertEquals(expect.length + 3, SqlRelationType.values().length);
		// Numeric items stay unquoted and are rejoined with ", ". String items such as x,y are
		// quoted one by one.
		assertEquals("A IN (1, 2)", where(c("A", "1, 2", null, SqlRelationType.In, SqlParamType.Numeric)));
		assertEquals("A NOT IN ('x', 'y')", where(c("A", "x,y", SqlRelationType.NotIn)));
		assertEquals("A BETWEEN '2013-01-01' AND '2013-02-01'", where(c("A", "2013-01-01,2013-02-01", null, SqlRelationType.Between, SqlParamType.DateTime)));

		// Replaces the default Custom output, which is the bare value v, with the lambda's text.
		parser.setCustomParser(cond -> cond.getName() + " = LOWER(" + cond.getValue() + ")");
		assertEquals("A = LOWER(v)", where(c("A", "v", SqlRelationType.Custom)));
	}

	@Test
	public void logicTypesAndGroups() {
		SqlCondition a = c("A", "1", SqlLogicType.Or, SqlRelationType.Equal, SqlParamType.Numeric);
		SqlCondition b = c("B", "2", SqlLogicType.Or, SqlRelationType.Equal, SqlParamType.Numeric);
		// A condition's logic joins it to the condition before it, so A's Or is never written. B's
		// Or and C's And give this result.
		assertEquals("A = 1 OR B = 2 AND C IS NULL", where(a, b, c("C", null, SqlRelationType.IsNull)));
		// AndAll and OrAll put everything before the condition in parentheses and then join with
		// AND or OR.
		assertEquals("(A = 1 OR B = 2) AND C IS NULL", where(a, b, c("C", null, SqlLogicType.AndAll, SqlRelationType.IsNull, null)));
		assertEquals("(A = 1 OR B = 2) OR C IS NULL", where(a, b, c("C", null, SqlLogicType.OrAll, SqlRelationType.IsNull, null)));

		// A condition with no name that only holds nested conditions renders them as a
		// parenthesised group.
		SqlCondition group = new SqlCondition();
		group.getSqlConditions().add(a);
		group.getSqlConditions().add(b);
		assertEquals("C IS NULL AND (A = 1 OR B = 2)", where(c("C", null, SqlRelationType.IsNull), group));
	}

	@Test
	public void literals() {
		assertEquals("'O''Hara'", parser.getValueString("O'Hara", SqlParamType.String));
		assertEquals("'2013-06-23 12:00:00'", parser.getValueString("2013-06-23 12:00:00", SqlParamType.DateTime));
		assertEquals("'x'", parser.getValueString("x", null));
		// Numeric input is trimmed. In the next lines any Boolean text other than true, such as
		// no, becomes FALSE.
		assertEquals("-1.5", parser.getValueString(" -1.5 ", SqlParamType.Numeric));
		assertEquals("TRUE", parser.getValueString("true", SqlParamType.Boolean));
		assertEquals("FALSE", parser.getValueString("no", SqlParamType.Boolean));
		assertEquals("A LIKE '%it''s%'", where(c("A", "it's", SqlRelationType.Like)));
		// Text that is not a number, including an empty string, throws IllegalArgumentException
		// instead of going into the SQL.
		for (String bad : new String[] { "1 OR 1=1", "x", "" }) {
			try {
				parser.getValueString(bad, SqlParamType.Numeric);
				fail(bad);
			}
			catch (IllegalArgumentException e) {
				// expected
			}
		}
	}

	@Test
	public void selectAndCommands() {
		SqlQuery q = new SqlQuery();
		q.setTableName("T");
		// With no fields set, the select uses *.
		assertEquals("SELECT * FROM T", parser.getSelectCommandString(q));
		q.setFields("A,B");
		q.setOrderBy("A desc");
		q.getSqlConditions().add(c("A", "1", SqlRelationType.Equal));
		assertEquals("SELECT A,B FROM T WHERE A = '1' ORDER BY A desc", parser.getSelectCommandString(q));

		DbCommand update = new DbCommand(parser, DbCommandType.UpdateCommand);
		update.setTableName("T");
		update.addField("A", "a'b");
		update.addField("B", "2", SqlParamType.Numeric);
		assertEquals("UPDATE T SET A = 'a''b', B = 2", update.toString());
		update.setFilter(new SqlCondition[] { c("C", "3", SqlRelationType.Equal) });
		assertEquals("UPDATE T SET A = 'a''b', B = 2 WHERE C = '3'", update.toString());

		DbCommand delete = new DbCommand(parser, DbCommandType.DeleteCommand);
		delete.setTableName("T");
		// An empty filter array leaves out the WHERE clause.
		delete.setFilter(new SqlCondition[0]);
		assertEquals("DELETE FROM T", delete.toString());
	}
}
