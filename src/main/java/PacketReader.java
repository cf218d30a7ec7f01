public final class PacketReader extends Thread {

	private final NetConnection owner;

	private PacketReader(NetConnection c) {
		owner = c;
	}

	public void run() {
		try {
			byte[] header = null;

			NetConnection.setReadOffset(this.owner, 0);
			while(AppCanvas.connection == owner) {
				if(NetConnection.getInput(this.owner) == null)
					break;

				if(NetConnection.getPacket(this.owner) == null) {
					header = new byte[6];
					if(NetConnection.getInput(this.owner).read(header) != header.length) {
						NetConnection.setError(this.owner, null);
						break;
					}

					// an all-zero header carries no payload
					if(header[0] == 0 && header[1] == 0 && header[2] == 0 && header[3] == 0 &&
							header[4] == 0 && header[5] == 0) {
						NetConnection.setReadOffset(this.owner, 0);
						continue;
					}

					// bytes 4 and 5: payload length, little endian, masked with 0xA5A5
					int len = (header[4] & 0xFF) + ((header[5] & 0xFF) << 8);
					NetConnection.setPacket(this.owner, new byte[len ^ 0xA5A5]);
					NetConnection.setReadOffset(this.owner, 0);
				}

				if(NetConnection.getReadOffset(this.owner) < NetConnection.getPacket(this.owner).length) {
					int remainPacket;
					while((remainPacket = NetConnection.getInput(owner).read(NetConnection.getPacket(owner), NetConnection.getReadOffset(owner), NetConnection.getPacket(owner).length - NetConnection.getReadOffset(owner))) != -1) {
						NetConnection.addReadOffset(owner, remainPacket);
						if(NetConnection.getReadOffset(owner) >= NetConnection.getPacket(owner).length)
							break;
						sleep(10);
					}
				}

				if(NetConnection.getReadOffset(owner) >= NetConnection.getPacket(owner).length) {
					AppCanvas.unshuffleBytes(NetConnection.getPacket(owner), header[4]);
					NetConnection.handlePacket(owner, NetConnection.getPacket(owner));

					byte[] b = new byte[4];
					System.arraycopy(header, 0, b, 0, b.length);
					AppCanvas.messageQueue.addElement(b);

					NetConnection.idleCounter = 0;
				}
				NetConnection.setPacket(owner, null);
				sleep(10);
			}

			if(NetConnection.getInput(owner) != null) {
				NetConnection.getInput(owner).close();
				NetConnection.setInput(owner, null);
			}

			if(NetConnection.getStreamConnection(owner) != null) {
				NetConnection.getStreamConnection(owner).close();
				NetConnection.setStreamConnection(owner, null);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			NetConnection.setError(owner, e);
		}
	}

}
