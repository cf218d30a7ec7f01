import java.io.OutputStream;

/**
 * PacketReader's writer twin for the socket modes: sends the poll packets while the link is
 * the current connection, and gives it up when the server stays silent.
 */
public final class OutputPump extends Thread {

    // poll packets sent without an answer before the link counts as lost
    private static final int IDLE_LIMIT = 40;

    private final ServerPoller owner;

    OutputPump(ServerPoller owner) {
        this.owner = owner;
    }

    public void run() {
        ServerPoller.idleCounter = 0;
        try {
            while (AppCanvas.connection == owner) {
                if (AppCanvas.frameCount - ServerPoller.getLastSyncTime() >= 13
                        || AppCanvas.statusLines.size() > 0) {
                    OutputStream out = ServerPoller.getOutputStream(owner);
                    if (out == null) {
                        break;
                    }
                    byte[] packet = ServerPoller.buildPollPacketFor(owner);
                    if (packet != null) {
                        out.write(packet);
                        out.flush();
                    }
                    if (++ServerPoller.idleCounter > IDLE_LIMIT) {
                        ServerPoller.handleFailure(owner, null);
                        return;
                    }
                }
                sleep(50);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ServerPoller.handleFailure(owner, e);
        }
    }
}
