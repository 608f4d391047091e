/*
 * A List screen that shows the progress of a Bluetooth room search and then the rooms found, each
 * with an icon for its device type. It maps the chosen row back to that room's ServiceRecord.
 * RoomFinderListener callbacks drive it: searchingDevice, addDevice and deviceDiscoveryFinished
 * write status rows. displayRooms replaces those rows with room rows and adds Join, and
 * clearDevices resets the screen for a new search. Commands go to the MainDisplay, and
 * getSelectedServer needs displayRooms to have run first, because only displayRooms fills
 * recordsShown.
 */
package mobile.valhallachat;

import java.io.IOException;

import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import lib.valhallachat.RoomFinderListener;
import lib.valhallachat.Util;

public class RoomDiscoveryUI extends List implements RoomFinderListener{
    /**
     * Longest row, in characters, before setStatusMsg splits a message into several rows.
     */
    private final int SCREEN_CHARS_WIDTH = 20;

    private MainDisplay callback;
    /**
     * Join is added only once rooms are listed and is removed again by clearDevices, so it is
     * absent while status rows are showing.
     */
    private Command commJoin = new Command("Join", Command.SCREEN, 2);
    private Command commCancel = new Command("Cancel", Command.BACK, 3);

    // ServiceRecord's of the rooms actually shown.
    private ServiceRecord[] recordsShown;

    // Images used
    private Image phone, computer, laptop, pda, unknown;

    public RoomDiscoveryUI(MainDisplay callback){
        // In IMPLICIT mode, picking a row sends the list's select command straight to the
        // listener.
        super("Search rooms", List.IMPLICIT);

        this.callback = callback;

        this.addCommand(commCancel);
        this.setCommandListener(callback);
    }

    /**
     * Replaces every row with the message; for example, a 45-character message is split into rows
     * of at most 20 characters, while a message of exactly 20 stays one row. msg must not be null.
     */
    public void setStatusMsg(String msg){
        this.deleteAll();
        if (msg.length() > SCREEN_CHARS_WIDTH){ // Split in lines.
            String[] lines = Util.stringSplitter(SCREEN_CHARS_WIDTH, msg);
            for (int i = 0; i < lines.length; i++)
                this.append(lines[i], null);
        }
        else
            this.append(msg, null);
    }


    public void addDevice(RemoteDevice device) {
        try{
            // Passing false lets the stack reuse a known name instead of always asking the remote
            // device.
            this.append("found: " + device.getFriendlyName(false), null);
        }
        catch (IOException ex){
            // If the name can't be read, the device gets no row.
            ex.printStackTrace();
        }
    }

    public void deviceDiscoveryFinished(int nDevices) {
        // The count replaces the earlier "found:" rows.
        this.setStatusMsg("Found " + nDevices);
    }

    public void searchingDevice(String deviceName){
        this.setStatusMsg("Searching: " + deviceName);
    }

    public void clearDevices(){
        this.setTitle("Search rooms");
        this.removeCommand(commJoin);
        this.deleteAll();
    }

    /**
     * classes must line up with sRecords, so that classes[i] describes the host of sRecords[i].
     * nServices caps how many rooms are shown.
     */
    public void displayRooms(ServiceRecord[] sRecords, DeviceClass[] classes, int nServices) {
        this.setTitle("Rooms available");
        this.deleteAll();
        this.addCommand(commJoin);

        // Rooms are stored under their list position, so list index i selects recordsShown[i];
        // null slots in sRecords, and rooms that can't be listed, are skipped and don't take a
        // position.
        this.recordsShown = new ServiceRecord[nServices];
        int current = 0;
        for (int i = 0; i < sRecords.length && current < nServices; i++){
            if (sRecords[i] == null)
                continue;
            recordsShown[current] = sRecords[i];

            try{
                DataElement scName = sRecords[i].getAttributeValue(0x0100); // SC name
                String name = (scName == null) ? null : (String) scName.getValue();
                // A record without the name attribute is labelled with its host device's name
                // instead.
                if (name == null)
                    name = sRecords[i].getHostDevice().getFriendlyName(false);

                DeviceClass dc = classes[i];
                int majorClass = dc.getMajorDeviceClass();
                int minorClass = dc.getMinorDeviceClass();

                // Each icon is loaded on first use and kept in its field, so later rows and later
                // calls reuse it.
                if (majorClass == 0x0100) { // computer
                    // Among computers, minor class 0x000C picks the laptop icon, 0x0014 picks the
                    // PDA icon, and any other value picks the generic computer icon.
                    if (minorClass == 0x000C){
                        if (laptop == null)
                            laptop = Image.createImage("/res/laptop.png");
                        this.append(name, laptop);
                    }
                    else if (minorClass == 0x0014){
                        if (this.pda == null)
                            pda = Image.createImage("/res/pda.png");
                        this.append(name, pda);
                    }
                    else{
                        if (this.computer == null)
                            computer = Image.createImage("/res/computer.png");
                        this.append(name, computer);
                    }
                } else if (majorClass == 0x0200){ // phone
                    if (this.phone == null)
                        phone = Image.createImage("/res/phone.png");
                    this.append(name, phone);
                } else {
                    if (this.unknown == null)
                        unknown = Image.createImage("/res/unknown");
                    this.append(name, unknown);
                }
               
            }
            catch(IOException ex){
                ex.printStackTrace();
                // No row was added, so the room doesn't take a position either.
                continue;
            }
            // Reached only after a row was appended, which keeps list positions and recordsShown
            // indexes equal.
            current++;
        }

    }

    public ServiceRecord getSelectedServer(){
        // TODO: if see problems, check selected element to be actually not null.
        return recordsShown[this.getSelectedIndex()];
    }

    private void log(String message){
        System.out.println(message);
    }

}
