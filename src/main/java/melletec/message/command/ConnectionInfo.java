/*
 * Connection command that reports code CONNECTION_INFO and returns true from isConnectionInfo; it
 * adds no fields to BaseCommand.
 */
package melletec.message.command;

/**
 * 连接信息的命令
 */
public class ConnectionInfo extends BaseCommand {
	
	public static final byte ID_CONNECTIONINFO = CommandTypes.CONNECTION_INFO;

	@Override
	public byte getCommandType() {
		return ID_CONNECTIONINFO;
	}
	
    @Override
    public boolean isConnectionInfo(){
        return true;
    }

}
