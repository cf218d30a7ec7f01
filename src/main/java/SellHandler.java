/*
 * Runs a multi-select sell dialog built on a MenuView. openSellMenu wraps the item list in menu
 * markup with four control options, marks each row and records its id, and must run before any
 * "sells"/"selln" command because those use sellMenu, itemIds and counts. handleCommand parses the
 * commands the menu posts back, sets per-item counts through setCount, asks for quantities, and
 * has buildConfirm queue a confirmation screen and store the final command. "sellsure" then posts
 * that stored command. The Screen methods do nothing here.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SellHandler implements Screen {
    private MenuView sellMenu;
    public String sellResult;

    // Handles the sell menu commands; returns 1 when the command was consumed.
    public final byte handleCommand(String s) {
        // Sends the command that the most recent buildConfirm stored.
        if (s.startsWith("sellsure")) {
            AppCanvas.postCommand(sellResult);
            AppCanvas.hud.pendingCommand = null;
            return 1;
        }
        // Reopens the sell menu, adding it only if it is not already open.
        if (s.startsWith("sellback")) {
            if (!AppCanvas.hud.openMenus.contains(sellMenu)) {
                AppCanvas.hud.openMenus.addElement(sellMenu);
            }
            return 1;
        } else if (s.startsWith("sells ")) {
            // The "?" suffix closes the sell menu and clears pendingCommand.
            if (s.equals("sells ?")) {
                AppCanvas.hud.openMenus.removeElement(sellMenu);
                AppCanvas.hud.pendingCommand = null;
                return 1;
            }

            // The form is "sells <id> <letter>", with the id between index 6 and the last space.
            // "sells 42 a" sets id 42 to all (-1); 'x' sets 0, 'o' builds the confirmation, and
            // 'n' queues a number input that replies with "selln <id> <n>".
            char c = s.charAt(s.length() - 1);
            int id = Integer.parseInt(s.substring(6, s.lastIndexOf(' ')));
            if (c == 'a') {
                setCount(id, -1);
            } else if (c == 'n') {
                // Ask the user for a quantity.
                AppCanvas.pendingMessages.addElement("<input(num)(x:"
                        + (char) 27 + "selln " + id + " )>\u8bf7\u8f93\u5165\u6570\u91cf\uff1a");
            } else if (c == 'x') {
                setCount(id, 0);
            } else if (c == 'o') {
                buildConfirm();
            }
            return 1;
        } else if (s.startsWith("selln ")) {
            // "selln 42 5" sets a count of 5. With nothing after the space, "0" + "" parses as 0,
            // which deselects.
            int p = s.lastIndexOf(' ');
            setCount(Integer.parseInt(s.substring(6, p)), Integer
                    .parseInt("0" + s.substring(p + 1))); // case of empty quantity
            return 1;
        } else if (s.startsWith("sell")) {
            return 1;
        }
        return 0;
    }

    /**
     * Opens the sell input menu for the given item list.
     * 
     * @param text
     *            Original item list message.
     */
    public final void openSellMenu(String text) {
        // Looks for (x:...) options inside the opening tag, starting after "<menu" and jumping
        // past each ')'. The loop ends when no ')' remains (i becomes 0) or the tag ends.
        int endTag = text.indexOf(">");

        // Parse trailing (x:...) option from the menu tag.
        for (int i = 5; i > 0 && i < endTag; i = text.indexOf(")", i) + 1) {
            if (text.startsWith("(x:", i)) {
                sellPrefix = text.substring(i + 3, text.indexOf(')', i));
            }
        }

        // Build the sell menu header plus control rows.
        String pmgHeader = "<menu(x:" + (char) 27 + "sells " + ")(c:[ a]"
                + "\u5356\u51fa\u5168\u90e8" + "|["
                + " n]" + "\u5356\u51fa\u82e5\u5e72" + "|["
                + " x]" + "\u53d6\u6d88\u5356\u51fa"
                + "|[" + " o]"
                + "\u7ed3\u675f\u9009\u62e9" + ")>";

        sellMenu = AppCanvas.hud.handleMessage(pmgHeader
                + text.substring(endTag + 1), true);

        // decorate each item row and remember its id
        int itemCount = sellMenu.items.size() - sellMenu.headerCount;
        itemIds = new int[itemCount];
        counts = new int[itemCount];
        int pos;
        TextLayout lz;
        for (int i = 0; i < itemCount; i++) {
            lz = (TextLayout) sellMenu.items
                    .elementAt(sellMenu.headerCount + i);
            // Inserts char 9, char 1, '4', '4', char 9 after the first '.' and appends char 24
            // 'z'. The 'z' marker makes selectItem offer every menuItems entry, and setCount
            // rewrites the character at '.' + 3.
            pos = lz.laidOutText.indexOf('.') + 1;
            lz.laidOutText = lz.laidOutText.substring(0, pos) + (char) 9
                    + (char) 1 + '4' + '4' + (char) 9
                    + lz.laidOutText.substring(pos) + (char) 24 + 'z';
            lz.usedWidth += 16;
            // Each item caption must parse as an int id.
            itemIds[i] = Integer.parseInt(lz.caption);
        }

        if (sellPrefix == null) {
            sellPrefix = "sell ";
        }
    }

    /**
     * Sets the count for an item within the sell menu.
     * 
     * @param index
     *            Item id.
     * @param count
     *            New quantity; 0 deselects, negative means "all".
     */
    private void setCount(int index, int count) {
        // Finds the id in a linear search. An unknown id changes nothing but still reopens the
        // menu. A count of 0 puts '5' at the style position and any other count puts '3'.
        int i = 0;
        for (; i < itemIds.length; i++) {
            if (index == itemIds[i]) {
                counts[i] = count;
                TextLayout lz = (TextLayout) sellMenu.items
                        .elementAt(sellMenu.headerCount + i);
                StringBuffer sb = new StringBuffer(lz.laidOutText);
                sb.setCharAt(lz.laidOutText.indexOf('.') + 3, count == 0 ? '5' : '3');
                lz.laidOutText = sb.toString();
                break;
            }
        }

        if (!AppCanvas.hud.openMenus.contains(sellMenu)) {
            AppCanvas.hud.openMenus.addElement(sellMenu);
        }
    }

    /**
     * Generates the sell confirmation window and the command sent on confirm.
     */
    private void buildConfirm() {
        // Build the sell confirmation screen.
        StringBuffer sb = new StringBuffer(
                "<pmg(c:[" + (char) 27 + "sellsure]" + "\u786e\u5b9a"
                + "|[" + (char) 27 + "sellback]" + "\u8fd4\u56de"
                + ")>" + "\u60a8\u8981\u5356\u51fa"
                + "\u4ee5\u4e0b\u7269\u54c1:" + (char) 26);
        System.out.println("sb begin length -->"+ sb.length());
		System.out.println();

        // Collects "id,count;" for each chosen item after sellPrefix, and the last ';' is removed
        // at the end. With prefix "sell ", 42 set to all and 7 set to 3, the result is "sell
        // 42,-1;7,3".
        StringBuffer msg = new StringBuffer(sellPrefix);
        TextLayout lz;
        int p;
        for (int i = 0; i < itemIds.length; i++) {
            if (counts[i] == 0) {
                continue;
            }
            lz = (TextLayout) sellMenu.items
                    .elementAt(sellMenu.headerCount + i);
            // Copies the row text only up to its char 24 marker.
            if ((p = lz.laidOutText.indexOf((char) 24)) > 0) {
                sb.append(lz.laidOutText.substring(0, p));
            } else {
                sb.append(lz.laidOutText);
            }
            sb.append(" ");
            // A negative count shows a fixed word instead of a number.
            if (counts[i] < 0) {
                sb.append("\u5168\u90e8");
            } else {
                sb.append(counts[i]);
            }
            sb.append((char) 26);

            msg.append(itemIds[i]);
            msg.append(",");
            msg.append(counts[i]);
            msg.append(";");
        }
        // 46 is the header length alone: nothing was selected
        if(sb.length() == 46)
        {
        	  // The replacement screen sends sellback from both buttons, returning to the menu.
        	  sb.delete(0, sb.length());
        	  sb.append("<pmg(c:[" + (char)27 + "sellback]" + "\u786e\u5b9a"
  					+ "|[" + (char)27 + "sellback]" + "\u8fd4\u56de"
  					+ ")>");
        	  sb.append("\u60a8\u9009\u62e9\u7269\u54c1\u7684\u6570\u91cf\u4e3a0,\u8bf7\u91cd\u65b0\u9009\u62e9");
        }
        AppCanvas.pendingMessages.addElement(sb.toString());

        msg.deleteCharAt(msg.length() - 1);
        sellResult = msg.toString();
    }

    public int[] itemIds;
    public int[] counts;
    public String sellPrefix;

    /**
     * update always returns 0, paint draws nothing, and getStatus returns the key unchanged.
     */
    public final byte update(Vector vector) {
        return 0;
    }

    public final void paint(Graphics g) {
    }

    public final int getStatus(int key) {
        return key;
    }
}
