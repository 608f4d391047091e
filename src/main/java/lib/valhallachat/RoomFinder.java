package lib.valhallachat;

import java.io.IOException;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

public class RoomFinder {
    public static final int DEVICES_LIMIT =30;
    /* We need to communicate the room and device discovery to 
     * the GUI through our own listener ( see RoomFinderListener)*/
    private RoomFinderListener finderListener;
    /* Used to display alerts */
    private MainGUI mDisplay;
    private LocalDevice localDevice;
    private DiscoveryAgent agent;
    private Listener listener;
    /* Each set of arrays (devices, deviceClasses, services) represent
     * the discovered devices and services and how we iterate through them*/
    private int currentDevice=-1,nDevices=0,nServices=0;
    private RemoteDevice[] devices=new RemoteDevice[DEVICES_LIMIT];
    private DeviceClass[] deviceClasses=new DeviceClass[DEVICES_LIMIT];
    private ServiceRecord[] services;
    
    /**
     * Listener passed to the agent in order to receive the discovered
     * devices
     */
    class Listener implements DiscoveryListener{
        
        public void deviceDiscovered(RemoteDevice remoteDevice,
        DeviceClass deviceClass) {
            log("A remote Bluetooth device is discovered:");
            Util.printRemoteDevice(remoteDevice, deviceClass);
            /* We limit the number of stored devices
             * */
            if(nDevices<DEVICES_LIMIT){
                devices[nDevices]=remoteDevice;
                deviceClasses[nDevices]=deviceClass;
                ++nDevices;
                /*We add the device to the list in the GUI*/
                finderListener.addDevice(remoteDevice);
                }else{
                log("Devices limit ="+DEVICES_LIMIT+" has been reached");
            }
        }
        /**
         * We receive the condition of the discovery and advance to the next phase if it
         * is successful
         */
        public void inquiryCompleted(int discType) {
            if(discType==DiscoveryListener.INQUIRY_TERMINATED){
                log("Search cancelled");
                /* if there are any devices in my vicinity, we immediately begin
                 * searching for chatrooms
                 */
                }else if(nDevices==0){
                mDisplay.displayAlert("There aren't any bluetooth devices in your area");
            }else{
                try{
                    services=new ServiceRecord[nDevices];
                    RemoteDevice rDevice=getNextDevice();
                    if(rDevice!=null){
                        /* Signal to the finder we have discovered devices and are going for services */
                        finderListener.deviceDiscoveryFinished(nDevices);
                        discoverRooms(rDevice);
                    }
                }catch(BluetoothStateException ex){
                    ex.printStackTrace();
                }
            }
        }
        /**
         * We need to filter only the services we need. So we discard those which don't
         * have the VALHALLA_CHAT UUID
         */
        public void servicesDiscovered(int transID,ServiceRecord[] records) {
            /* Only the first record is checked */
            if(Util.hasUUID(records[0],BTConstants.VALHALLA_CHAT)){
                services[currentDevice]=records[0];
                ++nServices;
                log("A ValhallaChat room has been discovered");
            }
        }
        /**
         * We receive what the final status of the room discovery was so we can
         * act accordingly.
         */
        public void serviceSearchCompleted(int transID,int respCode) {
            log("service search completed with code: "+respCode);
            /* If the device was not reachable or the search was terminated, we discard
             * a possibly stored record
             * */
            if((respCode==DiscoveryListener.SERVICE_SEARCH_DEVICE_NOT_REACHABLE ||
            respCode==DiscoveryListener.SERVICE_SEARCH_TERMINATED )
            && services[currentDevice]!=null){
                services[currentDevice]=null;
                --nServices;
            }
                try{
                    /* We search the next device; if there is none, discovery has ended and the rooms are displayed */
                    RemoteDevice rDevice=getNextDevice();
                    if(rDevice!=null){
                        discoverRooms(rDevice);
                    }else if(nServices>0){
                        log("Room discovery finished");
                        finderListener.displayRooms(services,deviceClasses,nServices);
                    }else{
                        log("No rooms mate");
                        emptyArrays();
                        mDisplay.displayAlert("No chat rooms have been found");
                    }
                    
                }catch(BluetoothStateException ex){
                    ex.printStackTrace();
                }
                
        }
        
    }
    public RoomFinder(MainGUI display,RoomFinderListener finderListener) {
        mDisplay=display;
        this.finderListener=finderListener;
        localDevice=display.getLocalDevice();
    }
    /**
     * Starts the search for chat rooms
     */
    public void findAvailableRooms() throws BluetoothStateException {
        discoverDevices( );
    }
    /**
     * Cancels the inquiry and throws away the discovered data
     */
    public void cancelSearch() {
        agent.cancelInquiry(listener);
        finderListener.clearDevices();
        emptyArrays();
    }
    private void emptyArrays(){
        
        currentDevice=-1;
        nDevices=0;
        nServices=0;
        devices=null;
        deviceClasses=null;
        services=null;
    }
    private  void log(String m){
        System.out.println(m);
    }
    /**
     * We should enable discovery mode in our device so others can find us
     * Do a new search each time we are asked to perform one. This way we always
     * have an up to date list.
     */
    private  void discoverDevices() throws BluetoothStateException{
        finderListener.clearDevices();
        emptyArrays();
        finderListener.setStatusMsg("Searching devices...");
        if(devices==null){
            devices=new RemoteDevice[DEVICES_LIMIT];
            deviceClasses=new DeviceClass[DEVICES_LIMIT];
        }
        localDevice.setDiscoverable(DiscoveryAgent.GIAC);
        agent = localDevice.getDiscoveryAgent( );
        listener=new Listener();
        agent.startInquiry(DiscoveryAgent.GIAC, listener);
    }
    
    /**
     * Retrieves the next item of devices and advances internal pointer.
     * Returns null when no devices are left.
     */
    private RemoteDevice getNextDevice(){
        if(currentDevice+1<nDevices && devices[currentDevice+1]!=null){
            log("getting device: "+(currentDevice+1));
            return devices[++currentDevice];
        }
        else{
            return null;
        }
    }
    /**
     * Searches the given device for chat rooms. Devices are queried even if
     * they have been queried before.
     */
    private  void discoverRooms(RemoteDevice device) throws BluetoothStateException{
        log("Discovering rooms...");
        
        UUID uuids[]=new UUID[1];
        uuids[0]=BTConstants.VALHALLA_CHAT;
        int[] attr={0x0100};
        listener=new Listener();
        agent.searchServices(attr,uuids,device,listener);
        /* Errors obtaining the friendly name are only printed */
        try{
            finderListener.searchingDevice(device.getFriendlyName(false));
        }catch(java.io.IOException ex){
            ex.printStackTrace();
        }
    }
    
}
