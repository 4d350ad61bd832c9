/*
 * Loads a tile map from a "/map/<name>.me" resource into a grid of tile bytes and tile images,
 * tracks a camera position, and finds 4-way shortest paths over the grid. The constructor starts
 * run() on a second thread, which polls the shared reader to report progress while load() reads
 * the file on the calling thread. load() closes and nulls the reader at the end, which ends the
 * polling. findPath treats negative cell bytes as blocked.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import app.ui.ImageLoader;
import app.queue.ByteUtil;

import javax.microedition.lcdui.Image;

public final class TileMap implements Runnable{
    String mapName = "";
    int widthTiles;
    int heightTiles;
    /**
     * Indexed [row][column]; each cell holds a tile byte, and values with the high bit set read as
     * negative.
     */
    byte[][] cells;
    Image[] tileImages;
    byte[] tileHeights;
    /**
     * One row per animation: element 0 starts at 0, element 1 is the frame count and element 2 the
     * first tile index.
     */
    byte[][] animInfo;
    Image[][] animFrames;
    private GameScreen owner;
    int startX;
    int startY;
    int cellWidth = 8;
    int cellHeight = 8;
    private int viewX;
    private int viewY;
    int pixelWidth;
    int pixelHeight;
    private DataInputStream reader;
    /**
     * Index of the last tile image with bit 0x80 set; -1 until the constructor sets it.
     */
    int lastTile = -1;   
    /**
     * offsetX and offsetY are the zero or negative pixel shift of the first visible tile, set by
     * setCamera.
     */
    int offsetY;
    int offsetX;
    long lastTime;

    TileMap(String mapName, GameScreen owner) {
        try {
            this.owner = owner;
            this.viewX = owner.scrWidth;
            // The view height is the screen height less 48 pixels.
            this.viewY = owner.scrHeight - 48;
            this.reader = new DataInputStream(owner.getClass()
                    .getResourceAsStream("/map/" + mapName + ".me"));
            (new Thread(this)).start();
            // Reading happens here while the progress thread started just above polls the same
            // stream.
            this.load();
            // The image from "/map/127.png" replaces whatever load() put in the last tile slot.
            Image image = ImageLoader.loadImage("/map/127.png");
            int index = this.tileImages.length - 1;
            if (this.tileImages != null && index < this.tileImages.length) {
                this.tileImages[index] = image;
            }
            // With 20 tile images this is 19 | 0x80 = 147, which as a byte is -109, a value
            // findPath treats as blocked.
            this.lastTile = this.tileImages.length - 1 | 0x80;
            // Map size in pixels uses 16-pixel tiles, so a 30-tile-wide map is 480 pixels.
            this.pixelWidth = this.widthTiles << 4;
            this.pixelHeight = this.heightTiles << 4;
            this.tileHeights = new byte[this.tileImages.length];

            for (int  i = 0; i < this.tileHeights.length; ++i) {
                this.tileHeights[i] = (byte) this.tileImages[i].getHeight();
            }
        } catch (IOException e) {

            e.printStackTrace();
        }
    }

    /**
     * Coordinates outside the grid are ignored; the tile value keeps only its low 8 bits.
     */
    public final void setTile(int tx, int ty, int tile) {
        if (tx >= 0 && tx < this.widthTiles && ty >= 0 && ty < this.heightTiles) {
            this.cells[ty][tx] = (byte) tile;
        }
    }

    /**
     * Splits a pixel position into a tile index and a sub-tile shift: x = 37 gives startX 2 and
     * offsetX 32 - 37 = -5. The same position is also written to the owner's sX and sY.
     */
    public final void setCamera(int x, int y) {
        this.startX = x / 16;
        this.startY = y / 16;
        this.offsetX = (this.startX << 4) - x;
        this.offsetY = (this.startY << 4) - y;
        this.owner.sX = x;
        this.owner.sY = y;
    }

    /**
     * True for offsets from 0 to pixelWidth - viewX - 1; with a 480-pixel map and a 240-pixel view
     * that is 0 to 239.
     */
    public final boolean isColumnVisible(int offset) {
        return offset >= 0 && offset + this.viewX < this.pixelWidth;
    }

    public final boolean isRowVisible(int offset) {
        return offset >= 0 && offset + this.viewY < this.pixelHeight;
    }

    // Reports loading progress while the map data is being read.
    public final void run() {
        try {
            // Taking abs after the remainder keeps the tip index in 0 to tipCount - 1.
            int  tipIndex = Math.abs(new Random().nextInt()
                    % this.owner.tipCount);
            int  total;
            // total is the byte count still unread when polling starts, or 1 if there is no
            // reader.
            total = this.reader != null ? this.reader.available() : 1;
            int loaded;
            for (; this.reader != null && this.reader.available() != 0; GameScreen
                    .sleep(10L)) {
                // Bytes read so far; the loop ends when the stream is drained or load() has nulled
                // the reader.
                loaded = total - this.reader.available();
                this.owner.showTip(tipIndex, loaded, total);
            }

            // A final report at total of total is sent however the loop ended.
            this.owner.showTip(tipIndex, total, total);
            GameScreen.sleep(10L);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Reads, in order: one skipped byte, width - 1, height - 1, two skipped bytes, the sheet
     * count, the last tile index, the sheets, the animations and the cell rows. Sizes are stored
     * minus one, so a byte 0xFF gives 256 tiles.
     */
    private void load() throws IOException {
        this.reader.readByte();
        this.widthTiles = ByteUtil.toUnsigned(this.reader.readByte()) + 1;
        this.heightTiles = ByteUtil.toUnsigned(this.reader.readByte()) + 1;
        this.reader.readByte();
        this.reader.readByte();
        int sheetCount = ByteUtil.toUnsigned(this.reader.readByte());
        int lastIndex = ByteUtil.toUnsigned(this.reader.readByte());
        String s;
        Image[] frames;

        int  tileIndex = 0;
        // The tile array is sized from the header, and the sheets' frames are copied into it back
        // to back.
        this.tileImages = new Image[lastIndex + 1];

        for (int sheet = 0; sheet < sheetCount; ++sheet) {
            int frameWidth = ByteUtil.toUnsigned(this.reader.readByte());
            int frameHeight = ByteUtil.toUnsigned(this.reader.readByte());
            s = this.reader.readUTF();
            System.arraycopy(frames = ImageLoader.splitImage(ImageLoader.loadImage("/map/"
                    + s + ".png"), frameWidth, frameHeight), 0, this.tileImages, tileIndex, frames.length);
            tileIndex += frames.length;
        }

        byte animCount;
        // The count is a signed byte, so only values 1 to 127 load animations; otherwise
        // animFrames and animInfo stay null.
        if ((animCount = this.reader.readByte()) > 0) {
            this.animFrames = new Image[animCount][];
            this.animInfo = new byte[animCount][3];

            for (int anim = 0; anim < animCount; ++anim) {
                byte firstTile = this.reader.readByte();
                byte frameCount = this.reader.readByte();
                this.animInfo[anim][0] = 0;
                this.animInfo[anim][1] = frameCount;
                this.animInfo[anim][2] = firstTile;
                this.animFrames[anim] = new Image[frameCount];

                for (int frame = 0; frame < frameCount; ++frame) {
                    // Frames are taken from tileImages, so the first tile index plus the frame
                    // count must stay within the copied sheets.
                    this.animFrames[anim][frame] = this.tileImages[firstTile + frame];
                }
            }
        }

        this.cells = new byte[this.heightTiles][this.widthTiles];

        for (int row = 0; row < this.heightTiles; ++row) {
            // Rows are read in full, width bytes each, from top to bottom.
            this.reader.readFully(this.cells[row]);
        }

        // Nulling the reader also stops the progress loop in run().
        this.reader.close();
        this.reader = null;
    }

    /**
     * A* search over 4-neighbour moves: activePath is the open set and candidatePath the closed
     * set, both keyed by (x << 16) + y. Scores use the Manhattan distance times 10, so from (0,0)
     * to (3,2) the start's estimate is 50. Returns byte pairs {x, y} from the start to the target
     * inclusive, or an empty Vector if the target is not reached.
     */
    public final Vector findPath(int startX, int startY, int targetX, int targetY) {
        Hashtable activePath = new Hashtable();
        Hashtable candidatePath = new Hashtable();
        Vector result = new Vector();
        PathNode startNode = new PathNode(this, startX, startY, 0,
                (Math.abs(targetX - startX) + Math.abs(targetY - startY)) * 10);
        addNode(startNode, activePath);
        // Pairs of (dy, dx): left, up, down, right.
        byte[] neighborDirections = new byte[]{0, -1, -1, 0, 1, 0, 0, 1};

        byte pathFound = 0;
        // If the target is blocked or walled off, the loop runs until the open set is empty and
        // pathFound stays 0.
        while (activePath.size() > 0) {
            PathNode leastCostNode = lowestCostNode(activePath);
            activePath.remove(new Integer((leastCostNode.x << 16)
                    + leastCostNode.y));
            addNode(leastCostNode, candidatePath);
            if (leastCostNode.x == targetX && leastCostNode.y == targetY) {
                pathFound = 1;
                break;
            }

            // Check all possible movement directions from current node
            for (int i = 0; i < 8; i += 2) {
                int newY = leastCostNode.y + neighborDirections[i];
                if (newY < 0 || newY >= this.heightTiles)
                    continue;
                int newX = leastCostNode.x + neighborDirections[i + 1];
                if (newX == leastCostNode.x && newY == leastCostNode.y)
                    continue;
                if (newX < 0 || newX >= this.widthTiles)
                    continue;

                // Only neighbours are checked, so a path may begin on a blocked start cell.
                if (this.cells[newY][newX] < 0
                        || getNode(newX, newY, candidatePath) != null)
                    continue;

                PathNode existingNode;
                if ((existingNode = getNode(newX, newY, activePath)) == null) {
                    // Create new node
                    PathNode newNode;
                    int heuristic = (Math.abs(targetX - newX) + Math
                            .abs(targetY - newY)) * 10;
                    // A diagonal step would cost 14 and a straight one 10; the 4-neighbour steps
                    // here are always straight.
                    if (Math.abs(newX - leastCostNode.x) == Math.abs(newY - leastCostNode.y)) {
                        newNode = new PathNode(this, newX, newY,
                                leastCostNode.cost + 14, heuristic);
                    } else {
                        newNode = new PathNode(this, newX, newY,
                                leastCostNode.cost + 10, heuristic);
                    }

                    newNode.parent = leastCostNode;
                    addNode(newNode, activePath);
                } else {
                    int newCost;

                    // Calculate cost to new position
                    // With 4-way steps a neighbour always shares an axis, so the re-cost is always
                    // +10.
                    if (existingNode.x == leastCostNode.x
                            || existingNode.y == leastCostNode.y) {
                        newCost = leastCostNode.cost + 10;
                    } else {
                        newCost = leastCostNode.cost + 14;
                    }

                    // Update path if new route is shorter
                    if (existingNode.cost > newCost) {
                        existingNode.cost = newCost;
                        existingNode.parent = leastCostNode;
                        existingNode.total = existingNode.cost
                                + existingNode.heuristic;
                    }
                }
            }
        }

        Vector pathPositions = new Vector();
        if (pathFound != 0) {
            // Walking parents from the target gives the path backwards, target first.
            for (PathNode node = getNode(targetX, targetY,
                    candidatePath); node != null; node = node.parent) {
                pathPositions.addElement(new byte[]{(byte) node.x,
                        (byte) node.y});
            }

        }

        // Reverse path order for movement
        for (int k = pathPositions.size() - 1; k >= 0; --k) {
            result.addElement(pathPositions.elementAt(k));
        }

        return result;
    }

    private static void addNode(PathNode node, Hashtable nodeTable) {
        nodeTable.put(
                new Integer((node.x << 16) + node.y), node);
    }

    private static PathNode getNode(int x, int y, Hashtable nodeTable) {
        return (PathNode)nodeTable
                .get(new Integer((x << 16) + y));
    }

    /**
     * Linear scan of the open set; with >=, ties go to the node enumerated last.
     */
    private static PathNode lowestCostNode(Hashtable nodeTable) {
        PathNode result = null;

        Enumeration nodes = nodeTable.elements();
        while (nodes.hasMoreElements()) {
            PathNode current = (PathNode)nodes.nextElement();
            if (result == null) {
                result = current;
            } else if (result.total >= current.total) {
                result = current;
            }
        }

        return result;
    }
}
