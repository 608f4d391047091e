/*
 * Static helpers for Bluetooth discovery and the status screen: one prints a found device's
 * address, name and class fields, one tests a service record for a service class UUID, and one
 * cuts text into fixed-width rows. They share no state.
 */
package lib.valhallachat;

import java.io.IOException;
import java.util.Enumeration;

import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

public class Util {
    /* The service class ID list of a service record, a sequence of UUIDs
    */
    private static final int SERVICE_CLASS_ID_LIST = 0x0001;
    
    public static void printRemoteDevice(RemoteDevice device, DeviceClass deviceClass) {
        String name;
        try {
            // Passing false lets the stack answer with a name it already knows instead of asking
            // the device again; a failed lookup prints "unknown" rather than aborting.
            name = device.getFriendlyName(false);
        }catch(IOException ex){
            name = "unknown";
        }
        System.out.println("\taddress: "+device.getBluetoothAddress());
        System.out.println("\tname: "+name);
        System.out.println("\tmajor class: 0x"+Integer.toHexString(deviceClass.getMajorDeviceClass())
        +", minor class: 0x"+Integer.toHexString(deviceClass.getMinorDeviceClass())
        +", service classes: 0x"+Integer.toHexString(deviceClass.getServiceClasses()));
    }
    
    /* True when the service class ID list of the record holds the given UUID
    */
    public static boolean hasUUID(ServiceRecord record, UUID uuid) {
        DataElement classes = record.getAttributeValue(SERVICE_CLASS_ID_LIST);
        // A record whose search did not fetch this attribute returns null, and a non-sequence
        // value has no list to scan; both count as no match.
        if(classes==null || classes.getDataType()!=DataElement.DATSEQ){
            return false;
        }
        Enumeration e = (Enumeration)classes.getValue();
        while(e.hasMoreElements()){
            DataElement element = (DataElement)e.nextElement();
            if(element.getDataType()==DataElement.UUID && uuid.equals(element.getValue())){
                return true;
            }
        }
        return false;
    }
    
    /* Cuts the text in rows of at most width characters
    */
    public static String[] stringSplitter(int width, String text) {
        // The row count rounds up: 15 characters at width 11 give (15+10)/11 = 2 rows, "Searching:
        // " and "Hall"; empty text gives no rows.
        String[] rows = new String[(text.length()+width-1)/width];
        for(int i=0;i<rows.length;i++){
            rows[i] = text.substring(i*width, Math.min((i+1)*width, text.length()));
        }
        return rows;
    }
}
