package watchdog.driver.sos.proto.message;

/** Уточнённые координаты после SOS, с теми же полями */
public class SosRectMessage extends SosMessage {

    public SosRectMessage() {
        super(Code.SOS_RECT);
    }
}
