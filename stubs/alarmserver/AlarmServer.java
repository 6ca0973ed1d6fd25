/*
 * Stand-in for the security service's alarm server, which can't be had here. It speaks the app's
 * own protocol (the same HalfByteCodec, MessageEncoder and MessageDecoder as ClientInitializer),
 * keeps the phones it knows by imei, and takes the operator's commands on standard input:
 * "approve IMEI" and "patrol IMEI".
 */
package alarmserver;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import watchdog.driver.sos.proto.codec.HalfByteCodec;
import watchdog.driver.sos.proto.codec.MessageDecoder;
import watchdog.driver.sos.proto.codec.MessageEncoder;
import watchdog.driver.sos.proto.message.AuthMessage;
import watchdog.driver.sos.proto.message.GetRegMessage;
import watchdog.driver.sos.proto.message.Message;
import watchdog.driver.sos.proto.message.NotRegMessage;
import watchdog.driver.sos.proto.message.PatrolMessage;
import watchdog.driver.sos.proto.message.PhotoAckMessage;
import watchdog.driver.sos.proto.message.PhotoMessage;
import watchdog.driver.sos.proto.message.RegMessage;
import watchdog.driver.sos.proto.message.SosMessage;
import watchdog.driver.sos.proto.message.WaitRegMessage;

@ChannelHandler.Sharable
public class AlarmServer extends SimpleChannelInboundHandler<Message> {

    public enum State { WAITING, REGISTERED }

    /** Known phones by imei; an unknown phone is in neither state */
    public final Map<Long, State> phones = new ConcurrentHashMap<>();
    /** Registration data as the phones sent it */
    public final Map<Long, RegMessage> registrations = new ConcurrentHashMap<>();
    /** Every message received, in order */
    public final List<Message> received = new CopyOnWriteArrayList<>();

    private final Map<Long, Channel> channels = new ConcurrentHashMap<>();
    private final File photoDir;
    private EventLoopGroup group;

    public AlarmServer(File photoDir) {
        this.photoDir = photoDir;
    }

    public static void main(String[] args) throws Exception {
        AlarmServer server = new AlarmServer(new File(args.length > 0 ? args[0] : "photos"));
        server.start(3030);
        System.out.println("Alarm server on port 3030; commands: approve IMEI, patrol IMEI");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            if (words.length == 2 && words[0].equals("approve")) {
                server.approve(Long.parseLong(words[1]));
            } else if (words.length == 2 && words[0].equals("patrol")) {
                server.patrol(Long.parseLong(words[1]));
            } else if (!line.isBlank()) {
                System.out.println("Unknown command: " + line);
            }
        }
        server.stop();
    }

    public void start(int port) throws InterruptedException {
        photoDir.mkdirs();
        group = new NioEventLoopGroup(1);
        new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel ch) {
                        ch.pipeline().addLast(new HalfByteCodec(), new MessageEncoder(), new MessageDecoder(),
                                AlarmServer.this);
                    }
                })
                .bind(port).sync();
    }

    public void stop() {
        group.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
    }

    /** The operator approves the phone: it is registered, and told so when connected */
    public void approve(long imei) {
        phones.put(imei, State.REGISTERED);
        System.out.println("Approved " + imei);
        send(imei, new AuthMessage());
    }

    /** A crew is on its way to the phone; false when the phone is not connected */
    public boolean patrol(long imei) {
        boolean sent = send(imei, new PatrolMessage());
        System.out.println("Patrol sent to " + imei + (sent ? "" : ": not connected"));
        return sent;
    }

    private boolean send(long imei, Message msg) {
        Channel channel = channels.get(imei);
        if (channel == null || !channel.isActive()) {
            return false;
        }
        channel.writeAndFlush(msg);
        return true;
    }

    private Message stateReply(long imei) {
        State state = phones.get(imei);
        if (state == null) {
            return new NotRegMessage();
        }
        return state == State.REGISTERED ? new AuthMessage() : new WaitRegMessage();
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Message msg) throws IOException {
        received.add(msg);
        switch (msg.getCode()) {
            case GET_REG: {
                long imei = ((GetRegMessage) msg).getImei();
                channels.put(imei, ctx.channel());
                ctx.writeAndFlush(stateReply(imei));
                break;
            }
            case REG: {
                RegMessage reg = (RegMessage) msg;
                channels.put(reg.getImei(), ctx.channel());
                registrations.put(reg.getImei(), reg);
                phones.putIfAbsent(reg.getImei(), State.WAITING);
                System.out.println("Registration of " + reg.getImei() + ": phone " + reg.getPhoneNumber()
                        + ", contract " + reg.getContractNum() + " of " + reg.getContractDate());
                ctx.writeAndFlush(stateReply(reg.getImei()));
                break;
            }
            case SOS:
            case SOS_RECT: {
                SosMessage sos = (SosMessage) msg;
                channels.put(sos.getImei(), ctx.channel());
                System.out.println(msg.getCode() + " from " + sos.getImei() + ": " + sos.getLatitude() + ", "
                        + sos.getLongitude() + " ±" + sos.getAccuracy() + " m");
                if (phones.get(sos.getImei()) != State.REGISTERED) {
                    ctx.writeAndFlush(new NotRegMessage());
                }
                break;
            }
            case PHOTO: {
                PhotoMessage photo = (PhotoMessage) msg;
                File file = photoFile(photo.getImei());
                // the first part starts a new photo
                try (OutputStream out = new FileOutputStream(file, photo.getPart() > 1)) {
                    out.write(photo.getPhotoData());
                }
                PhotoAckMessage ack = new PhotoAckMessage();
                ack.setPart(photo.getPart());
                ctx.writeAndFlush(ack);
                if (photo.isComplete()) {
                    System.out.println("Photo from " + photo.getImei() + ": " + file + ", " + file.length() + " bytes");
                }
                break;
            }
            default:
                System.out.println("Unexpected " + msg.getCode());
        }
    }

    public File photoFile(long imei) {
        return new File(photoDir, imei + ".jpg");
    }
}
