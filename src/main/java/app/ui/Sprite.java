/*
 * Loads sprite sets from "/sprite/<path>.dat" resources and keeps them in static tables shared by
 * the whole program, keyed by sprite name, sheet name and path. readSprites parses a set, takes
 * each named sheet's fragment table and image from a ".frg" resource, and builds Sprites that
 * share their fragment, animation and box arrays. Callers get the shared instance or a shallow
 * copy through get, load or getTransformed, so each copy steps its own currentFrame over shared
 * data. draw turns the current frame's fragment list into drawRegion calls. The sword override
 * settings change which image a named sheet gets while they are set.
 */
package app.ui;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
  /**
   * Paths whose .dat set was read into the shared tables; the value is only a marker, so load can
   * return early.
   */
  private static Hashtable loadedSprites = new Hashtable();
  /**
   * Shared sprites by name, including single-image sprites under "<name>_<frame>" and mirrored
   * variants cached by getTransformed.
   */
  private static Hashtable sprites = new Hashtable();
  /**
   * Decoded sheet images by sheet name, and single PNG images by "<name>_<frame>".
   */
  private static Hashtable images = new Hashtable();
  /**
   * Fragment tables by sheet name, as returned by readFrameData.
   */
  private static Hashtable frameCache = new Hashtable();
  /**
   * Indexed by each fragment's first byte, in step with frameData.
   */
  private Image[] frameImages;
  /**
   * One fragment table per sheet: four bytes per fragment, which draw reads as height, width, x
   * and y within the sheet image.
   */
  private byte[][] frameData;
  private byte[][][] animations;  //1st byte = image index, 2nd & 3rd bytes = frame index, (combined for true Frame Index) 4th & 5th bytes =  x and y offset
  /**
   * Per frame, the box edges left, right, top and bottom as signed offsets from the draw position.
   */
  private byte[][] frameOffsets;
  /**
   * Passed to drawRegion; 0 draws as stored, and 2 is the MIDP mirror transform used by
   * getTransformed variants, for which draw also flips each fragment's x offset.
   */
  private int transform = 0;
  /**
   * Index into animations and frameOffsets; it is the only per-copy state, which is why callers
   * take copies of shared sprites.
   */
  public byte currentFrame;
  public byte frameCount;
  private static boolean swordOverride;
  private static String swordName;
  private static String swordPath;
  
  Sprite()
  {
  }
  
  /**
   * Wraps one whole image as a single fragment at table offset 0 and anchors it bottom-centre: for
   * a 32 by 48 image every frame is drawn at (-16, -48) from the draw position. Frame numbers
   * below 5 give four frames, whose last two point at table offset 4, the zero-filled second
   * record; other numbers give two frames. frameOffsets is not set here.
   */
  private Sprite(Image image, int frameNumber) //Image, Sprite Frame #
  {
    this.frameImages = new Image[] { image };
    this.frameData = new byte[1][8];
    byte imageWidth = (byte)image.getWidth();
    byte imageHeight = (byte)image.getHeight();
    this.frameData[0][0] = imageHeight;
    this.frameData[0][1] = imageWidth;  
    this.frameData[0][2] = 0;
    this.frameData[0][3] = 0;
    this.frameData[0][4] = 0;
    this.frameData[0][5] = 0;
    this.frameData[0][6] = 0;
    this.frameData[0][7] = 0;
    if (frameNumber < 5) {
      this.animations = new byte[][][] { { { 0, 0, 0, (byte)-(imageWidth >> 1), (byte)-imageHeight } }, { { 0, 0, 0, (byte)-(imageWidth >> 1), (byte)-imageHeight } }, { { 0, 4, 0, (byte)-(imageWidth >> 1), (byte)-imageHeight } }, { { 0, 4, 0, (byte)-(imageWidth >> 1), (byte)-imageHeight } } };
    } else {
      this.animations = new byte[][][] { { { 0, 0, 0, (byte)-(imageWidth >> 1), (byte)-imageHeight } }, { { 0, 0, 0, (byte)-(imageWidth >> 1), (byte)-imageHeight } } };
    }
    this.frameCount = (byte)this.animations.length;
  }
  
  /**
   * Allocates empty per-frame arrays that readSprites then fills frame by frame.
   */
  private Sprite(String name, byte count)
  {
    this.frameCount = count;
    this.animations = new byte[count][][];
    this.frameOffsets = new byte[count][];
  }
  
  /**
   * Shallow copy: the arrays stay shared with the source, so changing their contents changes every
   * copy, while currentFrame starts at 0 for the new one. Null in gives null out.
   */
  private static Sprite copy(Sprite source)
  {
    if (source == null) {
      return null;
    }
    Sprite result;
    (result = new Sprite()).frameImages = source.frameImages;
    result.frameData = source.frameData;
    result.animations = source.animations;
    result.frameOffsets = source.frameOffsets;
    result.frameCount = source.frameCount;
    result.transform = source.transform;
    return result;
  }
  
  /**
   * A missing name prints a message and gives null, with or without a copy.
   */
  public static Sprite get(String name, boolean makeCopy)
  {
    Sprite sprite;
    if ((sprite = (Sprite)sprites.get(name)) == null) {
      System.out.println("sprite: " + name + " is null");
    }
    if (makeCopy) {
      return copy(sprite);
    }
    return sprite;
  }
  
  /**
   * A variant already cached under name comes back as a fresh copy whatever makeCopy says, and
   * with the sword override set it takes source's images. Otherwise the variant is built from
   * source, its boxes mirrored per mode, stored under name with transform 2, and handed out shared
   * or copied.
   */
  public static Sprite getTransformed(String name, Sprite source, int mode, boolean makeCopy)
  {
    Sprite cached;
    Sprite result;
    if ((cached = (Sprite)sprites.get(name)) != null)
    {
      result = copy(cached);
      if (swordOverride) {
        result.frameImages = source.frameImages;
      }
    }
    else
    {
      // copy with its own bounding boxes, which get mirrored below
      if (source == null)
      {
        return null;
      }
      else
      {
        result = new Sprite();
        result.frameImages = source.frameImages;
        result.frameData = source.frameData;
        result.animations = source.animations;
        // Boxes are deep-copied because readSprites lets several sprites share one box array;
        // mirroring in place would move the source's boxes too.
        result.frameOffsets = new byte[source.frameOffsets.length][];
        for (int j = 0; j < result.frameOffsets.length; j++)
        {
          result.frameOffsets[j] = new byte[source.frameOffsets[j].length];
          System.arraycopy(source.frameOffsets[j], 0, result.frameOffsets[j], 0, source.frameOffsets[j].length);
        }
        result.frameCount = source.frameCount;
      }
      if (mode == 2)
      {
        // Mode 2 negates and swaps left and right: left -10, right 6 becomes left -6, right 10.
        for (int j = 0; j < result.frameOffsets.length; j++)
        {
          byte left = result.frameOffsets[j][0];
          byte right = result.frameOffsets[j][1];
          result.frameOffsets[j][0] = ((byte)-right);
          result.frameOffsets[j][1] = ((byte)-left);
        }
      }
      else if (mode == 3)
      {
        for (int j = 0; j < result.frameOffsets.length; j++)
        {
          byte left = result.frameOffsets[j][0];
          byte right = result.frameOffsets[j][1];
          result.frameOffsets[j][0] = ((byte)-right);
          result.frameOffsets[j][1] = ((byte)-left);
          byte top = result.frameOffsets[j][2];
          byte bottom;
          // Mode 3 also flips top and bottom, but only when bottom is positive: top -20, bottom 4
          // becomes top -4, bottom 20. Other modes leave the boxes as copied.
          if ((bottom = result.frameOffsets[j][3]) > 0)
          {
            result.frameOffsets[j][2] = ((byte)-bottom);
            result.frameOffsets[j][3] = ((byte)-top);
          }
        }
      }
      // Set for every mode, so draw mirrors horizontally even for mode 3.
      result.transform = 2;
      // Cached before copying, so later calls with this name take the first branch and ignore
      // mode.
      sprites.put(name, result);
      if (makeCopy) {
        result = copy(result);
      }
    }
    return result;
  }
  
  /**
   * Returns the shared sprite named exactly path, reading "/sprite/<path>.dat" first if that path
   * is not yet marked. With a table, the set's sprites land in that table and the path stays
   * unmarked, while the lookup by path still uses the shared table. Exceptions are printed and
   * give null.
   */
  public static Sprite load(String path, Hashtable table, boolean makeCopy)
  {
    try
    {
      if (loadedSprites.containsKey(path)) {
        return get(path, makeCopy);
      }
      readSprites(new DataInputStream(loadedSprites.getClass().getResourceAsStream("/sprite/" + path + ".dat")), table);
      if (table == null) {
        loadedSprites.put(path, "");
      }
      return get(path, makeCopy);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return null;
  }
  
  /**
   * Builds a sprite from "/sprite/<name>_<frame>.png" and stores the image and the sprite under
   * "<name>_<frame>", so name coin and frame 2 use "coin_2"; the frame number also picks four or
   * two animation frames.
   */
  public static Sprite getImageSprite(String name, int spriteFrame) //Builds a sprite from a single PNG image
  {
    if (sprites.contains(name + "_" + spriteFrame)) {
      return (Sprite)sprites.get(name + "_" + spriteFrame);
    }
    Image image = null;
    if (images.contains(name + "_" + spriteFrame)) {
      image = (Image)images.get(name + "_" + spriteFrame);
    } else {
      image = ImageLoader.loadImage("/sprite/" + name + "_" + spriteFrame + ".png");
      images.put(name + "_" + spriteFrame, image);
    }
    Sprite sprite = new Sprite(image, spriteFrame);
    sprites.put(name + "_" + spriteFrame, sprite);
    return sprite;
  }
  
  /**
   * Nulls the arrays of each shared sprite before clearing, so code still holding a shared
   * instance finds it empty, while copies keep their own array references. The sword override
   * settings are left as they are.
   */
  public static void clearCache()
  {
    loadedSprites.clear();
    images.clear();
    frameCache.clear();
    Enumeration enumeration = sprites.elements();
    while (enumeration.hasMoreElements())
    {
      Sprite sprite;
      (sprite = (Sprite)enumeration.nextElement()).frameOffsets = null;
      sprite.frameData = null;
      sprite.frameImages = null;
      sprite.animations = null;
    }
    sprites.clear();
    System.gc();
  }
  
  /**
   * Lists the frames three times over, reusing the same arrays: 4 frames become 12, with frames 4
   * to 11 repeating 0 to 3. New arrays replace the fields, so shared sources keep their contents,
   * but the new count must fit a byte, so 42 frames at most.
   */
  public final void tripleFrames(int mode)
  {
    byte[][][] tripledAnimations = new byte[3 * this.frameCount][][];
    byte[][] tripledOffsets = new byte[3 * this.frameCount][];
    for (int i = 0; i < 3; i++)
    {
      int j = i * this.frameCount;
      for (int k = 0; k < this.frameCount; k++)
      {
        tripledAnimations[(j + k)] = this.animations[k];
        tripledOffsets[(j + k)] = this.frameOffsets[k];
      }
    }
    this.animations = tripledAnimations;
    this.frameOffsets = tripledOffsets;
    this.frameCount = ((byte)(3 * this.frameCount));
  }
  
  public final void setFrame(byte frame)
  {
    this.currentFrame = frame;
  }
  
  /**
   * Wraps after the last frame: with 4 frames, 3 goes to 0.
   */
  public final void nextFrame()
  {
    this.currentFrame = ((byte)(++this.currentFrame == this.frameCount ? 0 : this.currentFrame));
  }
  
  /**
   * Does not wrap; the caller must keep currentFrame below frameCount before draw or a box getter.
   */
  public final void advanceFrame()
  {
    this.currentFrame = ((byte)(this.currentFrame + 1));
  }
  
  public final byte getFrame()
  {
    return this.currentFrame;
  }
  
  /**
   * Box edges are signed bytes relative to the draw position, taken from the current frame.
   */
  public final int getBoxLeft()
  {
    return this.frameOffsets[this.currentFrame][0];
  }
  
  public final int getBoxRight()
  {
    return this.frameOffsets[this.currentFrame][1];
  }
  
  public final int getBoxTop()
  {
    return this.frameOffsets[this.currentFrame][2];
  }
  
  public final int getBoxBottom()
  {
    return this.frameOffsets[this.currentFrame][3];
  }
  
  /**
   * Subtraction binds before the shift, so this is |(left - right) >> 1|: left -10, right 6 gives
   * 8, and left -10, right 5 gives -15 >> 1 = -8, so also 8.
   */
  public final int getHalfWidth()
  {
    return Math.abs(getBoxLeft() - getBoxRight() >> 1);
  }
  
  public final int getHalfHeight()
  {
    return Math.abs(getBoxTop() - getBoxBottom() >> 1);
  }
  
  /**
   * Base getters read frame 0, whatever currentFrame is.
   */
  public final int getBaseLeft()
  {
    return this.frameOffsets[0][0];
  }
  
  public final int getBaseRight()
  {
    return this.frameOffsets[0][1];
  }
  
  public final int getBaseTop()
  {
    return this.frameOffsets[0][2];
  }
  
  public final int getBaseBottom()
  {
    return this.frameOffsets[0][3];
  }
  
  public final int getBaseHalfWidth()
  {
    return Math.abs(getBaseLeft() - getBaseRight() >> 1);
  }
  
  public final int getBaseHalfHeight()
  {
    return Math.abs(getBaseTop() - getBaseBottom() >> 1);
  }
  
  /**
   * Each fragment of the current frame names a sheet in byte 0 and a byte offset into that sheet's
   * table in bytes 1 and 2, low byte first; the table gives height, width and the unsigned x and y
   * of the region in the sheet image. With transform 2 the fragment's x offset becomes -(x +
   * width), so a fragment at 5 with width 10 spans -15 to -5 and the frame mirrors about xPos.
   * Anchor 20 is TOP | LEFT.
   */
  public final void draw(int xPos, int yPos, Graphics graphics)
  {
    byte[][] frameSet;
    int fragmentCount = (frameSet = this.animations[this.currentFrame]).length;
    for (int m = 0; m < fragmentCount; m++)
    {
      byte imageIndex = frameSet[m][0];
      int frameIndex = frameSet[m][1] & 0xFF | (frameSet[m][2] & 0xFF) << 8;
      byte[] frameDetails;
      byte frameHeight = (frameDetails = this.frameData[imageIndex])[frameIndex++];
      byte frameWidth = frameDetails[frameIndex++];
      int frameX = unsignedByte(frameDetails[frameIndex++]);
      int frameY = unsignedByte(frameDetails[frameIndex]);
      int xReal = this.transform == 2 ? -(frameSet[m][3] + frameWidth) : frameSet[m][3];
      int yReal = frameSet[m][4];
      graphics.drawRegion(this.frameImages[imageIndex], frameX, frameY, frameWidth, frameHeight, this.transform, xReal + xPos, yReal + yPos, 20);
    }
  }
  
  /**
   * Maps a signed byte to 0..255: -1 gives 255.
   */
  private static int unsignedByte(int value)  //Converts to UnsignedByte
  {
    if (value < 0) {
      return value + 256;
    }
    return value;
  }
  
  /**
   * Stays on until clearSwordOverride and affects only sheets read after this call, since paths
   * already marked loaded return early; getTransformed also takes source's images while it is on.
   */
  public static void setSwordOverride(String name, String path)  //Image under /sword/ replaces the named sheet image on load
  {
    swordName = name;
    swordPath = path;
    swordOverride = true;
  }
  
  /**
   * Only the flag is reset; name and path stay until the next setSwordOverride.
   */
  public static void clearSwordOverride()
  {
    swordOverride = false;
  }
  
  /**
   * Adds to the shared image table, which clearCache empties.
   */
  public static void putImage(String name, Image image)
  {
    images.put(name, image);
  }
  
  /**
   * After removal get gives null for this name until it is loaded or cached again.
   */
  public static void removeSprite(String name)
  {
    sprites.remove(name);
  }
  
  /**
   * Unmarks a path so the next load reads its .dat again and replaces sprites of the same names.
   */
  public static void removeLoadedSprite(String name)
  {
    loadedSprites.remove(name);
  }
  
  /**
   * Stream layout: a sheet count, then per sheet an index byte and a UTF name; an animation count,
   * then per animation an index, four box bytes, a fragment count and five bytes per fragment;
   * then a sprite count, and per sprite a UTF name, a frame count and one animation index per
   * frame. With a null table results go to the shared tables, otherwise only sprites go to the
   * given table. Any exception is printed and ends the read, keeping what was stored so far.
   */
  private static void readSprites(DataInputStream dataInputStream, Hashtable hashtable)  //Reads a .dat sprite set and the .frg sheets it names
  {
    try
    {
      byte spriteSheets;
      // Sheet indexes read below must be below this count.
      Image[] images = new Image[spriteSheets = dataInputStream.readByte()];
      byte[][] fragments = new byte[spriteSheets][];
      for (int i = 0; i < spriteSheets; i++)
      {
        byte sheetIndex = dataInputStream.readByte();
        String sheetName = dataInputStream.readUTF();
        if (frameCache.contains(sheetName))
        {
          fragments[sheetIndex] = ((byte[])frameCache.get(sheetName));
          images[sheetIndex] = ((Image)Sprite.images.get(sheetName));
        }
        else
        {
          // A .frg resource holds the fragment table followed by the image bytes.
          DataInputStream imgStream = new DataInputStream(dataInputStream.getClass().getResourceAsStream("/sprite/" + sheetName + ".frg"));
          fragments[sheetIndex] = readFrameData(imgStream);
          // Everything after the table, as sized by available(), is taken as encoded image data.
          byte[] imgData = new byte[imgStream.available()];
          imgStream.readFully(imgData);
          imgStream.close();
          if ((swordOverride) && (sheetName.equals(swordName))) {
            images[sheetIndex] = ImageLoader.loadImage("/sword/" + swordPath);
          } else {
            images[sheetIndex] = Image.createImage(imgData, 0, imgData.length);
          }
          if (hashtable == null)
          {
            frameCache.put(sheetName, fragments[sheetIndex]);
            if (images[sheetIndex] != null) {
              Sprite.images.put(sheetName, images[sheetIndex]);
            }
          }
        }
      }
      int animationCount;
      byte[][][] animations = new byte[animationCount = unsignedByte(dataInputStream.readByte())][][];
      byte[][] offsets = new byte[animationCount][4];
      //1st byte = image index, 2nd & 3rd bytes = frame index, (combined for true Frame Index) 4th & 5th bytes =  x and y offset
      for (int k = 0; k < animationCount; k++)
      {
        // Animations are stored by the index given in the stream, not by read order, so sprite
        // frames can refer to them by that index.
        int animIndex = unsignedByte(dataInputStream.readByte());
        offsets[animIndex][0] = dataInputStream.readByte();
        offsets[animIndex][1] = dataInputStream.readByte();
        offsets[animIndex][2] = dataInputStream.readByte();
        offsets[animIndex][3] = dataInputStream.readByte();
        int spriteFrameCount = unsignedByte(dataInputStream.readByte());
        animations[animIndex] = new byte[spriteFrameCount][5];
        for (int m = 0; m < spriteFrameCount; m++)
        {
          animations[animIndex][m][0] = dataInputStream.readByte();
          // The stream gives a fragment number; times four it becomes the byte offset of that
          // record in the sheet's table, split into low and high bytes: fragment 3 gives 12,
          // stored as 12 and 0.
          short fragmentOffset = (short)(dataInputStream.readByte() << 2);
          animations[animIndex][m][1] = ((byte)fragmentOffset);
          animations[animIndex][m][2] = ((byte)(fragmentOffset >> 8));
          animations[animIndex][m][3] = dataInputStream.readByte();
          animations[animIndex][m][4] = dataInputStream.readByte();
        }
      }
      byte spriteCount = dataInputStream.readByte();
      for (int n = 0; n < spriteCount; n++)
      {
        String spriteName = dataInputStream.readUTF();
        byte spriteTotalFrames = dataInputStream.readByte();
        Sprite sprite = new Sprite(spriteName, spriteTotalFrames);
        for (int totalFrames = 0; totalFrames < spriteTotalFrames; totalFrames++)
        {
          int animationIndex = unsignedByte(dataInputStream.readByte());
          // Frames reuse the animation and box arrays, so sprites that use one animation hold the
          // same arrays.
          sprite.animations[totalFrames] = animations[animationIndex];
          sprite.frameOffsets[totalFrames] = offsets[animationIndex];
        }
        // Every sprite of the set shares the same image and fragment arrays.
        sprite.frameImages = images;
        sprite.frameData = fragments;
        if (hashtable == null) {
          sprites.put(spriteName, sprite);
        } else {
          hashtable.put(spriteName, sprite);
        }
      }
      dataInputStream.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Each record is five bytes in the stream; the first is skipped and four are kept, so 3 records
   * give a 12-byte table.
   */
  private static byte[] readFrameData(DataInputStream dataInputStream)  //Reads the fragment table at the start of a .frg stream
      throws IOException
  {
    byte count;
    byte[] result = new byte[(count = dataInputStream.readByte()) << 2];
    for (int i = 0; i < count; i++)
    {
      int j = i << 2;
      dataInputStream.readByte();
      for (int k = j; k < j + 4; k++) {
        result[k] = dataInputStream.readByte();
      }
    }
    return result;
  }
}
