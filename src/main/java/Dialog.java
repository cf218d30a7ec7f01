/*
 * Runs the HUD drawn above every scene. update first advances the ticker and the chat and wait
 * flags in tick. It then walks the shared pending queue: the first array item met outside a
 * MapScene switches the scene, and each string goes to route. route opens windows, feeds the
 * ticker, the chat log, the sell list or the map, or changes settings and the session. A string
 * that route declines is kept in unclaimed for one frame and removed if it is still there at the
 * next update. Windows are built from markup by handleMessage and showText, sized by place, and
 * stacked in openMenus, where getStatus hands keys to the top window and paint draws them from the
 * bottom up. testNetwork fetches on its own threads and reports back through the pending queue.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;

/**
 * The HUD over every scene: the stack of open windows, the ticker, the chat log, and the
 * routing of the messages no scene takes.
 */
public final class Dialog implements Screen {

    // open windows (MenuViews and the world map), top last
    public Vector openMenus = new Vector();

    public MessageScreen info;          // private messages
    public SellHandler pendingCommand;  // the sell list being edited
    public MapScreen activeLayer;       // the world map shown
    /**
     * Window markup in the form showText reads: an x: option for the prefix, then the text and one
     * [move] row.
     */
    public String defaultLayer = "<menu(x:\u001bmap )>{p}\u4e16\u754c\u5730\u56fe|[move]\u524d\u5f80\u6b64\u5904";

    public String[] loginParams;        // command, seconds to wait, most tries (auto re-login)

    // chat log
    public int chatMode;                // 1 while the chat log is on top
    /**
     * Each entry splits at its first comma. The part before the comma is shown as the channel's
     * name, and the trimmed part after it becomes the command prefix of the reply input in
     * getStatus.
     */
    public String[] chatNames = {"\u7efc\u5408,chat 0 "}; // "name,command" per channel
    public String statusText;           // the line under the chat log
    private MenuView chatLog;

    // ticker
    public Vector lines = new Vector();
    public TextLayout textLayout;
    public int scrollPos;
    public int textX;
    public int textY;

    public boolean active;      // a session is logged in
    public boolean visible = true; // the ticker is shown
    public boolean refreshing;  // an answer for a window is awaited from the server
    public boolean waiting;     // a story script waits on its text window
    public String caption;      // the map's caption
    public MenuView overlay;    // a window kept over the scene
    public boolean inputOpen;   // a popup is open
    public int hudState;        // 2 while the message list shows

    // strings left unclaimed for one frame; dropped when seen a second time
    private Vector unclaimed = new Vector();

    public Dialog() {
        info = new MessageScreen();
    }

    public final int getStatus(int key) {
        if (chatMode == 1 && key == '7' && chatLog != null) {
            // The chat log's selected letter is a digit that indexes chatNames, so it must stay
            // below the number of channels.
            String channel = chatNames[chatLog.selectedLetter - '0'];
            int comma = channel.indexOf(',');
            // Opens a reply input whose command is the channel's command, titled with the
            // channel's name.
            AppCanvas.pendingMessages.addElement("<input(@)(50)(x:" + channel.substring(comma + 1).trim() + " )>"
                    + channel.substring(0, comma));
            return -1000;
        }
        // The top window takes every key and its result is ignored; -1000 tells the caller that
        // the key was used.
        if (openMenus.size() > 0) {
            ((Screen) openMenus.lastElement()).getStatus(key);
            return -1000;
        }
        // With no window open, the key goes back unchanged for the scene.
        return key;
    }

