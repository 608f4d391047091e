package lib.valhallachat;

import javax.bluetooth.UUID;

public class BTConstants {
    /* The UUID of the chat room service, offered by the server and searched by the finder */
    public static final UUID VALHALLA_CHAT =
    new UUID("5A3C7E10B94D4F2AA61D0E8B3F29C741", false);
}
