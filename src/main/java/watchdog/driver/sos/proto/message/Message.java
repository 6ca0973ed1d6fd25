/*
 * Base of every message type: holds the code fixed by each subclass constructor and defines the
 * contract where size() is the full length while parse and build handle only the payload.
 */
package watchdog.driver.sos.proto.message;

import java.nio.ByteBuffer;

public abstract class Message {
    private static final int SIZE = 1;
    private final Code code;

    protected Message(Code code) {
        this.code = code;
    }

    public Code getCode() {
        return code;
    }


    /**
     * Base length of 1 byte that subclasses add their payload to, e.g. GetRegMessage gives 1 + 8 =
     * 9.
     */
    public int size() {
        return SIZE;
    }

    public abstract void parse(ByteBuffer buf);

    public abstract void build(ByteBuffer buf);

}