    public final void paint(Graphics g) {
        // the network test's thread closes the windows while this one may be drawing them
        synchronized (openMenus) {
            for (int i = 0; i < openMenus.size(); i++) {
                ((Screen) openMenus.elementAt(i)).paint(g);
            }
        }
        if (chatMode == 1 && statusText != null) {
            AppCanvas.drawText(g, 2, AppCanvas.screenHeight - AppCanvas.fontHeight - 24, statusText, 0xFFFFFF, 20);
        }
        if (textLayout != null && visible) {
            // The ticker draws in a strip one line high at textY, which is negative while the line
            // slides in.
            g.setClip(0, textY, AppCanvas.screenWidth, textLayout.lineHeight);
            g.setColor(0);
            g.fillRect(0, textY, AppCanvas.screenWidth, textLayout.lineHeight);
            textLayout.draw(g, 0xFFFFFF, textX, textY, false);
        }
    }

    public final byte update(Vector pending) {
        // The ticker and the flags are updated before routing, so a window closed last frame ends
        // chatMode and waiting before new messages arrive.
        tick();
        Vector seen = new Vector();
        int i = 0;
        while (i < pending.size()) {
            Object item = pending.elementAt(i);
            // Arrays are world packets; only strings are routed.
            if (item.getClass().isArray()) {
                if (!(AppCanvas.scene instanceof MapScene)) {
                    // a world packet: the world scene takes it from the queue
                    AppCanvas.scene = new MapScene();
                    active = true;
                    // The packet and everything after it stay in the queue for the new scene, so
                    // unclaimed then holds only the strings seen before the break.
                    break;
                }
                // A scene that is already a MapScene takes the packet itself.
                ++i;
                continue;
            }
            String msg = (String) item;
            // A string is dropped when it is routed or when it was already unclaimed last frame,
            // so an unclaimed string lives at most two updates.
            if (route(msg) || unclaimed.contains(msg)) {
                // route can change the queue, so the item is removed by index only if it is still
                // at i, and otherwise by a search for it.
                if (pending.size() > i && pending.elementAt(i) == item) {
                    pending.removeElementAt(i);
                } else {
                    pending.removeElement(item);
                }
            } else {
                seen.addElement(msg);
                ++i;
            }
        }
        // Only this round's leftovers carry over, so a string seen once and then claimed by a
        // scene does not linger.
        unclaimed = seen;
        return 0;
    }

