/*
 * Keep-alive command that reports code KEEP_ALIVE_INFO and returns true from isKeepAlive; it adds
 * no fields to BaseCommand.
 */
package melletec.message.command;

/**
 * Keep alive的命令
 */
public class KeepAliveInfo extends BaseCommand {
	
	public static final byte ID_KEEPALIVEINFO = CommandTypes.KEEP_ALIVE_INFO;

	@Override
	public byte getCommandType() {
		return ID_KEEPALIVEINFO;
	}
	
	@Override
	public boolean isKeepAlive(){
		return true;
	}
}
