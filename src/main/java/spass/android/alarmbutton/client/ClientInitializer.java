/*
 * Builds each new channel's pipeline: inbound bytes pass HalfByteCodec, then MessageDecoder, then
 * the given handler; outbound messages pass MessageEncoder, then HalfByteCodec.
 */
package spass.android.alarmbutton.client;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;

import watchdog.driver.sos.proto.codec.HalfByteCodec;
import watchdog.driver.sos.proto.codec.MessageDecoder;
import watchdog.driver.sos.proto.codec.MessageEncoder;

public class ClientInitializer extends ChannelInitializer {

    private final ChannelHandler messageHandler;

    public ClientInitializer(ChannelHandler messageHandler) {
        this.messageHandler = messageHandler;
    }

    @Override
    protected void initChannel(Channel ch) throws Exception {
        ChannelPipeline p = ch.pipeline();
        p.addLast(new HalfByteCodec());
        p.addLast(new MessageEncoder());
        p.addLast(new MessageDecoder());
        // The same handler instance joins every channel, so it must be sharable, as NetworkService
        // is marked.
        p.addLast(messageHandler);
    }
}
