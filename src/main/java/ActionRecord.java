/**
 * Decodes one text action line into a record: the character at index 6 picks the action kind, and
 * comma-separated fields from index 8 give a delay followed by the int and string slots that kind
 * uses. All reading goes through the tokenizer state held by AppCanvas.instance, so nothing else
 * may re-initialise it during parse. Slots that a kind does not read keep their earlier values.
 */
public final class ActionRecord {

    public char type;
    public int delay;
    public int intArg;
    public int intArg2;
    public String stringArg1;
    public String stringArg2;
    public String stringArg3;
    public String stringArg4;

    // 第 6 个字符是类型，从第 8 个字符起是逗号分隔的参数
    public final void parse(String line, int baseDelay) {
        this.type = line.charAt(6);

        AppCanvas.instance.initTokenizer(line, 8, ",");
        // The first field is relative: baseDelay 100 and field "25" give delay 125. A non-numeric
        // field throws NumberFormatException.
        delay = baseDelay + Integer.parseInt(AppCanvas.instance.nextToken());

        // Kinds 0 and 2 read the same four strings but into different slot orders. An unrecognised
        // type reads only the delay.
        if (type == '0') {
            intArg = Integer.parseInt(AppCanvas.instance.nextToken());
            stringArg3 = AppCanvas.instance.nextToken();
            stringArg4 = AppCanvas.instance.nextToken();
            stringArg2 = AppCanvas.instance.nextToken();
            stringArg1 = AppCanvas.instance.nextToken();
        } else if (type == '1') {
            intArg = Integer.parseInt(AppCanvas.instance.nextToken());
            intArg2 = Integer.parseInt(AppCanvas.instance.nextToken());
            stringArg2 = AppCanvas.instance.nextToken();
        } else if (type == '2') {
            intArg = Integer.parseInt(AppCanvas.instance.nextToken());
            stringArg1 = AppCanvas.instance.nextToken();
            stringArg3 = AppCanvas.instance.nextToken();
            stringArg4 = AppCanvas.instance.nextToken();
            stringArg2 = AppCanvas.instance.nextToken();
        } else if (type == '3') {
            intArg = Integer.parseInt(AppCanvas.instance.nextToken());
            intArg2 = Integer.parseInt(AppCanvas.instance.nextToken());
            stringArg1 = AppCanvas.instance.nextToken();
            stringArg2 = AppCanvas.instance.nextToken();
        } else if (type == '4') {
            intArg = Integer.parseInt(AppCanvas.instance.nextToken());
        } else if (type == '5') {
            intArg = Integer.parseInt(AppCanvas.instance.nextToken());
        } else if (type == '6') {
            intArg = Integer.parseInt(AppCanvas.instance.nextToken());
        } else if (type == '7') {
            stringArg2 = AppCanvas.instance.nextToken();
        } else if (type == '8') {
            stringArg2 = AppCanvas.instance.nextToken();
        }

        // Empty third and fourth strings become null, while the first two slots keep empty
        // strings.
        if ("".equals(stringArg3)) {
            stringArg3 = null;
        }
        if ("".equals(stringArg4)) {
            stringArg4 = null;
        }
    }
}
