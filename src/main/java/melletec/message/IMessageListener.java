package melletec.message;

import melletec.message.command.ICommand;

/**
 * IMessageListener
 * 
 */
public interface IMessageListener {
	/**
	 * OnMessage
	 * 
	 * @param command
	 */
	void onMessage(ICommand command);
}
