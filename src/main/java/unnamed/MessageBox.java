/*
 * Queues text messages and draws them each frame, centred in a frame that ends 4 pixels above the
 * bottom 48 pixels of the screen. shownAt times the oldest message: the first draw starts the
 * clock, each expiry of SHOW_TIME drops one message and restarts the clock, and an empty queue
 * resets it to zero.
 */
package unnamed;

import app.ui.ImageLoader;
import app.ui.Widget;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The messages shown over the map ("获得…", "无攻击目标！"). Pending messages are drawn framed
 * above the skill bar, and the oldest is dropped after a short while.
 */
final class MessageBox
{
    private static final long SHOW_TIME = 1500L;
    private ImageLoader host;
    Vector messages = new Vector();
    private long shownAt;

    MessageBox(ImageLoader host)
    {
        this.host = host;
    }

    final void addMessage(String message)
    {
        messages.addElement(message);
    }

    final void draw(Graphics g)
    {
        long now = System.currentTimeMillis();
        if (shownAt == 0L)
        {
            shownAt = now;
        }
        else if (now - shownAt >= SHOW_TIME)
        {
            // One message is dropped per expiry. With frequent draws, three queued messages clear
            // about 4.5 seconds after the first draw.
            messages.removeElementAt(0);
            shownAt = now;
        }
        if (messages.isEmpty())
        {
            shownAt = 0L;
            return;
        }
        int width = host.getWidth();
        int rowHeight = ImageLoader.fontHeight + 2;
        // The height is one row per message plus both borders and 2 pixels. For example, two
        // messages with a fontHeight of 12 and a borderY of 3 give 28 + 6 + 2 = 36.
        int height = messages.size() * rowHeight + (Widget.getBorderY() << 1) + 2;
        int y = host.getHeight() - 48 - height - 4;
        Widget.drawFrame(8, y, width - 16, height, g);
        g.setClip(0, 0, width, host.getHeight());
        g.setColor(0xFFFFFF);
        y += Widget.getBorderY() + 1;
        for (int i = 0; i < messages.size(); i++)
        {
            g.drawString((String) messages.elementAt(i), width >> 1, y, Graphics.TOP | Graphics.HCENTER);
            y += rowHeight;
        }
    }
}
