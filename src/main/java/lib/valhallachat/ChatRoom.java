package lib.valhallachat;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.StreamConnection;

/* The chat room hosted by this device: it keeps a Client for each member and relays
 * every packet to the host's screen and to all the members
 */
public class ChatRoom implements ChatPacketReceiver {
    private ChatPacketReceiver callback;
    private String name;
    private boolean encrypt;
    private Vector clients=new Vector();
    private boolean closed=false;
    private boolean relaying=false;
    
    public ChatRoom(ChatPacketReceiver callback, String name, boolean encrypt) {
        this.callback = callback;
        this.name = name;
        this.encrypt = encrypt;
    }
    
    public String getName() {
        return name;
    }
    
    public synchronized void addClient(StreamConnection conn) throws IOException {
        clients.addElement(new Client(this, conn));
    }
    
    /* The newest member answers the ACK with its user name
    */
    public synchronized void acknowledgeLastClient() {
        if(!clients.isEmpty()){
            ((Client)clients.lastElement()).sendPacket(
            new ChatPacket(ChatPacket.SIG_ACK, "ack", "System"));
        }
    }
    
    /* Packets come from the reader of each member and from the host itself. A packet
    * received while relaying another (a full buffer) is only shown on the host's screen
    */
    public synchronized void receivePacket(ChatPacket cp) {
        if(closed){
            return;
        }
        if(relaying){
            callback.receivePacket(cp);
            return;
        }
        /* Members are acknowledged in the order they arrive, so the first one without
        * a name is the one entering
        */
        if(cp.getSignal()==ChatPacket.SIG_USR_ENTER){
            for(int i=0;i<clients.size();i++){
                Client client=(Client)clients.elementAt(i);
                if(client.getLocalName()==null){
                    client.setLocalName(cp.getSender());
                    break;
                }
            }
        }
        relaying=true;
        try{
            callback.receivePacket(cp);
            for(int i=0;i<clients.size();i++){
                ((Client)clients.elementAt(i)).sendPacket(cp);
            }
        }finally{
            relaying=false;
        }
    }
    
    /* A member has left: it is dropped and the others are told so
    */
    public synchronized void disconnectClient(Client client) {
        if(clients.removeElement(client) && client.getLocalName()!=null){
            receivePacket(new ChatPacket(ChatPacket.SIG_USR_EXIT, "", client.getLocalName()));
        }
    }
    
    /* Every member is sent an exit signal; a closed room announces nothing more
    */
    public synchronized void disconnect() {
        closed=true;
        for(int i=0;i<clients.size();i++){
            ((Client)clients.elementAt(i)).disconnect();
        }
    }
}
