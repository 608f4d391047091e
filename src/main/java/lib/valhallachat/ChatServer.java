package lib.valhallachat;

import java.io.IOException;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class ChatServer implements Runnable {
    private ChatRoom chatRoom;
    private StreamConnectionNotifier notifier;
    private ServiceRecord sRecord;
    private LocalDevice localDevice;
    private boolean done;
    public void disconnect(){
        if(notifier!=null){
            try{
                notifier.close();
           
            }catch(java.io.IOException ex){
                ex.printStackTrace();
            }
        }
    }
    
    public ChatServer(LocalDevice localDevice, ChatRoom chatRoom) {
        this.localDevice = localDevice;
        this.chatRoom = chatRoom;
        Thread server = new Thread(this);
        server.start();
    }
    
    public void run() {
        try {
            done =false;
            localDevice.setDiscoverable(DiscoveryAgent.GIAC);
            notifier = (StreamConnectionNotifier)
            Connector.open("btspp://localhost:"+
            BTConstants.VALHALLA_CHAT+";name="+chatRoom.getName());
            
            /* We wait for a new client. The server is closed by closing the
            * notifier, which makes acceptAndOpen throw an exception
            */
            while(!done) {
                
                System.out.println ("Chat room opened and waiting for clients");
                localDevice.setDiscoverable(DiscoveryAgent.GIAC);
                
                StreamConnection conn = notifier.acceptAndOpen();
                
                System.out.println("client request detected");
                
                /* When a client arrives we add it to the chat room session. If a
                * client arrives just before the server exits, the chat room will
                * have to deal with late comers
                */
                chatRoom.addClient(conn);
                Thread.sleep(500);
                chatRoom.acknowledgeLastClient();
            }
            System.out.println("Chatserver has exited");
        }
        catch(java.io.IOException ex){
            if("Service Revoked".equals(ex.getMessage())){
                
                System.out.println("Chatserver has finished operation");
            }else{
                System.out.println("Chatserver has finished operation");
            }
        }catch(InterruptedException ie){
            System.out.println("Server can't go sleepy time");
        }
        
    }
}
