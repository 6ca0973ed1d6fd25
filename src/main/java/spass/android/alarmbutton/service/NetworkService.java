/*
 * Runs the device's single link to the alarm server and also serves as the Netty handler for that
 * link. Public calls build protocol messages tagged with an id derived from ANDROID_ID and queue
 * them on one worker thread; RequestWorker connects on demand, sends, and retries unsent messages
 * after a pause. ConnectTimer counts a time-to-live down while connected and drops the link when
 * it runs out, and most successful sends refill it. Incoming messages become local broadcasts
 * named after their code, such as AUTH, WAIT_REG and NOT_REG, which screens like RegisterActivity
 * listen for.
 */
package spass.android.alarmbutton.service;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import spass.android.alarmbutton.client.Client;

import watchdog.driver.sos.proto.message.Code;
import watchdog.driver.sos.proto.message.GetRegMessage;
import watchdog.driver.sos.proto.message.Message;
import watchdog.driver.sos.proto.message.PhotoAckMessage;
import watchdog.driver.sos.proto.message.PhotoMessage;
import watchdog.driver.sos.proto.message.RegMessage;
import watchdog.driver.sos.proto.message.SosMessage;
import watchdog.driver.sos.proto.message.SosRectMessage;

@ChannelHandler.Sharable
public class NetworkService extends ChannelInboundHandlerAdapter {

    private static final String SERVER_HOST = "alarm-server.example";
    private static final int SERVER_PORT = 3030;
    /**
     * Countdown step of ConnectTimer: with a ten-minute budget, a full TTL lasts 600000 / 100 =
     * 6000 ticks.
     */
    private static final long TICK = 100;
    private static final long RESEND_DELAY = TimeUnit.SECONDS.toMillis(10);
    public static final long ACTIVE_NETWORK_TIME = TimeUnit.MINUTES.toMillis(10);

    /**
     * Remaining link lifetime in milliseconds, counted down by ConnectTimer and refilled by
     * resetTTL.
     */
    private final AtomicLong TTL = new AtomicLong(TTL_MILLIS);
    private static final NetworkService INSTANCE = new NetworkService();
    private static final long TTL_MILLIS = ACTIVE_NETWORK_TIME;

    private Thread ttlTimer;
    private AtomicBoolean connected = new AtomicBoolean(false);
    private Client client = null;
    /**
     * Set by connect and read by handleMessage to send broadcasts; until the first connect,
     * incoming messages are dropped.
     */
    private Context context = null;

    /**
     * A single thread runs requests one at a time, so a worker sleeping before a retry holds up
     * everything queued behind it.
     */
    private ExecutorService requestExecutor = Executors.newSingleThreadExecutor();

    public static NetworkService getInstance() {
        return INSTANCE;
    }

    private void resetTTL() {
        TTL.set(TTL_MILLIS);
    }

    public void sendRequest(Context context, Message message) {
        RequestWorker rw = new RequestWorker(context, message);
        requestExecutor.submit(rw);
    }

    private void connect(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isAvailable();
        if (!isConnected) {
            requestConnection(cm, context);
        }
        this.context = context;

        // Any previous client is stopped first, which also clears connected and refills TTL, so
        // the new link starts with a full budget.
        disconnect();

        client = new Client();

        try {
            // connected follows the result of start; a failed connect leaves it false, and the
            // timer started below then exits on its first check.
            connected.set(client.start(new InetSocketAddress(SERVER_HOST, SERVER_PORT), this));

        } catch (Exception e) {
            Log.e("alarm-button", e.getMessage(), e);
        }
        // Interrupting the old timer makes its sleep throw and ends its loop, so an old countdown
        // does not run on beside the new one.
        if (ttlTimer != null) {
            ttlTimer.interrupt();
        }
        ttlTimer = new Thread(new ConnectTimer(), "CONNECT-TTL");
        ttlTimer.start();
    }

    private void requestConnection(ConnectivityManager cm, Context context) {
    }

    private int inetAddressToInt(InetAddress inetAddress) {
        byte[] addr = inetAddress.getAddress();

        return ((addr[3] & 0xFF) << 24) |
                ((addr[2] & 0xFF) << 16) |
                ((addr[1] & 0xFF) << 8) |
                (addr[0] & 0xFF);
    }

    private void disconnect() {
        if (client != null) {
            client.stop();
        }
        connected.set(false);
        resetTTL();
    }

    public void sos(Context context, Location location) {
        SosMessage msg = new SosMessage();
        msg.setImei(getImei(context));
        // Without a location fix the alarm still goes out, with zero coordinates and zero
        // accuracy.
        if (location == null) {
            msg.setLatitude(0);
            msg.setLongitude(0);
            msg.setAccuracy(0);
        } else {
            msg.setLatitude(location.getLatitude());
            msg.setLongitude(location.getLongitude());
            // The float accuracy in metres is truncated, so 12.7 becomes 12.
            msg.setAccuracy((int) location.getAccuracy());
        }
        sendRequest(context, msg);
    }

