/*
 * Runs the chat client on a Bluetooth phone: a main menu leads to room search, room creation and
 * options, and, while a room is open, back to the room or to disconnecting. commandAction is the
 * single dispatcher; it tells screens apart by the displayable a command came from, and it moves
 * the display between screens that are built lazily and cached. A session is either hosted, with
 * chatRoom and chatServer set, or joined, with client set, and a non-null roomCanvas is what marks
 * being in a room for the menu; disconnect clears all four. Incoming packets arrive through
 * receivePacket and are written to the room canvas, while preferences are read at start and saved
 * from the options form.
 */
package mobile.valhallachat;

import java.io.IOException;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import lib.valhallachat.ChatPacket;
import lib.valhallachat.ChatPacketReceiver;
import lib.valhallachat.ChatRoom;
import lib.valhallachat.ChatServer;
import lib.valhallachat.Client;
import lib.valhallachat.MainGUI;
import lib.valhallachat.RoomFinder;

public class MainDisplay extends MIDlet implements CommandListener,
        ChatPacketReceiver, MainGUI {

    /**
     * Starts with user name Viking and English; initialize overwrites these with any saved values,
     * and the options form edits and saves them.
     */
    private PreferencesMobile prefs = new PreferencesMobile("Viking", PreferencesMobile.LANG_ENGLISH);
    /**
     * Obtained once in the constructor and handed to every ChatServer this display creates.
     */
    private LocalDevice localDevice;
    private ChatRoom chatRoom;
    private ChatServer chatServer;
    private RoomFinder roomFinder;
    private Client client;
    /**
     * Null outside a room: get_listMenu shows the two in-room entries only while this is set, so
     * disconnect and disconnectClient clear it.
     */
    private RoomCanvas roomCanvas;
    private RoomDiscoveryUI roomDiscoveryUI;
    /**
     * Holds the latest alert only; each displayAlert or displayInfo call replaces it.
     */
    private Alert alert;

    /**
     * Only alerts carry this command, and commandAction answers it by returning to the main menu.
     */
    private Command commAlert = new Command("OK", Command.OK, 1);
    private Command commSend = new Command("Send", Command.OK, 4);
    private Command commOK = new Command("OK", Command.OK, 4);
    private Command commCancel = new Command("Cancel", Command.CANCEL, 5);
    private Command commBack = new Command("Back", Command.BACK, 5);
    private Command commExit = new Command("Exit", Command.EXIT, 6);

    private Form formOptions;
    private TextField textName;

    private Form formNewRoom;
    private TextField textFieldRoomName;
    private TextField textFieldPassword;
    private ChoiceGroup choiceGroupEncrypt;
    private ChoiceGroup choiceLanguage;

    private TextBox textToSend;

    private Image antenna;
    private Image options;
    private Image room;
    private Image back;
    private Image disconnect;

    private List listMenu;

    public MainDisplay() {
        try {
            // If the Bluetooth stack cannot provide the local device, the MIDlet exits at once.
            localDevice = LocalDevice.getLocalDevice();
        } catch (BluetoothStateException ex) {
            exitMIDlet();
        }
    }

    private void searchRooms() {
        // The finder and its screen are built on the first search and reused for every later one.
        if (roomFinder == null) {
            roomDiscoveryUI = new RoomDiscoveryUI(this);
            roomFinder = new RoomFinder(this, roomDiscoveryUI);
        }

        try {
            // The discovery screen is made current before the search starts; if starting fails,
            // the alert replaces it and the alert's OK leads back to the menu.
            getDisplay().setCurrent(roomDiscoveryUI);
            roomFinder.findAvailableRooms();
        } catch (BluetoothStateException ex) {
            ex.printStackTrace();
            displayAlert("The search for rooms could not be started");
        }
    }

    private void createRoom() {

        // Encryption is on only when the selected entry reads Yes; the form starts with No
        // selected.
        boolean encrypt = choiceGroupEncrypt.getString(choiceGroupEncrypt.getSelectedIndex()).equals("Yes");
        // Any session, hosted or joined, is torn down first, and this also drops the old canvas,
        // so the get_roomCanvas calls below build an empty one.
        disconnect();
        chatRoom = new ChatRoom(this, textFieldRoomName.getString(), encrypt);
        chatServer = new ChatServer(localDevice, chatRoom);
        getDisplay().setCurrent(get_roomCanvas());
        get_roomCanvas().setTitle(textFieldRoomName.getString());
        // Writes a three-line banner as the canvas's first text, for example Room VikingTalk
        // created between two rules.
        get_roomCanvas().receive(RoomCanvas.toASCII("---------------------\n"));
        get_roomCanvas().receive(RoomCanvas.toASCII("Room " + textFieldRoomName.getString() + " created\n"));
        get_roomCanvas().receive(RoomCanvas.toASCII("---------------------\n"));
    }

    private void disconnect() {
        // Clearing the canvas makes the next get_listMenu call drop the Back to room and
        // Disconnect entries.
        roomCanvas = null;
        // Each teardown is guarded, so calling disconnect with no session, or twice, does nothing
        // more.
        if (chatServer != null) {
            chatServer.disconnect();
            chatServer = null;
        }
        if (chatRoom != null) {
            chatRoom.disconnect();
            chatRoom = null;
        }
        if (client != null) {
            client.disconnect();
            client = null;
        }
    }

    private void connectToServer(ServiceRecord serviceRecord) {
        try {
            // If construction throws IOException, client keeps its previous value and the display
            // is not switched to the room canvas.
            client = new Client(this, serviceRecord);
            // The peer is given the name from preferences, and the Send handler later reads it
            // back through getLocalName.
            client.setLocalName(prefs.getUserName());
            getDisplay().setCurrent(get_roomCanvas());
        } catch (IOException ex) {
            ex.printStackTrace();
            log("Client has not been created succesfully");
        }
    }

    public void receivePacket(ChatPacket packet) {
        log("displaying msg:" + packet.getMsg());
        int signal = packet.getSignal();
        String str;
        // Signals other than a message, a user entering and a user leaving are ignored.
        if (signal == ChatPacket.SIG_MSG) {
            str = packet.getSender() + ":" + packet.getMsg() + "\n";
            // Text goes through RoomCanvas.toASCII before display, as every other line written to
            // the canvas does.
            roomCanvas.receive(RoomCanvas.toASCII(str));
        } else if (signal == ChatPacket.SIG_USR_ENTER) {
            str = packet.getSender() + " has entered the room\n";
            roomCanvas.receive(RoomCanvas.toASCII(str));
        } else if (signal == ChatPacket.SIG_USR_EXIT) {
            str = packet.getSender() + " has left the room\n";
            roomCanvas.receive(RoomCanvas.toASCII(str));
        }
    }

    public void disconnectClient(Client client) {
        // Acts only while a room canvas exists: it drops the client and the canvas, so the alert's
        // OK then shows the menu without the in-room entries.
        if (roomCanvas != null) {
            this.client = null;
            displayAlert("The server has closed the chat room");
            roomCanvas = null;
        }
    }

    /**
     * The alert stays until dismissed because its timeout is FOREVER; adding commAlert and setting
     * this listener route that dismissal through commandAction back to the main menu.
     */
    public void displayAlert(String message) {
        alert = new Alert("Valhalla Chat", message, null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        alert.setType(AlertType.INFO);
        alert.addCommand(commAlert);
        getDisplay().setCurrent(alert);
        alert.setCommandListener(this);
    }

    /**
     * Behaves exactly like displayAlert.
     */
    public void displayInfo(String message) {
        alert = new Alert("Valhalla Chat", message, null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        alert.setType(AlertType.INFO);
        alert.addCommand(commAlert);
        getDisplay().setCurrent(alert);
        alert.setCommandListener(this);
    }

    public LocalDevice getLocalDevice() {
        return localDevice;
    }

    public void commandAction(Command command, Displayable displayable) {
        // This check stands apart from the chain below because an alert is none of those screens,
        // so after showing the menu nothing else runs.
        if (command == commAlert) {
            getDisplay().setCurrent(get_listMenu());
        }

        if (displayable == listMenu) {
            if (command == commExit) {
                disconnect();
                exitMIDlet();
            } else if (command == commOK) {
                // Indices follow the list order: 0 search, 1 create, 2 options, and, only while
                // the list has five entries, 3 back to room and 4 disconnect.
                switch (get_listMenu().getSelectedIndex()) {
                    case 0:
                        // Searching is refused while this device hosts a room, that is while
                        // chatServer is set.
                        if (chatServer == null) {
                            searchRooms();
                        } else {
                            displayAlert("You can't search for rooms while hosting one...");
                        }
                        break;
                    case 1:
                        getDisplay().setCurrent(get_formNewRoom());
                        break;
                    case 2:
                        getDisplay().setCurrent(get_formOptions());
                        break;
                    case 3:
                        getDisplay().setCurrent(get_roomCanvas());
                        break;
                    case 4:
                        // After disconnect clears roomCanvas, get_listMenu removes the last two
                        // entries before the list is shown again.
                        disconnect();
                        getDisplay().setCurrent(get_listMenu());
                        break;
                }
            }
        } else if (displayable == roomDiscoveryUI) {
            // These commands are matched by label rather than by identity, so any command labelled
            // Join or Cancel on this screen triggers them.
            if (command.getLabel().equals("Join")) {
                connectToServer(roomDiscoveryUI.getSelectedServer());
            } else if (command.getLabel().equals("Cancel")) {
                roomFinder.cancelSearch();
                getDisplay().setCurrent(get_listMenu());
            }
        } else if (displayable == formNewRoom) {
            if (command == commOK) {
                // Room names shorter than three characters are ignored without feedback and the
                // form stays shown; for example Ab, length 2, does nothing, while the default
                // VikingTalk, length 10, creates the room.
                int length = textFieldRoomName.getString().length();
                if (length >= 3) {
                    createRoom();
                }
            } else if (command == commCancel) {
                getDisplay().setCurrent(get_listMenu());
            }
        } else if (displayable == formOptions) {
            if (command == commOK) {
                // The language is stored as the selected index, 0 for English up to 4 for Catalan.
                prefs.setLanguage(choiceLanguage.getSelectedIndex());
                prefs.setUserName(textName.getString());
                try {
                    // A failed save is only logged; the new values stay in memory for this run and
                    // the menu is still shown.
                    prefs.save();
                } catch (IOException ioe) {
                    log(ioe.getMessage());
                }
                getDisplay().setCurrent(get_listMenu());
            } else if (command == commCancel) {
                getDisplay().setCurrent(get_listMenu());
                // Dropping the form makes the next visit rebuild it from the saved preferences,
                // discarding unsaved edits.
                // Its items are released first: a new form takes only items no other form owns.
                formOptions.deleteAll();
                formOptions = null;
            }
        } else if (displayable == roomCanvas) {
            if (command == commSend) {
                // Opens the message editor; the editor's own Send command then delivers the text.
                getDisplay().setCurrent(get_textToSend());
            } else if (command == commBack) {
                getDisplay().setCurrent(get_listMenu());
            }
        } else if (displayable == textToSend) {
            if (command == commSend) {
                ChatPacket toSend;
                // A client exists only after joining someone else's room; otherwise this device
                // hosts and the message goes straight into the local room.
                if (client != null) {
                    // The name returned by getLocalName was set from preferences in
                    // connectToServer.
                    toSend = new ChatPacket(ChatPacket.SIG_MSG, get_textToSend().getString(), client.getLocalName());
                    client.sendPacket(toSend);
                } else {
                    toSend = new ChatPacket(ChatPacket.SIG_MSG, get_textToSend().getString(), prefs.getUserName());
                    chatRoom.receivePacket(toSend);
                }
                // The editor is cleared only after a send, so leaving with Back keeps the draft
                // for the next visit.
                get_textToSend().setString("");
            }
            // Both Send and Back end here, returning to the room canvas.
            getDisplay().setCurrent(roomCanvas);
        }
    }

    public void startApp() {
        // Runs on every start or resume, so preferences are read again and the menu is shown each
        // time.
        initialize();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    private void initialize() {
        try {
            // A missing store or record leaves the defaults from the field declaration in place;
            // the error is only logged.
            prefs.read();
        } catch (IOException ioe) {
            log(ioe.getMessage());
        }
        getDisplay().setCurrent(get_listMenu());
    }

    public Display getDisplay() {
        return Display.getDisplay(this);
    }

    public void exitMIDlet() {
        // The display is cleared and destroyApp is run by hand, because the system does not call
        // destroyApp after notifyDestroyed.
        getDisplay().setCurrent(null);
        destroyApp(true);
        notifyDestroyed();
    }

    public Image get_antenna() {
        // Images load on first use and are cached; a failed load leaves the field null so the next
        // call tries again, and the menu entry then shows without an icon.
        if (antenna == null) {
            try {
                antenna = Image.createImage("/res/antenna.png");
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        return antenna;
    }

    public Image get_options() {
        if (options == null) {
            try {
                options = Image.createImage("/res/options.png");
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        return options;
    }

    public Image get_room() {
        if (room == null) {
            try {
                room = Image.createImage("/res/room.png");
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        return room;
    }

    public Image get_back() {
        // Unlike the first three image getters, a failed load here is swallowed without any
        // output.
        if (back == null) {
            try {
                back = Image.createImage("/res/back.png");
            } catch (IOException ex) {
            }
        }
        return back;
    }

    public Image get_disconnect() {
        if (disconnect == null) {
            try {
                disconnect = Image.createImage("/res/disconnect.png");
            } catch (IOException ex) {
            }
        }
        return disconnect;
    }

    public List get_listMenu() {
        if (listMenu == null) {
            // The list has three states: built with the three base entries, grown to five while a
            // room canvas exists, and cut back to three once it is gone; the size checks keep
            // entries from being added or removed twice.
            listMenu = new List(null, Choice.IMPLICIT, new String[]{"Search rooms", "Create new room", "Options"}, new Image[]{get_antenna(), get_room(), get_options()});
            listMenu.addCommand(commExit);
            listMenu.addCommand(commOK);
            listMenu.setSelectCommand(commOK);
            listMenu.setCommandListener(this);
            listMenu.setSelectedFlags(new boolean[]{true, false, false});
        } else if (roomCanvas != null && listMenu.size() == 3) {
            // in a room: offer going back to it and disconnecting
            listMenu.append("Back to room", get_back());
            listMenu.append("Disconnect", get_disconnect());
            // Selects index 3, Back to room, so on reaching the menu from a room the default
            // choice is returning to it.
            listMenu.setSelectedFlags(new boolean[]{false, false, false, true, false});
        } else if (roomCanvas == null && listMenu.size() > 3) {
            // Deleting index 3 twice removes both extra entries, since Disconnect moves to index 3
            // after the first delete.
            listMenu.delete(3);
            listMenu.delete(3);
            listMenu.setSelectedFlags(new boolean[]{true, false, false});
        }

        return listMenu;
    }

    public RoomCanvas get_roomCanvas() {
        if (roomCanvas == null) {
            // A new canvas starts empty, so text written to an earlier canvas is lost once
            // disconnect or disconnectClient clears this field.
            roomCanvas = new RoomCanvas();
            roomCanvas.addCommand(commSend);
            roomCanvas.addCommand(commBack);
            roomCanvas.setCommandListener(this);
        }
        return roomCanvas;
    }

    public Form get_formOptions() {
        if (formOptions == null) {
            // The fields are reloaded from preferences on every rebuild, so after Cancel the form
            // shows the saved values.
            formOptions = new Form(null, new Item[]{get_textName(), get_choiceLanguage()});
            formOptions.addCommand(commOK);
            formOptions.addCommand(commCancel);
            formOptions.setCommandListener(this);
            textName.setString(prefs.getUserName());
            // The stored language must be an index from 0 to 4, the range of the language choice.
            choiceLanguage.setSelectedIndex(prefs.getLanguage(), true);
        }
        return formOptions;
    }

    public TextField get_textName() {
        if (textName == null) {
            // Names are capped at 8 characters, so a longer stored name would be rejected by
            // setString; the default Viking has 6.
            textName = new TextField("User Name", "", 8, TextField.ANY);
            textName.setString(prefs.getUserName());
        }
        return textName;
    }

    public Form get_formNewRoom() {
        if (formNewRoom == null) {
            formNewRoom = new Form("Create new room", new Item[]{get_textFieldRoomName(), get_textFieldPassword(), get_choiceGroupEncrypt()});
            formNewRoom.addCommand(commOK);
            formNewRoom.addCommand(commCancel);
            formNewRoom.setCommandListener(this);
        }
        return formNewRoom;
    }

    public TextField get_textFieldRoomName() {
        if (textFieldRoomName == null) {
            // Defaults to VikingTalk, which exactly fills the 10-character limit and passes the
            // three-character minimum in commandAction.
            textFieldRoomName = new TextField("Name", "VikingTalk", 10, TextField.ANY);
        }
        return textFieldRoomName;
    }

    public TextField get_textFieldPassword() {
        if (textFieldPassword == null) {
            textFieldPassword = new TextField("Password", "", 8, TextField.ANY);
        }
        return textFieldPassword;
    }

    public ChoiceGroup get_choiceGroupEncrypt() {
        if (choiceGroupEncrypt == null) {
            choiceGroupEncrypt = new ChoiceGroup("Encrypt?", Choice.EXCLUSIVE, new String[]{"Yes", "No"}, new Image[]{null, null});
            // Starts with No selected, so rooms are unencrypted unless the user picks Yes.
            choiceGroupEncrypt.setSelectedFlags(new boolean[]{false, true});
        }
        return choiceGroupEncrypt;
    }

    public ChoiceGroup get_choiceLanguage() {
        if (choiceLanguage == null) {
            choiceLanguage = new ChoiceGroup("Language", Choice.EXCLUSIVE, new String[]{"English", "French", "German", "Spanish", "Catalan"}, new Image[]{null, null, null, null, null});
            // No entry is marked here; get_formOptions selects the stored language right after
            // building the form.
            choiceLanguage.setSelectedFlags(new boolean[]{false, false, false, false, false});
        }
        return choiceLanguage;
    }

    public TextBox get_textToSend() {
        if (textToSend == null) {
            // Messages are capped at 120 characters.
            textToSend = new TextBox("Type message", "", 120, TextField.ANY);
            textToSend.addCommand(commBack);
            textToSend.addCommand(commSend);
            textToSend.setCommandListener(this);
        }
        return textToSend;
    }

    public void log(String text) {
        // Log output goes to standard output only.
        System.out.println(text);
    }
}
