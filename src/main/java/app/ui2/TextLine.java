/*
 * Holds one colour segment of a ScrollingTextBox text wrapped into rows. When the previous segment
 * left at least 12 pixels, the first row is wrapped to that spare width so it continues on the
 * same screen row, and the rest is rewrapped at full width. width and spare then describe the last
 * row for the next segment, and assignIndices gives each row its global number.
 */
package app.ui2;

import app.ui.ImageLoader;

import java.util.Vector;

final class TextLine {
    String[] lines;
    int color;
    int width;
    int spare;
    int[] lineIndices;

    TextLine(ScrollingTextBox scrollingBox, int color, String text, int previousSpare, int previousWidth, int availableWidth) {

        this.color = color;
        Vector lines = new Vector();
        String firstLine = null;

        if (previousSpare < 12) {
            ImageLoader.wrapText(lines, text, availableWidth - (ScrollingTextBox.getHorizontalPadding() << 1) - 2);
        } else {
            ImageLoader.wrapText(lines, text, previousSpare);
            firstLine = (String) lines.elementAt(0);
        }

        if (previousSpare < 12) {
            this.lines = new String[lines.size()];
            lines.copyInto(this.lines);
        } else if (lines.size() > 1) {
            // Cuts the first row's characters from text so the remainder is rewrapped at full
            // width.
            text = text.substring(firstLine.length(), text.length());
            lines.removeAllElements();
            lines.addElement(firstLine);
            ImageLoader.wrapText(lines, text, availableWidth - (ScrollingTextBox.getHorizontalPadding() << 1) - 2);
            this.lines = new String[lines.size()];
            lines.copyInto(this.lines);
        } else {
            this.lines = new String[]{firstLine};
        }

        // A trailing newline fills the width, which makes spare negative and so 0, ending the row.
        if (text.length() > 0 && text.charAt(text.length() - 1) == '\n') {
            this.width = availableWidth;
        } else if (this.lines.length == 1) {
            this.width = ImageLoader.stringWidth(this.lines[this.lines.length - 1]) + previousWidth;
        } else {
            this.width = ImageLoader.stringWidth(this.lines[this.lines.length - 1]);
        }

        // Example: availableWidth 176 and borderX 4 leave 166 usable; a last row 150 wide gives
        // spare 16 and is kept, one 160 wide gives 6 and is reset to 0.
        this.spare = availableWidth - this.width - (ScrollingTextBox.getHorizontalPadding() << 1) - 2;

        if (this.spare < 12) {
            this.spare = 0;
            this.width = 0;
        }

    }

    /**
     * Needs assignIndices to have run first.
     */
    public final String toString() {
        String result = lineIndices[0] + ":" + this.lines[0];
        for (int i = 1; i < this.lines.length; i++) {
            result = result + "\n" + lineIndices[i] + ":" + this.lines[i];
        }
        return result + " ";
    }

    final int assignIndices(int index) {

        this.lineIndices = new int[this.lines.length];

        for (int i = 0; i < this.lines.length; i++) {
            this.lineIndices[i] = index++;
        }

        return this.spare == 0 ? index : index - 1;
    }
}
