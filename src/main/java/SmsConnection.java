import javax.microedition.io.Connection;

/**
 * The connection used for an "sms" address; no shipped setting names one.
 */
public final class SmsConnection implements Connection {
    public void close() {
    }
}
