/*
 * Holds the one-byte type codes that the shown command classes return from getCommandType and the
 * shown marshallers report from getObjectType, which pairs each command class with its marshaller.
 * The codes fall into ranges: control commands below 20, message kinds 20 to 26, responses 30 to
 * 34, and value kinds 70 to 79. Each constant is a byte, so any new code must lie between -128 and
 * 127 or it will not compile.
 */
package melletec.message.command;

/**
 * 定义一些命令的类型
 */
public interface CommandTypes {

    public final static byte PROTOCOL_VERSION = 9;
    public final static byte PROTOCOL_STORE_VERSION = 6;
    
    /**
     * Control command codes; each code must stay distinct from every other so that a marshaller's
     * getObjectType identifies one command class.
     */
    public final static byte NULL = 0;
    public final static byte TRANSFORMAT_INFO = 1;
    public final static byte CONNECTION_INFO = 2;
    public final static byte KEEP_ALIVE_INFO = 10;   
    public final static byte SHUTDOWN_INFO = 11;
    public final static byte REMOVE_INFO = 12;
       
    /**
     * Message kinds; of these, only MESSAGE is returned by a shown class.
     */
    public final static byte MESSAGE = 20;
    public final static byte BYTES_MESSAGE = 21;    
    public final static byte MAP_MESSAGE = 22;
    public final static byte OBJECT_MESSAGE = 23;
    public final static byte STREAM_MESSAGE = 24;
    public final static byte TEXT_MESSAGE = 25;
    public final static byte BLOB_MESSAGE = 26;    
    
    /**
     * Response kinds; Response returns RESPONSE and ExceptionResponse returns EXCEPTION_RESPONSE.
     */
    public final static byte RESPONSE = 30;
    public final static byte EXCEPTION_RESPONSE = 31;
    public final static byte DATA_RESPONSE = 32;
    public final static byte DATA_ARRAY_RESPONSE = 33;
    public final static byte INTEGER_RESPONSE = 34;
    
    /**
     * Value-kind codes; no shown class returns one.
     */
    public final static byte BYTE_TYPE = 70;
    public final static byte CHAR_TYPE = 71;
    public final static byte SHORT_TYPE = 72;
    public final static byte INTEGER_TYPE = 73;
    public final static byte LONG_TYPE = 74;
    public final static byte DOUBLE_TYPE = 75;
    public final static byte FLOAT_TYPE = 76;
    public final static byte STRING_TYPE = 77;
    public final static byte BOOLEAN_TYPE = 78;
    public final static byte BYTE_ARRAY_TYPE = 79;
    
}
