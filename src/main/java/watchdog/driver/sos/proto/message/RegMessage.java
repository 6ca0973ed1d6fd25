/*
 * Registration record: IMEI, contract number, contract date as epoch milliseconds and a phone
 * number in a fixed 10-byte UTF-8 field, 30 payload bytes plus the base byte. build pads or cuts
 * the phone number to 10 bytes with spaces and parse trims them off, so both sides must use this
 * exact field order.
 */
package watchdog.driver.sos.proto.message;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Date;

public class RegMessage extends Message {
    private static final int PHONE_SIZE = 10;
    /**
     * Widths in parse/build order: imei long, contract number int, date millis long, phone field.
     */
    private static final int SIZE = 8+4+8 + PHONE_SIZE;

    private long imei;
    private int contractNum;
    private Date contractDate;
    private String phoneNumber;

    public RegMessage() {
        super(Code.REG);
    }

    public long getImei() {
        return imei;
    }

    public void setImei(long imei) {
        this.imei = imei;
    }

    public int getContractNum() {
        return contractNum;
    }

    public void setContractNum(int contractNum) {
        this.contractNum = contractNum;
    }

    public Date getContractDate() {
        return contractDate;
    }

    public void setContractDate(Date contractDate) {
        this.contractDate = contractDate;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @Override
    public int size() {
        return super.size() + SIZE;
    }

    @Override
    public void parse(ByteBuffer buf) {
        imei = buf.getLong();
        contractNum = buf.getInt();
        long timeStamp = buf.getLong();
        contractDate = new Date(timeStamp);
        byte[] bytes = new byte[PHONE_SIZE];
        buf.get(bytes);
        // trim() drops the space padding added by build, and also any leading or trailing spaces
        // the sender put in the number itself.
        phoneNumber = new String(bytes, Charset.forName("UTF-8")).trim();
    }

    @Override
    public void build(ByteBuffer buf) {
        buf.putLong(imei);
        buf.putInt(contractNum);
        // contractDate and phoneNumber must be set before build, since both are dereferenced here.
        buf.putLong(contractDate.getTime());
        final byte[] bytes = phoneNumber.getBytes(Charset.forName("UTF-8"));
        byte[] phoneArray = new byte[PHONE_SIZE];
        Arrays.fill(phoneArray, (byte) ' ');
        // Longer numbers keep only their first 10 bytes, e.g. a 12-digit number loses its last two
        // digits; a 7-digit number leaves 3 spaces of padding.
        System.arraycopy(bytes, 0, phoneArray, 0, Integer.min(PHONE_SIZE, bytes.length));
        buf.put(phoneArray);
    }
}
