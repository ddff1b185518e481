/*
 * Thrown when a connection is closed, not started, failed or never connected.
 */
package melletec.message;

/**
 * ConnectionClosedException
 * 
 */
@SuppressWarnings("serial")
public class ConnectionClosedException extends Exception {
	public ConnectionClosedException() {
		super("连接已关闭");
	}
}
