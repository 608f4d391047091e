/*
 * Carries one chat message between devices as an integer signal, a text body and a sender name.
 * The signal constants mark it as plain text, exit handshake, acknowledgement, user enter, exit or
 * name notice, or connection abort. Reader rebuilds packets from an int and two UTF strings, and
 * Sender writes them in that same order.
 */
package lib.valhallachat;

public class ChatPacket {
    /**
     * Signals travel as raw ints via writeInt/readInt, so both ends must agree on these values.
     */
    public static final int  SIG_MSG =0 ;
    public static final int  SIG_EXIT =1;
    public static final int  SIG_EXIT_ACK =2;
    public static final int  SIG_ACK =3;
    public static final int  SIG_USR_ENTER =4;
    public static final int  SIG_USR_EXIT =5;
    public static final int  SIG_USR_NAME =6;
    public static final int SIG_ABORT =7;
    private int signal;
    private String msg;
    private String sender;
    /**
     * Packets built here are credited to "System", as for locally generated notices and
     * acknowledgements.
     */
    public ChatPacket(int signal, String msg) {
        this.signal = signal;
        this.msg = msg;
        sender= "System";
    }
    public ChatPacket(int signal,String msg, String sender) {
        this.signal = signal;
        this.msg = msg;
        this.sender = sender;
    }
    
    public int getSignal() {
        return signal;
    }
    
    public String getMsg() {
        return msg;
    }
    public void setMsg(String msg){
        this.msg=msg;
    }
    
    public void setSender(String sender) {
        this.sender = sender;
    }
    
    public String getSender() {
        return sender;
    }
    /**
     * Builds text such as "ChatPacket, type=Message, content= hi, sender= Bob"; a signal outside
     * the constants gets no type label, and a null sender is left out.
     */
    public String toString(){
        String result="ChatPacket, type=";
         switch(signal){
            case SIG_MSG:
                result+="Message, ";
                break;
            case SIG_EXIT:
                result+="Exit, ";
                break;
            case SIG_EXIT_ACK:
                result+="Exit ACK, ";
                break;
            case SIG_ACK:
                result+="ACK, ";
                break;
            case SIG_USR_ENTER:
                result+="User enter, ";
                break;
            case SIG_USR_EXIT:
                result+="User exit, ";
                break;
            case SIG_USR_NAME:
                result+="User name, ";
                break;
            case SIG_ABORT:
                result+="Abort connection, ";
                break;
         }
         result+="content= "+msg;
         if(sender!=null){
            result=result+", sender= "+sender;
         }
         return result;
    }

}
