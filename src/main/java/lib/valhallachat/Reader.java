package lib.valhallachat;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.StreamConnection;

public class Reader implements Runnable {
    /* The class for which our reader is reading chat packets for
    */
    private ChatPacketReceiver callback;
    private DataInputStream inputPacket;
    private StreamConnection conn;
    private boolean done=false;
    
    public Reader(ChatPacketReceiver callback,
    StreamConnection conn) throws IOException {
        this.callback = callback;
        this.conn = conn;
        inputPacket = conn.openDataInputStream();
        
        Thread t = new Thread(this);
        t.start();
    }
    /* Once a connections is established, we wait (always listening) for a new packet from
    * the other device
    */
    public void run() {
        
        ChatPacket cp;
        try {
            while(!done){
                int signal=inputPacket.readInt();
                String msg=inputPacket.readUTF();
                String sender=inputPacket.readUTF();
                cp=new ChatPacket(signal,msg,sender);
                if(signal==ChatPacket.SIG_EXIT|| signal==ChatPacket.SIG_EXIT_ACK){
                    done=true;
                }
                callback.receivePacket(cp);
            }
            /* The connection ends once the sender has closed its stream too */
            inputPacket.close();
            conn.close();
            log("Reader has finished operation");
        }catch(Exception e){
            callback.receivePacket(new ChatPacket(ChatPacket.SIG_ABORT,""));
        }
        
    }
    
    private static void log(String s) {
        System.out.println("Reader: "+s);
    }
}
