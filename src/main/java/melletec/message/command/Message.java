/*
 * Message command that reports code MESSAGE and returns true from isMessage; MessageMarshaller
 * carries its command text.
 */
package melletec.message.command;

/**
 * 消息的命令
 */
public class Message extends BaseCommand {
	
	public static final byte DATA_STRUCTURE_TYPE = CommandTypes.MESSAGE;

	@Override
	public byte getCommandType() {
		return DATA_STRUCTURE_TYPE;
	}
	
	@Override
	public boolean isMessage(){
		return true;
	}

}
