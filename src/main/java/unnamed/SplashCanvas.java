/*
 * A full-screen splash canvas on white. While the static ready flag is 0, it draws the logo
 * centered; otherwise it draws the loader sprite 64 pixels below the middle. GameMIDlet sets ready
 * and advances the sprite.
 */
package unnamed;

import app.ui.Sprite;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas
{
    Sprite loader;
    private Image logo;
    /**
     * Static, so one assignment affects every instance.
     */
    static int ready;

    public SplashCanvas()
    {
        //显示封面画面
        Sprite.load("ddgaction", null, false);
        loader = Sprite.get("ddg", false);
        try
        {
            // If loading fails, logo stays null and the stack trace is printed.
            logo = Image.createImage("/splogo.png");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        setFullScreenMode(true);
    }

    public final void paint(Graphics g)
    {
        //清屏
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        //画进度条
        if (ready == 0)
        {
            g.drawImage(logo, getWidth() >> 1, getHeight() >> 1, Graphics.VCENTER | Graphics.HCENTER);
        }
        else
        {
            loader.draw(getWidth() >> 1, (getHeight() >> 1) + 64, g);
        }
    }
}
