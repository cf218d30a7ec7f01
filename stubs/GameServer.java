/*
 * Answers the client on loopback with a scripted world kept only in memory, so accounts, sessions
 * and the received log are lost when the process ends. Each HTTP connection carries one request
 * and is then closed, while a socket link runs until the client drops it or the session is cut.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the game's server and the operator's gateway, on 127.0.0.1 only. It speaks the
 * client's wire formats: HTTP polling (direct, or through the gateway with X-Online-Host), the
 * socket link (direct, or through the gateway's CONNECT), the network test page and the photo
 * upload, and answers the commands the client sends with a small scripted world.
 * Ports: gateway 18000, HTTP 18001, socket 18002 (the shipped list.dat names them).
 * Run: java -cp target/classes GameServer [seconds]   (stops by itself after that many seconds)
 */
public final class GameServer {

    public static final int GATEWAY_PORT = 18000;
    public static final int HTTP_PORT = 18001;
    public static final int SOCKET_PORT = 18002;
    static final String SECTION = "#1";

    private final List<ServerSocket> listeners = new ArrayList<ServerSocket>();
    private final Map<String, Session> sessions = new HashMap<String, Session>();
    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private int nextSession = 1;
    public volatile String lastPhoto;   // "user/name/bytes" of the last upload
    public final List<String> received = new java.util.Vector<String>();  // every command, in order
    public volatile int viaGateway;     // requests and tunnels the gateway carried
    public volatile int resumes;        // answers finished with ?pos=

    public static void main(String[] args) throws Exception {
        GameServer server = new GameServer();
        server.start();
        System.out.println("game server stand-in on 127.0.0.1:" + GATEWAY_PORT + "," + HTTP_PORT + "," + SOCKET_PORT);
        Thread.sleep(1000L * (args.length > 0 ? Integer.parseInt(args[0]) : 3600));
        server.stop();
    }

    public void start() throws IOException {
        listen(GATEWAY_PORT, 0);
        listen(HTTP_PORT, 1);
        listen(SOCKET_PORT, 2);
    }

    public void stop() {
        for (ServerSocket listener : listeners) {
            try {
                listener.close();
            } catch (IOException e) {
            }
        }
    }

