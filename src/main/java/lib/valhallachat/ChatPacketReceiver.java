package lib.valhallachat;

/* Whoever receives the chat packets a Client reads: the chat room on the hosting
 * device, the GUI on a member's device
 */
public interface ChatPacketReceiver {
    void receivePacket(ChatPacket packet);
    void disconnectClient(Client client);
}
