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
     * 文件名称
     */
    String name;

    /**
     * 动画
     */
    Sprite animation;

    /**
     * 图片资源。
     */
    Image image;

    /**
     * 动画帧数
     */
    int count;

    /**
     * 动画帧的x方向偏移
     */
    int offsetX;

    /**
     * 动画帧的y方向偏移
     */
    int offsetY;
}
