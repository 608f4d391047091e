/*
 * Drives the MIDlet end to end in a headless emulator. The tests run in name order and share the
 * static MIDlet, member and found room record, so each numbered test starts from the screen the
 * previous one left. roomScreenWrapsLongLines sorts before all of them, and
 * test4RoomListKeepsRowsAndRoomsInStep runs before test4SearchFindsTheRoom. press and choose fire
 * the MIDlet's own commands, and current, shown and waitFor let the display and the room text
 * settle before anything is checked.
 */
package mobile.valhallachat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

import lib.valhallachat.ChatPacket;
import lib.valhallachat.ChatPacketReceiver;
import lib.valhallachat.Client;
import lib.valhallachat.MainGUI;
import lib.valhallachat.RoomFinder;

/**
 * What a user does, in order: this MIDlet runs headless as the hosting phone, and a
 * second phone, with its own emulated radio, searches, joins and chats through the chat library.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainDisplayTest {

    private static MainDisplay midlet;
    private static Member member;
    /**
     * Set by test4SearchFindsTheRoom and joined in test5Join and test7LeaveAndCloseTheRoom.
     */
    private static ServiceRecord room;

    @BeforeClass
    public static void startPhone() throws Exception {
        System.setProperty("java.awt.headless", "true");
        // The emulated stack sends both phones' radio traffic through the in-process server
        // started next.
        System.setProperty("bluecove.stack", "emulator");
        EmulatorTestsHelper.startInProcessServer();
        // Each phone has a radio of its own; threads that the MIDlet starts use this phone's.
        EmulatorTestsHelper.useThreadLocalEmulator();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        // The system class loader loads the MIDlet, so its class is the same MainDisplay this test
        // sees, which the cast below needs.
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", MainDisplay.class.getName()});
        midlet = (MainDisplay) MIDletBridge.getCurrentMIDlet();
        // The member is built after the host's radio is set, so its own thread can take a separate
        // one.
        member = new Member();
    }

    @Test
    public void test1StartShowsMenu() {
        List menu = (List) current();
        // Before hosting, the menu has three entries; test7 finds a fifth, Disconnect, while a
        // room is hosted.
        assertEquals(3, menu.size());
        assertEquals("Search rooms", menu.getString(0));
        assertEquals("Create new room", menu.getString(1));
        assertEquals("Options", menu.getString(2));
        assertNotNull(midlet.get_antenna());
        assertNotNull(midlet.get_room());
        assertNotNull(midlet.get_options());
    }

    @Test
    public void test2OptionsAreSavedAndCancelDropsEdits() throws Exception {
        choose(2);
        midlet.get_textName().setString("Ana");
        midlet.get_choiceLanguage().setSelectedIndex(3, true);
        press("commOK");
        // A fresh preferences object reads the stored values back, which shows OK wrote them out
        // rather than only keeping them on screen.
        PreferencesMobile saved = new PreferencesMobile();
        saved.read();
        assertEquals("Ana", saved.getUserName());
        assertEquals(3, saved.getLanguage());

        // Cancel drops the edit, so reopening Options shows the saved "Ana", the sender name test6
        // expects on the host's screen.
        choose(2);
        midlet.get_textName().setString("Zed");
        press("commCancel");
        choose(2);
        assertEquals("Ana", midlet.get_textName().getString());
        press("commCancel");
    }

    @Test
    public void test3CreateRoom() throws Exception {
        choose(1);
        midlet.get_textFieldRoomName().setString("Ha");
        // A two-letter name leaves the new-room form on screen; only "Hall" creates the room.
        press("commOK");
        assertSame(midlet.get_formNewRoom(), current());

        midlet.get_textFieldRoomName().setString("Hall");
        press("commOK");
        assertSame(midlet.get_roomCanvas(), current());
        assertTrue(shown().indexOf("Room Hall created") >= 0);

        press("commBack");
        // While hosting, Search rooms gives an alert instead of a search, and commAlert dismisses
        // it.
        choose(0);
        assertEquals("You can't search for rooms while hosting one...", ((Alert) current()).getString());
        press("commAlert");
    }

    @Test
    public void test4SearchFindsTheRoom() throws Exception {
        // The search runs from the member's radio and finds the host's room as one row named Hall
        // with an icon.
        RoomDiscoveryUI rooms = member.search();
        assertEquals("Rooms available", rooms.getTitle());
        assertEquals(1, rooms.size());
        assertEquals("Hall", rooms.getString(0));
        assertNotNull(rooms.getImage(0));
        room = rooms.getSelectedServer();
    }

    @Test
    public void test4RoomListKeepsRowsAndRoomsInStep() throws Exception {
        // Neither room carries its name, and the first one's device can't tell its own either.
        ServiceRecord unnamed = record(new RemoteDevice("0000000000A1") {
            public String getFriendlyName(boolean alwaysAsk) throws IOException {
                throw new IOException("no answer");
            }
        });
        ServiceRecord named = record(new RemoteDevice("0000000000A2") {
            public String getFriendlyName(boolean alwaysAsk) {
                return "Longhouse";
            }
        });
        // The room whose device name fails gets no row, so getSelectedServer must return the
        // record behind the only row, not the first record passed in.
        RoomDiscoveryUI rooms = new RoomDiscoveryUI(midlet);
        rooms.displayRooms(new ServiceRecord[]{unnamed, named}, new DeviceClass[]{new DeviceClass(0x200), new DeviceClass(0x200)}, 2);
        assertEquals(1, rooms.size());
        assertEquals("Longhouse", rooms.getString(0));
        assertSame(named, rooms.getSelectedServer());
    }

    @Test
    public void test5Join() throws Exception {
        member.join(room);
        // The host's screen announces the entry, and the member gets the enter signal too, matched
        // by its sender Bjorn.
        waitFor("Bjorn has entered the room");
        member.waitFor(ChatPacket.SIG_USR_ENTER, "Bjorn");
    }

    @Test
    public void test6ChatReachesHostAndMembers() throws Exception {
        // After entry 3 and commSend, the text field is filled, and a second commSend sends it and
        // brings back the room screen.
        choose(3);
        press("commSend");
        midlet.get_textToSend().setString("hello");
        press("commSend");
        assertSame(midlet.get_roomCanvas(), current());
        waitFor("Ana:hello");
        member.waitFor(ChatPacket.SIG_MSG, "hello");

        // A member's message shows on the host and comes back to the member as well.
        member.client.sendPacket(new ChatPacket(ChatPacket.SIG_MSG, "hi", "Bjorn"));
        waitFor("Bjorn:hi");
        member.waitFor(ChatPacket.SIG_MSG, "hi");
    }

    @Test
    public void test7LeaveAndCloseTheRoom() throws Exception {
        member.client.disconnect();
        waitFor("Bjorn has left the room");

        // The room takes the member back, then the host closes it.
        member.join(room);
        // shown joins lines with newlines, so this checks that the entry line comes right after
        // the exit line.
        waitFor("Bjorn has left the room\nBjorn has entered the room");
        press("commBack");
        List menu = (List) current();
        assertEquals("Disconnect", menu.getString(4));
        // Choosing Disconnect closes the room: the menu drops back to three entries and the
        // member's client reports the disconnection.
        choose(4);
        assertEquals(3, midlet.get_listMenu().size());
        member.waitForDisconnect();

        // A search after one that found a room starts from nothing.
        member.search();
        assertEquals("No chat rooms have been found", member.alerts.lastElement());
    }

    @Test
    public void test8MemberIsToldTheServerClosed() throws Exception {
        // What the member's client calls when the host closes the room it is in
        midlet.get_roomCanvas();
        midlet.disconnectClient(null);
        assertEquals("The server has closed the chat room", ((Alert) current()).getString());
        press("commAlert");
        // Dismissing the alert brings back the three-entry menu.
        assertEquals(3, ((List) current()).size());
    }

    @Test
    public void roomScreenWrapsLongLines() {
        RoomCanvas canvas = new RoomCanvas();
        String text = "Bjorn:a long line of words that cannot fit on one row of the screen";
        canvas.receive(RoomCanvas.toASCII(text + "\n"));
        Font font = Font.getDefaultFont();
        // At 100 pixels the line must wrap, and each piece must fit that width.
        Vector lines = canvas.wrap(font, 100);
        assertTrue(lines.size() > 1);
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            assertTrue(font.stringWidth((String) lines.elementAt(i)) <= 100);
            all.append(lines.elementAt(i));
        }
        // Spaces stay at the line ends and only the trailing newline is dropped as a separator, so
        // the pieces rebuild the text exactly.
        assertEquals(text, all.toString());
        assertEquals("caf?", RoomCanvas.toASCII("caf\u00e9"));
    }

    /** The screen shown once the events posted so far are handled. */
    private static Displayable current() {
        final CountDownLatch handled = new CountDownLatch(1);
        // callSerially runs after the events queued before it, so counting down marks that the
        // earlier presses are handled.
        midlet.getDisplay().callSerially(new Runnable() {
            public void run() {
                handled.countDown();
            }
        });
        try {
            // After at most five seconds the screen is read anyway.
            handled.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
        return midlet.getDisplay().getCurrent();
    }

    private static ServiceRecord record(final RemoteDevice host) {
        // The proxy answers getHostDevice with the given device, and every other method with null.
        return (ServiceRecord) Proxy.newProxyInstance(ServiceRecord.class.getClassLoader(), new Class[]{ServiceRecord.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                return method.getName().equals("getHostDevice") ? host : null;
            }
        });
    }

    private static void press(String name) throws Exception {
        // Commands are private fields of the MIDlet, read by name and fired with the settled
        // current screen as their source.
        java.lang.reflect.Field field = MainDisplay.class.getDeclaredField(name);
        field.setAccessible(true);
        midlet.commandAction((Command) field.get(midlet), current());
    }

    private static void choose(int entry) throws Exception {
        // Selects a main menu entry and presses OK, the way a user opens it.
        midlet.get_listMenu().setSelectedIndex(entry, true);
        press("commOK");
    }

    /** The host's room screen as lines, none wrapped. */
    private static String shown() {
        // With an unbounded width, lines break only at newlines, so the text can be searched
        // across lines.
        Vector lines = midlet.get_roomCanvas().wrap(Font.getDefaultFont(), Integer.MAX_VALUE);
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            all.append(lines.elementAt(i)).append('\n');
        }
        return all.toString();
    }

    private static void waitFor(String text) throws InterruptedException {
        // Polls up to 100 times at 100 ms, about ten seconds, then fails showing the whole screen
        // text.
        for (int i = 0; i < 100 && shown().indexOf(text) < 0; i++) {
            Thread.sleep(100);
        }
        assertTrue(shown(), shown().indexOf(text) >= 0);
    }

    /**
     * The other phone: its own radio, the discovery screen as its room finder listener, and a
     * receiver that keeps what reaches it.
     */
    static class Member implements MainGUI, ChatPacketReceiver {
        /**
         * All of the member's Bluetooth calls run on this one thread, whose emulated radio is
         * chosen in the constructor.
         */
        final ExecutorService radio = Executors.newSingleThreadExecutor();
        final Vector alerts = new Vector();
        final Vector packets = new Vector();
        /**
         * Read and written under the member's monitor, like packets, so waiters see the change.
         */
        boolean disconnected;
        LocalDevice device;
        RoomFinder finder;
        RoomDiscoveryUI rooms;
        Client client;

        Member() throws Exception {
            device = (LocalDevice) run(new Callable() {
                public Object call() throws Exception {
                    // Set on the radio thread, so this LocalDevice is a second device, not the
                    // host's.
                    EmulatorTestsHelper.useThreadLocalEmulator();
                    return LocalDevice.getLocalDevice();
                }
            });
        }

        Object run(Callable task) throws Exception {
            // Blocks until the task ends; a failure in it comes back wrapped by get.
            return radio.submit(task).get();
        }

        /** Like the MIDlet, the phone keeps its finder and discovery screen for every search. */
        RoomDiscoveryUI search() throws Exception {
            // A new alert after this count, such as no rooms found, ends the wait as surely as the
            // result screen does.
            final int before = alerts.size();
            run(new Callable() {
                public Object call() throws Exception {
                    // The finder and its screen are made once and reused by later searches.
                    if (finder == null) {
                        rooms = new RoomDiscoveryUI(midlet);
                        finder = new RoomFinder(Member.this, rooms);
                    }
                    finder.findAvailableRooms();
                    return null;
                }
            });
            // Waits up to 600 × 100 ms, about a minute, for a result.
            for (int i = 0; i < 600 && alerts.size() == before && !"Rooms available".equals(rooms.getTitle()); i++) {
                Thread.sleep(100);
            }
            return rooms;
        }

        void join(final ServiceRecord record) throws Exception {
            // Cleared so waitForDisconnect in test7 waits for the new connection's end, not an
            // earlier one.
            disconnected = false;
            run(new Callable() {
                public Object call() throws Exception {
                    // The client is made on the radio thread so it uses this phone's radio; its
                    // name is set right after.
                    client = new Client(Member.this, record);
                    client.setLocalName("Bjorn");
                    return null;
                }
            });
        }

        synchronized void waitFor(int signal, String text) throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            // wait releases the monitor, so receivePacket can add packets, and its notifyAll ends
            // the wait early; the deadline is ten seconds.
            while (!received(signal, text) && System.currentTimeMillis() < end) {
                wait(100);
            }
            assertTrue(packets.toString(), received(signal, text));
        }

        synchronized void waitForDisconnect() throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (!disconnected && System.currentTimeMillis() < end) {
                wait(100);
            }
            assertTrue(disconnected);
        }

        private boolean received(int signal, String text) {
            for (int i = 0; i < packets.size(); i++) {
                ChatPacket cp = (ChatPacket) packets.elementAt(i);
                // A packet matches on its message or its sender, so an enter signal is found by
                // the name "Bjorn".
                if (cp.getSignal() == signal && (text.equals(cp.getMsg()) || text.equals(cp.getSender()))) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Called with each packet that reaches the member; notifyAll wakes any waitFor.
         */
        public synchronized void receivePacket(ChatPacket packet) {
            packets.addElement(packet);
            notifyAll();
        }

        /**
         * Called when the member's connection ends; the flag wakes waitForDisconnect.
         */
        public synchronized void disconnectClient(Client client) {
            disconnected = true;
            notifyAll();
        }

        /**
         * Alerts are only recorded, so a search can check them instead of a screen.
         */
        public void displayAlert(String message) {
            alerts.addElement(message);
        }

        public LocalDevice getLocalDevice() {
            return device;
        }
    }
}
