/*
 * Runs the title screen as a small state machine: state 1 shows a blinking prompt until a key is
 * pressed, and state 2 shows one menu label at a time between two arrows, which keys cycle and
 * activate. setOwner loads the images and labels and must run before onShow or onKeyPressed, since
 * both use display. Each handled key updates the state and the blink counter, then repaints
 * directly through onPaint. The settings dialog is pushed as a widget with this object as
 * listener, and onPrevious, onNext and onSelect apply or dismiss the change and pop it again.
 */
package unnamed;

import app.ui.ImageLoader;
import app.ui.Screen;
import app.ui.SelectionListener;
import app.ui.Sprite;
import app.ui.Widget;
import app.ui2.OptionList;
import app.ui2.TextDialog;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 标题/片头菜单模块
 */
public final class TitleMenu
implements SelectionListener, Screen {
    private ImageLoader display;


    // 所有菜单项
    private String[] menuItems = {
        "旧的回忆", "新的故事", "游戏设置", "游戏帮助", "退出游戏", "制作人员"
    };
    
    // 标题画面显示的菜单ids
    private byte[] menuIds;
    
    private int screenWidth;
    private int screenHeight;
    
    private OptionList dialog;
    
    /**
     * Static, so the highlighted entry carries over to any new TitleMenu.
     */
    private static int selectedIndex; // 菜单选中项索引
    private Graphics graphics;
    private Image titleImage;
    /**
     * Labels in display order, built from menuIds in setOwner.
     */
    private String[] labels;
    private int labelCount;
    private byte state; // 状态：1 按任意键继续 2 主菜单
    private Sprite arrowLeft, arrowRight; // 菜单的选中项左右两边的小箭头
    /**
     * Width of the first label only; onPaint uses it to place the arrows for every label.
     */
    private int labelWidth;
    private String copyright = "© 2008 示例工作室";
    private int blinkTimer; // 提示文字闪烁
    /**
     * Set by onPause and cleared by onResume, so each of them acts only once per pause.
     */
    private boolean paused;
    
    /**
     * Caches the display, its Graphics and the screen size, then builds the labels. menuIds[0] is
     * skipped by the i + 1 offset, so the labels are menuItems 0, 1, 2, 3, 5, 4 in that order and
     * labelCount is 6. If loading throws, the trace is printed and state keeps its default 0.
     */
    public final void setOwner(ImageLoader display) {
        this.display = display;
        
        // 取得画布的graphics
        graphics = display.getGraphics();
        
        screenWidth = ImageLoader.screenWidth;
        screenHeight = ImageLoader.screenHeight;

        display.clearScreen();
        
        try {
            // 加载界面图集及左右箭头
            Sprite.load("allgui", null, false);

            arrowLeft = Sprite.get("r-2_1", false);
            arrowRight = Sprite.get("r-2_0", false);
            
            menuIds = new byte[] {
                -1, 0, 1, 2, 3, 5, 4
            };
            
            labelCount = menuIds.length - 1;
            labels = new String[labelCount];
            for (int i = 0; i < labelCount; i++)
                labels[i] = menuItems[menuIds[i + 1]];
            
            titleImage = ImageLoader.loadImage("/title.png");

            state = 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        GameScreen.playMusic((byte) 0, (byte) 1);
        
        labelWidth = ImageLoader.stringWidth(labels[0]);
    }
    
    public final void onShow() {
        display.setSoftKeys((byte) 0, (byte) -1);
    }
    
    /**
     * Stops the music, requests garbage collection and sleeps briefly before returning.
     */
    public final void onHide() {
        GameScreen.stopMusic((byte) 100);
        System.gc();
        try {
            Thread.sleep(20);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * In state 2, keys 4 and 8 step selectedIndex down or up with wrap-around, and keys 16 or 32
     * run the action whose id is menuIds[selectedIndex + 1]. A key value of 0 in state 1 keeps the
     * prompt showing.
     */
    public final void onKeyPressed(int key) {
        
        // 按任意键继续
        if (state == 0) {
            // State 0 remains only when setOwner did not reach its state assignment; any key then
            // moves to the prompt.
            state = 1;
        } else if (state == 1) {
            if (key != 0) {
                state = 2;
                display.clearKeys();
                display.setSoftKeys((byte) 0, (byte) -1);
                // Returns without the blink step and repaint done at the end of the method.
                return;
            }
        } else if (state == 2) {
            // 改变选项
            if (key == 4) {
                // With 6 labels, stepping down from 0 wraps to 5.
                if (--selectedIndex < 0)
                    selectedIndex = labelCount - 1;
            } else if (key == 8) {
                if (++selectedIndex >= labelCount)
                    selectedIndex = 0;
            // ENTER 或 OK 选定
            } else if (key == 16 || key == 32) {
                // 调用显示各个选项
                byte actionId = menuIds[selectedIndex + 1];
                switch (actionId) {
                    case 0: { // 片头-旧的回忆菜单
                        // Flags in GameScreen.settings[1..3] mark which of the three save slots
                        // hold data.
                        byte[] slots = {
                            GameScreen.settings[1],
                            GameScreen.settings[2],
                            GameScreen.settings[3]
                        };
                        // 检查是否存在存档
                        String[] slotNames = null;
                        // One non-zero flag is enough to list all three slot names; with none set,
                        // currentSlot becomes -1 and screen 4 opens, the same as a new game.
                        for (int i = 0; i < slots.length; i++) {
                            if (slots[i] != 0) {
                                slotNames = new String[] {
                                    GameScreen.slotNames[0], GameScreen.slotNames[1], GameScreen.slotNames[2]
                                };
                                break;
                            }
                        }
                            
                        if (slotNames != null) {
                            OptionList dialog = new OptionList(this.screenWidth, slotNames.length + 1,
                                    "加载存档", slotNames, null, null, this.display);
                            dialog.setHotkeys((byte) 0, (byte) 1);
                            byte choice;
                            if (
                                (choice = OptionList.runOptionSelect(false, dialog, this.display)) != -1) {
                                // 只读取已有存档的槽
                                if (GameScreen.settings[choice + 1] == 1) {
                                    GameScreen.currentSlot = choice;
                                    this.display.setScreen((byte) 4);
                                }
                            }
                        } else {
                            GameScreen.currentSlot = -1;
                            this.display.setScreen((byte) 4);
                        }
                        break;
                    }
                    case 1: // 新游戏
                        GameScreen.currentSlot = -1;
                        this.display.setScreen((byte) 4);
                        break;
                    case 2: // 游戏设置
                        // 显示游戏设置菜单
                        int[] values = {
                            0, 1
                        };
                        String options[] = {
                            GameScreen.isSoundOn() ? "声音已开" : "声音已关",
                            GameScreen.isSpeedBoosted() ? "移动速度-快" : "移动速度-慢"
                        };
                        // Assigns the field, not a local, so the listener callbacks can recognise
                        // this dialog by identity; values 0 and 1 tag the sound and speed rows.
                        dialog = new OptionList(this.screenWidth, values.length + 1, "设置",
                                options, null, values, this.display);
                        dialog.setListener(this);
                        dialog.setHotkeys((byte) 0, (byte) 1);
                        display.setWidget(dialog);
                        break;
                    case 3: // 游戏帮助
                        TextDialog.runTextDialog("故事简介：\n风流倜傥、武功高强的张无忌在光明顶一战后继任了明教第三十四代教主，结束了明教长达十年的混乱局面。然而，这位年轻教主言德微言轻，除了杨左使和几名五行旗使对他比较尊重外，其它教众对这位新任教主能力都缺乏了解。而张无忌的风流韵事此时又恰巧在教内流传，搞得众多女教众人心惶惶。面对五行旗各自所遇到的灾害和困难，年轻的张教主奔走于五行旗管辖地界之内，斩妖除魔，平暴安良，要凭一己之力赢得教众们的信任和支持......\n操作说明：\n- 左右软键：\n  弹出/关闭游戏菜单\n- 方向键和2,4,6,8数字键：\n  移动人物/光标\n-  1,3,7,9数字键：\n  武功技能\n-  星键井键：\n  快捷使用药水\n- 确认键和数字5键\n  交互/选定\n\n游戏代理：\n示例科技\n客服电话：\n000-00000000",
                                8, (byte) -1, (byte) 1, (byte) 0, this.display, true);
                        break;
                    case 5: // 制作人员
                        // 显示制作人员名单
                        this.display.clearKeys();
                        this.display.clearScreen();
                        display.showScrollingText("游戏策划：\n小明\n程序设计：\n小刚\n美术设计：\n小红\n© 示例工作室 2008\n", 60);
                        this.display.setSoftKeys((byte) 0, (byte) -1);
                        break;
                    // Exits through the owning MIDlet only when the confirmation returns true;
                    // otherwise nothing happens.
                    case 4: // 退出游戏
                        if (
                            TextDialog.showTextDialog("你确定要退出游戏吗？", 
                                    (byte) 0, (byte) 1, this.display, true)) {
                            // Exit game
                            try {
                                ((GameMIDlet) this.display.getMidlet()).exit();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                }
            }
            // Cleared after every state-2 key so a press is handled once.
            display.clearKeys();
        }
        
        // 提示文字闪烁
        if (++blinkTimer > 16)
            blinkTimer = 0;
        
        // Repaints after each handled key; blinkTimer runs 0..16 and the prompt and arrows show
        // while it is below 8, so the blinking follows key presses.
        onPaint(graphics);
    }
    
    public final void onPaint(Graphics g) {
        Graphics head = display.getGraphics();

        // 更新屏幕尺寸
        ImageLoader.screenWidth = display.getWidth();
        ImageLoader.screenHeight = display.getHeight();
        screenWidth = ImageLoader.screenWidth;
        screenHeight = ImageLoader.screenHeight;

        // 绘制标题图
        head.drawImage(titleImage, 0, 0, 20);
        
        // 绘制版权信息
        if (copyright != null) {
            ImageLoader.drawOutlinedString(copyright, screenWidth >> 1, screenHeight - ImageLoader.fontHeight - 2,
                0xFFFFFF, 0, 17, head);
        }

        if (state == 1) {
            // 提示按任意键继续
            if (blinkTimer < 8)
                ImageLoader.drawOutlinedString("按任意键继续", screenWidth >> 1, (screenHeight >> 1) + (screenHeight >> 2),
                        0xFFFFFF, 0, 17, head);
        } else if (state == 2) {
            // The label and both arrows share a top edge two font heights plus bottomMargin above
            // the screen bottom.
            ImageLoader.drawOutlinedString(labels[selectedIndex], screenWidth >> 1, 
                screenHeight - (ImageLoader.fontHeight << 1) - ImageLoader.bottomMargin,
                0xFFFFFF, 0, 17, head);
            if (blinkTimer < 8) {
                // The arrows sit 4 pixels outside each side of a centred label of width
                // labelWidth, with the left one moved a further 12 pixels left.
                arrowLeft.draw((screenWidth - labelWidth >> 1) - 12 - 4,
                    screenHeight - (ImageLoader.fontHeight << 1) - ImageLoader.bottomMargin,
                    head);
                arrowRight.draw((screenWidth + labelWidth >> 1) + 4,
                    screenHeight - (ImageLoader.fontHeight << 1) - ImageLoader.bottomMargin, head);
            }
        }
    }
    
    // OptionList选中项对于游戏设置更改通知
    public final void onPrevious(Widget source) {
        // 游戏设置更改
        if (source == dialog) {
            // Row value 0 toggles sound and row value 1 toggles move speed; the new setting is
            // written and the row is relabelled. The dialog is then dropped, so one change closes
            // the menu.
            if (dialog.getSelectedValue() == 0) {
                if (GameScreen.isSoundOn()) {
                    GameScreen.setSoundOn((byte) 0);
                    dialog.setOption("声音已关", dialog.getSelectedIndex());
                } else {
                    GameScreen.setSoundOn((byte) 1);
                    dialog.setOption("声音已开", dialog.getSelectedIndex());
                }
            } else if (dialog.getSelectedValue() == 1) {
                if (GameScreen.isSpeedBoosted()) {
                    // Speed 1 is labelled slow and 2 fast, which matches what isSpeedBoosted
                    // reports.
                    GameScreen.setMoveSpeed((byte) 1);
                    dialog.setOption("移动速度-慢", dialog.getSelectedIndex());
                } else {
                    GameScreen.setMoveSpeed((byte) 2);
                    dialog.setOption("移动速度-快", dialog.getSelectedIndex());
                }
            }
            
            // 隐藏并删除设置菜单
            dialog = null;
            display.popWidget();
            display.clearKeys();
            display.setSoftKeys((byte) 0, (byte) -1);
        }
    }
    
    /**
     * Closes the settings dialog without changing any setting.
     */
    public final void onNext(Widget source) {
        if (source == dialog) {
            // 隐藏设置菜单
            dialog = null;
            display.popWidget();
            display.clearKeys();
            display.setSoftKeys((byte) 0, (byte) -1);
        }
    }
    
    /**
     * Selecting a row acts like onPrevious: it toggles that setting and closes the dialog.
     */
    public final void onSelect(Widget source) {
        onPrevious(source);
    }
    
    public final boolean onPointer(int x, int y) {
        return false;
    }

    
    
    
    /**
     * Acts only after onPause: it refreshes the cached Graphics and resumes MIDI only when bit 0
     * of settings[0] is set.
     */
    public final void onResume() {
        if (!paused)
            return;
        graphics = display.getGraphics();
        if ((GameScreen.settings[0] & 1) != 0)
            MidiPlayer.resume();
        paused = false;
    }

    /**
     * Pauses MIDI once; repeated calls do nothing until onResume clears the flag.
     */
    public final void onPause() {
        if (paused)
            return;
        MidiPlayer.pause();
        paused = true;
    }
}
