/*
 * Chooses the statement DbCommand.toString builds; anything other than UpdateCommand gives a
 * DELETE.
 */
package melletec.sqlclient;

/**
 * 数据库命令类型
 */
public enum DbCommandType {
	UpdateCommand, DeleteCommand
}
