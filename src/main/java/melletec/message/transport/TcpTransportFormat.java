/*
 * Encodes and decodes commands as length-prefixed frames. marshal picks a marshaller by the
 * command's type byte and writes the type and the marshaller's loose encoding into a reusable
 * in-memory buffer. It then emits the buffer's length as a 4-byte int followed by its bytes.
 * unmarshal reads a frame back, choosing the marshaller from the type byte and filling a fresh
 * object. The staging buffer is an instance field shared by every marshal call on this object.
 */
package melletec.message.transport;

import java.io.DataInput;
import java.io.DataOutput;

import melletec.message.command.CommandTypes;
import melletec.message.command.ICommand;
import melletec.message.marshaller.BaseDataStreamMarshaller;
import melletec.message.marshaller.ConnectionInfoMarshaller;
import melletec.message.marshaller.KeepAliveMarshaller;
import melletec.message.marshaller.MessageMarshaller;
import melletec.message.marshaller.ResponseMarshaller;
import melletec.message.marshaller.ShutdownInfoMarshaller;
import melletec.message.marshaller.TransFormatInfoMarshaller;
import melletec.message.util.ByteSequence;
import melletec.message.util.DataByteArrayInputStream;
import melletec.message.util.DataByteArrayOutputStream;

/**
 * TCP/IP通信中的消息编码解码类
 *
 */
public class TcpTransportFormat extends TransportFormat implements ITransportFormat {
    private DataByteArrayOutputStream bytesOut;
    private DataByteArrayInputStream bytesIn;
    static final byte NULL_TYPE = 0;

    /**
     * 构造函数
     */
    public TcpTransportFormat() {
        this.bytesOut = new DataByteArrayOutputStream();
        this.bytesIn = new DataByteArrayInputStream();
    }

    /*
     * 编码方法
     */
    @Override
    public void marshal(Object object, DataOutput dataOut) throws Exception {
        //object对象转换为ICommand接口对象
        ICommand command = (ICommand) object;

        //根据对象的类型获得相应的Marshaller类
        byte type = command.getCommandType();
        BaseDataStreamMarshaller marshaller = getDataStreamMarshaller(type);

        //将对象转换成Byte数组
        bytesOut.restart();
        // restart above clears the previous frame from the shared buffer. The type byte written
        // next counts toward the frame length: a 10-byte body gives a length of 11 and 15 bytes
        // written to dataOut.
        DataOutput looseOut = bytesOut;
        looseOut.writeByte(type);
        marshaller.looseMarshal(this, command, looseOut);
        ByteSequence sequence = bytesOut.toByteSequence();

        //写入封装
        dataOut.writeInt(sequence.getLength());
        dataOut.write(sequence.getData(), sequence.getOffset(), sequence.getLength());
    }

    /*
     * 解码方法
     */
    @Override
    public Object unmarshal(DataInput dis) throws Exception {
        // The length prefix is read and dropped, so the next frame lines up only if the marshaller
        // consumes exactly the bytes it wrote.
        dis.readInt();
        byte type = dis.readByte();
        BaseDataStreamMarshaller marshaller = getDataStreamMarshaller(type);
        Object command = marshaller.createObject();
        marshaller.looseUnmarshal(this, command, dis);
        return command;
    }

    /**
     * 根据commandType获取实际类的编码解码类
     * 
     * @param commandType
     * @return
     */
    protected BaseDataStreamMarshaller getDataStreamMarshaller(byte commandType) {
        // A new marshaller is created on each call; any type not matched by these five checks
        // falls through to MessageMarshaller.
        if (commandType == CommandTypes.TRANSFORMAT_INFO) {
            return new TransFormatInfoMarshaller();
        } else if (commandType == CommandTypes.CONNECTION_INFO) {
            return new ConnectionInfoMarshaller();
        } else if (commandType == CommandTypes.KEEP_ALIVE_INFO) {
            return new KeepAliveMarshaller();
        } else if (commandType == CommandTypes.RESPONSE) {
            return new ResponseMarshaller();
        } else if (commandType == CommandTypes.SHUTDOWN_INFO) {
            return new ShutdownInfoMarshaller();
        } else {
            return new MessageMarshaller();
        }
    }
}
