package melletec.message;

/**
 * IExceptionListener
 * 
 */
public interface IExceptionListener {
	/**
	 * OnException
	 * 
	 * @param ex
	 */
	void onException(Exception ex);
}
