/*
 * Patrol message with an empty payload: size() stays at the inherited 1 byte and build and parse
 * do nothing.
 */
package watchdog.driver.sos.proto.message;

import java.nio.ByteBuffer;

public class PatrolMessage extends Message {

    public PatrolMessage() {
        super(Code.PATROL);
    }

    @Override
    public void build(ByteBuffer buf) {

    }

    @Override
    public void parse(ByteBuffer buf) {

    }

}
