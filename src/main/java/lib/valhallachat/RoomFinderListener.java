/*
 * RoomFinder reports discovery progress through these callbacks: device lists are cleared, devices
 * added, services searched per device, and rooms displayed.
 */
package lib.valhallachat;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

public interface RoomFinderListener {
    void setStatusMsg(String msg);
    void addDevice(RemoteDevice device);
    void deviceDiscoveryFinished(int nDevices);
    void searchingDevice(String deviceName);
    void clearDevices();
    void displayRooms(ServiceRecord[] services ,DeviceClass[] deviceClasses, int nServices);
}
