/*
 * Serialises a Message into one byte block: its Code ordinal first, then whatever build writes.
 */
package watchdog.driver.sos.proto.codec;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.nio.ByteBuffer;

import watchdog.driver.sos.proto.message.Message;

/** Сообщение: байт кода, затем данные, записанные build() */
public class MessageEncoder extends MessageToByteEncoder<Message> {

    @Override
    protected void encode(ChannelHandlerContext ctx, Message msg, ByteBuf out) {
        // size() must count the code byte plus every byte build writes; a smaller value makes
        // ByteBuffer throw BufferOverflowException.
        ByteBuffer buf = ByteBuffer.allocate(msg.size());
        buf.put((byte) msg.getCode().ordinal());
        msg.build(buf);
        // flip sets the limit to the bytes written, so writeBytes copies only those.
        buf.flip();
        out.writeBytes(buf);
    }
}
