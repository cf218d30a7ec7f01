/*
 * Drives the title and character-selection flow as a small state machine kept in the state field:
 * 0 is the cover menu, 60 is gender choice, 80 is the role list, 90 is enter-or-delete for a
 * chosen role, and 110 and -2 are set after a create, select or delete command is posted.
 * getStatus turns key presses into moves within the current state and posts commands or HUD
 * messages. update feeds queued replies into handleMessage, which changes state as replies arrive.
 * paint draws whatever the current state and selectedIndex describe. The roles, entries and
 * selectedSlot fields are shared by all three paths, so a state must fill them before paint reads
 * them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StartMenuScreen implements Screen {
    public Image coverImage;
    public Sprite[] roles;
    public Image buttonImage;
    public int state;
    public int selectedIndex;
    public String selectedName;
    public String[] entries;
    public int selectedSlot;
    public String[] genders = new String[]{"女性", "男性"};
    public Image quickImage;
    public String inputName;
    public boolean nameEnabled;
    public String listData;
    public int entryCount;

    public StartMenuScreen() {
        this.coverImage = AppCanvas.loadImage("cover");
        String usr = AppCanvas.getSetting("usr");
        this.buttonImage = AppCanvas.loadImage("anniu");
        // The quick image is loaded only when a saved user name exists and does not start with the
        // 0x1F character; showSettingsInfo later treats a non-null quickImage as the sign that
        // saved credentials can be shown.
        if (usr != null && usr.charAt(0) != '\u001f') {
            this.quickImage = AppCanvas.loadImage("quick");
        }
        // Three slots match the most roles that showCharacterList keeps.
        this.roles = new Sprite[3];
    }

    public final int getStatus(int key) {
        handled: {
            // The -1000 passed in is handed straight back, and every other path also ends by
            // returning -1000.
            if (key == -1000) {
                return -1000;
            }
            int gameKey = AppCanvas.instance.getGameAction(key);
            // On the cover, selectedIndex cycles through six items, 0 to 5, wrapping at both ends:
            // from 0, LEFT or UP gives 5, and from 5, RIGHT or DOWN gives 0.
            if (this.state == 0) {
                if (gameKey == Canvas.LEFT || gameKey == Canvas.UP) {
                    --this.selectedIndex;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = 5;
                    }
                    break handled;
                }
                if (gameKey == Canvas.RIGHT || gameKey == Canvas.DOWN) {
                    ++this.selectedIndex;
                    if (this.selectedIndex > 5) {
                        this.selectedIndex = 0;
                    }
                    break handled;
                }
                // Key code -6 is accepted as a confirm key alongside FIRE; any other key leaves
                // the cover unchanged.
                if (gameKey != Canvas.FIRE && key != -6) break handled;
                // Items 0, 1 and 2 all take this path. Which of them was picked is read again
                // later from selectedIndex, when the "setted" reply reaches handleMessage.
                if (this.selectedIndex < 3) {
                    // On a platform reporting "j2me", the network test is skipped and the settings
                    // summary is shown directly.
                    if ("j2me".equals(System.getProperty("microedition.platform"))) {
                        AppCanvas.getVersion("simulator");
                    } else if (AppCanvas.getSetting("ua_finish") == null) {
                        int ua_v = -1;
                        String vsn = AppCanvas.getVersion(null);
                        String s;
                        int i = 0;
                        // Version example: "a.b.c.d.e" yields tokens a to e with i counting 1 to
                        // 5, so the loop stops with s holding "e". With fewer parts, s ends null
                        // and i stays below 5, so the check below is skipped.
                        AppCanvas.instance.initTokenizer(vsn, 0, ".");
                        // skip to the fifth dot-separated part of the version
                        while ((s = AppCanvas.instance.nextToken()) != null && ++i != 5) {
                        }
                        if (i == 5 && s.length() > 10 && s.startsWith("1")) {
                            ua_v = -2;
                        }
                        // The ua_ed0 check runs last and so wins: ua_v becomes 0 if that setting
                        // is missing, else 1 if ua_ed1 is missing, else it stays -1 and no test
                        // runs.
                        if (ua_v == -1) {
                            if (AppCanvas.getSetting("ua_ed1") == null) {
                                ua_v = 1;
                            }
                            if (AppCanvas.getSetting("ua_ed0") == null) {
                                ua_v = 0;
                            }
                        }
                        // Before the test starts, the HUD is hidden and its open menus are
                        // cleared, so the test dialog stands alone. Returning early here means the
                        // settings summary is not shown; it comes later, when the
                        // "<r>finish_getua" reply arrives.
                        if (ua_v >= 0) {
                            AppCanvas.hud.visible = false;
                            AppCanvas.hud.openMenus.removeAllElements();
                            AppCanvas.hud.handleMessage(new StringBuffer().append("<pmg(i)(c:[").append('\u001b').append("aa]确定|)>{link}网络测试").append('\u001d').append("   第一次启动客户端需要做网络测试。该过程最多持续30秒。").append('\u001a').append("   欢迎加入云端网游交流中心！网址：wap.gamehub.example{:-D}流云修改{rht}").toString(), true);
                            Dialog.testNetwork(ua_v, null);
                            AppCanvas.toastTimer = 1;
                            return -1000;
                        }
                    }
                    this.showSettingsInfo();
                    break handled;
                }
                if (this.selectedIndex == 3) {
                    // The network menu is preselected at the current networkMode, and its entries
                    // are indexed 0 to 4 in this order.
                    String[] networkNames = new String[]{"网络A", "网络B", "高速1", "高速2", "设置说明"};
                    String cdesc = new StringBuffer().append("<menu(bg)(sel:").append(AppCanvas.networkMode).append(")(x:").append('\u001b').append("<setting)>").append('\u001b').append("9请设置网络。欢迎加入云端网游交流中心！网址：wap.gamehub.example{:-D}流云修改{rht}").toString();
                    for (int i = 0; i < networkNames.length; ++i) {
                        cdesc = new StringBuffer().append(cdesc).append("|[").append(i).append("]").append('\u001b').append("9").append(networkNames[i]).toString();
                    }
                    AppCanvas.hud.handleMessage(cdesc, true);
                    break handled;
                }
                if (this.selectedIndex == 4) {
                    byte[] data = AppCanvas.readResource("/csys/help.dat");
                    // help text is stored encoded, keyed by its length
                    AppCanvas.unxorBytes(data, (byte)(data.length & 255));
                    try {
                        AppCanvas.hud.handleMessage(new StringBuffer().append("<pmg(i)(c:[").append('\u001b').append(" ]确定|)>帮助信息").append('\u001d').append(new String(data, "UTF-8")).toString(), true);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    break handled;
                }
                if (this.selectedIndex != 5) break handled;
                // The last item ends the MIDlet.
                AppCanvas.midlet.notifyDestroyed();
                break handled;
            }
            // Gender choice has exactly two rows, so UP or DOWN flips selectedIndex between 0 and
            // 1.
            if (this.state == 60) {
                if (gameKey == Canvas.UP || gameKey == Canvas.DOWN) {
                    this.selectedIndex = 1 - this.selectedIndex;
                    break handled;
                }
                if (key != -6 && gameKey != Canvas.FIRE) {
                    // Key -7 redraws the stored role list only when one was received earlier;
                    // otherwise the key does nothing.
                    if (key != -7 || this.listData == null) break handled;
                    this.showCharacterList(this.listData);
                    break handled;
                }
                // The picked gender sprite's name is either posted directly, when the create reply
                // allowed it, or kept so that the "<name" reply can add it to the create command.
                this.selectedName = this.roles[this.selectedIndex].name;
                if (this.nameEnabled) {
                    AppCanvas.postCommand(this.selectedName);
                    AppCanvas.toastTimer = 1;
                    break handled;
                }
                AppCanvas.postCommand(new StringBuffer().append("").append('\u001b').append("<input(x:").append('\u001b').append("<name)(10)>角色名字（2-4个汉字）").toString());
                break handled;
            }
            // In the role list, selectedIndex wraps within entryCount, which includes the extra
            // empty slot, so the create row can be reached.
            if (this.state == 80) {
                if (gameKey == Canvas.UP) {
                    --this.selectedIndex;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = this.entryCount - 1;
                    }
                    break handled;
                }
                if (gameKey == Canvas.DOWN) {
                    ++this.selectedIndex;
                    if (this.selectedIndex >= this.entryCount) {
                        this.selectedIndex = 0;
                    }
                    break handled;
                }
                if (key == -6 || gameKey == Canvas.FIRE) {
                    // Confirming an empty slot starts role creation; confirming a filled slot
                    // remembers it in selectedSlot and moves to the enter-or-delete choice,
                    // starting on "enter".
                    if (this.entries[this.selectedIndex] == null) {
                        this.showGenderSelect();
                        break handled;
                    }
                    this.selectedSlot = this.selectedIndex;
                    this.state = 90;
                    this.selectedIndex = 0;
                    break handled;
                }
                if (key != -7) break handled;
                // Backing out of the list clears the session data and returns to the cover.
                AppCanvas.sessionId = "";
                AppCanvas.msgCount = 0;
                this.state = 0;
                break handled;
            }
            if (this.state != 90) break handled;
            if (gameKey == Canvas.UP || gameKey == Canvas.DOWN) {
                if (this.selectedIndex == 0) {
                    this.selectedIndex = 1;
                } else {
                    this.selectedIndex = 0;
                }
                break handled;
            }
            if (key != -6 && gameKey != Canvas.FIRE) {
                if (key != -7) break handled;
                this.state = 80;
                this.selectedIndex = 0;
                break handled;
            }
            if (this.selectedIndex == 0) {
                // Slots are sent 1-based, so the first role becomes "sel 1". State -2 then accepts
                // no further keys, while paint keeps showing the chosen role.
                AppCanvas.postCommand(new StringBuffer().append("sel ").append(this.selectedSlot + 1).toString());
                AppCanvas.toastTimer = 1;
            } else {
                AppCanvas.postCommand(new StringBuffer().append("del ").append(this.selectedSlot + 1).toString());
                AppCanvas.toastTimer = 1;
            }
            this.state = -2;
        }
        return -1000;
    }

    /**
     * Walks the queue by index. A consumed message is removed and i is not advanced, so the
     * element that shifts into position i is checked next. Array items are left in place.
     * handleMessage as shown returns only 0 or 1, so the early negative return depends on that
     * result alone.
     */
    public final byte update(Vector messageQueue) {
        int i = 0;
        while (i < messageQueue.size()) {
            byte result = 0;
            Object item = messageQueue.elementAt(i);
            if (!item.getClass().isArray()) {
                result = this.handleMessage((String)item);
            }
            if (result != 0) {
                // The size check guards against the handler having already shrunk the queue.
                if (messageQueue.size() > i) {
                    messageQueue.removeElementAt(i);
                }
                if (result < 0) {
                    return result;
                }
                continue;
            }
            ++i;
        }
        return 0;
    }

    private byte handleMessage(String msg) {
        // The reply to the settings dialog acts on the cover item still held in selectedIndex.
        // Item 0 queues the saved "borough" setting. Item 1 builds a two-field login prompt,
        // filled with the saved credentials under the same condition as the quick image. Item 2
        // opens a page load.
        if (msg.startsWith("setted")) {
            if (this.selectedIndex == 0) {
                AppCanvas.pendingMessages.addElement(AppCanvas.getSetting("borough"));
            } else if (this.selectedIndex == 1) {
                String msg2 = "<input2(x:" + '\u001b' + "<logon)(t:请输入)(24-0)(24-1)>您的帐号";
                String usr = AppCanvas.getSetting("usr");
                String pwd = AppCanvas.getSetting("pwd");
                if (usr != null && usr.charAt(0) != '\u001f') {
                    msg2 = msg2 + '\u001d' + usr + '\u001e' + "您的密码" + '\u001d' + pwd;
                } else {
                    msg2 = msg2 + '\u001e' + "您的密码";
                }
                msg2 = msg2 + '\u001f' + "如果输入不完整，将返回封面";
                AppCanvas.pendingMessages.addElement(msg2);
            } else if (this.selectedIndex == 2) {
                Vector po = new Vector();
                po.addElement("http://wap.gamehub.example");
                new PageLoader(po, null, 0, 0L);
            }
            return 1;
        }
        if (msg.startsWith("<logon")) {
            // The text after the 6-character "<logon" prefix holds the user name and then the
            // password, split at the 0x1E character.
            int index = msg.indexOf('\u001e');
            String usr = msg.substring(6, index);
            String pwd = msg.substring(index + 1);
            // Both parts must be non-empty to be saved and used. Otherwise the flow drops back to
            // the cover state.
            if (usr.length() != 0 && pwd.length() != 0) {
                AppCanvas.putSetting("usr", usr);
                AppCanvas.putSetting("pwd", pwd);
                AppCanvas.saveSettings();
                AppCanvas.pendingMessages.addElement(AppCanvas.getSetting("borough"));
            } else {
                this.state = 0;
            }
            return 1;
        }
        // A role list reply resets the cursor and rebuilds entries and roles from the message,
        // then sets toastTimer to -1.
        if (msg.startsWith("<r>charset")) {
            this.selectedIndex = 0;
            this.showCharacterList(msg);
            AppCanvas.toastTimer = -1;
            return 1;
        }
        if (msg.startsWith("<r>finish_getua")) {
            this.showSettingsInfo();
            return 1;
        }
        if (msg.startsWith("<r>create")) {
            this.showGenderSelect();
            AppCanvas.toastTimer = -1;
            // "<r>create" is 9 characters, so any reply of at least two more characters turns on
            // nameEnabled. With it on, confirming a gender posts the name at once instead of
            // asking for one.
            this.nameEnabled = msg.length() > 10;
            return 1;
        }
        if (msg.startsWith("<name")) {
            // A bare "<name" with nothing after it returns to gender choice. Otherwise the rest of
            // the message becomes the name, sent as "<create>" plus the gender sprite's name, a
            // colon and the entered name.
            if (msg.length() > 5) {
                this.inputName = msg.substring(5);
                AppCanvas.postCommand(new StringBuffer().append("<create>").append(this.selectedName).append(":").append(this.inputName).toString());
                this.state = 110;
                AppCanvas.toastTimer = 1;
            } else {
                this.showGenderSelect();
            }
            return 1;
        }
        return 0;
    }

    private void showSettingsInfo() {
        // Out-of-range network modes are reset to 2 before use, so the array lookup below always
        // has an index from 0 to 4.
        if (AppCanvas.networkMode < 0 || AppCanvas.networkMode > 4) {
            AppCanvas.networkMode = 2;
        }
        StringBuffer cinfo = new StringBuffer("<pmg(i)(c:[" + '\u001b' + "setted]确定|)>设置信息" + '\u001d');
        if (this.quickImage != null) {
            cinfo.append("您当前的用户名是:");
            cinfo.append(AppCanvas.getSetting("usr"));
            cinfo.append('\u001a');
            cinfo.append("您当前的密码是:");
            cinfo.append(AppCanvas.getSetting("pwd"));
            cinfo.append('\u001a');
        }
        String[] networkNames = new String[]{"网络A", "网络B", "高速1", "高速2", "高速1"};
        cinfo.append("您当前的连接方式是:");
        cinfo.append(networkNames[AppCanvas.networkMode]);
        cinfo.append("欢迎加入云端网游交流中心！网址：wap.gamehub.example{:-D}流云修改{rht}");
        AppCanvas.pendingMessages.addElement(cinfo.toString());
    }

    /**
     * Puts the loaded sprite in the first empty slot of roles. If all three are taken, the sprite
     * is dropped.
     */
    private void addRole(String spec) {
        Sprite spr = AppCanvas.loadSprite(spec);
        for (int i = 0; i < this.roles.length; ++i) {
            if (this.roles[i] != null)
                continue;
            this.roles[i] = spr;
            break;
        }
    }

    private void showGenderSelect() {
        // Replaces any listed roles with two fresh sprites in slots 0 and 1, matching the order of
        // the genders labels that paint draws beside them.
        this.roles = new Sprite[3];
        this.addRole("54");
        this.addRole("53");
        this.selectedIndex = 0;
        this.state = 60;
    }

    private void showCharacterList(String msg) {
        this.listData = msg;
        this.entries = new String[3];
        this.roles = new Sprite[3];
        String token = null;
        int i = 0;
        // Tokens are read from offset 11 onward, split on "|[". Each token must have a colon at
        // index 3 or later. The text from index 3 up to the colon names the sprite, and the text
        // after the colon is the name that paint shows.
        AppCanvas.instance.initTokenizer(msg, 11, "|[");
        // Tokens with an early colon are skipped without using a slot. At most three roles are
        // kept, however many the message holds.
        while (i < this.entries.length && (token = AppCanvas.instance.nextToken()) != null) {
            int colon = token.indexOf(":");
            if (colon < 3) {
                continue;
            }
            this.entries[i] = token;
            this.addRole(token.substring(3, colon));
            ++i;
        }
        // one extra slot for creating a new role while fewer than three exist
        if (i >= 3) {
            // Example: two listed roles give entryCount 3, with slot 2 left null as the create
            // row; no roles give entryCount 1.
            this.entryCount = 3;
        } else {
            this.entryCount = i + 1;
        }
        this.selectedIndex = 0;
        this.state = 80;
    }

    private static void drawHighlight(Graphics g, int x, int y, int width, int color) {
        // The clip is narrowed to the bar and left that way on return.
        g.setClip(x, y, width, AppCanvas.fontHeight);
        g.setColor(color);
        g.fillRoundRect(x, y, width, AppCanvas.fontHeight, 3, 3);
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, AppCanvas.screenWidth, AppCanvas.screenHeight);
        if (this.state == 0) {
            g.drawImage(this.coverImage, 0, 0, 20);
            if (this.quickImage != null) {
                // The fixed coordinates assume the cover's layout: menu rows are 18 pixels apart,
                // starting at y 100.
                g.drawImage(this.quickImage, 112, 99, 20);
            }
            // The button image holds two 21-pixel-wide frames. The clip shows one at a time, and
            // the x shift swaps them every two frames: frameCount 0 or 1 gives offset 0, and 2 or
            // 3 gives offset -21.
            g.setClip(88, 100 + 18 * this.selectedIndex, 21, 16);
            g.drawImage(this.buttonImage, 88 - 21 * (AppCanvas.frameCount / 2 % 2), 100 + 18 * this.selectedIndex, 20);
        } else {
            AppCanvas.instance.drawTiledBackground(g);
            if (this.state == 60) {
                AppCanvas.drawText(g, 0, 0, "选择角色性别：", 16777215, 20);
                int x = AppCanvas.screenWidth / 4;
                for (int i = 0; i < 2; ++i) {
                    int ch = AppCanvas.screenHeight / 3 + 40 * i;
                    if (i == this.selectedIndex) {
                        // The selected sprite is drawn with frame argument 1 and the other with 0,
                        // and only the selected row gets the highlight bar.
                        this.roles[i].drawFrame(g, x, ch, 1, AppCanvas.frameCount);
                        StartMenuScreen.drawHighlight(g, x + 24, ch - 20, AppCanvas.confirmTextWidth + 32, 14203043);
                    } else {
                        this.roles[i].drawFrame(g, x, ch, 0, AppCanvas.frameCount);
                    }
                    AppCanvas.drawText(g, x + 40, ch - 20, this.genders[i], 16777215, 20);
                }
            } else if (this.state == 80) {
                // Filled slots show their sprite and name, 30 pixels apart. The first empty slot
                // shows the create label and ends the loop, so at most one create row appears.
                for (int i = 0; i < 3; ++i) {
                    String line = this.entries[i];
                    if (line != null) {
                        String name = line.substring(line.indexOf(":") + 1);
                        this.roles[i].drawFrame(g, 30, 30 * i + 78, i == this.selectedIndex ? 1 : 0, AppCanvas.frameCount);
                        if (i == this.selectedIndex) {
                            StartMenuScreen.drawHighlight(g, 52, 30 * i + 56, AppCanvas.confirmTextWidth * 3, 14203043);
                        }
                        AppCanvas.drawText(g, 60, 30 * i + 56, name, 16777215, 20);
                        continue;
                    }
                    String treat = "〖新建角色〗";
                    if (this.selectedIndex == i) {
                        StartMenuScreen.drawHighlight(g, 52, 30 * i + 56, AppCanvas.confirmTextWidth * 3, 14203043);
                    }
                    AppCanvas.drawText(g, 54, 30 * i + 56, treat, 16777215, 20);
                    break;
                }
            } else if (this.state == 90 || this.state == -2) {
                // This draws the role remembered in selectedSlot. The highlight moves down 20
                // pixels per option to sit behind "enter" at y 90 or "delete" at y 110.
                this.roles[this.selectedSlot].drawFrame(g, 80, 80, 1, AppCanvas.frameCount);
                StartMenuScreen.drawHighlight(g, 88 - AppCanvas.confirmTextWidth - 12, 90 + 20 * this.selectedIndex, AppCanvas.confirmTextWidth * 2 + 24, 14203043);
                AppCanvas.drawText(g, 88 - AppCanvas.confirmTextWidth, 90, "进入游戏", 16777215, 20);
                AppCanvas.drawText(g, 88 - AppCanvas.confirmTextWidth, 110, "〖删除角色〗", 16777215, 20);
            } else if (this.state == 110) {
                // After a create command, the gender rows are drawn again with the same layout as
                // state 60.
                int x = AppCanvas.screenWidth / 4;
                for (int i = 0; i < 2; ++i) {
                    int ch = AppCanvas.screenHeight / 3 + 40 * i;
                    if (i == this.selectedIndex) {
                        this.roles[i].drawFrame(g, x, ch, 1, AppCanvas.frameCount);
                        StartMenuScreen.drawHighlight(g, x + 24, ch - 20, AppCanvas.confirmTextWidth + 32, 14203043);
                    } else {
                        this.roles[i].drawFrame(g, x, ch, 0, AppCanvas.frameCount);
                    }
                    AppCanvas.drawText(g, x + 40, ch - 20, this.genders[i], 16777215, 20);
                }
            }
            AppCanvas.instance.drawSoftKeyBar(g, "确定", "返回", false);
        }
    }
}
