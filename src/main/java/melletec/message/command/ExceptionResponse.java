package melletec.message.command;

/**
 * 异常响应
 */
public class ExceptionResponse extends Response {
	
	/**
	 * This gives its own type code, not RESPONSE, but isResponse is still true because it is
	 * inherited from Response.
	 */
	public static final byte DATA_STRUCTURE_TYPE = CommandTypes.EXCEPTION_RESPONSE;
	Exception exception;

	/**
	 * 构造函数
	 * @param exception 异常
	 */
	public ExceptionResponse(Exception exception) {
		this.exception = exception;
	}

	@Override
	public byte getCommandType() {
		return DATA_STRUCTURE_TYPE;
	}

	/**
	 * 获得异常的信息
	 * @return 异常
	 */
	public Exception getException() {
		return exception;
	}

	/**
	 * 设置异常的信息
	 * @param exception 异常
	 */
	public void setException(Exception exception) {
		this.exception = exception;
	}
	
}
