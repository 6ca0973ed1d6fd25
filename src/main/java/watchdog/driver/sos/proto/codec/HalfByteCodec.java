/*
 * Frames messages on the wire: encode splits every byte into two nibble bytes and appends 0xFF,
 * and decode waits for a byte with a high bit set, then rebuilds the bytes before it.
 */
package watchdog.driver.sos.proto.codec;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageCodec;

import java.util.List;

/**
 * Кадрирование: каждый байт идёт двумя полубайтами, старший первым, а байт, которым не может быть
 * полубайт, закрывает кадр.
 */
public class HalfByteCodec extends ByteToMessageCodec<ByteBuf> {

    private static final int END = 0xFF;

    @Override
    protected void encode(ChannelHandlerContext ctx, ByteBuf msg, ByteBuf out) {
        while (msg.isReadable()) {
            int b = msg.readUnsignedByte();
            out.writeByte(b >> 4);
            out.writeByte(b & 0x0F);
        }
        out.writeByte(END);
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        // Returns the index of the first byte with a nonzero high nibble, or -1 while no end byte
        // has arrived, in which case the bytes stay buffered for the next call.
        int end = in.forEachByte(in.readerIndex(), in.readableBytes(), value -> (value & 0xF0) == 0);
        if (end < 0) {
            return;
        }
        ByteBuf frame = ctx.alloc().buffer((end - in.readerIndex()) / 2);
        while (in.readerIndex() + 1 < end) {
            // Each nibble pair joins back into one byte: 0x0A followed by 0x03 gives 0xA3.
            frame.writeByte(in.readByte() << 4 | in.readByte());
        }
        // Steps past the end byte itself, so the next frame starts clean.
        in.readerIndex(end + 1);
        out.add(frame);
    }
}
