/*
 * Acknowledges receipt of one photo part by its number. The part travels as a 4-byte int, so
 * size() is 1 + 4 = 5 bytes, and parse and build read or write only that int.
 */
package watchdog.driver.sos.proto.message;

import java.nio.ByteBuffer;

/** Подтверждение получения части фотографии */
public class PhotoAckMessage extends Message{
    /**
     * Bytes taken by the part number.
     */
    private static final int SIZE = 4;

    /** Номер части фотографии */
    private int part;

    public PhotoAckMessage() {
        super(Code.PHOTO_ACK);
    }


    public int getPart() {
        return part;
    }

    public void setPart(int part) {
        this.part = part;
    }

    @Override
    public int size() {
        return super.size() + SIZE;
    }

    @Override
    public void parse(ByteBuffer buf) {
        part = buf.getInt();
    }

    @Override
    public void build(ByteBuffer buf) {
        buf.putInt(part);
    }
}
