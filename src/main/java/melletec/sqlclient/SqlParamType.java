/*
 * Decides how SqlParser writes a value: Numeric and Boolean unquoted, the others quoted.
 */
package melletec.sqlclient;

/**
 * 条件值类型
 */
public enum SqlParamType {
	String, Numeric, DateTime, Boolean
}
