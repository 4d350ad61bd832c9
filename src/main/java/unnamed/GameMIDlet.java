/*
 * Runs the app lifecycle. The first startApp shows a splash canvas, animates its loader, frees the
 * splash sprites, loads saved global data from record 1 of a record store, then shows the main
 * game canvas, and it does not return until these waits finish. Later startApp calls resume the
 * existing canvas, and pauseApp hides it. game stays null until the first pass completes, so a
 * failure before that makes the next startApp repeat the whole sequence.
 */
package unnamed;

import app.queue.RecordStoreHelper;
import app.ui.ImageLoader;
import app.ui.Sprite;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏中的应用类。
 * <p>
 * 定义一个MID生命周期。
 * </p>
 *
 *
 */
public class GameMIDlet extends MIDlet
{
    private Display display;
    private ImageLoader game;

    //刚启动游戏时画出封面画面，
    //然后加载更多游戏所需资源，加载时显示进度条
    //加载完成后显示主菜单
    public GameMIDlet()
    {
    }

    protected void startApp()
    {
        try
        {
            if (game == null)
            {
                //第一次显示画面
                display = Display.getDisplay(this);

                //显示封面画面，并加载更多资源
                int time = 1500;
                SplashCanvas logo = new SplashCanvas();
                long t = 0, start = System.currentTimeMillis();
                display.setCurrent(logo);
                // Repaints every 100 ms for about 1.5 s while the logo is showing.
                while (System.currentTimeMillis() - start < time)
                {
                    try
                    {
                        logo.repaint();
                        Thread.sleep(100);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                //加载资源
                logo.ready = 1;
                start = System.currentTimeMillis();
                while (System.currentTimeMillis() - start < time)
                {
                    try
                    {
                        logo.repaint();
                        Thread.sleep(100);
                        // Stops on the last frame instead of wrapping around.
                        if (logo.loader.currentFrame < logo.loader.frameCount - 1)
                        {
                            logo.loader.advanceFrame();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                Sprite.clearCache();
                // Drops the last reference to the loader sprite after the cache is cleared, so the
                // gc calls can reclaim splash resources before the game canvas is built.
                logo.loader = null;
                System.gc();
                try
                {
                	Thread.sleep(200);
                }
                catch (Exception e)
                {

                }
                System.gc();

                //读取进度
                RecordStoreHelper.openWithRecords("examplestudio_arpg002", 1, null);
                // Record 1 must be read while the store is open, before close.
                GameScreen.loadGlobalData(RecordStoreHelper.readStream(1));
                RecordStoreHelper.close();

                //显示主菜单
                game = new ImageLoader(this);
                game.setMidlet(this);
                showGame((byte) 1);
            }
            else
            {
                //恢复游戏画面
                game.showNotify();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    protected void pauseApp()
    {
        // game is only set once startApp has finished its first pass; a pause before that has
        // nothing to hide.
        if (game != null)
        {
            game.hideNotify();
        }
    }

    protected void destroyApp(boolean unconditional)
    {
    }

    //显示游戏
    public final void showGame(byte mode)
    {
        game.setScreen((byte) 1);
        // Skips a redundant setCurrent when the game canvas is already shown.
        if (display.getCurrent() != game)
        {
            display.setCurrent(game);
        }
    }

    public final void exit()
    {
        try
        {
            // destroyApp runs before notifyDestroyed, because after notifyDestroyed the platform
            // treats the app as destroyed.
            destroyApp(false);
            notifyDestroyed();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
