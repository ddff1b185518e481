/*
 * Base for commands: it stores the id, the response flag and the text, answers false to every kind
 * test, and leaves getCommandType to subclasses.
 */
package melletec.message.command;

/**
 * 所有命令的基类，保存命令的id、是否需要响应和命令文本
 */
public abstract class BaseCommand implements ICommand {

	private int commandId;
	private boolean responseRequired;
	private String commandText;

	@Override
	public abstract byte getCommandType();

	@Override
	public void setCommandId(int commandId) {
		this.commandId = commandId;
	}

	@Override
	public int getCommandId() {
		return commandId;
	}

	@Override
	public void setResponseRequired(boolean responseRequired) {
		this.responseRequired = responseRequired;
	}

	@Override
	public boolean isResponseRequired() {
		return responseRequired;
	}

	/**
	 * Subclasses override only the test for their own kind, as TransFormatInfo does with
	 * isTransFormatInfo, so callers can branch without instanceof.
	 */
	@Override
	public boolean isResponse() {
		return false;
	}

	@Override
	public boolean isMessage() {
		return false;
	}

	@Override
	public boolean isKeepAlive() {
		return false;
	}

	@Override
	public boolean isTransFormatInfo() {
		return false;
	}

	@Override
	public boolean isShutdownInfo() {
		return false;
	}

	@Override
	public boolean isConnectionInfo() {
		return false;
	}

	@Override
	public String getCommandText() {
		return commandText;
	}

	@Override
	public void setCommandText(String commandText) {
		this.commandText = commandText;
	}

}
