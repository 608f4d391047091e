package lib.valhallachat;

import javax.bluetooth.LocalDevice;

/* What the chat library asks of the screen */
public interface MainGUI {
    void displayAlert(String message);
    LocalDevice getLocalDevice();
}
