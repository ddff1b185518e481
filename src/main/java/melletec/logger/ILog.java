package melletec.logger;

/**
 * 日志接口
 */
public interface ILog {
    /**
     * 记录调试日志
     */
    void debug(String message, Throwable t);
}
