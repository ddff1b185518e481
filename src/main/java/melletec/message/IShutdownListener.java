package melletec.message;

/**
 * IShutdownListener
 * 
 */
public interface IShutdownListener {
	/**
	 * 停止事件
	 */
	void onShutdown();
}
