package watchdog.driver.sos.proto.message;

import java.nio.ByteBuffer;

/** Сообщение о том, что телефон не зарегистрирован в системе */
public class NotRegMessage extends Message {

    public NotRegMessage() {
        super(Code.NOT_REG);
    }

    /**
     * No payload. The size is the 1-byte base, and parse and build touch nothing.
     */
    @Override
    public int size() {
        return super.size();
    }

    @Override
    public void parse(ByteBuffer buf) {

    }

    @Override
    public void build(ByteBuffer buf) {

    }
}
