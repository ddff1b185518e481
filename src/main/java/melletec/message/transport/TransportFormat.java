/*
 * Holds the encoding settings in force for a connection together with the settings this side would
 * prefer. The constructor fills the preferred TransFormatInfo with defaults, and
 * TransFormatNegotiator sends that to the peer. When the peer's TransFormatInfo arrives,
 * renegotiateTransFormat derives the active fields from both. Renegotiation only reads the
 * preferred object, so each renegotiation compares against the same local wishes.
 */
package melletec.message.transport;

import melletec.message.command.TransFormatInfo;

/**
 * 描述了数据信息传输格式的类
 *
 */
public class TransportFormat {
    /* 最近收到的数据对象存放在高速缓存中 */
    private boolean cacheEnabled = false;
    /* 打开堆栈跟踪会导致输出流来包含一个堆栈跟踪 */
    private boolean stackTraceEnabled = false;
    /* 是否为Socket启用TCP_NODELAY（关闭Nagle算法） */
    private boolean tcpNoDelayEnabled = false;
    /* 是否禁用报文长度前缀 */
    private boolean sizePrefixDisabled = false;
    /* 是否启用紧凑编码 */
    private boolean tightEncodingEnabled = false;
    /* 超时时间 */
    private long maxInactivityDuration = 30000;
    /* 超时初始化的延迟时间 */
    private long maxInactivityDurationInitialDelay = 10000;
    /* 缓存对象的容量 */
    private int cacheSize = 0;
    /**
     * What this side asks for, kept apart from the active fields above, which keep their defaults
     * until renegotiation; tcpNoDelayEnabled, for one, stays false until then even though true is
     * preferred.
     */
    private TransFormatInfo preferredTransFormat;

    /* 获得和设置传送格式描述信息 */
    public TransFormatInfo getPreferredTransFormat() {
        return this.preferredTransFormat;
    }

    /**
     * Replaces the preferred settings object. This changes what a negotiator that has not yet
     * started will send and what later renegotiations compare against.
     */
    public void getPreferredTransFormat(TransFormatInfo value) {
        this.preferredTransFormat = value;
    }

    public boolean isCacheEnabled() {
        return this.cacheEnabled;
    }

    public void setCacheEnabled(boolean value) {
        this.cacheEnabled = value;
    }

    public boolean isStackTraceEnabled() {
        return this.stackTraceEnabled;
    }

    public void setStackTraceEnabled(boolean value) {
        this.stackTraceEnabled = value;
    }

    public boolean isTcpNoDelayEnabled() {
        return this.tcpNoDelayEnabled;
    }

    public void setTcpNoDelayEnabled(boolean value) {
        this.tcpNoDelayEnabled = value;
    }

    public boolean isSizePrefixDisabled() {
        return this.sizePrefixDisabled;
    }

    public void setSizePrefixDisabled(boolean value) {
        this.sizePrefixDisabled = value;
    }

    public boolean isTightEncodingEnabled() {
        return this.tightEncodingEnabled;
    }

    public void setTightEncodingEnabled(boolean value) {
        this.tightEncodingEnabled = value;
    }

    public long getMaxInactivityDuration() {
        return this.maxInactivityDuration;
    }

    public void setMaxInactivityDuration(long value) {
        this.maxInactivityDuration = value;
    }

    public long getMaxInactivityDurationInitialDelay() {
        return this.maxInactivityDurationInitialDelay;
    }

    public void setMaxInactivityDurationInitialDelay(long value) {
        this.maxInactivityDurationInitialDelay = value;
    }

    public int getCacheSize() {
        return this.cacheSize;
    }

    public void setCacheSize(int value) {
        this.cacheSize = value;
    }

    public TransportFormat() {
        this.preferredTransFormat = new TransFormatInfo();
        // / 构造方法实例化传送格式的数据，并赋初值
        try {
            this.preferredTransFormat.setCacheEnabled(false);
            this.preferredTransFormat.setStackTraceEnabled(false);
            this.preferredTransFormat.setTcpNoDelayEnabled(true);
            this.preferredTransFormat.setSizePrefixDisabled(false);
            this.preferredTransFormat.setTightEncodingEnabled(false);
            this.preferredTransFormat.setMaxInactivityDuration(30000L);
            this.preferredTransFormat.setMaxInactivityDurationInitialDelay(10000L);
            this.preferredTransFormat.setCacheSize(0);
        } catch (Exception ex) {
        }
    }

    /*
     * 传送格式的重新协商
     * 
     * @param command
     */
    public void renegotiateTransFormat

    (TransFormatInfo command) throws Exception {

        /*
         * 开关项取对方与本端首选格式的与运算，数值项以对方发送的为准
         */
        this.cacheEnabled = command.isCacheEnabled() && this.preferredTransFormat.isCacheEnabled();
        // Each switch is on only if both sides want it: a peer cacheEnabled of true with a local
        // preference of false gives false, while tcpNoDelay true on both sides gives true. For
        // sizePrefixDisabled, this means the prefix is kept unless both sides ask to drop it.
        this.stackTraceEnabled = command.isStackTraceEnabled() && this.preferredTransFormat.isStackTraceEnabled();
        this.tcpNoDelayEnabled = command.isTcpNoDelayEnabled() && this.preferredTransFormat.isTcpNoDelayEnabled();
        this.sizePrefixDisabled = command.isSizePrefixDisabled() && this.preferredTransFormat.isSizePrefixDisabled();
        this.tightEncodingEnabled = command.isTightEncodingEnabled()
                && this.preferredTransFormat.isTightEncodingEnabled();
        // Numeric values are taken from the peer as sent, ignoring local preferences: a peer
        // sending 60000 sets maxInactivityDuration to 60000 even though 30000 is preferred here.
        this.maxInactivityDuration = command.getMaxInactivityDuration();
        this.maxInactivityDurationInitialDelay = command.getMaxInactivityDurationInitialDelay();
        this.cacheSize = command.getCacheSize();
    }
}
