package lib.valhallachat;

import java.io.IOException;

import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class Client implements ChatPacketReceiver {
    private static final int MAX_PACKETS = 10;
    private ChatPacketReceiver callback;
    private Sender sender;
    private Reader reader;
    private String localName;
    /* This how the packets are stored in this implementation and how they are obtained
    */
    private ChatPacket [] msgs=new ChatPacket[MAX_PACKETS];
    private int nCP=0;
    private int currentCP=0;
    
    /* We need a chat server to send and receive from, so
    * we must open a connection already and our callback
    */
    public Client(ChatPacketReceiver callback,StreamConnection conn)
    throws IOException {
        this.callback = callback;
//Create a Sender and Reader passing the given StreamConnection
        sender = new Sender(this,conn);
        reader = new Reader(this, conn);
    }
    /* In this case the client does not have a server to send and receive from so:
    * 1) It must open a connection from a ServiceRecord
    * 2) We have both sender and receiver
    */
    
    public Client(ChatPacketReceiver callback, ServiceRecord sr)
    throws IOException {
        this.callback = callback;
        String connectionUrl=sr.getConnectionURL(
            ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
            log("Connecting to:"+connectionUrl);
//Open the connection
            StreamConnection conn = (StreamConnection)
            Connector.open(connectionUrl);
//Create a sender and  reader for this client
            sender = new Sender(this,conn);
            reader = new Reader(this, conn);
        }
        
        public String getLocalName() {
            return localName;
        }
        
        public void setLocalName(String localName) {
            this.localName = localName;
        }
        public void disconnect(){
            /* We send and exit signal to the other chat room members
            */
            
            ChatPacket dc=new ChatPacket(ChatPacket.SIG_EXIT,"exit");
            if(localName!=null){
                dc.setSender(localName);
            }
            sendPacket(dc);
            
        }
        
//We add a chat packet to be send to the other client and wake up sender
        /*The buffer is being used as a circular buffer : until it is full we notify to the sender
        * the arrival of a packet and we leave, ignoring what the sender could be doing
        */
        public synchronized void sendPacket(ChatPacket toSend) {
            if(nCP<MAX_PACKETS){
                int pos=currentCP+nCP;
                if(pos>=MAX_PACKETS){
                    pos-=MAX_PACKETS;
                }
                msgs[pos]=toSend;
                nCP++;
                synchronized(sender){
                    sender.pending=true;
                    sender.notify();
                    
                }
                log(toSend.toString());
            }else{
                log("discarding packet, buffer full");
                /*We display in the local chat room that the buffer is full
                */
                callback.receivePacket(new ChatPacket(
                    ChatPacket.SIG_MSG, "[Buffer full]", "System"));
            }
        }
        
//Sender retrieves a chat packet to send it to the other client
        public synchronized ChatPacket getPacketToSend() {
            ChatPacket cp;
            log("client obtaining packet to send");
            /* Note that the sender might want to send more than one packet, so after waking up it
            * checks if there is anything to send
            */
            if(nCP>0){
                cp=msgs[currentCP];
                msgs[currentCP]=null;
                nCP--;
                currentCP++;
                if(currentCP>=MAX_PACKETS){
                    currentCP-=MAX_PACKETS;
                }
            }else {
                cp=null;
            }
            return cp;
        }
        
//We receive a chat packet from the other device and deal with it depending on the signal
        public void receivePacket(ChatPacket cp) {
            log("client received packet "+ cp.toString());
            int signal=cp.getSignal();
            
            if(signal==ChatPacket.SIG_ABORT){
                sender.stop();
                callback.disconnectClient(this);
            }
            /* If the other client wants to quit we send an ACK back so he can finish the connection
            * and we tell the chat room to remove this client
            */
            if(signal==ChatPacket.SIG_EXIT){
                sendPacket(new ChatPacket(ChatPacket.SIG_EXIT_ACK,"ack","System"));
                callback.disconnectClient(this);
                /* An exit ACK is received when we requested to finish the connection to the
                * other client too. The receiver has to tell the chat manager to remove this
                * client from the list
                */
            }else if(signal==ChatPacket.SIG_EXIT_ACK){
                
                callback.disconnectClient(this);
                /* This signal is sent only by the server when it receives a connection from a new
                * client and acknowledges to it
                */
            }else if(signal==ChatPacket.SIG_ACK){
//We inmediatly send our name to the other client
                sendPacket(new ChatPacket(ChatPacket.SIG_USR_ENTER, "",localName));
            }else if(signal==ChatPacket.SIG_MSG||signal==ChatPacket.SIG_USR_EXIT
            || signal==ChatPacket.SIG_USR_ENTER || signal==ChatPacket.SIG_USR_NAME){
                callback.receivePacket(cp);
            }
            
        }
        private static void log(String s){
            System.out.println("Client: "+s);
        }
        
        /**
         * Does nothing; a client has no clients of its own to disconnect
         */
        public void disconnectClient(Client client){
            
        }
        
    }
