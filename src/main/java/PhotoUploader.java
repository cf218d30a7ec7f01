/*
 * Takes a camera snapshot and uploads it over HTTP through a chain of forms driven by command
 * labels. startCamera shows a live preview. Capturing stores a 160 by 120 PNG in snapshot and
 * opens the name prompt, a name of at least four characters opens the network choice, and send
 * closes the camera, builds payload once and starts run on a new thread. run posts payload either
 * through a gateway host with X-Online-Host or straight to the photo URL. On failure it reopens
 * the network choice with a give-up command and reuses the same payload.
 */
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class PhotoUploader implements Runnable, CommandListener {
    public Form form;
    public TextField nameField;
    public ChoiceGroup networkChoice;
    public Player player;
    public VideoControl videoControl = null;
    /**
     * PNG bytes from the last capture, kept until a new capture replaces them.
     */
    public byte[] snapshot;
    public String photoName;
    /**
     * 0 selects the gateway route in run and 1 the direct route.
     */
    public int networkIndex;
    // 0 = camera preview, 1 = naming the photo, 2 = choosing the network
    public byte state;
    /**
     * Built once by buildPayload and reused when a failed send is retried; null if building
     * failed.
     */
    public byte[] payload;

    /**
     * Realises a capture player and, when it offers a VideoControl, shows its preview in a form
     * with capture and back commands, then starts the player. Any exception closes the player,
     * returns to the main canvas and queues a failure message. state is set to 0 either way.
     */
    public final void startCamera() {
        try {
            this.player = Manager.createPlayer("capture://video");
            this.player.realize();
            this.videoControl = (VideoControl) this.player.getControl("VideoControl");
            if (this.videoControl != null) {
                this.form = new Form("拍照");
                // Mode 0 is USE_GUI_PRIMITIVE, which returns an Item that can be appended to the
                // form.
                Item item = (Item) this.videoControl.initDisplayMode(0, null);
                item.setLayout(Item.LAYOUT_CENTER);
                this.form.append(item);
                this.form.addCommand(new Command("拍照", Command.OK, 1));
                this.form.addCommand(new Command("返回", Command.BACK, 1));
                this.form.setCommandListener(this);
                AppCanvas.showDisplayable(this.form);
                this.player.start();
            }
            this.videoControl.setVisible(true);
        } catch (Exception e) {
            if (this.player != null) {
                this.player.close();
            }
            AppCanvas.showDisplayable(AppCanvas.instance);
            AppCanvas.pendingMessages.addElement("<pmg>调用照像功能失败");
        }
        this.state = 0;
    }

    /**
     * Dispatches on label text, so each label here must match the one given when the command was
     * created. Events from any displayable other than the current form are ignored.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (displayable == this.form) {
            if ("返回".equals(command.getLabel())) {
                // Back from the network choice returns to the name prompt with the typed name;
                // back in any other state closes the camera and returns to the canvas.
                if (this.state == 2) {
                    showNamePrompt("请为照片命名(4~16字)", this.photoName);
                    return;
                }
                this.player.close();
                AppCanvas.showDisplayable(AppCanvas.instance);
                AppCanvas.toastTimer = -1;
                return;
            }
            if ("拍照".equals(command.getLabel())) {
                try {
                    // getSnapshot may throw MediaException; the camera is then closed and the
                    // failure reported.
                    this.snapshot = this.videoControl.getSnapshot("encoding=png&width=160&height=120");
                    showNamePrompt("请为照片命名(4~16字)", this.photoName);
                    return;
                } catch (MediaException e) {
                    this.player.close();
                    AppCanvas.showDisplayable(AppCanvas.instance);
                    AppCanvas.pendingMessages.addElement("<pmg>对不起，拍照失败");
                    return;
                }
            }
            if ("确定".equals(command.getLabel())) {
                this.photoName = this.nameField.getString();
                // The TextField already limits names to 16 characters, so only the lower bound of
                // 4 is checked here.
                if (this.photoName.length() < 4) {
                    showNamePrompt("您输入的名字太短了(4~16字)！！！", this.photoName);
                    return;
                }
                showNetworkChoice("请选择网络连接", 0, false);
                return;
            }
            if ("发送".equals(command.getLabel())) {
                // The camera is closed before sending, because run works only on the stored
                // payload.
                this.networkIndex = this.networkChoice.getSelectedIndex();
                this.player.close();
                // Building only when payload is null lets a retry send the same bytes; missing
                // user or password settings leave it null, which reports an error instead of
                // sending.
                if (this.payload == null) {
                    buildPayload();
                }
                if (this.payload != null) {
                    AppCanvas.toastTimer = 1;
                    new Thread(this).start();
                } else {
                    AppCanvas.toastTimer = -1;
                    AppCanvas.pendingMessages.addElement("<pmg>准备数据出现错误");
                }
                AppCanvas.showDisplayable(AppCanvas.instance);
                return;
            }
            if ("放弃".equals(command.getLabel())) {
                AppCanvas.toastTimer = -1;
                AppCanvas.showDisplayable(AppCanvas.instance);
            }
        }
    }

    private void showNamePrompt(final String label, String initialName) {
        this.form = new Form("");
        this.nameField = new TextField(label, "", 16, TextField.ANY);
        if (initialName != null) {
            this.nameField.setString(initialName);
        }
        this.form.append(this.nameField);
        this.form.addCommand(new Command("确定", Command.OK, 1));
        this.form.addCommand(new Command("返回", Command.BACK, 1));
        this.form.setCommandListener(this);
        AppCanvas.showDisplayable(this.form);
        this.state = 1;
    }

    /**
     * Rebuilds the network form with index selected preselected. After a failed send the back-type
     * command is the give-up one, which returns to the canvas rather than to the name prompt.
     */
    private void showNetworkChoice(final String label, int selected, boolean afterFailure) {
        this.form = new Form("");
        final String[] options = new String[2];
        options[0] = "网络A";
        options[1] = "网络B";
        this.networkChoice = new ChoiceGroup(label, Choice.EXCLUSIVE, options, null);
        this.networkChoice.setSelectedIndex(0, selected == 0);
        this.networkChoice.setSelectedIndex(1, selected == 1);
        this.form.append(this.networkChoice);
        this.form.addCommand(new Command("发送", Command.OK, 1));
        if (afterFailure) {
            this.form.addCommand(new Command("放弃", Command.BACK, 1));
        } else {
            this.form.addCommand(new Command("返回", Command.BACK, 1));
        }
        this.form.setCommandListener(this);
        AppCanvas.showDisplayable(this.form);
        this.state = 2;
    }

    /**
     * Runs on its own thread. It splits the photo setting into host and path, posts payload, and
     * reports success only for a 2xx response; any other response or exception reopens the network
     * choice. The finally block closes the stream and the connection and ignores errors from
     * closing them.
     */
    public final void run() {
        String photoUrl = AppCanvas.getSetting("photo");
        HttpConnection httpConnection = null;
        OutputStream outputStream = null;
        int slashIndex;
        String host;
        if ((slashIndex = photoUrl.indexOf("/", 8)) > 0) {
            host = photoUrl.substring(7, slashIndex);
        } else {
            host = photoUrl.substring(7);
        }
        // network A goes through the gateway proxy, network B connects directly
        String url = "http://" + AppCanvas.gatewayHost() + "/" + (slashIndex > 0 ? photoUrl.substring(slashIndex) : "");
        AppCanvas.toastTimer = 1;
        try {
            if (this.networkIndex == 0) {
                SmsConnection smsConnection = new SmsConnection();
                Connection connection;
                if (url.startsWith("sms")) {
                    connection = smsConnection;
                } else {
                    connection = Connector.open(url, Connector.READ_WRITE, true);
                }
                httpConnection = (HttpConnection) connection;
                // The request goes to the gateway host, and X-Online-Host names the real host
                // taken from the photo setting.
                httpConnection.setRequestProperty("X-Online-Host", host);
            } else {
                SmsConnection smsConnection = new SmsConnection();
                Connection connection;
                if (photoUrl.startsWith("sms")) {
                    connection = smsConnection;
                } else {
                    connection = Connector.open(photoUrl, Connector.READ_WRITE, true);
                }
                httpConnection = (HttpConnection) connection;
            }
            configureRequest(httpConnection);
            // Content-Length is set from the whole payload before the output stream is opened.
            httpConnection.setRequestProperty("Content-Length", "" + payload.length);
            outputStream = httpConnection.openOutputStream();
            outputStream.write(payload);
            outputStream.close();
            int responseCode;
            if ((responseCode = httpConnection.getResponseCode()) >= 200 && responseCode < 300) {
                AppCanvas.showDisplayable(AppCanvas.instance);
                AppCanvas.toastTimer = -1;
                AppCanvas.pendingMessages.addElement("<pmg>照片发送成功");
            } else {
                showNetworkChoice("发送失败，请重新选择网络", networkIndex, true);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            showNetworkChoice("发送失败，请重新选择网络", this.networkIndex, true);
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception e) {
            }
            try {
                if (httpConnection != null) {
                    httpConnection.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Sets up a non-cached POST of raw bytes that closes the connection after one request.
     */
    private static void configureRequest(HttpConnection connection) throws java.io.IOException {
        connection.setRequestMethod(HttpConnection.POST);
        connection.setRequestProperty("Connection", "close");
        connection.setRequestProperty("Pragma", "no-cache");
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        connection.setRequestProperty("accept", "text/plain");
    }

    // layout: user 0x1D password 0x1A name 0x00 length (2 bytes, little endian) image
    private void buildPayload() {
        // Reads the login settings; if either is missing, payload becomes null and nothing is
        // built.
        String user = AppCanvas.getSetting("usr");
        String pwd = AppCanvas.getSetting("pwd");
        if ((user == null) || (pwd == null)) {
            this.payload = null;
            return;
        }
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            stream.write(user.getBytes("UTF-8"));
            stream.write(29);
            stream.write(pwd.getBytes("UTF-8"));
            stream.write(26);
            stream.write(this.photoName.getBytes("UTF-8"));
            stream.write(0);
            // A snapshot of 1000 bytes gives 0xE8 then 0x03.
            stream.write(this.snapshot.length & 255);
            stream.write(this.snapshot.length >> 8 & 255);
            stream.write(this.snapshot);
            this.payload = stream.toByteArray();
            // The whole buffer, length bytes included, goes through xorBytes in place before it is
            // stored for sending.
            AppCanvas.xorBytes(this.payload);
        } catch (Exception e) {
            this.payload = null;
        }
    }
}
