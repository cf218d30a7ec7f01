/**
 * Reader thread that pulls framed packets from the owner ServerPoller's input stream for as long
 * as AppCanvas.connection still points to that owner. Each frame is a 6-byte header followed by a
 * payload, which is kept in the owner's buffer and position so the read loop can fill it in
 * chunks. A full payload is decoded with header byte 4 and handed to parseMessagesFor; its first
 * four header bytes are then queued on AppCanvas.messageQueue and idleCounter is reset. When the
 * loop ends, the stream and connection are closed and cleared; a short header or an exception goes
 * to handleFailure.
 */
public final class PacketReader extends Thread {

	private final ServerPoller owner;

	PacketReader(ServerPoller c) {
		owner = c;
	}

	public void run() {
		try {
			byte[] header = null;

			ServerPoller.setBufferPos(this.owner, 0);
			while(AppCanvas.connection == owner) {
				if(ServerPoller.getInputStream(this.owner) == null)
					break;

				if(ServerPoller.getBuffer(this.owner) == null) {
					header = new byte[6];
					if(ServerPoller.getInputStream(this.owner).read(header) != header.length) {
						ServerPoller.handleFailure(this.owner, null);
						break;
					}

					// an all-zero header carries no payload
					if(header[0] == 0 && header[1] == 0 && header[2] == 0 && header[3] == 0 &&
							header[4] == 0 && header[5] == 0) {
						ServerPoller.setBufferPos(this.owner, 0);
						continue;
					}

					// bytes 4 and 5: payload length, little endian, masked with 0xA5A5
					int len = (header[4] & 0xFF) + ((header[5] & 0xFF) << 8);
					ServerPoller.setBuffer(this.owner, new byte[len ^ 0xA5A5]);
					ServerPoller.setBufferPos(this.owner, 0);
				}

				if(ServerPoller.getBufferPos(this.owner) < ServerPoller.getBuffer(this.owner).length) {
					int remainPacket;
					while((remainPacket = ServerPoller.getInputStream(owner).read(ServerPoller.getBuffer(owner), ServerPoller.getBufferPos(owner), ServerPoller.getBuffer(owner).length - ServerPoller.getBufferPos(owner))) != -1) {
						ServerPoller.addBufferPos(owner, remainPacket);
						if(ServerPoller.getBufferPos(owner) >= ServerPoller.getBuffer(owner).length)
							break;
						sleep(10);
					}
				}

				if(ServerPoller.getBufferPos(owner) >= ServerPoller.getBuffer(owner).length) {
					AppCanvas.unxorBytes(ServerPoller.getBuffer(owner), header[4]);
					ServerPoller.parseMessagesFor(owner, ServerPoller.getBuffer(owner));

					byte[] b = new byte[4];
					System.arraycopy(header, 0, b, 0, b.length);
					AppCanvas.messageQueue.addElement(b);

					ServerPoller.idleCounter = 0;
				}
				// The buffer is cleared after every pass, complete or not, so the next pass starts
				// by reading a new header.
				ServerPoller.setBuffer(owner, null);
				sleep(10);
			}

			if(ServerPoller.getInputStream(owner) != null) {
				ServerPoller.getInputStream(owner).close();
				ServerPoller.setInputStream(owner, null);
			}

			if(ServerPoller.getConnection(owner) != null) {
				ServerPoller.getConnection(owner).close();
				ServerPoller.setConnection(owner, null);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			ServerPoller.handleFailure(owner, e);
		}
	}

}
