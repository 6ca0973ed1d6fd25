/*
 * Turns each decoded frame into a Message: the first byte picks a Code by ordinal, create builds
 * an empty message of that kind, and the message's parse reads the remaining bytes.
 */
package watchdog.driver.sos.proto.codec;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;

import watchdog.driver.sos.proto.message.AuthMessage;
import watchdog.driver.sos.proto.message.Code;
import watchdog.driver.sos.proto.message.GetRegMessage;
import watchdog.driver.sos.proto.message.Message;
import watchdog.driver.sos.proto.message.NotRegMessage;
import watchdog.driver.sos.proto.message.PatrolMessage;
import watchdog.driver.sos.proto.message.PhotoAckMessage;
import watchdog.driver.sos.proto.message.PhotoMessage;
import watchdog.driver.sos.proto.message.RegMessage;
import watchdog.driver.sos.proto.message.SosMessage;
import watchdog.driver.sos.proto.message.SosRectMessage;
import watchdog.driver.sos.proto.message.WaitRegMessage;

/** Кадр: байт кода, затем данные, которые читает parse() сообщения этого кода */
public class MessageDecoder extends MessageToMessageDecoder<ByteBuf> {

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf frame, List<Object> out) {
        // Codes are looked up by ordinal, the number MessageEncoder writes, so both sides depend
        // on the declaration order of Code; a byte beyond the last ordinal throws
        // ArrayIndexOutOfBoundsException.
        Message msg = create(Code.values()[frame.readUnsignedByte()]);
        // nioBuffer exposes only the readable bytes, which begin after the code byte just read, so
        // parse sees the payload from position 0.
        msg.parse(frame.nioBuffer());
        out.add(msg);
    }

    private static Message create(Code code) {
        switch (code) {
            case AUTH:
                return new AuthMessage();
            case NOT_REG:
                return new NotRegMessage();
            case GET_REG:
                return new GetRegMessage();
            case WAIT_REG:
                return new WaitRegMessage();
            case REG:
                return new RegMessage();
            case SOS:
                return new SosMessage();
            case SOS_RECT:
                return new SosRectMessage();
            case PATROL:
                return new PatrolMessage();
            case PHOTO:
                return new PhotoMessage();
            // Any code not matched above falls through to PhotoAckMessage.
            default: // PHOTO_ACK
                return new PhotoAckMessage();
        }
    }
}