    public void sosRect(Context context, Location location) {
        SosRectMessage msg = new SosRectMessage();
        msg.setImei(getImei(context));
        // Unlike sos, this call needs a non-null location.
        msg.setLatitude(location.getLatitude());
        msg.setLongitude(location.getLongitude());
        msg.setAccuracy((int) location.getAccuracy());
        sendRequest(context, msg);
    }

    public void photo(Context context, PhotoMessage msg) {
        msg.setImei(getImei(context));
        sendRequest(context, msg);
    }

    /**
     * Turns a hex string into a long by padding it to 16 digits, keeping the last 16 and parsing
     * each 8-digit half separately, because Long.parseLong rejects 16 hex digits whose top bit is
     * set. For "ffffffffffffffff" the halves give 0xffffffff00000000 and 0xffffffff, which combine
     * to -1; for "a1b2" the result is 41394. Longer input keeps only its last 16 digits, and any
     * non-hex character returns 0.
     */
    private long convertHexToLong(String hex) {
        hex = "0000000000000000" + hex;
        int length = hex.length();
        String h = hex.substring(length - 16, length);

        long highBytes;
        long lowBytes;
        try {
            highBytes = Long.parseLong(h.substring(0, 8), 16) << 32;
            lowBytes = Long.parseLong(h.substring(8, 16), 16);
        } catch (Exception e) {
            return 0;
        }

        return (highBytes | lowBytes);
    }

    private long getImei(Context context) {
        // A null ANDROID_ID turns into the text null after padding, fails to parse and yields 0.
        String android_id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return convertHexToLong(android_id);
    }

    public void getRegister(Context context) {
        GetRegMessage grm = new GetRegMessage();
        grm.setImei(getImei(context));
        sendRequest(context, grm);
    }

    public void register(Context context, int contractNum, Date contractDate, String phoneNumber) {
        long imei = getImei(context);
        RegMessage msg = new RegMessage();
        msg.setContractDate(contractDate);
        msg.setContractNum(contractNum);
        msg.setPhoneNumber(phoneNumber);
        msg.setImei(imei);
        sendRequest(context, msg);
    }

    private void handleMessage(ChannelHandlerContext ctx, Message msg) {

        Log.d("alarm-button", "Получено сообщение " + msg.getCode().name());

        if (context == null) {
            return;
        }

        Intent i = null;

        // Any other code leaves i null and sends no broadcast.
        switch (msg.getCode()) {
            case AUTH:
                i = new Intent("AUTH");
                break;
            case WAIT_REG:
                i = new Intent("WAIT_REG");
                break;
            case NOT_REG:
                i = new Intent("NOT_REG");
                break;
            case PATROL:
                i = new Intent("PATROL");
                break;
            case PHOTO_ACK:
                i = new Intent("PHOTO_ACK");
                PhotoAckMessage pam = (PhotoAckMessage) msg;
                // The acknowledged part is passed on as the extra named part.
                i.putExtra("part", pam.getPart());
                break;

        }

        if (i == null) {
            return;
        }

        i.setPackage("spass.android.alarmbutton");

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);

        if (lbm == null) {
            return;
        }

        lbm.sendBroadcast(i);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Passes the message to the next handler first; this handler is last in the pipeline, so
        // the message then reaches the pipeline tail.
        super.channelRead(ctx, msg);
        if (!(msg instanceof Message)) {
            return;
        }
        handleMessage(ctx, (Message) msg);
    }

    private class RequestWorker implements Runnable {
        private final Context context;
        private final Message message;

        private RequestWorker(Context context, Message message) {
            this.context = context;
            this.message = message;
        }

        @Override
        public void run() {
            // connect always leaves a new Client in place, so client is non-null at the send below
            // even when the connection failed.
            if (!connected.get() || client == null || !client.isConnected()) {
                connect(context);
            }
            // send fails when no channel is open, for example after a failed connect.
            if (!client.send(message) && message.getCode() != Code.PHOTO) {
                // No link: the message goes to the back of the queue after a pause. Photo parts
                // are left to SOSService, which sends a part again when no ack comes.
                try {
                    TimeUnit.MILLISECONDS.sleep(RESEND_DELAY);
                } catch (InterruptedException e) {
                    return;
                }
                // Resubmitting the same worker puts the message behind requests queued during the
                // pause, so order is not kept across retries; an interrupt during the pause drops
                // the message.
                requestExecutor.submit(this);
                return;
            }
            // SOS_RECT sends do not extend the link's life; every other successful send refills
            // TTL to ten minutes.
            if (message.getCode() != Code.SOS_RECT) {
                resetTTL();
            }
        }
    }

    private class ConnectTimer implements Runnable {

        @Override
        public void run() {

            // The loop ends when connected goes false, on an interrupt from a newer connect, or
            // when the budget runs out.
            while (connected.get()) {
                long time = TTL.get() - TICK;
                // With TTL at 100 the step yields 0, which is stored; the next tick yields -100
                // and disconnects, so a full budget lasts one tick past 6000.
                if (time < 0) {
                    // disconnect clears connected and refills TTL itself, and break ends this
                    // thread right away.
                    disconnect();
                    break;
                }
                TTL.set(time);

                try {
                    TimeUnit.MILLISECONDS.sleep(TICK);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }
}