    // Takes one message; false leaves it to a scene.
    private boolean route(String msg) {
        // Window markup. One that also has an "(im:" option is handed to the private message
        // screen as well.
        if (msg.startsWith("<pmg") || msg.startsWith("<menu") || msg.startsWith("<qmsg") || msg.startsWith("<msg")) {
            handleMessage(msg, true);
            if (msg.indexOf("(im:") > 0) {
                info.handleMessage(msg, true);
            }
        } else if (msg.startsWith("<smg")) {
            // The ticker line is the text after the first '>'.
            lines.addElement(msg.substring(msg.indexOf('>') + 1));
            visible = true;
        } else if (msg.startsWith("<input")) {
            new InputCanvas().parseScreen(msg);
        } else if (msg.startsWith("<im")) {
            info.handleCommand(msg);
        } else if (msg.startsWith("<sell")) {
            pendingCommand = new SellHandler();
            pendingCommand.openSellMenu(msg);
        } else if (msg.startsWith("sell")) {
            if (pendingCommand != null) {
                pendingCommand.handleCommand(msg);
            }
        } else if (msg.startsWith("map ")) {
            if (activeLayer != null) {
                activeLayer.handleCommand(msg);
            }
        } else if (msg.startsWith("<rule")) {
            // The character after "<rule" decides: '1' stores a fixed value under "usr", saves it
            // and goes back to the start menu; anything else exits the MIDlet.
            if (msg.charAt(5) == '1') {
                AppCanvas.putSetting("usr", "\u001f");
                AppCanvas.saveSettings();
                AppCanvas.scene = new StartMenuScreen();
            } else {
                AppCanvas.midlet.notifyDestroyed();
            }
        } else if (msg.startsWith("<setting")) {
            // The digit after "<setting" is the mode; "<setting2", for example, picks network mode
            // 2 and saves it. Mode 4 only shows the help window, and higher digits are ignored.
            int mode = msg.charAt(8) - '0';
            if (mode == 4) {
                AppCanvas.pendingMessages.addElement("<pmg(c:[]\u786e\u5b9a|)>\u8bbe\u7f6e\u8bf4\u660e\u001d"
                        + "\u7f51\u7edcA: \u7ecf\u7f51\u5173\u7684HTTP\u8fde\u63a5\u001a"
                        + "\u7f51\u7edcB: \u76f4\u8fde\u7684HTTP\u8fde\u63a5\u001a"
                        + "\u9ad8\u901f1: \u76f4\u8fde\u7684Socket\u8fde\u63a5\u001a"
                        + "\u9ad8\u901f2: \u7ecf\u7f51\u5173(CONNECT)\u7684Socket\u8fde\u63a5");
            } else if (mode < 4) {
                AppCanvas.networkMode = mode;
                AppCanvas.putSetting("setting", String.valueOf(mode));
                AppCanvas.saveSettings();
            }
        } else if (msg.startsWith("<quitgame")) {
            AppCanvas.midlet.notifyDestroyed();
        } else if (msg.startsWith("<cid")) {
            // A session id that arrives inside the world is left to the world scene.
            if (AppCanvas.scene instanceof MapScene) {
                return false;
            }
            // substring(5) drops "<cid" and one more character. The count below is the sum of the
            // id's char codes; "ab", for example, gives 97 + 98 = 195.
            AppCanvas.sessionId = msg.substring(5);
            AppCanvas.msgCount = 0;
            for (int i = 0; i < AppCanvas.sessionId.length(); i++) {
                AppCanvas.msgCount += AppCanvas.sessionId.charAt(i);
            }
            active = true;
        } else if (msg.startsWith("<autologin>")) {
            // command, seconds, most tries
            loginParams = new String[3];
            // Reading starts at offset 11, just past "<autologin>"; exactly three tokens are read
            // into the command, seconds and tries.
            AppCanvas.instance.initTokenizer(msg, 11, "\u001e");
            for (int i = 0; i < 3; i++) {
                loginParams[i] = AppCanvas.instance.nextToken();
            }
        } else if (msg.startsWith("<relogin ")) {
            // The new start address is everything after "<relogin ".
            AppCanvas.startUrl = msg.substring(9);
            AppCanvas.reconnect(null);
        } else if (msg.startsWith("<tip>")) {
            // loading tips, shown while a new map comes
            AppCanvas.instance.loadingTips.addElement(msg.substring(5));
        } else if (msg.startsWith("<photo")) {
            new PhotoUploader().startCamera();
        } else if (msg.startsWith("<chatlist>")) {
            Vector names = new Vector();
            // Offset 10 is just past "<chatlist>". The list replaces every channel name.
            AppCanvas.instance.initTokenizer(msg, 10, "|");
            String name;
            while ((name = AppCanvas.instance.nextToken()) != null) {
                names.addElement(name);
            }
            chatNames = new String[names.size()];
            names.copyInto(chatNames);
        } else if (msg.startsWith("<chatlog")) {
            openChatLog();
        } else if (msg.startsWith("<chat") && msg.length() > 6 && msg.charAt(5) >= '0' && msg.charAt(5) <= '9') {
            if (chatLog == null) {
                // The log is made once as a full-screen window (mode -1) and sized, but it only
                // goes on the stack in openChatLog.
                chatLog = new MenuView(5);
                chatLog.mode = -1;
                place(chatLog);
            }
            // The channel digit tags each appended line, so the log keeps every channel's lines
            // together.
            chatLog.appendLines(msg.substring(msg.indexOf('>') + 1), msg.charAt(5), chatLog.width, msg.charAt(5));
        } else {
            return false;
        }
        return true;
    }

    private void openChatLog() {
        if (chatLog == null) {
            // "<chat0>" has length 7 and the digit '0', so routing it creates the log with no
            // text.
            route("<chat0>");
        }
        // Removing before adding moves the log to the top without a second copy.
        openMenus.removeElement(chatLog);
        openMenus.addElement(chatLog);
        chatMode = 1;
        String channel = chatNames[chatLog.selectedLetter - '0'];
        statusText = "<-" + channel.substring(0, channel.indexOf(',')) + "-> \u63097\u56de\u590d";
    }

