package unnamed;

/**
 * The map renderer state: the tileset and its animation, the cells and the view. GameWorld sets
 * and reads the fields directly.
 */
public final class TileMap {

    public Bitmap tileset;
    public int tileWidth;
    public int tileHeight;
    /**
     * Bit 1: new image or tile size. Bit 2: new animation tables.
     */
    public int dirtyFlags;
    public int indexMask;
    public int flipXMask;
    public int flipYMask;
    public int visibleMask;
    public int[] tileFlags;
    public int[] animationTiles;
    public int[][] animationFrames;
    public long[][] animationDurations;
    /**
     * Tile index to the tile shown now.
     */
    public int[] tileMapping;
    public int[] tileSourceX;
    public int[] tileSourceY;
    public int backgroundColor;
    public int mapWidth;
    public int mapHeight;
    public byte[] cells;
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;
    public int firstColumn;
    public int firstRow;
    public int offsetX;
    public int offsetY;
    private int[] animationIndex;
    private long[] animationTime;

    /**
     * Writes the cell in place; GameWorld's callers stay inside a zone of the map.
     */
    public final void setTile(int column, int row, byte value) {
        this.cells[column + this.mapWidth * row] = value;
    }

    /**
     * Rebuilds what the dirty bits name, then clears them.
     */
    public final void prepare() {
        if ((this.dirtyFlags & 1) != 0) {
            // Tiles are numbered row-major across the tileset.
            int columns = this.tileset.width / this.tileWidth;
            int count = Math.max(columns * (this.tileset.height / this.tileHeight), this.indexMask + 1);
            this.tileSourceX = new int[count];
            this.tileSourceY = new int[count];
            for (int i = 0; i < count; i++) {
                this.tileSourceX[i] = i % columns * this.tileWidth;
                this.tileSourceY[i] = i / columns * this.tileHeight;
            }
            this.tileMapping = new int[count];
        }
        if ((this.dirtyFlags & 3) != 0) {
            for (int i = 0; i < this.tileMapping.length; i++) {
                this.tileMapping[i] = i;
            }
            if (this.animationTiles != null) {
                this.animationIndex = new int[this.animationTiles.length];
                this.animationTime = new long[this.animationTiles.length];
                for (int i = 0; i < this.animationTiles.length; i++) {
                    this.tileMapping[this.animationTiles[i]] = this.animationFrames[i][0];
                }
            }
        }
        this.dirtyFlags = 0;
    }

    /**
     * Advances every tile animation by delta.
     */
    public final void update(long delta) {
        if (this.dirtyFlags != 0) {
            prepare();
        }
        if (this.animationTiles == null) {
            return;
        }
        for (int i = 0; i < this.animationTiles.length; i++) {
            long[] durations = this.animationDurations[i];
            int frame = this.animationIndex[i];
            long time = this.animationTime[i] + delta;
            while (time >= durations[frame]) {
                time -= durations[frame];
                frame = (frame + 1) % durations.length;
            }
            this.animationIndex[i] = frame;
            this.animationTime[i] = time;
            this.tileMapping[this.animationTiles[i]] = this.animationFrames[i][frame];
        }
    }

    /**
     * Rounds v down to a multiple of a.
     */
    public static int alignDown(int v, int a) {
        return v - floorMod(v, a);
    }

    /**
     * A floor modulo in 0..m-1: -33, 32 gives 31.
     */
    public static int floorMod(int v, int m) {
        int r = v % m;
        return r < 0 ? r + m : r;
    }
}
