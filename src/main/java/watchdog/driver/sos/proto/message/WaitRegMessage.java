/*
 * Message that the phone is waiting for registration, with no payload; build and parse leave the
 * buffer as is and size() is the inherited 1 byte.
 */
package watchdog.driver.sos.proto.message;

import java.nio.ByteBuffer;

/** Телефон ожидает регистрации администратором */
public class WaitRegMessage extends Message {

    public WaitRegMessage() {
        super(Code.WAIT_REG);
    }

    @Override
    public void build(ByteBuffer buf) {

    }

    @Override
    public void parse(ByteBuffer buf) {

    }

}
