/*
 * Shows text in a vertically centred ScrollingTextBox and blocks until a confirm or cancel key,
 * reporting which one was pressed.
 */
package app.ui2;

import app.ui.ImageLoader;

public final class TextDialog {
    public static boolean showTextDialog(String text, byte soft1, byte soft2, ImageLoader imagesGUI, boolean withSoftkeys) {
        // Lays out 3 rows and passes 0 as the confirm key, so confirming is always allowed.
        return runTextDialog(text, 3, (byte) 0, soft2, (byte) 0, imagesGUI, withSoftkeys);
    }

    public static boolean runTextDialog(String text, int lineHeight, byte soft1, byte soft2, byte soft3, ImageLoader imagesGUI, boolean withSoftkeys) {
        ScrollingTextBox box = new ScrollingTextBox(imagesGUI);
        // The lineHeight argument is taken by layoutText as the number of visible rows.
        box.layoutText(text, lineHeight);
        box.setPosition(box.getX(), ImageLoader.getScreenHeight() - box.getHeight() >> 1);
        box.setHotkeys(soft1, soft2);
        imagesGUI.setWidget(box);
        if (withSoftkeys) {
            imagesGUI.setSoftKeys(box.getLeftKey(), box.getRightKey());
        }
        while (true) {
            int key = imagesGUI.readKey();
            // Keys 32 and 16 return true when soft1 is not -1, and key 64 returns false when soft2
            // is not -1; any other key scrolls the box, with the loop repeating every 20 ms.
            if (soft1 != -1 && (key == 32 || key == 16)) {
                imagesGUI.clearKey();
                return true;
            }
            if (soft2 != -1 && key == 64) {
                imagesGUI.clearKey();
                return false;
            }
            box.onKeyAction(key);
            imagesGUI.flushGraphics();
            try {
                Thread.sleep(20L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
