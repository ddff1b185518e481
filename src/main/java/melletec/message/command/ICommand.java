package melletec.message.command;

/**
 * 这个接口来描述一个命令，它是所有命令信息的父接口
 */
public interface ICommand {

	/**
	 * 获得命令的消息类型
	 * @return 命令的类型值
	 */
	public byte getCommandType();

	/**
	 * 设置命令的id
	 * @param commandId 命令的id值
	 */
	public void setCommandId(int commandId);

	/**
	 * 获得命令的id
	 * @return 命令的id值
	 */
	public int getCommandId();

	/**
	 * 设置是否需要响应
	 * @param responseRequired true需要响应，false不需要
	 */
	public void setResponseRequired(boolean responseRequired);

	/**
	 * 是否需要返回响应
	 * @return true需要响应，false不需要
	 */
	public boolean isResponseRequired();

	/**
	 * 是不是一个返回响应
	 * @return true是一个返回响应，false不是
	 */
	public boolean isResponse();

	/**
	 * 是不是一个消息
	 * @return true是一个消息，false不是
	 */
	public boolean isMessage();

	/**
	 * 是不是一个keep alive的消息
	 * @return true是一个keep alive的消息，false不是
	 */
    public boolean isKeepAlive();

	/**
	 * 是不是一个网络格式信息
	 * @return true是一个网络格式信息，false不是
	 */
    public boolean isTransFormatInfo();
    
	/**
	 * 是不是一个关闭消息
	 * @return true是一个关闭消息，false不是
	 */
    public boolean isShutdownInfo();
    
    /**
     * 是不是一个连接的消息
     * @return true是一个连接的消息，false不是
     */
    public boolean isConnectionInfo();
    
    /**
     * 获得命令文本
     * @return 返回命令的内容
     */
    public String getCommandText();
    
    /**
     * 设置命令文本
     * @param commandText 命令文本
     */
    public void setCommandText(String commandText);
    
}
