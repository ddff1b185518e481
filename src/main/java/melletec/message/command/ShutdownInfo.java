/*
 * Shutdown command that reports code SHUTDOWN_INFO and returns true from isShutdownInfo; it adds
 * no fields to BaseCommand.
 */
package melletec.message.command;

/**
 * 关闭连接的命令
 */
public class ShutdownInfo extends BaseCommand {
	
	public static final byte ID_SHUTDOWNINFO = CommandTypes.SHUTDOWN_INFO;

	@Override
	public byte getCommandType() {
		return ID_SHUTDOWNINFO;
	}

    @Override
    public boolean isShutdownInfo() {
        return true;
    }

}
