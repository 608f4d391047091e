package mobile.valhallachat;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The room screen: the lines of the room, wrapped to the screen's width, with the newest lines in
 * view.
 */
public class RoomCanvas extends Canvas {

    private StringBuffer text = new StringBuffer();

    /**
     * ASCII characters are kept as they are; any other character is drawn as '?'.
     */
    public static String toASCII(String text) {
        StringBuffer ascii = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            ascii.append(c < 128 ? c : '?');
        }
        return ascii.toString();
    }

    public synchronized void receive(String ascii) {
        text.append(ascii);
        repaint();
    }

    protected void paint(Graphics g) {
        Font font = Font.getDefaultFont();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0x000000);
        g.setFont(font);
        Vector lines = wrap(font, getWidth());
        // Only the newest lines that fit the screen are drawn.
        int first = Math.max(0, lines.size() - getHeight() / font.getHeight());
        for (int i = first; i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), 0, (i - first) * font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Cuts the text at each new line and, where a line is wider than the screen, after its last
     * space that fits, or else after its last character that fits.
     */
    synchronized Vector wrap(Font font, int width) {
        Vector lines = new Vector();
        String all = text.toString();
        int start = 0;
        while (start < all.length()) {
            int end = start;
            while (end < all.length() && all.charAt(end) != '\n'
                    && font.substringWidth(all, start, end - start + 1) <= width) {
                end++;
            }
            if (end < all.length() && all.charAt(end) != '\n') {
                int space = all.lastIndexOf(' ', end - 1);
                // A character wider than the screen still takes a line of its own.
                end = space >= start ? space + 1 : Math.max(end, start + 1);
            }
            lines.addElement(all.substring(start, end));
            start = end < all.length() && all.charAt(end) == '\n' ? end + 1 : end;
        }
        return lines;
    }
}
