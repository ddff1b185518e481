/*
 * Response command that carries a correlationId, which ResponseMarshaller writes after the base
 * command fields. It reports code RESPONSE and returns true from isResponse.
 */
package melletec.message.command;

/**
 * 响应的命令
 */
public class Response extends BaseCommand {

    public static final byte DATA_STRUCTURE_TYPE = CommandTypes.RESPONSE;

    /**
     * Holds 0 until it is set, and is sent as a four-byte int.
     */
    int correlationId;

    @Override
    public byte getCommandType() {
        return DATA_STRUCTURE_TYPE;
    }

    /**
     * 获得消息响应的索引id
     * @return 返回消息响应的索引id
     */
    public int getCorrelationId() {
        return correlationId;
    }

    /**
     * 设置消息响应的索引id
     * @param responseId 消息响应的索引id
     */
    public void setCorrelationId(int responseId) {
        this.correlationId = responseId;
    }

    @Override
    public boolean isResponse() {
        return true;
    }

}
