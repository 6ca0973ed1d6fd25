/*
 * Carries one chunk of a photo: a fixed header (IMEI, part number, data length, last-part flag)
 * followed by len data bytes. size() depends on len, so len must match photoData before sizing or
 * building; parse takes len from the buffer and then reads exactly that many bytes.
 */
package watchdog.driver.sos.proto.message;

import java.nio.ByteBuffer;

/** Передача фотографии */
public class PhotoMessage extends Message {
    /**
     * 8 + 4 + 4 + 1 header bytes; a 1000-byte chunk gives size() = 1 + 17 + 1000 = 1018.
     */
    private static final int SIZE = 17;

    /** ИД телефона */
    private long imei;
    /** Номер части фотографии */
    private int part;
    /** Количество байт в посылке */
    private int len = 0;
    /** Признак того, что это последняя часть файла */
    private boolean complete;
    /** Данные фотографии */
    private byte[] photoData;


    public PhotoMessage() {
        super(Code.PHOTO);
    }

    public long getImei() {
        return imei;
    }

    public void setImei(long imei) {
        this.imei = imei;
    }

    public int getPart() {
        return part;
    }

    public void setPart(int part) {
        this.part = part;
    }

    public int getLen() {
        return len;
    }

    public void setLen(int len) {
        this.len = len;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public byte[] getPhotoData() {
        return photoData;
    }

    public void setPhotoData(byte[] photoData) {
        this.photoData = photoData;
    }

    @Override
    public int size() {
        return super.size() + SIZE + len;
    }

    @Override
    public void parse(ByteBuffer buf) {
        imei = buf.getLong();
        part = buf.getInt();
        len = buf.getInt();
        // Only a positive byte counts as complete; zero or a byte that reads negative as signed
        // gives false.
        complete = buf.get() > 0;
        // Checks the announced length against the bytes left, so a truncated buffer fails here
        // with a readable message instead of at the bulk get.
        if (buf.remaining()<len) {
            throw new IllegalStateException("Слишком короткое сообщение");
        }
        this.photoData  = new byte[len];
        buf.get(photoData);
    }

    @Override
    public void build(ByteBuffer buf) {
        buf.putLong(imei);
        buf.putInt(part);
        buf.putInt(len);
        buf.put(complete ? (byte) 1 : (byte) 0);
        // Writes the whole array regardless of len, so the two must agree for the written bytes to
        // match size().
        buf.put(photoData);
    }
}
