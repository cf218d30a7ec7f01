/*
 * Keeps the client connected to a game server, either by HTTP POST polling or by a persistent
 * socket, as chosen by AppCanvas.networkMode. run picks a starting host from the clock. HTTP mode
 * loops in pollServers, sending XOR-chained batches of AppCanvas.statusLines and decoding replies
 * into AppCanvas.pendingMessages and the image, map and sprite caches. Socket mode connects, sends
 * a login packet and hands the poller to OutputPump and PacketReader threads. Both modes share the
 * stream fields, the static lastSyncTime and AppCanvas.connection, which marks the current poller;
 * an HTTP poller that is no longer current stops. handleConnectionLost then chooses between
 * restarting a socket poller, timed login retries and a quit prompt.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Image;

public final class ServerPoller extends Thread {
    /**
     * Set only in socket mode; HTTP mode keeps its HttpConnection in a local variable and leaves
     * this null.
     */
    private StreamConnection connection;
    /**
     * Shared by both modes: in HTTP mode it holds the current response stream and is nulled after
     * each exchange, while in socket mode it stays open and other classes reach it through the
     * static accessors.
     */
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Still-masked response payload of expectedLength bytes; it survives across loop iterations
     * while a resume request fills it, and is nulled once parsed.
     */
    private byte[] buffer;
    /**
     * Next write index into buffer; readChunk advances it and a resume request sends it as the pos
     * parameter.
     */
    private int bufferPos = 0;
    private int startIndex; // 起始服务器的序号
    private int hostIndex; // 当前要连接的服务器的序号
    /**
     * Counted in AppCanvas.frameCount ticks and static, so retryLogin and every poller share it;
     * setting it to -100 makes the 13-tick send check pass at once.
     */
    private static int lastSyncTime; // 上一次发包的时间

    // 连接状态码: 0, 正常; 1, 收到以"<?"开头的文本页; 11, 服务器错误标记; 13, 其他异常; 100, 已被新连接替换;
    // 204, 服务器无内容; IO错误时加1, 权限错误时加12; 达到10及以上时放弃
    private int status;
    /**
     * Last encoded request body; while status is nonzero it is posted again unchanged, so a failed
     * exchange repeats the same header and lines instead of taking more from statusLines.
     */
    private byte[] requestBody;
    private String resumeQuery; // 断点续传参数，数据收齐后清空
    /**
     * Unmasked payload length from the response header, not counting the two length bytes.
     */
    private int expectedLength;

    public static int idleCounter; // 自上次收包以来的发包周期数
    public static int failCount; // socket 连接失败次数
    private static int loginAttempts; // 登录尝试次数

    /**
     * Modes 0 and 1 poll over HTTP, 2 and above use a socket; the first host is the clock modulo
     * the host count, e.g. 3 hosts and a clock value of 1000 give index 1.
     */
    public final void run() {
        if (AppCanvas.networkMode < 2) {
            this.hostIndex = (int) (System.currentTimeMillis() % AppCanvas.httpHosts.length);
            this.startIndex = this.hostIndex;
            pollServers();
        } else {
            this.hostIndex = (int) (System.currentTimeMillis() % AppCanvas.socketHosts.length);
            this.startIndex = this.hostIndex;
            // Tries each socket host once around the ring from startIndex; with 3 hosts starting
            // at 1 the order is 1, 2, 0, and returning to 1 means all failed.
            while (!this.connectSocket()) {
                this.hostIndex++;
                if (this.hostIndex > AppCanvas.socketHosts.length - 1) {
                    this.hostIndex = 0;
                }
                if (this.hostIndex == this.startIndex) {
                    // A failCount of 5 makes handleConnectionLost skip its socket restart and go
                    // straight to the login retry or the quit prompt.
                    failCount = 5;
                    this.handleConnectionLost();
                    return;
                }
            }
            // Both threads receive this poller and reach its streams through the static accessors
            // at the end of the class.
            new OutputPump(this).start();
            new PacketReader(this).start();
        }
    }

    /**
     * The outer loop makes one pass per host. The inner loop runs while this poller is current and
     * does one exchange every 150 ms; any exception ends the pass, changes status, closes
     * everything and moves to the next host, until status reaches 10.
     */
    private void pollServers() {
        while (true) {
            // Direct URL to the current host; baseUrl targets the gateway instead, and the
            // X-Online-Host header then names hostname.
            String url = String.valueOf(new StringBuffer().append("http://").append(AppCanvas.httpHosts[this.hostIndex]).append("/").append(AppCanvas.startUrl));
            String hostname = AppCanvas.httpHosts[this.hostIndex];
            String baseUrl = "http://" + AppCanvas.gatewayHost() + "/" + AppCanvas.startUrl; // 经网关访问
            HttpConnection httpConn = null;
            int response;
            // Declared outside the inner loop, so a resume fetch, which gets no header of its own,
            // still unmasks the buffer with the key from the first response.
            byte xorKey = 0;
            try {
                while (AppCanvas.connection == this) {
                    // A pending resumeQuery means the previous response ended early, so this
                    // branch fetches the rest instead of sending a new packet.
                    if (this.resumeQuery != null) {
                        String server;
                        // Even networkMode values go through the gateway; odd values connect to
                        // the host directly.
                        if (AppCanvas.networkMode % 2 == 0) {
                            server = String.valueOf(new StringBuffer().append(baseUrl).append("/").append(AppCanvas.sessionId).append(".jsp").append(this.resumeQuery));
                            SmsConnection smsConnection = new SmsConnection();
                            Connection opened;
                            //连接
                            if (server.startsWith("sms")) {
                                opened = smsConnection;
                            } else {
                                opened = Connector.open(server, Connector.READ_WRITE, true);
                            }
                            httpConn = (HttpConnection) opened;
                            httpConn.setRequestProperty("X-Online-Host", hostname);
                        } else {
                            server = String.valueOf(new StringBuffer().append(url).append("/").append(AppCanvas.sessionId).append(".jsp").append(this.resumeQuery));
                            SmsConnection smsConnection = new SmsConnection();
                            Connection opened;
                            if (server.startsWith("sms")) {
                                opened = smsConnection;
                            } else {
                                opened = Connector.open(server, Connector.READ_WRITE, true);
                            }
                            httpConn = (HttpConnection) opened;
                        }

                        setPostHeaders(httpConn);
                        response = httpConn.getResponseCode();
                        // A code of 300 or more is not thrown here; the pass just closes the
                        // connection and, since resumeQuery is still set, asks again on the next
                        // iteration.
                        if (response < 300) {
                            // 服务器无内容(204)，结束轮询
                            if (response == HttpConnection.HTTP_NO_CONTENT) {
                                this.status = 204;
                                break;
                            }

                            this.inputStream = httpConn.openDataInputStream();
                            // Appends into the existing buffer from bufferPos; if this read
                            // completes it, resumeQuery becomes null and the buffer is parsed
                            // below.
                            this.readChunk(this.inputStream); // 尝试接收包的剩余部分
                        }
                    } else if (AppCanvas.frameCount - lastSyncTime >= 13 || AppCanvas.statusLines.size() > 0) {
                        // 距上次发包已达13个周期或有待发送消息，发送数据包到服务器
                        lastSyncTime = AppCanvas.frameCount;
                        String server1;
                        if (AppCanvas.networkMode % 2 == 0) {
                            // The sn parameter carries tickSeed, which parseMessages increments
                            // after each reply, so consecutive requests differ.
                            server1 = String.valueOf(new StringBuffer().append(baseUrl).append("/").append(AppCanvas.sessionId).append(".jsp").append("?sn=").append(AppCanvas.tickSeed));
                            SmsConnection smsConnection = new SmsConnection();
                            Connection opened;
                            if (server1.startsWith("sms")) {
                                opened = smsConnection;
                            } else {
                                opened = Connector.open(server1, Connector.READ_WRITE, true);
                            }
                            httpConn = (HttpConnection) opened;

                            // 经网关的请求需指定目标主机
                            httpConn.setRequestProperty("X-Online-Host", hostname);
                        } else {
                            server1 = String.valueOf(new StringBuffer().append(url).append("/").append(AppCanvas.sessionId).append(".jsp").append("?sn=").append(AppCanvas.tickSeed));
                            SmsConnection smsConnection = new SmsConnection();
                            Connection opened;
                            if (server1.startsWith("sms")) {
                                opened = smsConnection;
                            } else {
                                opened = Connector.open(server1, Connector.READ_WRITE, true);
                            }
                            httpConn = (HttpConnection) opened;
                            System.out.println(String.valueOf(new StringBuffer().append("server = ").append(url).append("/").append(AppCanvas.sessionId).append(".jsp").append("?sn=").append(AppCanvas.tickSeed)));
                        }
                        
                        setPostHeaders(httpConn);
                        // A fresh body is built only after a clean exchange (status 0) or when
                        // none exists; after an IO error or a text page the same requestBody is
                        // posted again.
                        if (this.status == 0 || this.requestBody == null) {
                            this.requestBody = buildRequest();
                        }
                        httpConn.setRequestProperty("Content-Length", String.valueOf(this.requestBody.length));

                        this.outputStream = httpConn.openDataOutputStream();
                        this.outputStream.write(this.requestBody);
                        this.outputStream.close();
                        this.outputStream = null;

                        response = httpConn.getResponseCode();

                        // 服务器无内容(204)，结束轮询
                        if (response == HttpConnection.HTTP_NO_CONTENT) {
                            this.status = 204;
                            break;
                        }

                        if (response >= 300) { // 数据包被服务器以错误方式回复，按IO错误处理: 关闭连接，重发同一数据包
                            throw new IOException("HTTP " + response);
                        }

                        this.inputStream = httpConn.openDataInputStream();

                        // The first byte is both the payload key and the low byte of the masked
                        // length; e.g. bytes 0x10 0x02 with msgCount 3 give 0x210 ^ 3 = 0x213, a
                        // 531-byte payload.
                        xorKey = (byte) this.inputStream.read(); // XOR Key: 响应包第一个字节
                        int packetLen = (xorKey & 0xff) + ((this.inputStream.read() & 0xff) << 8); // 响应包长度（不算2字节的包长度）

                        packetLen ^= AppCanvas.msgCount; // XOR Method: msgCount
                        // With msgCount 0 the XOR leaves the length as read, so a body starting
                        // with '<' (60) and '?' (63) reads as 60 + 63 * 256 = 16188.
                        if (AppCanvas.msgCount == 0 && xorKey == '<' && packetLen == 16188) { // 收到以"<?"开头的文本页而非数据包
                            lastSyncTime = -100; // 立即再发一个包
                            // Status 1 is nonzero, so the immediate resend reuses requestBody
                            // rather than building a new one.
                            this.status = 1;
                            continue;
                        }

                        if (packetLen == 65535) { // 服务器错误标记
                            this.status = 11;
                            break;
                        }

                        // 按包长分配缓冲区并读取，不完整时记录续传位置
                        this.expectedLength = packetLen;
                        // A zero length gives an empty buffer; readChunk then clears resumeQuery
                        // at once, and parseMessages finds no records but still advances tickSeed.
                        this.buffer = new byte[this.expectedLength];
                        this.bufferPos = 0;
                        this.readChunk(this.inputStream);
                    }

                    // Parsed only once complete; a partial buffer waits for a resume fetch on a
                    // later iteration.
                    if (this.buffer != null && this.resumeQuery == null) {
                        AppCanvas.unxorBytes(this.buffer, xorKey);
                        this.parseMessages(this.buffer);
                        this.buffer = null;
                        this.bufferPos = 0;
                    }

                    if (this.outputStream != null) {
                        this.outputStream.close();
                        this.outputStream = null;
                    }

                    if (this.inputStream != null) {
                        this.inputStream.close();
                        this.inputStream = null;
                    }

                    if (httpConn != null) {
                        httpConn.close();
                        httpConn = null;
                        this.status = 0; // 与服务器完成一次交换，重发状态清除
                    }

                    // retryLogin uses the same 150 ms figure when turning its wait in seconds into
                    // frameCount ticks.
                    Thread.sleep(150L);
                }

                // After a break for 204 or 11 this poller is still current, so control falls
                // through to the host advance and the status check below, which gives up because
                // both codes are at least 10.
                if (AppCanvas.connection != this) {
                    this.status = 100;
                    this.handleConnectionLost();
                    return;
                }
            } catch (IOException ioex) {
                ioex.printStackTrace();
                // Status counts failures until a completed exchange resets it: each IO error adds
                // 1, so ten in a row end polling, and a single security error (+12) ends it at
                // once.
                this.status++;
            } catch (SecurityException secex) {
                secex.printStackTrace();
                this.status += 12;
            } catch (Exception otherex) {
                otherex.printStackTrace();
                // 13 is above the limit, so any other exception ends polling at the check below.
                this.status = 13;
            } finally {
                // Each close has its own try so that one failing close does not stop the others.
                try {
                    if (this.inputStream != null) {
                        this.inputStream.close();
                        this.inputStream = null;
                    }
                } catch (Exception xex) {
                }

                try {
                    if (this.outputStream != null) {
                        this.outputStream.close();
                        this.outputStream = null;
                    }
                } catch (Exception xex) {
                }

                try {
                    if (httpConn != null) {
                        httpConn.close();
                    }
                } catch (Exception xex) {
                }
            }

            // Each pass, failed or finished, moves to the next host and wraps to 0.
            ++this.hostIndex;
            if (this.hostIndex == AppCanvas.httpHosts.length) {
                this.hostIndex = 0;
            }

            if (this.status >= 10) {
                this.handleConnectionLost();
                return;
            }
        }
    }

    /**
     * Builds the HTTP request body from queued status lines, removing each line it takes, up to
     * 512 bytes in all.
     */
    private static byte[] buildRequest() throws IOException {
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        // 预留两字节: 加密后的包长，同时作为异或起始值

        int messageLimit = AppCanvas.statusLines.size();
        bs.write(0);
        bs.write(0);

        byte[] message;
        while (messageLimit > 0 && AppCanvas.statusLines.size() > 0) {
            message = ((String) AppCanvas.statusLines.elementAt(0)).getBytes("UTF-8");
            // A line that would push the packet past 512 bytes ends the batch and stays at the
            // head of the queue.
            if (bs.size() + message.length > 512) {
                break;
            }
            bs.write(message);
            bs.write('\n');

            System.out.println(String.valueOf(new StringBuffer().append("send: ").append((String) AppCanvas.statusLines.elementAt(0))));

            AppCanvas.statusLines.removeElementAt(0);

            --messageLimit;
        }

        message = bs.toByteArray();
        bs.close();

        // The two header bytes hold (msgCount + tickSeed) XOR the payload length, little-endian;
        // e.g. msgCount 2, tickSeed 5 and a 9-byte payload give 7 ^ 9 = 14, so the bytes 14 and 0.
        int xorKey = (int) (AppCanvas.msgCount + AppCanvas.tickSeed) ^ (message.length - 2);
        message[0] = (byte) (xorKey & 0xff);
        message[1] = (byte) (xorKey >> 8 & 0xff);

        byte key = message[0]; // XOR Key: message[0]

        // Chained XOR: each payload byte is XORed with the previous output byte, starting from
        // header byte 0, so decoding must go in order; e.g. key 0x0E and 'a' (0x61) give 0x6F,
        // which then masks the next byte.
        for (int i = 2; i < message.length; ++i) {
            message[i] = (byte) (message[i] ^ key);
            key = message[i];
        }

        lastSyncTime = AppCanvas.frameCount; // 发包时间重置
        return message;
    }

    /**
     * Reads into buffer from bufferPos toward expectedLength, at most 128 bytes per read. An end
     * of stream before that stores "?pos=" plus bufferPos as resumeQuery, e.g. "?pos=200" when 200
     * of 300 bytes arrived; filling the buffer clears it. Returns the new position.
     */
    private int readChunk(InputStream is) throws IOException {
        int read;
        while (this.bufferPos < this.expectedLength) {
            read = this.expectedLength - this.bufferPos > 128 ? 128 : this.expectedLength - this.bufferPos;
            if ((read = is.read(this.buffer, this.bufferPos, read)) < 0) {
                this.resumeQuery = String.valueOf(new StringBuffer().append("?pos=").append(this.bufferPos));
                break;
            }
            this.bufferPos += read;
        }
        if (this.bufferPos >= this.buffer.length) {
            this.resumeQuery = null;
        }
        return this.bufferPos;
    }

    /**
     * Every request, resume fetches included, is a POST with Connection: close, so each exchange
     * opens a new connection.
     */
    private static void setPostHeaders(HttpConnection conn) throws IOException {
        conn.setRequestMethod(HttpConnection.POST);
        conn.setRequestProperty("Connection", "close");
        conn.setRequestProperty("Pragma", "no-cache");
        conn.setRequestProperty("Content-Type", "application/octet-stream");
        conn.setRequestProperty("accept", "*/*");
    }

    // 建立Socket连接(必要时经10.0.0.172代理CONNECT)并发送登录包
    private boolean connectSocket() {
        // Any exception returns false so run moves on to the next host; true only after the start
        // line and the login packet are written and flushed.
        try {
            // Mode 3 opens a socket to the gateway and asks it to CONNECT to the chosen host; the
            // other socket modes connect to the host directly.
            if (AppCanvas.networkMode == 3) { // CONNECT连接
                String proxyAddress = "socket://" + AppCanvas.gatewayHost();
                SmsConnection smsConnection = new SmsConnection();
                Connection opened;
                if (proxyAddress.startsWith("sms")) {
                    opened = smsConnection;
                } else {
                    opened = Connector.open(proxyAddress);
                }
                this.connection = (StreamConnection) opened;
                this.outputStream = this.connection.openOutputStream();
                this.inputStream = this.connection.openInputStream();

                String request = String.valueOf(new StringBuffer().append("CONNECT ").append(AppCanvas.socketHosts[this.hostIndex]).append(" HTTP/1.1\r\n\r\n"));
                this.outputStream.write(request.getBytes());
                this.outputStream.flush();

                // 清空响应
                int bytesAvailable;
                int waits = 0;
                while ((bytesAvailable = this.inputStream.available()) <= 0) {
                    if (++waits > 200) { // 代理10秒内未应答
                        throw new IOException("CONNECT");
                    }
                    Thread.sleep(50L);
                }
                // Reads, once, only what was available at that moment and discards it as the proxy
                // reply; bytes that arrive later stay in the stream.
                this.inputStream.read(new byte[bytesAvailable]);
            } else {
                System.out.println(String.valueOf(new StringBuffer().append("proxy ").append(AppCanvas.socketHosts[this.hostIndex])));
                String address = String.valueOf(new StringBuffer().append("socket://").append(AppCanvas.socketHosts[this.hostIndex]));
                SmsConnection smsConnection = new SmsConnection();
                Connection opened;
                if (address.startsWith("sms")) {
                    opened = smsConnection;
                } else {
                    opened = Connector.open(address);
                }
                this.connection = (StreamConnection) opened;
                this.outputStream = this.connection.openOutputStream();
                this.inputStream = this.connection.openInputStream();
            }

            System.out.println(String.valueOf(new StringBuffer().append("city ").append(AppCanvas.startUrl)));
            // Both paths then send the start URL as a CONNECT line, followed by the login packet.
            String connect2City = String.valueOf(new StringBuffer().append("CONNECT ").append(AppCanvas.startUrl).append("\n"));
            this.outputStream.write(connect2City.getBytes());
            this.outputStream.flush();
            // idleTicks restarts here; buildPollPacket later steps it to pick its length rotation.
            AppCanvas.idleTicks = 0;
            this.outputStream.write(buildLoginPacket());
            this.outputStream.flush();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Builds the socket login packet. It first cuts messageQueue down to its last entry, adding a
     * four-byte placeholder when the queue is empty, because buildPollPacket later uses that entry
     * as its key prefix.
     */
    private static byte[] buildLoginPacket() throws IOException {
        if (AppCanvas.messageQueue.size() == 0) {
            byte [] placeholder = {0,0,0,0};
            AppCanvas.messageQueue.addElement(placeholder);
        }
        while (AppCanvas.messageQueue.size() > 1) {
            AppCanvas.messageQueue.removeElementAt(0);
        }

        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(128);
        packet.write(94);
        // The two marker bytes depend on whether sessionId has at least two characters, the same
        // test that decides below whether the session id and the queued entry are appended.
        if (AppCanvas.sessionId.length() < 2) {
            packet.write(120);
            packet.write(120);
        } else {
            packet.write(114);
            packet.write(114);
        }
        packet.write(128);
        packet.write("kawa".getBytes());
        packet.write('\n');

        if (AppCanvas.sessionId.length() > 1) {
            packet.write(AppCanvas.sessionId.getBytes());
            packet.write('\n');
            packet.write((byte[]) AppCanvas.messageQueue.firstElement());
        }

        byte[] bytes = packet.toByteArray();
        packet.close();
        return bytes;
    }

    /**
     * Full recovery runs only while this poller is still AppCanvas.connection; a replaced poller
     * just closes its streams.
     */
    private void handleConnectionLost() {
        AppCanvas.hud.refreshing = false;
        closeStreams();
        if (AppCanvas.connection == this) {
            // In socket modes up to five replacement pollers are started in turn; each is stored
            // as AppCanvas.connection before start, so its own failure finds it current.
            if (failCount < 5 && AppCanvas.networkMode > 1) {
                ++failCount;
                System.out.println(String.valueOf(new StringBuffer().append("socketFail ").append(failCount)));
                AppCanvas.connection = new ServerPoller();
                AppCanvas.connection.start();
                return;
            }

            // With loginParams present, a notice is queued and retryLogin waits and posts the
            // login command again; otherwise the connection is cleared and a quit prompt is
            // queued.
            if (AppCanvas.hud.loginParams != null) {
                AppCanvas.pendingMessages.addElement("<pmg(c:[]\u786e\u5b9a|[\u001b<quitgame]\u9000\u51fa)>\u51c6\u5907\u542f\u52a8\u81ea\u52a8\u8fde\u63a5");
                retryLogin();
            } else {
                AppCanvas.toastTimer = -1;
                AppCanvas.connection = null;
                AppCanvas.pendingMessages.addElement("<pmg(c:[\u001b<quitgame]\u786e\u5b9a|)>\u8fde\u63a5\u4e2d\u65ad\uff0c\u9000\u51fa\u7a0b\u5e8f\u3002");
            }
        }
    }

    private static boolean retryLogin() {
        // loginParams holds, by index, the command to post, the wait in seconds and the maximum
        // number of attempts, all as strings parsed here.
        int maxRetries = Integer.parseInt(AppCanvas.hud.loginParams[2]);

        // loginAttempts is static and is not reset in this class, so the limit counts across all
        // pollers.
        if (loginAttempts >= maxRetries) {
            AppCanvas.toastTimer = -1;
            AppCanvas.statusLines.removeAllElements();
            AppCanvas.pendingMessages.addElement("<pmg>\u767b\u5f55\u6b21\u6570\u5df2\u6ee1\uff0c\u8bf7\u7535\u8bdd\u8054\u7cfb\u5ba2\u670d\uff0c\u6b22\u8fce\u52a0\u5165\u793a\u4f8b\u7f51\u6e38\u4ea4\u6d41\u4e2d\u5fc3\uff01\u7f51\u5740\uff1awap.example{:-D}\u7528\u6237\u7532\u4fee\u6539{rht}");
            return true;
        }

        try {
            // Turns seconds into 150 ms ticks, e.g. "3" gives 3000 / 150 = 20, then sleeps until
            // frameCount is that far past lastSyncTime; a parse or interrupt exception skips the
            // wait.
            int waitInterval = Integer.parseInt(AppCanvas.hud.loginParams[1]) * 1000 / 150;
            while (AppCanvas.frameCount - lastSyncTime < waitInterval) {
                Thread.sleep(150L);
            }
        } catch (Exception ex) {
        }

        AppCanvas.pendingMessages.addElement(String.valueOf(new StringBuffer().append("<smg>\u7b2c").append(loginAttempts + 1).append("\u6b21\u91cd\u65b0\u767b\u9646")));

        // Clearing AppCanvas.connection makes this poller no longer current before postCommand
        // runs the command from loginParams[0].
        AppCanvas.connection = null;
        AppCanvas.postCommand(AppCanvas.hud.loginParams[0]);
        ++loginAttempts;
        return false;
    }

    private void closeStreams() {
        // Closes the socket connection, then both streams, nulling each reference; errors are
        // swallowed.
        try {
            if (this.connection != null) {
                this.connection.close();
                this.connection = null;
            }

            if (this.outputStream != null) {
                this.outputStream.close();
                this.outputStream = null;
            }

            if (this.inputStream != null) {
                this.inputStream.close();
                this.inputStream = null;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Builds a socket data packet: the last messageQueue entry as a key prefix, two length bytes,
     * then up to 512 bytes of status lines. The six-byte check and the offsets 4 and 5 assume a
     * four-byte key.
     */
    private static byte[] buildPollPacket() throws IOException {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();

        while (AppCanvas.messageQueue.size() > 1) {
            AppCanvas.messageQueue.removeElementAt(0);
        }

        // firstElement needs a non-empty queue; buildLoginPacket leaves exactly one entry there.
        byte[] key = (byte[]) AppCanvas.messageQueue.firstElement();
        // 包头: 密钥
        packet.write(key);
        packet.write(0);
        packet.write(0);

        int messageLimit = AppCanvas.statusLines.size();
        while (messageLimit > 0 && AppCanvas.statusLines.size() > 0) {
            byte[] message = ((String) AppCanvas.statusLines.elementAt(0)).getBytes("UTF-8");
            if (packet.size() + message.length > 512) {
                break;
            }
            packet.write(message);
            packet.write('\n');
            System.out.println(String.valueOf(new StringBuffer().append("send: ").append((String) AppCanvas.statusLines.elementAt(0))));
            AppCanvas.statusLines.removeElementAt(0);
            --messageLimit;
        }

        byte[] finalPacket = packet.toByteArray();
        packet.close();

        // Unless the packet is exactly six bytes that are all zero, the length is encoded and the
        // payload masked; that one case returns null after updating lastSyncTime.
        if (finalPacket.length != 6 || finalPacket[0] != 0 || finalPacket[1] != 0 || finalPacket[2] != 0 || finalPacket[3] != 0 || finalPacket[4] != 0 || finalPacket[5] != 0) {
            // idleTicks steps as a linear congruential generator, x * 214013 + 2531011 with int
            // overflow; bits 16 to 19 of the new value plus key[0], masked with 15, give a
            // rotation of 0 to 15.
            AppCanvas.idleTicks = AppCanvas.idleTicks * 214013 + 2531011;
            int shiftAmount = ((AppCanvas.idleTicks & 983040) >>> 16) + key[0] & 15;
            int packetLen = finalPacket.length - 6;

            // Rotates the payload length right within 16 bits; e.g. length 10 with shift 2 gives
            // 0x8002, so bytes 4 and 5 become 0x02 and 0x80, while shift 0 leaves the length
            // unchanged.
            packetLen = packetLen << 16 - shiftAmount | packetLen >>> shiftAmount;
            finalPacket[4] = (byte) (packetLen & 0xff);
            finalPacket[5] = (byte) (packetLen >> 8 & 0xff);

            // Same chained XOR as buildRequest, seeded by the low byte of the rotated length.
            byte xorKey = finalPacket[4]; // XOR Key: finalPacket[4]
            for (int i = 6; i < finalPacket.length; ++i) {
                finalPacket[i] = (byte) (finalPacket[i] ^ xorKey);
                xorKey = finalPacket[i];
            }

            lastSyncTime = AppCanvas.frameCount;

            return finalPacket;
        }

        lastSyncTime = AppCanvas.frameCount;
        return null;
    }

    /**
     * Splits an unmasked reply into records and queues or applies each one; after the loop,
     * tickSeed is incremented, which changes the next sn parameter and request header.
     */
    private void parseMessages(byte[] data) {
        int offset = 0;

        // Stopping two bytes short keeps data[offset + 2] readable for the type check.
        while (offset < data.length - 2) {
            // A first byte outside 0..8 starts a newline-terminated text line; a line without a
            // newline ends parsing.
            if (data[offset] < 0 || data[offset] > 8) { // Line Message
                int lineEnd;
                for (lineEnd = offset; lineEnd < data.length && data[lineEnd] != '\n'; ++lineEnd) {
                }

                if (lineEnd >= data.length) {
                    break;
                }

                // Only lines whose first byte is in -64..-17 (0xC0..0xEF unsigned) or above 8 are
                // decoded; lines starting with any other negative byte are skipped up to their
                // newline.
                if (data[offset] <= -17 && data[offset] >= -64 || data[offset] > 8) {
                    byte[] lineBytes = new byte[lineEnd - offset];
                    System.arraycopy(data, offset, lineBytes, 0, lineBytes.length);

                    String line;
                    try {
                        line = new String(lineBytes, "UTF-8");
                    } catch (Exception ex) {
                        line = new String(lineBytes);
                    }

                    StringBuffer sb = new StringBuffer(line);
                    int i = 0;
                    while (i < sb.length()) {
                        // Drops every char below '\n', tabs and NULs included; trim then strips
                        // surrounding spaces and any carriage return.
                        if (sb.charAt(i) < '\n') {
                            sb.deleteCharAt(i);
                        } else {
                            ++i;
                        }
                    }

                    line = sb.toString();
                    System.out.println(String.valueOf(new StringBuffer().append("received:").append(line)));
                    AppCanvas.pendingMessages.addElement(line.trim());
                }

                offset = lineEnd + 1;
            } else if (data[offset + 2] == 127) { // Map Push Message
                offset = parseMapMessage(data, offset + 3);
            } else if (data[offset + 2] == 126) { // Image Push Message
                offset = parseImageMessage(data, offset + 3);
            } else if (data[offset + 2] == 125) { // Sprite Push Message
                offset = parseSpriteMessage(data, offset + 3);
            } else if (data[offset + 2] == 124) { // Pilot Map Push Message
                offset = parsePilotMessage(data, offset + 3);
            } else { // Binary Message
                // The first two bytes are a big-endian length that leaves out those two bytes;
                // e.g. 0x01 0x05 give 256 + 5 + 2 = 263 bytes, copied whole, header included.
                int packetLen = data[offset] * 256 + (data[offset + 1] & 0xff) + 2;
                // A record that runs past the end stops parsing instead of throwing.
                if (!inRange(data, offset, packetLen)) {
                    break;
                }

                byte[] packetBytes = new byte[packetLen];
                System.arraycopy(data, offset, packetBytes, 0, packetBytes.length);
                AppCanvas.pendingMessages.addElement(packetBytes);
                offset += packetLen;
            }
        }

        ++AppCanvas.tickSeed;
    }

    private static boolean inRange(byte[] data, int offset, int length) {
        // Compares against data.length - length so that offset + length is never computed and
        // cannot overflow; e.g. for 10 bytes, offset 8 with length 2 fits and length 3 does not.
        return offset >= 0 && length >= 0 && offset <= data.length - length;
    }

    private static int parseImageMessage(byte[] data, int offset) {
        // Reads a NUL-terminated name, a two-byte little-endian length and that many image bytes
        // into imageCache. A one-byte name clears the cache instead, and the returned offset is
        // then the terminator itself. Truncated input returns data.length, which ends
        // parseMessages.
        int entryEnd = offset;

        String resourceName = null;
        for (; entryEnd < data.length && data[entryEnd] != 0; ++entryEnd) {
        }

        if (entryEnd == offset + 1) {
            AppCanvas.imageCache.clear(); // 清空本地缓存
        } else {
            byte[] nameBytes = new byte[entryEnd - offset];
            System.arraycopy(data, offset, nameBytes, 0, nameBytes.length);
            String resourceKey = new String(nameBytes);

            ++entryEnd;
            if (!inRange(data, entryEnd, 2)) {
                return data.length;
            }
            int imageLen = (data[entryEnd] & 0xff) + ((data[entryEnd + 1] & 0xff) << 8);
            entryEnd += 2;
            if (!inRange(data, entryEnd, imageLen)) {
                return data.length;
            }
            AppCanvas.imageCache.put(resourceKey, Image.createImage(data, entryEnd, imageLen));
            entryEnd += imageLen;
        }

        return entryEnd;
    }

    private static int parseMapMessage(byte[] data, int offset) {
        // Same layout as the image record, but stores the name in currentMapKey and a copy of the
        // bytes in currentMapData; the key is set before the length checks, so it changes even
        // when truncated data ends the parse.
        int entryEnd;
        for (entryEnd = offset; entryEnd < data.length && data[entryEnd] != 0; ++entryEnd) {
        }

        byte[] nameBytes = new byte[entryEnd - offset];
        System.arraycopy(data, offset, nameBytes, 0, nameBytes.length);
        AppCanvas.currentMapKey = new String(nameBytes);

        ++entryEnd;
        if (!inRange(data, entryEnd, 2)) {
            return data.length;
        }
        int mapLen = (data[entryEnd] & 0xff) + ((data[entryEnd + 1] & 0xff) << 8);

        entryEnd += 2;
        if (!inRange(data, entryEnd, mapLen)) {
            return data.length;
        }
        byte[] mapData = new byte[mapLen];
        System.arraycopy(data, entryEnd, mapData, 0, mapData.length);
        AppCanvas.currentMapData = mapData;
        entryEnd += mapLen;

        System.out.println(String.valueOf(new StringBuffer().append("pushed map ").append(AppCanvas.currentMapKey).append("(").append(mapData.length).append(")")));
        return entryEnd;
    }

    private static int parseSpriteMessage(byte[] data, int offset) {
        // Reads a count byte, then that many entries of length and id (each two bytes,
        // little-endian) followed by image bytes, cached under the id in decimal, e.g. id bytes
        // 0x2A 0x00 give "42". The count is a signed byte, so values above 127 give no entries.
        if (!inRange(data, offset, 1)) {
            return data.length;
        }
        byte headerLen = data[offset];
        ++offset;

        for (int i = 0; i < headerLen; ++i) {
            if (!inRange(data, offset, 4)) {
                offset = data.length;
                break;
            }
            int byteLen = (data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8);
            int spriteId = (data[offset + 2] & 0xff) + ((data[offset + 3] & 0xff) << 8);
            if (!inRange(data, offset + 4, byteLen)) {
                offset = data.length;
                break;
            }
            String spriteName = String.valueOf(new StringBuffer().append("").append(spriteId));
            byte[] imgBytes = new byte[byteLen];
            System.arraycopy(data, offset + 4, imgBytes, 0, imgBytes.length);

            offset += byteLen + 4;

            NpcDialog.cacheSprite(spriteName, imgBytes);
            System.out.println(String.valueOf(new StringBuffer().append("pushed ch ").append(spriteName)));
        }
        // Cleared after every sprite record, including one cut short by truncated data.
        NpcDialog.lastMissingKey = null;
        return offset;
    }

    private static int parsePilotMessage(byte[] data, int offset) {
        // Reads a NUL-terminated name, then two-byte little-endian target and goal ids, two extra
        // bytes and a two-byte map length, then the map bytes, which are loaded into a new
        // MapScreen. A false result from loadData drops the map, but the returned offset still
        // skips its bytes.
        MapScreen pilotMap = new MapScreen();
        int entryEnd = offset;

        for (; entryEnd < data.length && data[entryEnd] != 0; ++entryEnd) {
            // NOP: 搜索结尾\0
        }

        byte[] nameBytes = new byte[entryEnd - offset];
        System.arraycopy(data, offset, nameBytes, 0, nameBytes.length);
        pilotMap.mapName = new String(nameBytes);

        ++entryEnd;
        // A single check covers all eight fixed bytes, the map length included, before any of them
        // is read.
        if (!inRange(data, entryEnd, 8)) {
            return data.length;
        }

        int targetId = (data[entryEnd] & 0xff) + ((data[entryEnd + 1] & 0xff) << 8);
        int goalId = (data[entryEnd + 2] & 0xff) + ((data[entryEnd + 3] & 0xff) << 8);

        pilotMap.extraData = new byte[2];
        pilotMap.extraData[0] = data[entryEnd + 4];
        pilotMap.extraData[1] = data[entryEnd + 5];

        entryEnd += 6;

        int mapLen = (data[entryEnd] & 0xff) + ((data[entryEnd + 1] & 0xff) << 8);
        entryEnd += 2;
        if (!inRange(data, entryEnd, mapLen)) {
            return data.length;
        }

        byte[] mapData = new byte[mapLen];
        System.arraycopy(data, entryEnd, mapData, 0, mapData.length);

        if (!pilotMap.loadData(mapData, targetId, goalId)) { // 地图错误
            pilotMap = null;
        }

        entryEnd += mapLen;
        System.out.println(String.valueOf(new StringBuffer().append("got pilot map ").append(pilotMap != null ? pilotMap.mapName : null).append("(").append(mapData.length).append(")")));
        return entryEnd;
    }

    // 静态访问方法
    public static OutputStream getOutputStream(ServerPoller poller) {
        // These static accessors let other classes read and replace the stream, connection, buffer
        // and position fields of a given poller.
        return poller.outputStream;
    }

    public static int getLastSyncTime() {
        return lastSyncTime;
    }

    public static byte[] buildPollPacketFor(ServerPoller poller) throws IOException {
        // The poller argument is not read; the packet is built from the shared static queues.
        return ServerPoller.buildPollPacket();
    }

    public static OutputStream setOutputStream(ServerPoller poller, OutputStream os) {
        poller.outputStream = os;
        return os;
    }

    public static StreamConnection getConnection(ServerPoller poller) {
        return poller.connection;
    }

    public static StreamConnection setConnection(ServerPoller poller, StreamConnection conn) {
        poller.connection = conn;
        return conn;
    }

    public static void handleFailure(ServerPoller poller, Exception ex) {
        // Runs the same recovery as a failed poll, which acts fully only if poller is still
        // AppCanvas.connection.
        poller.handleConnectionLost();
    }
    public static int setBufferPos(ServerPoller poller, int position) {
        poller.bufferPos = position;
        return position;
    }
    public static InputStream getInputStream(ServerPoller poller) {
        return poller.inputStream;
    }
    public static byte[] getBuffer(ServerPoller poller) {
        return poller.buffer;
    }
    public static byte[] setBuffer(ServerPoller poller, byte[] newBuffer) {
        poller.buffer = newBuffer;
        return newBuffer;
    }
    public static int getBufferPos(ServerPoller poller) {
        return poller.bufferPos;
    }
    public static int addBufferPos(ServerPoller poller, int delta) {
        poller.bufferPos += delta;
        return poller.bufferPos;
    }
    public static void parseMessagesFor(ServerPoller poller, byte[] data) {
        // Runs the full parse on caller-supplied data, tickSeed increment included.
        poller.parseMessages(data);
    }
    public static InputStream setInputStream(ServerPoller poller, InputStream is) {
        poller.inputStream = is;
        return is;
    }
}
