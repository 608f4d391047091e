package lib.valhallachat;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.StreamConnection;

public class Sender implements Runnable{
    private Client client;
    private DataOutputStream outputPacket;
    private ChatPacket packet;
    private volatile boolean done=false;
    /* Set by the client when it queues a packet, so a notify given before we wait is not lost */
    boolean pending=false;
    public Sender(Client client, StreamConnection conn) throws IOException {
        this.client = client;
        outputPacket = conn.openDataOutputStream();
        /*We must activate our background thread waiting for the packets to send*/
        Thread t = new Thread(this);
        t.start();
        
    }
    public synchronized void stop(){
        if(done){
            log("Sender was inactive ");
    }
        done=true;
        notify();
    }
    public void run() {
        while(!done){
        try {
            ChatPacket packet=client.getPacketToSend();
            if(packet!=null){
                log("sender sending msg");
                /* Always write the packet and if it is an exit or exit ACK packet
                 * we exit the thread too since we are finished with our sending
                 */
                outputPacket.writeInt(packet.getSignal());
                outputPacket.writeUTF(packet.getMsg());
                outputPacket.writeUTF(packet.getSender());
                outputPacket.flush();
                if(packet.getSignal()==ChatPacket.SIG_EXIT||
                        packet.getSignal()==ChatPacket.SIG_EXIT_ACK){
                    done=true;
                    }
                    /* If there is no packets to send we go to sleep until the client
                     * notifies us of a new packet
                     */
                    }else{
                    synchronized(this) {
                        if(!pending && !done){
                            log("sender waiting");
                            wait( );
                        }
                        pending=false;
                }
                
                }
                
                }catch(java.io.IOException ex){
                ex.printStackTrace();
                /* A broken connection takes no more packets, so we finish too */
                done=true;
                }catch(InterruptedException iex){
                    iex.printStackTrace();
            }
            }
            try{
                outputPacket.close();
            }catch(java.io.IOException ex){
                ex.printStackTrace();
            }
            log("Sender has finished operation");
        
            }
        
            private void log(String msg){
                System.out.println(msg);
                }
	
}
