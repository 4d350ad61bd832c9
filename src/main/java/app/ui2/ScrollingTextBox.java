/*
 * Shows text in linesVisible rows and scrolls it one row at a time with a short pixel animation.
 * layoutText cuts the text at '#' colour markers into TextLine segments, each continuing on the
 * row where the previous one ended, and numbers the wrapped rows globally, giving lineCount.
 * onKeyAction only raises a scrolling flag. onPaint draws rows firstLine to firstLine +
 * linesVisible - 1, moves scrollOffset by scrollSpeed each paint and shifts firstLine by one when
 * the offset reaches UNIT.
 */
package app.ui2;

import app.ui.ImageLoader;
import app.ui.Sprite;
import app.ui.Widget;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollingTextBox extends Widget {
    private ImageLoader imagesGUI;
    private int lineHeight;
    private int linesVisible;
    private int firstLine;
    private int lineCount;
    private Vector lines;
    private static Sprite arrowUp;
    private static Sprite arrowDown;
    private Image icon;
    /**
     * -1 for no icon, 0 for an icon at the left that also pushes the text right, any other value
     * for an icon at the right.
     */
    private int iconAlign;
    private String caption;
    private boolean scrollingForward;
    private boolean scrollingBack;
    private int scrollOffset;
    /**
     * Pixels per paint; a row scroll completes when scrollOffset reaches UNIT, e.g. UNIT 12 gives
     * a step of 3 and 4 paints.
     */
    private int scrollSpeed;
    boolean ownFrame;

    public ScrollingTextBox(ImageLoader imagesGUI) {
        this.lineHeight = ImageLoader.UNIT + 2;
        this.iconAlign = -1;
        this.scrollSpeed = ImageLoader.UNIT >> 2;
        this.ownFrame = true;
        this.imagesGUI = imagesGUI;
        setSize(ImageLoader.getScreenWidth(), ImageLoader.getScreenHeight());
    }

    public final void setIconText(String text, int width, int iconAlign, Image icon, String caption) {
        this.iconAlign = iconAlign;
        this.icon = icon;
        // Without an icon the alignment is forced to -1 so layout and paint ignore the icon; both
        // are set before layoutText, which reads them.
        if (this.icon == null) {
            this.iconAlign = -1;
        }
        this.caption = caption;
        layoutText(text, 3);
    }

    public final void layoutText(String text, int linesVisible) {
        String originalText = new String(text);
        int textStart;
        TextLine line = null;
        int textAreaWidth = this.width;
        if (this.iconAlign != -1) {
            textAreaWidth = this.width - this.icon.getWidth();
        }
        try {
            if (this.lines == null) {
                this.lines = new Vector();
            } else {
                this.lines.removeAllElements();
            }
            this.linesVisible = linesVisible;
            // Height is rows times lineHeight plus both borders and 2, capped at the screen with
            // linesVisible cut to fit: lineHeight 14, borderY 4 and 12 rows ask for 178, so on a
            // 160-pixel screen the box takes 160 and shows (160 - 10) / 14 = 10 rows.
            if ((textStart = linesVisible * this.lineHeight + (borderY << 1) + 2) > ImageLoader.getScreenHeight()) {
                textStart = ImageLoader.getScreenHeight();
                this.linesVisible = (textStart - ((borderY << 1) + 2)) / this.lineHeight;
            }
            setSize(this.width, textStart);
            try {
                int pos;
                // '#' followed by a colour code starts a coloured segment that ends at the next '#'
                while ((pos = text.indexOf('#')) != -1) {
                    if (pos != 0) {
                        // Plain text before the marker becomes a segment in the colour used for
                        // unmarked text, continuing from the previous segment's spare room and
                        // width.
                        TextLine prev = line == null ? new TextLine(this, 16777215, text.substring(0, pos), 0, 0, textAreaWidth) : new TextLine(this, 16777215, text.substring(0, pos), line.spare, line.width, textAreaWidth);
                        line = prev;
                        this.lines.addElement(prev);
                    }
                    char colorCode = text.charAt(pos + 1);
                    // Codes r, b and w choose a colour; any other code keeps 0, the same as b.
                    int colorIndex = 0;
                    if (colorCode == 'r') {
                        colorIndex = 16711680;
                    } else if (colorCode == 'b') {
                        colorIndex = 0;
                    } else if (colorCode == 'w') {
                        colorIndex = 16777215;
                    }
                    // Example: for "Hi #rRed# you" this gives "Hi ", then "Red" in the r colour,
                    // and " you" is left for the tail segment below.
                    text = text.substring(pos + 2, text.length());
                    int nextPos = text.indexOf('#');
                    line = line == null ? new TextLine(this, colorIndex, text.substring(0, nextPos), 0, 0, textAreaWidth) : new TextLine(this, colorIndex, text.substring(0, nextPos), line.spare, line.width, textAreaWidth);
                    this.lines.addElement(line);
                    text = text.substring(nextPos + 1, text.length());
                }
            } catch (Exception ex) {
                // A marker with no closing '#' throws here; the text after its code is then kept
                // and added below as an unmarked segment.
                ex.printStackTrace();
            }
            if (text != null && text.length() > 0) {
                TextLine last = line == null ? new TextLine(this, 16777215, text, 0, 0, textAreaWidth) : new TextLine(this, 16777215, text, line.spare, line.width, textAreaWidth);
                this.lines.addElement(last);
            }
            int lineNum = 0;
            TextLine lastLine = null;
            // assignIndices returns the next free row number, one less when a segment leaves spare
            // room so the next segment shares its last row; the increment after the loop counts a
            // last row left open. Example: 2 rows with spare get 0 and 1, then a one-row segment
            // with spare takes row 1, and lineCount is 2.
            for (int i = 0; i < this.lines.size(); i++) {
                TextLine ln;
                lineNum = (ln = (TextLine) this.lines.elementAt(i)).assignIndices(lineNum);
                lastLine = ln;
            }
            if (lastLine != null && lastLine.spare > 0) {
                lineNum++;
            }
            this.lineCount = lineNum;
            // Arrow sprites are loaded only when the text needs scrolling in the rows that fit,
            // and onPaint draws them only in that case.
            if (this.lineCount > this.linesVisible) {
                Sprite.load("allgui", null, false);
                arrowUp = Sprite.get("r-2_3", false);
                arrowDown = Sprite.get("r-2_2", false);
            }
        } catch (Exception e) {
            // The fallback drops colour parsing and lays out the original text as a single
            // segment, so any markers show as written.
            e.printStackTrace();
            this.lines = new Vector();
            TextLine single = new TextLine(this, 16777215, originalText, 0, 0, textAreaWidth);
            this.lines.addElement(single);
            int lineNum = 0;
            TextLine lastLine = null;
            for (int i = 0; i < this.lines.size(); i++) {
                TextLine ln;
                lineNum = (ln = (TextLine) this.lines.elementAt(i)).assignIndices(lineNum);
                lastLine = ln;
            }
            if (lastLine != null && lastLine.spare > 0) {
                lineNum++;
            }
            this.lineCount = lineNum;
            if (this.lineCount > this.linesVisible) {
                Sprite.load("allgui", null, false);
                arrowUp = Sprite.get("r-2_3", false);
                arrowDown = Sprite.get("r-2_2", false);
            }
        }
    }

    public final void onKeyAction(int keycode) {
        if (isRepeatKey(keycode)) {
            return;
        }
        // Keys 2 and 16 start a forward scroll and key 1 a backward one, each only when not
        // already at that end; the movement itself happens over the next paints.
        if (keycode != 2) {
            if (keycode != 16) {
                if (keycode == 1 && this.firstLine > 0) {
                    this.scrollingBack = true;
                }
            } else if (this.firstLine < this.lineCount - this.linesVisible) {
                this.scrollingForward = true;
            }
        } else if (this.firstLine < this.lineCount - this.linesVisible) {
            this.scrollingForward = true;
        }
    }

    public final boolean isAtEnd() {
        return this.firstLine >= this.lineCount - this.linesVisible;
    }

    public final boolean onPointer(int x, int y) {
        return false;
    }

    public final void onPaint(Graphics g) {
        int clipOffset = 0;
        if (this.ownFrame) {
            if (!paintTransition(g)) {
                return;
            }
        } else {
            Widget.drawFrame(this.posX, this.posY, this.width, this.height, g);
        }
        if (this.iconAlign == 0) {
            clipOffset = this.icon.getWidth();
        }
        int left = this.posX + 1 + borderX + clipOffset;
        int top = this.posY + 1 + borderY;
        g.setClip(left, top, this.width - (borderX << 1) - 2, this.height - (borderY << 1) - 2);
        int count = this.lines.size();
        // During a forward scroll the positive offset lifts rows up; during a backward one the
        // negative offset pushes them down.
        int y = top - this.scrollOffset;
        int x = left;
        for (int i = 0; i < count; i++) {
            TextLine line;
            int rows = (line = (TextLine) this.lines.elementAt(i)).lineIndices.length;
            g.setColor(line.color);
            int lastX = x;
            boolean hasLine = false;
            for (int j = 0; j < rows; j++) {
                // Only rows inside the window are drawn and advance y; each drawn row sends the
                // next one back to the left edge.
                if (line.lineIndices[j] >= this.firstLine && line.lineIndices[j] < this.firstLine + this.linesVisible) {
                    g.drawString(line.lines[j], x, y, 20);
                    lastX = x;
                    x = left;
                    y += this.lineHeight;
                    hasLine = true;
                }
            }
            // a partly filled last row continues with the next segment
            if (hasLine && line.spare > 0) {
                y -= this.lineHeight;
                x = lastX + ImageLoader.stringWidth(line.lines[rows - 1]);
            }
        }
        // Forward wins when both flags are set; after UNIT pixels the offset resets and firstLine
        // moves, so the next frame draws the shifted window without offset.
        if (this.scrollingForward) {
            this.scrollOffset += this.scrollSpeed;
            if (this.scrollOffset >= ImageLoader.UNIT) {
                this.scrollOffset = 0;
                this.scrollingForward = false;
                this.firstLine++;
            }
        } else if (this.scrollingBack) {
            this.scrollOffset -= this.scrollSpeed;
            if (this.scrollOffset <= -ImageLoader.UNIT) {
                this.scrollOffset = 0;
                this.scrollingBack = false;
                this.firstLine--;
            }
        }
        g.setClip(0, 0, ImageLoader.getScreenWidth(), ImageLoader.getScreenHeight());
        // Arrows appear only when rows lie above or below the window, and their animation steps
        // once per paint.
        if (this.firstLine != 0) {
            arrowUp.draw(this.posX + (this.width >> 1) - 6, this.posY, g);
            arrowUp.nextFrame();
        }
        if (this.firstLine + this.linesVisible < this.lineCount) {
            arrowDown.draw(this.posX + (this.width >> 1) - 6, this.posY + this.height - 12, g);
            arrowDown.nextFrame();
        }
        // The icon sits in the bottom corner on its side with the caption centred under it;
        // without an icon the caption is drawn in another colour with its bottom-left at the top
        // of the box.
        if (this.icon != null) {
            if (this.iconAlign == 0) {
                g.drawImage(this.icon, this.posX + borderX, this.posY + this.height - borderY - 1, 36);
                ImageLoader.drawOutlinedString(this.caption, this.posX + borderX + (this.icon.getWidth() >> 1), this.posY + this.height - borderY, 16777215, 0, 33, g);
            } else {
                g.drawImage(this.icon, this.posX + this.width - borderX - 1, this.posY + this.height - borderY - 1, 40);
                ImageLoader.drawOutlinedString(this.caption, this.posX + this.width - borderX - (this.icon.getWidth() >> 1), this.posY + this.height - borderY, 16777215, 0, 33, g);
            }
        } else if (this.caption != null) {
            ImageLoader.drawOutlinedString(this.caption, left, this.posY, 16776960, 0, 36, g);
        }
    }

    static int getHorizontalPadding() {
        // Lets TextLine, which is not a Widget, use the same horizontal border.
        return borderX;
    }
}
