/*
 * Authentication message with no payload: size() is just the inherited base length, and build and
 * parse leave the buffer untouched.
 */
package watchdog.driver.sos.proto.message;

import java.nio.ByteBuffer;

public class AuthMessage extends Message {

    public AuthMessage() {
        super(Code.AUTH);
    }

    @Override
    public int size() {
        return super.size();
    }

    @Override
    public void build(ByteBuffer buf) {

    }

    @Override
    public void parse(ByteBuffer buf) {

    }
}
