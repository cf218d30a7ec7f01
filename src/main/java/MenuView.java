/*
 * Implements a menu or list panel over a Vector of TextLayout lines, in which the first
 * headerCount lines are a fixed header and the rest scroll from scrollPos. paint draws the
 * background, the header, as many scrolled lines as fit, the title, scroll arrows, frame and soft
 * key bar, and then any open subMenu on top. paint also sets lastVisible, which getStatus and
 * navigate read, so scrolling and paging depend on the most recent paint. getStatus sends keys to
 * an open subMenu, to scrolling (most types) or to row selection (types 3 and 31). Choices become
 * commands through AppCanvas.postCommand or menu markup on AppCanvas.pendingMessages, and the view
 * then usually removes itself from hud.openMenus.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MenuView implements Screen {
    public int type;         // list kind; 3 and 31 have a selectable highlight
    public String prefix;    // command prefix used when dispatching selections
    public String title;     // bottom title bar
    public int width;        // panel width

    public MenuView subMenu; // nested menu
    public byte overlayState;// > 0 draws a frame, 2 marks the soft key bar

    // scope letter compared against the "(g:" markers on the state stack
    public char key;
    public boolean secret;

    public int mode;         // background: -1 tiled, -3 "tou5" panel, else bar panel

    public char selectedLetter;  // '0' shows all lines, otherwise only lines of that style
    public int pageStep;         // row count used when paging left/right
    public int x;                // layout x

    // Entries of the sub menu opened from the left soft key.
    public String[] menuItems;
    // L/R softkey labels + commands for the bottom bar.
    public String[] softKeys;
    public Vector items;
    public int headerCount; // leading lines are not selectable / scrolled
    public int selected;     // highlighted row within selectable rows

    public int listTop, listBottom;
    /**
     * scrollPos is the index of the first scrolled line drawn, and lastVisible is the last index
     * paint reached. drawOffset is the running y offset below listTop. totalHeight is the sum of
     * the line heights that appendLines has added.
     */
    public int scrollPos, lastVisible, drawOffset, totalHeight;

    /**
     * The panel defaults to 20 px narrower than the screen, and selectedLetter '0' turns off style
     * filtering.
     */
    public MenuView(int type) {
        this.type = type;
        prefix = "";
        width = AppCanvas.screenWidth - 20;
        items = new Vector();
        selectedLetter = '0';
    }

    /**
     * This view never reports anything through update; it always returns 0.
     */
    public final byte update(Vector vector) {
        return 0;
    }

    public final void paint(Graphics g) {
        if (mode == -1) {
            AppCanvas.instance.drawTiledBackground(g);
        } else if (mode == -3) {
            AppCanvas.instance.drawTiledPanel(g, "tou5",
                    x, listTop - 2, width, listBottom - listTop + 2);
        } else {
            AppCanvas.instance.drawBarPanel(g, x, listTop - 2, width,
                    listBottom - listTop + 2);
        }

        // render header lines (non-scrolling)
        int i = 0;
        // drawOffset restarts at 0 on every paint, so the header always sits at listTop whatever
        // scrollPos is.
        drawOffset = 0;
        for (i = 0; i < headerCount; i++) {
            TextLayout lz = (TextLayout) items.elementAt(i);
            g.setClip(x, listTop, width, listBottom - listTop);
            lz.draw(g, 0xFFFFFF, x, listTop + drawOffset, false);
            drawOffset += lz.lineHeight;
        }

        // scrolling items
        int start = i < scrollPos ? scrollPos : i;
        // Scrolled lines start at scrollPos, but never inside the header. With headerCount 2 and
        // scrollPos 0, drawing starts at item 2.
        for (i = start; drawOffset < listBottom - listTop
                && i < items.size(); i++) {
            TextLayout lz = (TextLayout) items.elementAt(i);
            // A line that would cross listBottom is not drawn partly; the break leaves lastVisible
            // at the previous line.
            if (listTop + drawOffset + lz.lineHeight > listBottom) {
                break;
            }
            g.setClip(x, listTop, width, listBottom - listTop);

            // selected counts only selectable rows, so the highlighted item is selected +
            // headerCount. With headerCount 2 and selected 1, item 3 gets the fill.
            if (i == selected + headerCount
                    && (type == 3 || type == 31)) {
                g.setColor(0xD8B8A3);
                g.fillRect(x, listTop + drawOffset, width, lz.lineHeight);
            }
            // A line filtered out by style takes no height, but lastVisible still moves past it,
            // so hidden lines count as shown for the scroll checks.
            if (lz.defaultStyle == selectedLetter || selectedLetter == '0') {
                // The last argument is true only for the highlighted row of a type 3 list whose
                // text is wider than the panel.
                lz.draw(g, 0, x, listTop + drawOffset,
                        i == selected + headerCount && type == 3 && lz.usedWidth > width);
                drawOffset += lz.lineHeight;
            }
            lastVisible = i;
        }

        // optional bottom title bar
        if (title != null) {
            // The title bar sits just below the list, one font height tall, and its text is
            // centred on the whole screen rather than on the panel.
            g.setClip(x, listBottom, width, AppCanvas.fontHeight);
            g.setColor(0xC46B82);
            g.fillRect(x, listBottom, width, AppCanvas.fontHeight);
            g.setColor(0xFFFFFF);
            g.drawString(title, AppCanvas.screenWidth / 2, listBottom,
                    Graphics.HCENTER | Graphics.TOP);
        }

        // scroll arrows
        if (totalHeight > listBottom - listTop && type != 6) {
            // frameCount % 4 makes the arrows bob by 0 to 3 px. The up arrow shows only when
            // scrolled past the header, and the down arrow only when lines remain after
            // lastVisible.
            int frame = AppCanvas.frameCount % 4;
            if (scrollPos > headerCount) {
                AppCanvas.instance.drawSignal(g, 0x8F, listTop - frame, 2);
            }
            if (lastVisible < items.size() - 1) {
                AppCanvas.instance.drawSignal(g, 0x8F,
                        listBottom - 12 + frame, 3);
            }
        }

        // overlay frame
        if (overlayState > 0) {
            // The frame reaches 5 px past the panel on each side and grows to cover the title bar
            // when there is one.
            int bottom = listBottom + 5;
            if (title != null) {
                bottom += AppCanvas.fontHeight;
            }
            AppCanvas.instance.drawFrame(g, x - 5, listTop - 7, x + width + 5,
                    bottom);
        }

        // soft key bar
        if (softKeys != null) {
            // Odd slots 1 and 3 hold the labels; slots 0 and 2 hold the commands that dispatch
            // sends.
            AppCanvas.instance.drawSoftKeyBar(g, softKeys[1], softKeys[3],
                    overlayState == 2);
        }

        // Painting the sub menu last keeps it above this panel.
        if (subMenu != null) {
            subMenu.paint(g);
        }
    }

    /**
     * Always returns -1000, so the result carries no key information; the effects are all on this
     * view, hud and AppCanvas.
     */
    public final int getStatus(int key) {
        int action = AppCanvas.instance.getGameAction(key);

        // While a sub menu is open it takes every key. Key -7 only closes it. Key -6 or FIRE posts
        // prefix, plus this list's selected caption for type 3, plus the sub menu's selected
        // caption, and then closes both menus.
        if (subMenu != null) {
            if (key == -7) {
                subMenu = null;
            } else if (key == -6 || action == Canvas.FIRE) {
                String pfx = prefix;
                if (type == 3) {
                    TextLayout lz = (TextLayout) items
                            .elementAt(selected + headerCount);
                    pfx += lz.caption;
                }
                TextLayout lz = (TextLayout) subMenu.items
                        .elementAt(subMenu.selected
                                + subMenu.headerCount);
                AppCanvas.postCommand(pfx + lz.caption);
                subMenu = null;
                AppCanvas.hud.openMenus.removeElement(this);
            } else {
                navigate(subMenu, action);
            }
        } else if (type != 3 && type != 31) {
            // scrolling list modes
            if (action == Canvas.UP) {
                // Up and down only move when the content is taller than the list area.
                if (totalHeight > listBottom - listTop && scrollPos > 0) {
                    scrollPos--;
                }
            } else if (action == Canvas.DOWN) {
                // This relies on lastVisible from the last paint to know whether more lines
                // follow.
                if (totalHeight > listBottom - listTop
                        && lastVisible < items.size() - 1) {
                    scrollPos++;
                }
            } else if (action == Canvas.LEFT && type != 2) {
                int h = 0;
                if (scrollPos > 0) {
                    // walk back one page; lastVisible is reused as the cursor
                    for (lastVisible = scrollPos - 1; lastVisible >= 0; lastVisible--) {
                        TextLayout lz = (TextLayout) items.elementAt(lastVisible);
                        h += lz.lineHeight;
                        if (h > listBottom - listTop) {
                            scrollPos = lastVisible + 1;
                            break;
                        }
                    }
                    // If the walk reached the start without filling a page, the list returns to
                    // its top.
                    if (lastVisible < 0) {
                        scrollPos = 0;
                    }
                }
                // In chat mode 1, LEFT also steps selectedLetter back through '0' to '0' +
                // chatNames.length - 1, wrapping at the ends. The status text shows the part of
                // that name before its first comma, so each chatNames entry is expected to contain
                // a comma.
                if (AppCanvas.hud.chatMode == 1) {
                    if (selectedLetter > '0') {
                        selectedLetter--;
                    } else {
                        selectedLetter = (char) ('0'
                                + AppCanvas.hud.chatNames.length - 1);
                    }
                    AppCanvas.hud.statusText = "<-"
                            + AppCanvas.hud.chatNames[selectedLetter - '0']
                            .substring(0,
                            AppCanvas.hud.chatNames[selectedLetter
                                    - '0'].indexOf(","))
                            + "-> \u63097\u56de\u590d";
                }
            } else if (action == Canvas.RIGHT && type != 2) {
                // Paging forward makes the line after the last one drawn the new top.
                if (lastVisible < items.size() - 1) {
                    scrollPos = lastVisible + 1;
                }
                if (AppCanvas.hud.chatMode == 1) {
                    if (selectedLetter < (char) ('0'
                            + AppCanvas.hud.chatNames.length - 1)) {
                        selectedLetter++;
                    } else {
                        selectedLetter = '0';
                    }
                    AppCanvas.hud.statusText = "<-"
                            + AppCanvas.hud.chatNames[selectedLetter - '0']
                            .substring(0,
                            AppCanvas.hud.chatNames[selectedLetter
                                    - '0'].indexOf(","))
                            + "-> \u63097\u56de\u590d";
                } else if (lastVisible < items.size() - 1) {
                    scrollPos = lastVisible + 1;
                }
            } else if (softKeys == null && type == 2) {
                // A type 2 list without soft keys closes on any key not handled above; first it
                // commits its scope letter, if one is set, and it clears hud.inputOpen.
                if (this.key > '\0') {
                    commitKey(this, this.key);
                }
                AppCanvas.hud.openMenus.removeElement(this);
                AppCanvas.hud.inputOpen = false;
            } else if (type == 5 && (action == Canvas.FIRE || key == -6 || key == -7)) {
                // A type 5 list closes on FIRE or on either soft key and resets hud.chatMode.
                AppCanvas.hud.openMenus.removeElement(this);
                AppCanvas.hud.chatMode = 0;
            } else if (softKeys != null) {
                // soft key commands
                if (softKeys[1] != null && key == -6) {
                    // When menuItems is set, the left soft key opens them as a sub menu instead of
                    // sending softKeys[0].
                    if (menuItems != null) {
                        subMenu = AppCanvas.hud.handleMessage(buildMenuString(), false);
                    } else {
                        dispatch(prefix + softKeys[0]);
                    }
                } else if (softKeys[3] != null && key == -7) {
                    dispatch(prefix + softKeys[2]);
                }
            }
        } else {
            // selectable modes
            if (key == -7) {
                // A secret list ignores -7 unless its scope letter is above 'a'.
                if (!secret || (secret && this.key > 'a')) {
                    commitKey(this, this.key);
                    AppCanvas.hud.openMenus.removeElement(this);
                }
            } else if (key >= '1' && key <= '9') {
                // Canvas.KEY_NUM1 equals '1', so keys '1' to '9' pick rows 0 to 8. selectItem
                // ignores numbers beyond the list.
                selectItem(key - Canvas.KEY_NUM1);
            } else if (key == -6 || action == Canvas.FIRE) {
                selectItem(selected);
            } else {
                navigate(this, action);
            }
        }
        return -1000;
    }

    /**
     * Moves the highlight in a selectable list. UP and DOWN wrap around; LEFT and RIGHT jump by
     * pageStep rows. Afterwards scrollPos is shifted so the highlighted row lies between scrollPos
     * and lastVisible.
     */
    private static void navigate(MenuView le, int action) {
        // pageStep only ever grows, up to the largest range seen. With scrollPos 2 and lastVisible
        // 6 the range is 5.
        int range = le.lastVisible - le.scrollPos + 1;
        if (le.pageStep < range) {
            le.pageStep = range;
        }

        if (action == Canvas.UP) {
            if (le.selected > 0) {
                le.selected--;
            } else {
                // Wrapping up lands on the last selectable row, items.size() - headerCount - 1.
                le.selected = le.items.size() - le.headerCount - 1;
            }
        } else if (action == Canvas.DOWN) {
            if (le.selected < le.items.size() - le.headerCount - 1) {
                le.selected++;
            } else {
                le.selected = 0;
            }
        } else if (action == Canvas.LEFT) {
            if (le.scrollPos > le.headerCount) {
                // Paging left moves the top, the bottom and the cursor back together, then clamps
                // them. With headerCount 1, pageStep 5, scrollPos 3 and selected 2, scrollPos is
                // clamped to 1 and selected to 0.
                le.scrollPos -= le.pageStep;
                le.lastVisible -= le.pageStep;
                le.selected -= le.pageStep;
                if (le.scrollPos < le.headerCount) {
                    le.scrollPos = le.headerCount;
                }
                if (le.selected < 0) {
                    le.selected = 0;
                }
            }
        } else if (action == Canvas.RIGHT) {
            if (le.lastVisible < le.items.size() - 1) {
                le.scrollPos += le.pageStep;
                le.lastVisible += le.pageStep;
                le.selected += le.pageStep;
                // These clamp the top to the last item and the cursor to the last selectable row
                // after a page jump past the end.
                int dy = (le.items.size() - 1) - le.scrollPos;
                if (dy < 0) {
                    le.scrollPos += dy;
                }
                dy = (le.items.size() - 1) - le.headerCount - le.selected;
                if (dy < 0) {
                    le.selected += dy;
                }
            }
        }

        // This scrolls up until the highlighted row is no longer above the top.
        while (le.scrollPos > le.selected + le.headerCount) {
            le.scrollPos--;
        }
        // lastVisible is not changed here, so scrollPos moves forward by the gap between
        // lastVisible and the highlighted item. With lastVisible 6 and item 8, the loop runs twice
        // and scrollPos grows by 2.
        for (int i = 0; le.lastVisible + i < le.selected + le.headerCount; i++) {
            le.scrollPos++;
        }
    }

    /**
     * Picks a row. If its text holds a char 24 marker after the first character, the row opens a
     * further menu. Otherwise a secret list acts on the caption's first character and any other
     * list posts prefix + caption; both paths close this list.
     */
    private void selectItem(int index) {
        if (index >= 0 && index + headerCount < items.size()) {
            this.selected = index;
            TextLayout lz = (TextLayout) items
                    .elementAt(selected + headerCount);
            int p = lz.laidOutText.indexOf((char) 24);

            String cmd;
            if (p > 0) {
                if (menuItems == null) {
                    // With no menuItems of its own, the row's markup describes the next menu,
                    // which is queued while this list closes.
                    buildSubMenu(lz, p);
                    AppCanvas.hud.openMenus.removeElement(this);
                    return;
                }
                StringBuffer sb = new StringBuffer("<menu(s)(nonum)>");
                char c = lz.laidOutText.charAt(p + 1);
                // The letter 'z' after the marker lists every menuItems entry.
                if (c == 'z') {
                    for (int i = 0; i < menuItems.length; i++) {
                        sb.append('|').append(menuItems[i]);
                    }
                } else {
                    // each char after the marker is a base-36 index into menuItems
                    for (int i = p + 1; i < lz.laidOutText.length(); i++) {
                        c = lz.laidOutText.charAt(i);
                        if (c >= 'a') {
                            c = (char) (c - 'a' + 10);
                        } else {
                            c = (char) (c - '0');
                        }
                        if (c >= 0 && c < 36) {
                            sb.append('|').append(menuItems[c]);
                        }
                    }
                }
                subMenu = AppCanvas.hud.handleMessage(sb.toString(), false);
                return;
            } else if (secret) {
                // A caption starting with '1' sets the rest of it as startUrl and reconnects. One
                // starting with char 28 is posted as it stands. Any other caption in a secret list
                // does nothing and leaves the list open.
                if (lz.caption.charAt(0) == '1') {
                    AppCanvas.startUrl = lz.caption.substring(1);
                    AppCanvas.reconnect(prefix);
                    AppCanvas.hud.openMenus.removeElement(this);
                    return;
                } else if (lz.caption.charAt(0) == 28) {
                    AppCanvas.postCommand(lz.caption);
                    AppCanvas.hud.openMenus.removeElement(this);
                    return;
                }
            } else {
                // An empty prefix plus caption sends no command, but the list still closes.
                cmd = prefix + lz.caption;
                if (cmd.length() > 0) {
                    AppCanvas.postCommand(cmd);
                }
                AppCanvas.hud.openMenus.removeElement(this);
            }
        }
    }

    /**
     * Builds the same menu markup that selectItem uses, with every menuItems entry as a '|'
     * separated option.
     */
    private String buildMenuString() {
        StringBuffer sb = new StringBuffer("<menu(s)(nonum)>");
        for (int i = 0; i < menuItems.length; i++) {
            sb.append('|').append(menuItems[i]);
        }
        return sb.toString();
    }

    /**
     * An ESC command commits the scope letter instead of being posted. Types 2 and 4 also clear
     * hud.inputOpen, and the list always closes.
     */
    private void dispatch(String cmd) {
        if (cmd.equals("\u001b")) { // ESC
            commitKey(this, key);
        } else if (cmd.length() > 0) {
            AppCanvas.postCommand(cmd);
        }

        if (type == 2 || type == 4) {
            AppCanvas.hud.inputOpen = false;
        }
        AppCanvas.hud.openMenus.removeElement(this);
    }

    /**
     * Pops AppCanvas.stateStack until it reaches an entry with no "(g:" marker or whose marker
     * letter is below key, dropping entries whose letter is at or above key. With key 'c' and a
     * stack of "(g:d)" above "(g:b)", the first is dropped and the second survives.
     */
    public static void commitKey(MenuView le, char key) {
        String top = null;
        int p;
        // drop entries whose "(g:" letter is at or above the key
        while (!AppCanvas.stateStack.empty()) {
            // Popping comes before the test, so the entry that stops the loop is removed as well
            // and has to be pushed back below.
            top = (String) AppCanvas.stateStack.pop();
            if ((p = top.indexOf("(g:")) < 0) {
                break;
            }
            char c = top.charAt(p + 3);
            if (c < key) {
                break;
            }
            top = null;
        }

        // The surviving entry is queued again and restored on the stack.
        if (top != null) {
            // re-queue the surviving entry and keep it on the stack
            AppCanvas.pendingMessages.addElement(top);
            AppCanvas.stateStack.push(top);

            // Only even offsets from 'a', that is 'c', 'e' up to 'w', also post a "?" query, using
            // the list's prefix unless the list is secret.
            if (key > 'a' && key < 'y' && (key - 'a') % 2 == 0) {
                if (le == null) {
                    AppCanvas.postCommand("?");
                    return;
                }
                if (!le.secret) {
                    AppCanvas.postCommand(le.prefix + "?");
                    return;
                }
            }
        } else {
            // When nothing survives, "?" is posted (with the list's prefix when one is given) and
            // AppCanvas.busy is cleared.
            if (le != null) {
                AppCanvas.postCommand(le.prefix + "?");
            } else {
                AppCanvas.postCommand("?");
            }
            AppCanvas.busy = false;
        }
    }

    /**
     * Turns the markup after a row's char 24 marker into a queued message. An 's' sends a select
     * request for the row's caption. Otherwise it builds a menu titled by the text between the
     * first '.' and the marker, with letter options from itemHints followed by bracketed options
     * after the first ';'.
     */
    private void buildSubMenu(TextLayout lz, int p) {
        if (lz.laidOutText.charAt(p + 1) == 's') {
            char c = lz.laidOutText.charAt(p + 2);
            String msg = "<r>select" + c + " ";
            if (prefix != null) {
                msg += prefix;
            }
            msg += lz.caption;
            AppCanvas.pendingMessages.addElement(msg);
            return;
        }

        StringBuffer sb = new StringBuffer("<menu");
        // The nested menu is scoped one letter above this list's key, so a later commitKey with
        // this key drops it.
        if (key >= 'a') {
            sb.append("(g:").append((char) (key + 1)).append(")");
        }
        sb.append(">").append(
                lz.laidOutText.substring(lz.laidOutText.indexOf(".") + 1, p));
        // Letter options run from the marker up to the first ';' after it, or to the end of the
        // text.
        int e = lz.laidOutText.indexOf(";", p + 1);
        if (e < 0) {
            e = lz.laidOutText.length();
        }
        char c;
        // letter options a..r from the hint table
        for (int i = p + 1; i < e; i++) {
            c = lz.laidOutText.charAt(i);
            if (c < 'a' || c > 'r') {
                continue;
            }
            String cmd = AppCanvas.itemHints[c - 'a'];
            if (cmd == null) {
                return;
            }
            sb.append("|[");
            if (prefix != null) {
                sb.append(prefix);
            }
            sb.append(lz.caption).append(" ").append(c).append(']');
            sb.append(cmd);
        }
        // Each token after the ';' keeps its text from its second character up to ']' as the label
        // suffix, and the text after ']' becomes the option.
        AppCanvas.instance.initTokenizer(lz.laidOutText, e + 1, ";[");
        String cmd;
        while ((cmd = AppCanvas.instance.nextToken()) != null) {
            int q = cmd.indexOf("]");
            sb.append("|[");
            if (prefix != null) {
                sb.append(prefix);
            }
            sb.append(lz.caption).append(" ").append(cmd.substring(1, q));
            sb.append(']').append(cmd.substring(q + 1));
        }

        AppCanvas.pendingMessages.addElement(sb.toString());
    }

    /**
     * Lays the message out into as many lines as needed; each layout call returns where the next
     * line starts. The style tag left by one line becomes ps for the next, so styles carry across
     * breaks, while pp keeps the starting style. Returns the pixel height added, which is also
     * added to totalHeight.
     */
    public final int appendLines(String message, char ps, int width, char newStyle) {
        int lastBreak = 0;
        char pp = ps;
        int totalText = 0;
        while (lastBreak < message.length()) {
            TextLayout lz = new TextLayout();
            lz.defaultStyle = newStyle;
            lastBreak = lz.layout(message, lastBreak, width, ps, pp);
            ps = TextLayout.currentTag;
            totalText += lz.lineHeight;
            totalHeight += lz.lineHeight;
            items.addElement(lz);
        }

        // A type 5 list keeps at most 200 lines and drops the oldest ones first.
        if (type == 5) {
            while (items.size() > 200) {
                items.removeElementAt(0);
            }
        }

        return totalText;
    }
}
