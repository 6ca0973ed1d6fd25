/*
 * Asks about registration for one IMEI, carried as an 8-byte long. size() adds those 8 bytes to
 * the base, and parse and build read or write the long at the buffer's current position.
 */
package watchdog.driver.sos.proto.message;

import java.nio.ByteBuffer;

public class GetRegMessage extends Message {
    /**
     * Payload bytes, matching the single getLong/putLong.
     */
    private static final int SIZE = 8;
    private long imei;

    public GetRegMessage() {
        super(Code.GET_REG);
    }

    public long getImei() {
        return imei;
    }

    public void setImei(long imei) {
        this.imei = imei;
    }

    @Override
    public int size() {
        return super.size() + SIZE;
    }


    @Override
    public void parse(ByteBuffer buf) {
        imei = buf.getLong();
    }

    @Override
    public void build(ByteBuffer buf) {
        buf.putLong(imei);
    }
}
