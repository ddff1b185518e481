/*
 * Carries transport format settings as plain properties, which default to false and 0. It does no
 * validation or negotiation itself; each value is read back exactly as it was set.
 */
package melletec.message.command;

/**
 * 网络格式信息的命令，携带本端首选的传送格式
 */
public class TransFormatInfo extends BaseCommand {

	private boolean cacheEnabled;
	private boolean stackTraceEnabled;
	private boolean tcpNoDelayEnabled;
	private boolean sizePrefixDisabled;
	private boolean tightEncodingEnabled;
	private long maxInactivityDuration;
	private long maxInactivityDurationInitialDelay;
	private int cacheSize;

	@Override
	public byte getCommandType() {
		// The type code lets a receiver pick this command out of the stream without a type check.
		return CommandTypes.TRANSFORMAT_INFO;
	}

	@Override
	public boolean isTransFormatInfo() {
		// The only kind test answered true, matching the type code above; every other kind test
		// stays false from BaseCommand.
		return true;
	}

	public boolean isCacheEnabled() {
		return cacheEnabled;
	}

	public void setCacheEnabled(boolean cacheEnabled) {
		this.cacheEnabled = cacheEnabled;
	}

	public boolean isStackTraceEnabled() {
		return stackTraceEnabled;
	}

	public void setStackTraceEnabled(boolean stackTraceEnabled) {
		this.stackTraceEnabled = stackTraceEnabled;
	}

	public boolean isTcpNoDelayEnabled() {
		return tcpNoDelayEnabled;
	}

	public void setTcpNoDelayEnabled(boolean tcpNoDelayEnabled) {
		this.tcpNoDelayEnabled = tcpNoDelayEnabled;
	}

	public boolean isSizePrefixDisabled() {
		return sizePrefixDisabled;
	}

	public void setSizePrefixDisabled(boolean sizePrefixDisabled) {
		this.sizePrefixDisabled = sizePrefixDisabled;
	}

	public boolean isTightEncodingEnabled() {
		return tightEncodingEnabled;
	}

	public void setTightEncodingEnabled(boolean tightEncodingEnabled) {
		this.tightEncodingEnabled = tightEncodingEnabled;
	}

	public long getMaxInactivityDuration() {
		return maxInactivityDuration;
	}

	public void setMaxInactivityDuration(long maxInactivityDuration) {
		this.maxInactivityDuration = maxInactivityDuration;
	}

	public long getMaxInactivityDurationInitialDelay() {
		return maxInactivityDurationInitialDelay;
	}

	public void setMaxInactivityDurationInitialDelay(long maxInactivityDurationInitialDelay) {
		this.maxInactivityDurationInitialDelay = maxInactivityDurationInitialDelay;
	}

	public int getCacheSize() {
		return cacheSize;
	}

	public void setCacheSize(int cacheSize) {
		this.cacheSize = cacheSize;
	}

}
