/*
 * Tells SqlParser how a condition joins the ones before it; the first condition's type is ignored.
 */
package melletec.sqlclient;

/**
 * 条件逻辑类型：And/Or连接前一个条件，AndAll/OrAll连接前面的全部条件（加括号）
 */
public enum SqlLogicType {
	And, Or, AndAll, OrAll
}
