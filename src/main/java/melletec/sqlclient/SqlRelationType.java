/*
 * Chooses the operator SqlParser writes for a single condition; Custom goes to the custom parser.
 */
package melletec.sqlclient;

/**
 * 条件关系类型
 */
public enum SqlRelationType {
	Equal, NotEqual, Than, Less, ThanEqual, LessEqual, Like, NotLike, CustomLike, ILike, IEqual, In, NotIn, Between, IsNull, IsNotNull, Exists, NotExists, Custom
}