    // the ticker: a line slides in, runs across when it is wide, then gives way to the next
    private void tick() {
        // Closing the chat log's window by any path ends chat mode here.
        if (chatMode == 1 && !openMenus.contains(chatLog)) {
            chatMode = 0;
        }
        // A story script's wait ends once every window has closed.
        if (waiting && openMenus.size() == 0) {
            waiting = false;
        }
        if (textLayout == null) {
            if (lines.size() == 0) {
                return;
            }
            textLayout = new TextLayout();
            // Width 1000 keeps the line on one row, so usedWidth tells whether it must scroll.
            textLayout.layout((String) lines.elementAt(0), 0, 1000, '9', '9');
            lines.removeElementAt(0);
            scrollPos = 0;
            textX = 0;
            // The line starts one line height above the screen and slides down 4 px a frame; with
            // lineHeight 14 the steps are -10, -6, -2, 0.
            textY = -textLayout.lineHeight;
        }
        if (textY < 0) {
            textY = Math.min(0, textY + 4);
        } else if (textLayout.usedWidth > AppCanvas.screenWidth && textX > AppCanvas.screenWidth - textLayout.usedWidth) {
            textX -= 8;
        } else if (++scrollPos > 20) {
            textLayout = null;
        }
    }

    // Builds a window from its markup; true pushes it on the stack.
    public final MenuView handleMessage(String msg, boolean push) {
        // The kind decides the window: 2 for "<pmg"/"<msg", 3 for a menu, 31 for "<menu(s)", 4 for
        // "<qmsg" and 6 for anything else.
        int type = 6;
        if (msg.startsWith("<pmg") || msg.startsWith("<msg")) {
            type = 2;
        } else if (msg.startsWith("<menu")) {
            type = msg.startsWith("<menu(s)") ? 31 : 3;
        } else if (msg.startsWith("<qmsg")) {
            type = 4;
        }
        MenuView view = new MenuView(type);
        showText(view, msg, push);
        return view;
    }

