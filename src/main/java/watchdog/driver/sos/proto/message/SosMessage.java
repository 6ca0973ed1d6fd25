/*
 * Carries a phone identifier, coordinates and accuracy as fixed-width big-endian fields that parse
 * and build read and write in one shared order.
 */
package watchdog.driver.sos.proto.message;

import java.nio.ByteBuffer;

/** Сообщение SOS с координатами телефона */
public class SosMessage extends Message {
    /**
     * imei 8 + latitude 8 + longitude 8 + accuracy 4 = 28 bytes, so size() is 29.
     */
    private static final int SIZE = 8 + 8 + 8 + 4;

    private long imei;
    private double latitude;
    private double longitude;
    /** Точность в метрах */
    private int accuracy;

    public SosMessage() {
        this(Code.SOS);
    }

    /**
     * Lets subclasses such as SosRectMessage reuse these fields and this layout under their own
     * code.
     */
    protected SosMessage(Code code) {
        super(code);
    }

    public long getImei() {
        return imei;
    }

    public void setImei(long imei) {
        this.imei = imei;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(int accuracy) {
        this.accuracy = accuracy;
    }

    @Override
    public int size() {
        return super.size() + SIZE;
    }

    @Override
    public void parse(ByteBuffer buf) {
        // The order here and in build must stay identical, since nothing on the wire marks where
        // one field ends.
        imei = buf.getLong();
        latitude = buf.getDouble();
        longitude = buf.getDouble();
        accuracy = buf.getInt();
    }

    @Override
    public void build(ByteBuffer buf) {
        buf.putLong(imei);
        buf.putDouble(latitude);
        buf.putDouble(longitude);
        buf.putInt(accuracy);
    }
}
