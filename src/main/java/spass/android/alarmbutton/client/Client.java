/*
 * Wraps one Netty TCP connection: start blocks until the connection is made and stores the
 * channel, send writes and flushes a message on it, and stop closes the channel and shuts down its
 * event loop. A failed start is logged and reported as false rather than thrown.
 */
package spass.android.alarmbutton.client;

import android.util.Log;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.InetSocketAddress;

public class Client {

    private EventLoopGroup group;
    private Bootstrap bootstrap;
    private Channel clientChannel;


    public boolean start(InetSocketAddress address, ChannelHandler handler) {
        // One event-loop thread is enough for a single channel.
        group = new NioEventLoopGroup(1);
        try {
            bootstrap = new Bootstrap();
            bootstrap.group(group).channel(NioSocketChannel.class);
            bootstrap.option(ChannelOption.SO_KEEPALIVE, true).option(ChannelOption.TCP_NODELAY, true);
            bootstrap.handler(new ClientInitializer(handler));

            // Start the client.
            ChannelFuture f = bootstrap.connect(address).sync();
            clientChannel = f.channel();
        } catch (Exception e) {
            Log.e("alarm-button", e.getMessage(), e);
            return false;
        }
        return true;
    }

    public synchronized void stop() {
        try {
            if (clientChannel != null && clientChannel.isOpen()) {
                clientChannel.close().sync();
                // Fields are nulled so a repeated stop does nothing and send returns false.
                clientChannel = null;
            }
            if (group != null) {
                group.shutdownGracefully().sync();
                group = null;
            }
        } catch (InterruptedException e) {
        }
    }

    public synchronized boolean send(Object msg) {
        if (clientChannel == null || !clientChannel.isOpen()) {
            return false;
        }
        // A true result means the message was written and flushed, not that the server received
        // it.
        clientChannel.write(msg);
        clientChannel.flush();
        return true;
    }

    public boolean isConnected() {
        // Requires an active, connected channel, which is stricter than the open check in send.
        return clientChannel != null && clientChannel.isActive();
    }
}
