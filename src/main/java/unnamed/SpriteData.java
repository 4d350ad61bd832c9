package unnamed;

import app.ui.Sprite;

import javax.microedition.lcdui.Image;

/**
 * 精灵资源数据。
 * <p>
 * 主要包括精灵各个动画的尺寸，各个动画的名称。
 * </p>
 *
 */
public final class SpriteData
{
    /**
     * 显示的数字文字
     */
    String text;

    /**
     * 动画
     */
    Sprite animation;

    /**
     * 图片资源。
     */
    Image image;

    /**
     * 数字图的高度
     */
    int digitHeight;

    /**
     * 已上升的像素
     */
    int rise;

    /**
     * 数字图的宽度
     */
    int digitWidth;
}
