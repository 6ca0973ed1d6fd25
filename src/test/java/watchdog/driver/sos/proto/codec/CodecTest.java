/*
 * Checks the codec pipeline that ClientInitializer installs by pushing messages through an
 * EmbeddedChannel in both directions, with no network. encode writes a message outbound and takes
 * the bytes the pipeline produces. roundTrip feeds those bytes back inbound and returns the
 * decoded message once its code matches the sent one. The first test sends each message kind with
 * edge values and compares the fields. The second test checks that frames split across writes, or
 * joined in one buffer, still decode to whole messages.
 */
package watchdog.driver.sos.proto.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.Date;

import org.junit.Test;

import spass.android.alarmbutton.client.ClientInitializer;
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

public class CodecTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets a fresh channel. Within
     * one test, bytes left from an earlier write stay in the decoder and join the next write,
     * which the split-frame check depends on.
     */
    private final EmbeddedChannel channel = new EmbeddedChannel(new ClientInitializer(new ChannelInboundHandlerAdapter()));

    private ByteBuf encode(Message msg) {
        channel.writeOutbound(msg);
        return channel.readOutbound();
    }

    /**
     * The cast to T is not checked here, so a message of the wrong class fails at the caller's
     * assignment, and a null result fails on getCode.
     */
    @SuppressWarnings("unchecked")
    private <T extends Message> T roundTrip(T msg) {
        channel.writeInbound(encode(msg));
        T result = channel.readInbound();
        assertEquals(msg.getCode(), result.getCode());
        return result;
    }

    private static <T extends SosMessage> T sos(T msg) {
        // Negative imei and longitude check that the sign survives encoding.
        msg.setImei(-5L);
        msg.setLatitude(55.7558);
        msg.setLongitude(-37.6173);
        msg.setAccuracy(12);
        return msg;
    }

    @Test
    public void everyKindCrossesThePipelineBothWays() {
        for (Message msg : new Message[]{new AuthMessage(), new NotRegMessage(), new WaitRegMessage(), new PatrolMessage()}) {
            roundTrip(msg);
        }

        GetRegMessage getReg = new GetRegMessage();
        // Long.MIN_VALUE sets only the sign bit, so a codec that drops or misreads the top bit
        // fails here.
        getReg.setImei(Long.MIN_VALUE);
        assertEquals(Long.MIN_VALUE, roundTrip(getReg).getImei());

        RegMessage reg = new RegMessage();
        reg.setImei(42);
        reg.setContractNum(7);
        reg.setContractDate(new Date(1700000000000L));
        reg.setPhoneNumber("9161234567");
        RegMessage regOut = roundTrip(reg);
        assertEquals(42, regOut.getImei());
        assertEquals(7, regOut.getContractNum());
        assertEquals(new Date(1700000000000L), regOut.getContractDate());
        assertEquals("9161234567", regOut.getPhoneNumber());

        for (SosMessage msg : new SosMessage[]{sos(new SosMessage()), sos(new SosRectMessage())}) {
            SosMessage out = roundTrip(msg);
            // Both kinds share SosMessage fields, so the class check is what shows that SOS_RECT
            // decodes to its own type.
            assertEquals(msg.getClass(), out.getClass());
            assertEquals(-5L, out.getImei());
            assertEquals(55.7558, out.getLatitude(), 0);
            assertEquals(-37.6173, out.getLongitude(), 0);
            assertEquals(12, out.getAccuracy());
        }

        PhotoMessage photo = new PhotoMessage();
        photo.setImei(3);
        photo.setPart(2);
        photo.setComplete(true);
        // The bytes cover zero, all ones, and both sides of 16, which tests each half of a byte.
        photo.setPhotoData(new byte[]{0, -1, 15, 16, (byte) 0xF0});
        photo.setLen(5);
        PhotoMessage photoOut = roundTrip(photo);
        assertEquals(3, photoOut.getImei());
        assertEquals(2, photoOut.getPart());
        assertTrue(photoOut.isComplete());
        assertArrayEquals(photo.getPhotoData(), photoOut.getPhotoData());

        PhotoAckMessage ack = new PhotoAckMessage();
        ack.setPart(9);
        assertEquals(9, roundTrip(ack).getPart());
    }

    @Test
    public void framesComeOutWholeWhenSplitOrJoined() {
        GetRegMessage msg = new GetRegMessage();
        msg.setImei(0x0123456789ABCDEFL);
        ByteBuf frame = encode(msg);
        // A message of size n takes 2n+1 bytes on the wire.
        assertEquals(2 * msg.size() + 1, frame.readableBytes());

        // retainedSlice shares the bytes and raises the reference count, so frame stays usable
        // after the decoder releases the slice. Seven bytes are too few for a whole frame, so
        // nothing is decoded yet.
        channel.writeInbound(frame.retainedSlice(0, 7));
        assertNull(channel.readInbound());
        channel.writeInbound(frame.retainedSlice(7, frame.readableBytes() - 7));
        assertEquals(msg.getImei(), ((GetRegMessage) channel.readInbound()).getImei());

        // Slicing left frame's reader index at 0, so it still holds the whole GET_REG frame.
        // Joined with a PATROL frame, the two decode in order.
        channel.writeInbound(Unpooled.wrappedBuffer(frame, encode(new PatrolMessage())));
        assertEquals(Code.GET_REG, ((Message) channel.readInbound()).getCode());
        assertEquals(Code.PATROL, ((Message) channel.readInbound()).getCode());
    }
}