    private void listen(int port, final int kind) throws IOException {
        final ServerSocket listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        listener.setReuseAddress(true);
        listeners.add(listener);
        Thread acceptor = new Thread() {
            public void run() {
                while (!listener.isClosed()) {
                    try {
                        final Socket socket = listener.accept();
                        Thread worker = new Thread() {
                            public void run() {
                                serve(socket, kind);
                            }
                        };
                        worker.setDaemon(true);
                        worker.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void serve(Socket socket, int kind) {
        try {
            socket.setSoTimeout(60000);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            if (kind == 2) {
                serveSocket(in, out);
                return;
            }
            String requestLine = readLine(in);
            if (kind == 0 && requestLine.startsWith("CONNECT ")) {
                tunnel(requestLine.split(" ")[1], in, out);
                return;
            }
            Map<String, String> headers = new HashMap<String, String>();
            String line;
            // A header line with no colon makes substring throw, and the link is closed with no
            // answer at all, where an HTTP server would reply 400.
            while ((line = readLine(in)).length() > 0) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            // The body is read only by Content-Length, so a chunked request body, which HTTP/1.1
            // servers must accept, is read here as empty.
            byte[] body = new byte[headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0];
            readFully(in, body);
            if (kind == 0) {
                relay(headers.get("x-online-host"), requestLine, headers, body, out);
            } else {
                // Only one request is served per connection: the socket is closed after any
                // answer, where HTTP/1.1 would keep it open by default, and respond's Connection:
                // close header announces this.
                answer(requestLine.split(" ")[1], headers, body, out);
            }
        } catch (Exception e) {
            // a dropped link
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    // ---- the gateway: an HTTP proxy that goes by X-Online-Host, and CONNECT tunnels ----

    private void relay(String host, String requestLine, Map<String, String> headers, byte[] body, OutputStream out)
            throws IOException {
        // The target comes only from X-Online-Host; the request line's absolute URI and the Host
        // header, which a general HTTP proxy goes by, are never used to choose it.
        if (host == null) {
            out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            return;
        }
        Socket target;
        try {
            target = open(host);
        } catch (IOException e) {
            // as a real gateway answers for a host it cannot reach
            out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            return;
        }
        viaGateway++;
        try {
            StringBuilder request = new StringBuilder(requestLine).append("\r\n");
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if (!header.getKey().equals("x-online-host") && !header.getKey().equals("host")) {
                    request.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
                }
            }
            request.append("host: ").append(host).append("\r\n\r\n");
            OutputStream toTarget = target.getOutputStream();
            toTarget.write(request.toString().getBytes(StandardCharsets.ISO_8859_1));
            toTarget.write(body);
            toTarget.flush();
            pipe(target.getInputStream(), out);
        } finally {
            target.close();
        }
    }

    private void tunnel(String host, InputStream in, OutputStream out) throws IOException {
        while (readLine(in).length() > 0) {
            // the rest of the CONNECT request's headers
        }
        // A host that cannot be opened ends the link through the IOException, with no status line.
        // Relay answers 502 in that case, and a usual proxy answers a failed CONNECT with an error
        // status.
        final Socket target = open(host);
        viaGateway++;
        out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        final InputStream fromTarget = target.getInputStream();
        final OutputStream toClient = out;
        Thread back = new Thread() {
            public void run() {
                try {
                    pipe(fromTarget, toClient);
                } catch (IOException e) {
                }
            }
        };
        back.setDaemon(true);
        back.start();
        try {
            pipe(in, target.getOutputStream());
        } finally {
            target.close();
        }
    }

    // only this machine's stand-in hosts are reached
    private static Socket open(String host) throws IOException {
        int colon = host.indexOf(':');
        String name = colon < 0 ? host : host.substring(0, colon);
        // A general proxy reaches any resolvable host; this one refuses every name but the two
        // loopback ones, and relay turns that refusal into 502.
        if (!name.equals("127.0.0.1") && !name.equals("localhost")) {
            throw new IOException("not a stand-in host: " + host);
        }
        // A host with no port gets 80, the HTTP default.
        return new Socket("127.0.0.1", colon < 0 ? 80 : Integer.parseInt(host.substring(colon + 1)));
    }

    private static void pipe(InputStream from, OutputStream to) throws IOException {
        byte[] chunk = new byte[1024];
        int read;
        while ((read = from.read(chunk)) != -1) {
            to.write(chunk, 0, read);
            to.flush();
        }
    }

    // ---- HTTP: polling, the network test page, the photo upload ----

    private void answer(String path, Map<String, String> headers, byte[] body, OutputStream out) throws IOException {
        if (path.startsWith("/ua")) {
            String agent = headers.containsKey("user-agent") ? headers.get("user-agent") : "phone";
            respond(out, 200, agent.replaceAll("[^A-Za-z0-9]", "").getBytes(StandardCharsets.ISO_8859_1));
        } else if (path.endsWith("/photo")) {
            respond(out, receivePhoto(body) ? 200 : 400, new byte[0]);
        } else if (path.indexOf(".jsp?") > 0) {
            poll(path, body, out);
        } else {
            // Only the three path kinds above are answered; no files stand behind any other path.
            respond(out, 404, new byte[0]);
        }
    }

    private static void respond(OutputStream out, int code, byte[] body) throws IOException {
        // Every status carries the reason phrase X whatever its code, and HTTP clients go by the
        // number alone.
        out.write(("HTTP/1.1 " + code + " X\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    // "/<city>/<cid>.jsp?sn=<tickSeed>" with a request body, or "?pos=N" to resume an answer
    private void poll(String path, byte[] body, OutputStream out) throws IOException {
        String cid = path.substring(path.indexOf('/', 1) + 1, path.indexOf(".jsp"));
        Session session;
        synchronized (this) {
            session = sessions.get(cid);
        }
        if (path.indexOf("?pos=") > 0) {
            int pos = Integer.parseInt(path.substring(path.indexOf("?pos=") + 5));
            byte[] rest = session == null || session.unsent == null ? new byte[0] : session.unsent;
            byte[] tail = new byte[Math.max(0, rest.length - pos)];
            resumes++;
            System.arraycopy(rest, rest.length - tail.length, tail, 0, tail.length);
            respond(out, 200, tail);
            return;
        }
        int msgCount = Codec.msgCount(cid);
        if (session != null && session.dropped) {
            respond(out, 204, new byte[0]);
            return;
        }
        String text = Codec.decodeRequest(body);
        if (session == null) {
            session = new Session();
        }
        Session current = session.handleAll(text);
        byte[] answer = Codec.encodeAnswer(current.take(), msgCount);
        // a long answer is cut, and its rest is fetched with ?pos=
        if (answer.length > 512) {
            current.unsent = new byte[answer.length - 2];
            System.arraycopy(answer, 2, current.unsent, 0, current.unsent.length);
            byte[] head = new byte[2 + 256];
            System.arraycopy(answer, 0, head, 0, head.length);
            answer = head;
        }
        respond(out, 200, answer);
    }

    private boolean receivePhoto(byte[] payload) {
        byte[] data = Codec.unchain(payload, payload.length & 0xFF);
        int pwd = indexOf(data, 29, 0);
        int name = indexOf(data, 26, pwd);
        int end = indexOf(data, 0, name);
        if (pwd < 0 || name < 0 || end < 0 || end + 3 > data.length) {
            return false;
        }
        int length = (data[end + 1] & 0xFF) + ((data[end + 2] & 0xFF) << 8);
        boolean png = length == data.length - end - 3 && length > 8 && (data[end + 4] & 0xFF) == 'P';
        if (png) {
            lastPhoto = new String(data, 0, pwd, StandardCharsets.UTF_8) + "/"
                    + new String(data, name + 1, end - name - 1, StandardCharsets.UTF_8) + "/" + length;
            System.out.println("photo " + lastPhoto);
        }
        return png;
    }

    private static int indexOf(byte[] data, int value, int from) {
        for (int i = Math.max(from, 0); i < data.length; i++) {
            if (data[i] == value) {
                return i;
            }
        }
        return -1;
    }

    // ---- the socket link: "CONNECT <city>\n", the login packet, then poll packets ----

    private void serveSocket(InputStream in, OutputStream out) throws IOException {
        readLine(in);
        byte[] login = new byte[10];
        readFully(in, login);
        Session session = new Session();
        if (login[2] == 'r') {
            String cid = readLine(in);
            readFully(in, new byte[4]);
            synchronized (this) {
                if (sessions.containsKey(cid)) {
                    session = sessions.get(cid);
                }
            }
            if (session.refuse > 0) {
                session.refuse--;
                return;
            }
        }
        int[] ticks = new int[1];
        int sequence = 0;
        while (true) {
            byte[] header = new byte[6];
            readFully(in, header);
            byte[] payload = new byte[Codec.pollLength(header, ticks)];
            readFully(in, payload);
            session = session.handleAll(Codec.decodePoll(header, payload));
            if (session.dropped) {
                session.dropped = false;
                session.refuse = 5;
                return;
            }
            byte[] key = {(byte) 0x5A, (byte) (++sequence), (byte) (sequence >> 8), 7};
            out.write(Codec.encodePacket(key, session.take()));
            out.flush();
        }
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b == -1) {
                throw new EOFException();
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    static void readFully(InputStream in, byte[] into) throws IOException {
        int done = 0;
        while (done < into.length) {
            int read = in.read(into, done, into.length - done);
            if (read < 0) {
                throw new EOFException();
            }
            done += read;
        }
    }

    /** The client's framings, both ways. */
    public static final class Codec {

        // the key the client mixes into its HTTP framing: the sum of the session id's characters
        public static int msgCount(String cid) {
            int sum = 0;
            for (int i = 0; i < cid.length(); i++) {
                sum += cid.charAt(i);
            }
            return sum;
        }

        // bytes chained by XOR, the first with the key
        public static byte[] unchain(byte[] data, int key) {
            byte[] plain = new byte[data.length];
            for (int i = data.length - 1; i > 0; i--) {
                plain[i] = (byte) (data[i] ^ data[i - 1]);
            }
            if (data.length > 0) {
                plain[0] = (byte) (data[0] ^ key);
            }
            return plain;
        }

        public static byte[] chain(byte[] plain, int key) {
            byte[] data = new byte[plain.length];
            for (int i = 0; i < plain.length; i++) {
                key = data[i] = (byte) (plain[i] ^ key);
            }
            return data;
        }

        // HTTP request body: 2 bytes of key, then lines chained from the key's first byte
        public static String decodeRequest(byte[] body) {
            if (body.length < 2) {
                return "";
            }
            byte[] lines = new byte[body.length - 2];
            System.arraycopy(body, 2, lines, 0, lines.length);
            return new String(unchain(lines, body[0]), StandardCharsets.UTF_8);
        }

        // HTTP answer: key byte, high byte (length ^ msgCount), payload chained from the key
        public static byte[] encodeAnswer(byte[] payload, int msgCount) {
            int mark = (payload.length ^ msgCount) & 0xFFFF;
            byte[] answer = new byte[payload.length + 2];
            answer[0] = (byte) mark;
            answer[1] = (byte) (mark >> 8);
            System.arraycopy(chain(payload, answer[0]), 0, answer, 2, payload.length);
            return answer;
        }

        // poll packet's length: rotated by the client's generator, which steps once a packet
        public static int pollLength(byte[] header, int[] ticks) {
            ticks[0] = ticks[0] * 214013 + 2531011;
            int shift = ((ticks[0] & 0xF0000) >>> 16) + header[0] & 15;
            int rotated = (header[4] & 0xFF) + ((header[5] & 0xFF) << 8);
            return (rotated << shift | rotated >>> 16 - shift) & 0xFFFF;
        }

        // poll packet's payload: chained from header byte 4
        public static String decodePoll(byte[] header, byte[] payload) {
            return new String(unchain(payload, header[4]), StandardCharsets.UTF_8);
        }

        // server packet: 4 key bytes, length ^ 0xA5A5 little endian, payload chained from byte 4
        public static byte[] encodePacket(byte[] key, byte[] payload) {
            int mark = payload.length ^ 0xA5A5;
            byte[] packet = new byte[6 + payload.length];
            System.arraycopy(key, 0, packet, 0, 4);
            packet[4] = (byte) mark;
            packet[5] = (byte) (mark >> 8);
            System.arraycopy(chain(payload, packet[4]), 0, packet, 6, payload.length);
            return packet;
        }

        // a binary record: big-endian length of what follows, the type, the data
        public static byte[] record(int type, byte[] data) {
            byte[] record = new byte[data.length + 3];
            record[0] = (byte) ((data.length + 1) >> 8);
            record[1] = (byte) (data.length + 1);
            record[2] = (byte) type;
            System.arraycopy(data, 0, record, 3, data.length);
            return record;
        }
    }

    // ---- the scripted world ----

    static final class Account {
        final List<String> roles = new ArrayList<String>();  // "sprite:name"
        String entered;        // the role in the world, kept for a re-login after a drop
        boolean dropped;
        boolean messaged;      // 小红's offline message is delivered once
    }

    final class Session {
        String cid;
        Account account;
        ByteArrayOutputStream queue = new ByteArrayOutputStream();
        byte[] unsent;
        boolean dropped;
        int refuse;
        String map;
        int x;
        int y;
        int hits;

        // runs each line and returns the session that holds the answer (a login makes one)
        synchronized Session handleAll(String text) {
            Session current = this;
            for (String line : text.split("\n")) {
                if (line.length() > 0) {
                    current = current.handle(line);
                }
            }
            return current;
        }

        synchronized byte[] take() {
            byte[] out = queue.toByteArray();
            queue.reset();
            return out;
        }

        void line(String text) {
            byte[] bytes = (text + "\n").getBytes(StandardCharsets.UTF_8);
            queue.write(bytes, 0, bytes.length);
        }

        void binary(int type, byte[] data) {
            byte[] record = Codec.record(type, data);
            queue.write(record, 0, record.length);
        }

        Session handle(String command) {
            System.out.println("server got: " + command.replace('\u001f', '/').replace('\u001e', '/'));
            received.add(command);
            if (command.equals("new") || command.endsWith("\u001eds")) {
                return login(command);
            }
            if (command.indexOf('\u001d') > 0 && Character.isDigit(command.charAt(0))) {
                // the version line ends with the newest private message the client holds
                int newest = command.indexOf('|') > 0 ? command.indexOf('|') : command.length();
                if (Long.parseLong(command.substring(command.indexOf('\u001d') + 1, newest)) < 1001 && !account.messaged) {
                    account.messaged = true;
                    line("<imold(im:1001\u001dhong\u001d\u5c0f\u7ea2\u001d\u5973)>\u4f60\u597d\uff0c\u8fd8\u8bb0\u5f97\u6211\u5417\uff1f");
                }
            } else if (command.startsWith("#") && Character.isDigit(command.charAt(1))) {
                step(Integer.parseInt(command.substring(1)));
            } else if (command.startsWith("sel ")) {
                int slot = Integer.parseInt(command.substring(4)) - 1;
                if (slot < account.roles.size()) {
                    account.entered = account.roles.get(slot);
                    enter("m1", 3, 3);
                }
            } else if (command.startsWith("del ")) {
                int slot = Integer.parseInt(command.substring(4)) - 1;
                if (slot < account.roles.size()) {
                    account.roles.remove(slot);
                }
                roleList();
            } else if (command.startsWith("<create>")) {
                if (account.roles.size() < 3) {
                    account.roles.add(command.substring(8));
                }
                roleList();
            } else if (command.startsWith("#map ")) {
                String key = command.substring(command.lastIndexOf(' ') + 1);
                binary(127, concat(cstring(key), le16(World.map(key).length), World.map(key)));
            } else if (command.startsWith("#ch ")) {
                int id = Integer.parseInt(command.substring(command.lastIndexOf(' ') + 1));
                byte[] sprite = World.sprite(new Color(180, 60 + id % 100, 60));
                binary(125, concat(new byte[] {1}, le16(sprite.length), le16(id), sprite));
            } else if (command.startsWith("t l ")) {
                trigger(Integer.parseInt(command.substring(4)));
            } else if (command.startsWith("o 1 ")) {
                line("<menu(g:a)>{.60}\u5546\u4eba\uff1a\u8981\u4e70\u4ec0\u4e48\uff1f|[shop " + command.substring(4)
                        + "]\u5546\u5e97\u0018ab;[look]\u770b\u770b|[bye]\u518d\u89c1");
            } else if (command.startsWith("cache ")) {
                hotkeyMenu(command.substring(6));
            } else if (command.startsWith("chat ")) {
                int space = command.indexOf(' ', 5);
                String channel = command.substring(5, space);
                line("<chat" + channel + ">\u6211: " + command.substring(space + 1));
                line("<chat" + channel + ">\u5c0f\u7ea2: \u6536\u5230\u4e86");
            } else if (command.startsWith("sell ")) {
                line("<pmg>\u5df2\u5356\u51fa: " + command.substring(5));
            } else if (command.equals("sellist")) {
                line("<sell(x:sell )>{p}\u51fa\u552e\u7269\u54c1|[12]\u836f\u6c34 x5|[13]\u94c1\u5251 x1");
            } else if (command.equals("worldmap")) {
                byte[] data = World.worldMap();
                binary(124, concat(cstring("world"), le16(1), le16(0xFFFF), new byte[2], le16(data.length), data));
            } else if (command.startsWith("map move ")) {
                line("<smg>\u524d\u5f80 " + command.substring(9));
            } else if (command.startsWith("\u0016xxim ")) {
                // the friend answers at once
                String user = command.substring(6, command.indexOf(' ', 6));
                line("<pmg(im:" + (2000 + received.size()) + "\u001d" + user + "\u001d\u5c0f\u7ea2\u001d\u5973)>{p}\u5c0f\u7ea2: \u6536\u5230");
            } else if (command.startsWith("\u0016xx")) {
                line("<pmg>" + command.substring(3));
            } else if (command.equals("kill")) {
                hits = 0;
                line("<r>combat 70");
                line("<bact>0,2,0,HP 30,,\u4f60,53");
                line("<bact>0,4,4,HP 20,,\u602a\u7269,70");
                line("<bact>6,6,0");
                fightMenu();
            } else if (command.startsWith("fight ")) {
                fight(command.substring(6));
            } else if (command.startsWith("storyend")) {
                line("<smg>\u6545\u4e8b\u7ed3\u675f");
            } else if (command.equals("drop")) {
                account.dropped = true;
                dropped = true;
            } else if (command.startsWith("npc ") || command.startsWith("shop ") || command.equals("look")) {
                line("<pmg>\u4f60\u9009\u62e9\u4e86: " + command);
            }
            // ends the wait the client shows for a command
            if (map != null && !command.startsWith("#") && !command.equals("kill") && !command.startsWith("fight")) {
                line("<r>cnt");
            }
            return this;
        }

        // "#1".."#16": the moves and turns MapScene's player sends
        void step(int move) {
            int[] dx = {0, 0, -1, 1, -1, 1, 0, -1, 1, 0, 0, 0, 0, 0, 0, 0};
            int[] dy = {-1, 1, 0, 0, 0, 0, 0, 0, 0, 0, -1, 1, 0, -1, 1, 0};
            if (move >= 1 && move <= 16) {
                x += dx[move - 1];
                y += dy[move - 1];
                System.out.println("player at " + x + "," + y);
            }
        }

        private Session login(String auth) {
            String user = auth.equals("new") ? "guest" : auth.substring(0, auth.indexOf('\u001f'));
            Session session = new Session();
            synchronized (GameServer.this) {
                session.cid = "c" + (nextSession++);
                sessions.put(session.cid, session);
                session.account = accounts.get(user);
                if (session.account == null) {
                    session.account = new Account();
                    accounts.put(user, session.account);
                }
            }
            session.line("<cid " + session.cid);
            session.line("<autologin>\u001b<relogin town" + SECTION + "\u001e2\u001e3");
            session.line("<tip>\u5c0f\u63d0\u793a\uff1a\u6309\u6570\u5b57\u952e1\u6253\u5f00\u83dc\u5355");
            session.line("<chatlist>\u7efc\u5408,chat 1 |\u4e16\u754c,chat 1 |\u95e8\u6d3e,chat 2 ");
            if (session.account.dropped && session.account.entered != null) {
                session.account.dropped = false;
                session.enter("m1", 3, 3);
            } else {
                session.roleList();
            }
            return session;
        }

        void roleList() {
            StringBuilder list = new StringBuilder("<r>charset ");
            for (int i = 0; i < account.roles.size(); i++) {
                list.append(i > 0 ? "|" : "").append('[').append(i + 1).append(']').append(account.roles.get(i));
            }
            line(list.toString());
        }

        void enter(String scene, int x, int y) {
            map = scene;
            this.x = x;
            this.y = y;
            binary(1, concat(new byte[] {(byte) (128 + scene.length() + 2)}, (scene + "xx").getBytes(StandardCharsets.UTF_8)));
            String role = account.entered;
            ByteArrayOutputStream objects = new ByteArrayOutputStream();
            World.object(objects, role.substring(role.indexOf(':') + 1), Integer.parseInt(role.substring(0, role.indexOf(':'))), 0, 100, x, y);
            if (scene.equals("m1")) {
                World.object(objects, "\u5546\u4eba", 60, 0, 1001, 6, 2);
                World.object(objects, "\u8001\u4eba", 60, 0, 1002, 9, 5);
                World.object(objects, "\u6751\u6c11", 60, 0, 1003, 8, 7);
            }
            binary(4, objects.toByteArray());
            line("<r>walk 100");
            line("<r>npc 1001:?");
            line("<r>npc 1002:abq;[~talk]\u804a\u5929");
            line("<r>intros <pmg>\u4eca\u5929\u5929\u6c14\u4e0d\u9519\u3002");
            if (scene.equals("m2")) {
                line("<r>monster 3");
                line("<r>killcycle 2");
            }
            line("<smg>\u6b22\u8fce\u6765\u5230" + (scene.equals("m1") ? "\u98ce\u4e91\u57ce" : "\u57ce\u5916"));
        }

        void trigger(int id) {
            if (id == 12001) {
                enter("m2", 1, 4);
            } else if (id == 8001) {
                enter("m1", 10, 4);
            } else if (id == 2500) {
                line("<a>s 30 \u4e00\u4f4d\u8001\u4eba\u8d70\u4e86\u8fc7\u6765\u3002");
                line("<a>c \u65c5\u4eba 60 0 500 4 4");
                line("<a>m 500 1122");
                line("<a>f 4 8 6");
                line("<a>t 3");
                line("<a>k 6");
                line("<a>s 0 <pmg>{.60}\u65c5\u4eba\uff1a\u524d\u9762\u5f88\u5371\u9669\uff01");
                line("<a>t 0");
                line("<a>d 500");
                line("<a>l");
                binary(29, new byte[] {5, 6, 0});   // the story is told: its tile is plain again
            } else {
                line("<r>cnt");
            }
        }

        void hotkeyMenu(String key) {
            if (key.equals("xy_flist")) {
                // "<imMsg USER1", as the thread view's 回复 posts it: asks for the text to that friend
                line("<menu(x:\u001b<imMsg )>{p}\u597d\u53cb\u5217\u8868|[hong1]\u5c0f\u7ea2");
                return;
            }
            line("<menu(g:a)>{p}\u83dc\u5355 " + key + "|[\u001b<imshow]\u79c1\u804a\u6d88\u606f|[\u001b<chatlog]\u804a\u5929|[sellist]\u51fa\u552e\u7269\u54c1"
                    + "|[worldmap]\u4e16\u754c\u5730\u56fe|[\u001b<photo]\u62cd\u7167\u4e0a\u4f20|[drop]\u65ad\u7ebf\u6d4b\u8bd5");
        }

        void fightMenu() {
            line("<menu(x:fight )>{warn}\u8bf7\u9009\u62e9|[1]\u653b\u51fb|[2]\u9632\u5fa1");
        }

        void fight(String choice) {
            if (choice.equals("1")) {
                hits++;
                line("<bact>1,2,0,4,-10");
                line("<bact>2,6,4,70,HP " + (20 - hits * 10) + ",,\u602a\u7269");
            } else {
                line("<bact>3,2,4,0,70,-2");
                line("<bact>7,6,\u4f60\u6321\u4f4f\u4e86\u653b\u51fb");
            }
            if (hits >= 2) {
                line("<bact>5,8,4");
                line("<bact>8,14,\u6218\u6597\u80dc\u5229\uff01");
                enter(map, x, y);
            } else {
                line("<bact>6,8,0");
                fightMenu();
            }
        }
    }

    /** The world's data in the client's formats. */
    static final class World {

        // 12 x 14 tiles (a screen and more), walls around; m1 opens east (12001) and has a story
        // tile, m2 opens west (8001)
        static byte[] map(String key) {
            int w = 12;
            int h = 14;
            boolean first = key.startsWith("m1");
            int[][] triggers = first ? new int[][] {{11, 4, 12001}, {5, 6, 2500}} : new int[][] {{0, 4, 8001}};
            int tiles = 20;
            int frames = tiles + w * h * 4;
            int flags = frames + 2 * 3;
            byte[] map = new byte[flags + triggers.length * 4];
            map[6] = 2;
            map[8] = (byte) frames;
            map[9] = (byte) (frames >> 8);
            map[14] = (byte) triggers.length;
            map[16] = (byte) flags;
            map[17] = (byte) (flags >> 8);
            map[18] = (byte) w;
            map[19] = (byte) h;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    boolean wall = x == 0 || y == 0 || x == w - 1 || y == h - 1 || (first && x == 4 && y > 1 && y < 4);
                    boolean door = y == 4 && (first ? x == 11 : x == 0);
                    int at = tiles + (y * w + x) * 4;
                    map[at] = 0x0F;
                    map[at + 1] = (byte) (wall && !door ? 1 : 0);
                    map[at + 2] = (byte) 255;
                    map[at + 3] = (byte) (wall && !door ? 0 : 0x0F);
                }
            }
            map[frames + 3 + 1] = 1;   // frame 1: the sheet's second column
            for (int i = 0; i < triggers.length; i++) {
                map[flags + i * 4] = (byte) triggers[i][0];
                map[flags + i * 4 + 1] = (byte) triggers[i][1];
                map[flags + i * 4 + 2] = (byte) triggers[i][2];
                map[flags + i * 4 + 3] = (byte) (triggers[i][2] >> 8);
            }
            return map;
        }

        // MapScreen's data: three places, the first where the player is, the last unexplored
        static byte[] worldMap() {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(0);
            out.write(0);
            out.write(3);
            out.write(2);
            write(out, cstring("\u4e16\u754c\u5730\u56fe"));
            String[] names = {"\u98ce\u4e91\u57ce", "\u57ce\u5916", "\u6df1\u5c71"};
            for (int i = 0; i < 3; i++) {
                out.write(i * 2 | 1 << 4);
                out.write((i == 2 ? 5 : i) | (i == 0 ? 1 : 0) << 4);
                out.write(i + 1);
                out.write(0);
                write(out, cstring(names[i]));
            }
            out.write(0 | 1 << 4);
            out.write(2 | 1 << 4);
            out.write(2 | 1 << 4);
            out.write(4 | 1 << 4);
            return out.toByteArray();
        }

        // one actor for MapScene's objects packet: label, sprite, facing, id, x, y
        static void object(ByteArrayOutputStream out, String label, int sprite, int facing, int id, int x, int y) {
            byte[] text = label.getBytes(StandardCharsets.UTF_8);
            out.write(128 + text.length + 1);
            write(out, text);
            out.write(0);
            for (int value : new int[] {sprite, facing, id, x, y}) {
                if (value < 127) {
                    out.write(value);
                } else {
                    out.write(127);
                    write(out, le16(value));
                }
            }
        }

        // Sprite's layout: 24 x 32, eight facings of one frame on the image's only column
        static byte[] sprite(Color color) {
            try {
                BufferedImage image = new BufferedImage(24, 32, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = image.createGraphics();
                g.setColor(color);
                g.fillOval(2, 2, 20, 28);
                g.dispose();
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                return concat(new byte[] {0, 0, 24, 32, 0, 0, 8, 0, 1, 2, 3, 4, 5, 6, 7, 8}, new byte[8], png.toByteArray());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static byte[] cstring(String text) {
        return concat(text.getBytes(StandardCharsets.UTF_8), new byte[1]);
    }

    static byte[] le16(int value) {
        return new byte[] {(byte) value, (byte) (value >> 8)};
    }

    static void write(ByteArrayOutputStream out, byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            write(out, part);
        }
        return out.toByteArray();
    }
}
