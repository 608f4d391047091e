package lib.valhallachat;

public class ChatPacket {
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
    public String toString(){
        String result="ChatPacket, type=";
         switch(signal){
            case 0:
                result+="Message, ";
                break;
            case 1:
                result+="Exit, ";
                break;
            case 2:
                result+="Exit ACK, ";
                break;
            case 3:
                result+="ACK, ";
                break;
            case 4:
                result+="User enter, ";
                break;
            case 5:
                result+="User exit, ";
                break;
            case 6:
                result+="User name, ";
                break;
            case 7:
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