    // Fills a window from markup; a later call appends to it.
    public final void showText(MenuView view, String msg, boolean push) {
        // The header ends at the first '>', unless an option holds a '>' (see the check after each
        // option).
        int end = msg.indexOf('>');
        boolean numbered = true;
        int i = msg.indexOf('(');
        // A '(' at index 0 is not an option; i > 0 also stops the loop once no '(' is left.
        while (i > 0 && i < end) {
            int close = msg.indexOf(')', i);
            String option = msg.substring(i + 1, close);
            if (option.startsWith("x:")) {
                view.prefix = option.substring(2);
            } else if (option.startsWith("c:")) {
                setSoftKeys(view, option.substring(2));
            } else if (option.startsWith("g:")) {
                view.key = option.charAt(2);
            } else if (option.startsWith("sel:")) {
                view.selected = Integer.parseInt(option.substring(4));
            } else if (option.equals("bg")) {
                view.mode = -1;
            } else if (option.equals("i")) {
                view.mode = -3;
            } else if (option.equals("s")) {
                view.width = AppCanvas.screenWidth / 2;
            } else if (option.equals("nonum")) {
                numbered = false;
            } else if (option.equals("secret")) {
                view.secret = true;
            }
            i = msg.indexOf('(', close);
            // If this option's ')' lies past end, that '>' was inside the option, so the header
            // end moves to the next '>' after it.
            if (end < close) {
                end = msg.indexOf('>', close);
            }
        }
        // A new (bg) window gets its full width here, before the text is wrapped to view.width.
        if (view.items.size() == 0) {
            place(view);
        }

        String body = msg.substring(end + 1);
        int bar = body.indexOf('|');
        String text = bar < 0 ? body : body.substring(0, bar);
        int title = text.indexOf('\u001d');
        if (title >= 0) {
            view.appendLines(text.substring(0, title), '4', view.width, '4');
            text = text.substring(title + 1);
        }
        if (text.length() > 0) {
            view.appendLines(text, '0', view.width, '0');
        }
        // Title and text lines form the header, and the scroll position starts at the first row.
        view.headerCount = view.items.size();
        view.scrollPos = view.headerCount;

        int row = 0;
        // Each row is "|[command]label". An entry without a leading '[' or without ']' is skipped,
        // but bar has already moved past it.
        while (bar >= 0) {
            int next = body.indexOf('|', bar + 1);
            String entry = body.substring(bar + 1, next < 0 ? body.length() : next);
            bar = next;
            int close = entry.indexOf(']');
            if (!entry.startsWith("[") || close < 0) {
                continue;
            }
            // a row is one line (a selected one runs across); "\u0018" marks stay in it
            TextLayout line = new TextLayout();
            // With numbering, rows read "1.label", "2.label" and so on. Menus lay rows out at
            // width 1000 so each stays on one line.
            line.layout((numbered ? ++row + "." : "") + entry.substring(close + 1), 0,
                    view.type == 3 || view.type == 31 ? 1000 : view.width, '0', '0');
            // The text between the brackets is kept as the row's command.
            line.caption = entry.substring(1, close);
            view.items.addElement(line);
            view.totalHeight += line.lineHeight;
        }
        // The window is placed again now that the rows have set totalHeight.
        place(view);

        if (push) {
            // A window with a key is recorded with pushState only when it is first opened, not
            // when it is refilled.
            if (view.key > '\0' && !openMenus.contains(view)) {
                AppCanvas.pushState(msg, view.key);
            }
            openMenus.removeElement(view);
            openMenus.addElement(view);
            // inputOpen follows the top window: true for a message or query window, false for the
            // others.
            inputOpen = view.type == 2 || view.type == 4;
        }
    }

    // "(c:[cmd]label|[cmd]label)": two soft keys, or more entries for a menu on the left key
    private static void setSoftKeys(MenuView view, String option) {
        // Splitting keeps a trailing empty entry. "[]label|", for example, gives "[]label" and "",
        // which sets softKeys[0] to "" and softKeys[1] to "label" and skips the empty one.
        Vector entries = new Vector();
        int start = 0;
        while (start <= option.length()) {
            int bar = option.indexOf('|', start);
            if (bar < 0) {
                bar = option.length();
            }
            entries.addElement(option.substring(start, bar));
            start = bar + 1;
        }
        // More than two entries all go to the left key's menu, and the left key shows the menu
        // label with no command.
        if (entries.size() > 2) {
            view.menuItems = new String[entries.size()];
            entries.copyInto(view.menuItems);
            view.softKeys = new String[] {"", "\u83dc\u5355", null, null};
            return;
        }
        // The layout is command and label for the left key, then command and label for the right
        // key; an entry whose ']' is missing or first leaves its pair null.
        view.softKeys = new String[4];
        for (int i = 0; i < entries.size(); i++) {
            String entry = (String) entries.elementAt(i);
            int close = entry.indexOf(']');
            if (close > 0) {
                view.softKeys[i * 2] = entry.substring(1, close);
                view.softKeys[i * 2 + 1] = entry.substring(close + 1);
            }
        }
    }

    // full screen for (bg) and the read views, else a panel centred over the scene
    private static void place(MenuView view) {
        // Soft keys need 26 px at the bottom; otherwise 6 px are left.
        int bottom = AppCanvas.screenHeight - (view.softKeys != null ? 26 : 6);
        if (view.mode == -1) {
            view.x = 5;
            view.width = AppCanvas.screenWidth - 10;
            view.listTop = 5;
            view.listBottom = bottom;
            return;
        }
        // The height is clamped between one font line and bottom - 20.
        int height = view.totalHeight;
        if (height < AppCanvas.fontHeight) {
            height = AppCanvas.fontHeight;
        }
        if (height > bottom - 20) {
            height = bottom - 20;
        }
        // A narrow window sits at x 8 just above the bottom. A full-width one is centred: with
        // bottom 300 and height 100, listBottom is 204 and listTop is 104.
        if (view.width < AppCanvas.screenWidth - 20) {
            view.x = 8;
            view.listBottom = bottom - 4;
        } else {
            view.x = 10;
            view.listBottom = (bottom + height) / 2 + 4;
        }
        view.listTop = view.listBottom - height;
        // overlayState is 2 for a window with soft keys and 1 without.
        view.overlayState = (byte) (view.softKeys != null ? 2 : 1);
    }

    // Shows a story script's text in a window the script waits on.
    public final void showText(String text) {
        handleMessage("<pmg>" + text, true);
        // Set after the window opens, so tick clears it only once the stack is empty again.
        waiting = true;
    }

    /**
     * The first start's network test over network 0 (the gateway) or 1 (direct): at most
     * 30 seconds, the answer kept as the version's build, then the settings are shown.
     */
    public static void testNetwork(final int network, final String url) {
        // The outer thread bounds the wait; the inner one does the fetch, which may block.
        new Thread() {
            public void run() {
                // A one-element array lets the fetch thread hand its answer to the waiting one.
                final String[] answer = new String[1];
                Thread fetch = new Thread() {
                    public void run() {
                        answer[0] = fetch(network, url != null ? url : AppCanvas.getSetting("uatest"));
                    }
                };
                fetch.start();
                try {
                    // 300 sleeps of 100 ms cap the wait at 30 seconds; the loop ends early once
                    // the fetch finishes.
                    for (int i = 0; i < 300 && fetch.isAlive(); i++) {
                        sleep(100);
                    }
                } catch (InterruptedException e) {
                }
                // This empties the stack from another thread, which is why paint draws while
                // holding openMenus.
                AppCanvas.hud.openMenus.removeAllElements();
                if (answer[0] != null) {
                    AppCanvas.getVersion(answer[0]);
                    // The network is marked as tested, and ua_finish is set once networks 0 and 1
                    // have both answered.
                    AppCanvas.putSetting("ua_ed" + network, "1");
                    if (AppCanvas.getSetting("ua_ed0") != null && AppCanvas.getSetting("ua_ed1") != null) {
                        AppCanvas.putSetting("ua_finish", "1");
                    }
                    AppCanvas.saveSettings();
                    AppCanvas.pendingMessages.addElement("<r>finish_getua");
                } else {
                    // the failure is read first; its key goes on to the settings
                    AppCanvas.pendingMessages.addElement("<pmg(c:[\u001b<r>finish_getua]\u786e\u5b9a|)>{warn}\u7f51\u7edc\u6d4b\u8bd5\u5931\u8d25\u3002");
                }
                AppCanvas.toastTimer = -1;
            }
        }.start();
    }

    private static String fetch(int network, String url) {
        HttpConnection connection = null;
        InputStream in = null;
        try {
            int slash = url.indexOf('/', 7);
            String path = slash > 0 ? url.substring(slash) : "/";
            if (network == 0) {
                // Through the gateway, the request goes to the gateway host and the real host
                // travels in the X-Online-Host header.
                connection = (HttpConnection) Connector.open("http://" + AppCanvas.gatewayHost() + path);
                connection.setRequestProperty("X-Online-Host", slash > 0 ? url.substring(7, slash) : url.substring(7));
            } else {
                connection = (HttpConnection) Connector.open(url);
            }
            // Any status other than 200 counts as a failed test.
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                return null;
            }
            in = connection.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int read;
            while ((read = in.read()) != -1) {
                out.write(read);
            }
            // The body is decoded as UTF-8 and trimmed; an empty answer also counts as failure.
            String answer = new String(out.toByteArray(), "UTF-8").trim();
            return answer.length() > 0 ? answer : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
