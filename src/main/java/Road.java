/*
 * Builds and serves a looping road mesh. loadTrack reads cross-section rows of seven points into
 * per-segment road quads and wall quads, maps tile types to texture cells and sprite settings, and
 * derives a yaw and pitch for each segment from the centre line. Each frame, updateVisibleSegments
 * picks a window of six segments; drawRoadTiles, drawWalls and render read that window to send
 * quads and sprites to the renderer, and walls near the player are clipped against a near plane in
 * view space. The same vertex arrays answer gameplay queries: findSegmentAt and sampleHeightAt
 * locate a point and interpolate its height, and isPathClear tests a line against road and wall
 * triangles. loadTrack must finish before any draw or query call, and updateVisibleSegments must
 * run before the draw calls.
 */
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Keeps all geometry in flat int arrays indexed by segment number. The scratch vectors and arrays
 * below are fields reused by every call, so calls on one instance must not overlap.
 */
final class Road {
    /**
     * The mesh is closed, so segment segmentCount-1 joins back onto segment 0.
     */
    public int segmentCount;

    /**
     * Holds 72 ints per segment: 6 quads of 4 vertices of x,y,z. Quads 0..5 cover the strips
     * between cross-section points 2-3, 3-4, 1-2, 4-5, 0-1 and 5-6. In each quad, v0 and v1 are on
     * the later row and v2 and v3 are on the earlier row.
     */
    public int[] roadVertices;
    /**
     * Holds one rotator per segment, filled by buildSegmentFrames from the same centre-line yaw
     * and pitch stored below.
     */
    public SegmentRotator[] segmentRotators;
    /**
     * Angles use 2048 units per full turn and are kept in 0..2048 by buildSegmentFrames.
     */
    public int[] pitches;
    public int[] yaws;
    /**
     * Holds 48 ints per segment: 4 quads of 4 vertices. The quads stand at cross-section points 1,
     * 5, 0 and 6, in that order.
     */
    private int[] wallVertices;
    /**
     * Holds one tile type per segment; it is a row index into both tileData and track.laneData.
     */
    private short[] tileTypes;

    /**
     * Each texture stays null if its construction throws; loadTextures then only records an error
     * message.
     */
    public Texture roadTexture;
    public Texture wallTexture;

    /**
     * Holds the top-left texel (u, v) of each of the 16 cells in a 4x4 grid of 32-pixel cells.
     */
    private short[][] tileUvs;

    /**
     * Holds four (u, v) pairs for the quad being drawn; clipQuadToNear reads them to interpolate
     * UVs.
     */
    private int[] uvScratch = new int[8];

    /**
     * Holds six consecutive segment indices, with wrap-around, written by updateVisibleSegments
     * and read by every draw method.
     */
    public int[] visibleSegments;

    /**
     * These are bit masks tested against a sprite's flags value in drawSprites; if neither bit is
     * set, the sprite sits on the inner point.
     */
    public static int FLAG_MID = 1;
    public static int FLAG_RIGHT = 2;

    /**
     * Holds 27 shorts per tile type. Entries 0..2 are road tile ids per column, entries 3..6 are
     * wall tile ids per wall quad, and entries 11..26 are sprite settings in groups starting at
     * 11, 14, 17 and 22.
     */
    private short[][] tileData;

    /**
     * Holds the two subdivision counts passed to addSubdividedQuad for the current road tile.
     */
    int[] sampleSteps = new int[2];

    /**
     * Holds the xz endpoints of a wall base line; y is forced to 0 so the distance test is
     * horizontal.
     */
    Vector3D cornerA = new Vector3D();
    Vector3D cornerB = new Vector3D();
    /**
     * Holds the four corners of the wall quad being clipped, in world space and after the camera
     * view transform.
     */
    Vector3D[] worldCorners = new Vector3D[4];
    Vector3D[] viewCorners = new Vector3D[4];

    /**
     * Holds the clip output: up to 8 vertices of 3 coordinates and 8 UV pairs.
     */
    int[] clipUv = new int[16];
    int[] clipXyz = new int[24];

    /**
     * Sets the view-space z of the near plane; corners with z at or below it count as not in
     * front.
     */
    private static int NEAR_Z = 224;

    /**
     * Static, so this sort buffer is shared by every Road instance.
     */
    public static int[] sortIndices = new int[4];

    /**
     * Scratch triangle corners and the raised end point used by isPathClear.
     */
    Vector3D triVertA = new Vector3D();
    Vector3D triVertB = new Vector3D();
    Vector3D triVertC = new Vector3D();
    Vector3D probe = new Vector3D();

    /**
     * Lists vertex numbers within a segment's 24 road vertices. Each quad k is split into
     * triangles (4k+1, 4k, 4k+3) and (4k+1, 4k+3, 4k+2).
     */
    int[] roadTriangleIndices = {
        1, 0, 3, 1, 3, 2,
        5, 4, 7, 5, 7, 6,
        9, 8, 11, 9, 11, 10,
        13, 12, 15, 13, 15, 14,
        17, 16, 19, 17, 19, 18,
        21, 20, 23, 21, 23, 22,
    };

    /**
     * Uses the same split as the road table, applied to the 16 vertices of a segment's 4 wall
     * quads.
     */
    int[] wallTriangleIndices = {
        1, 0, 3, 1, 3, 2,
        5, 4, 7, 5, 7, 6,
        9, 8, 11, 9, 11, 10,
        13, 12, 15, 13, 15, 14
    };

    /**
     * Count isPathClear calls and triangle tests across all instances.
     */
    static int queryCount = 0;
    static int testCount = 0;

    /**
     * Allocates only the view window and corner vectors. Mesh, tile and texture data stay null
     * until loadTrack.
     */
    public Road() {
        this.segmentCount = 0;
        this.roadVertices = null;

        visibleSegments = new int[6];
        for (int i = 0; i < 4; i++) {
            worldCorners[i] = new Vector3D();
            viewCorners[i] = new Vector3D();
        }
    }

    /**
     * Reads a 16-bit little-endian value as unsigned, in the range 0..65535. Callers cast the
     * result to short to get a signed value.
     */
    public static final int readLittleEndianShort(DataInputStream dataInputStream) {
        try {
            int lo = dataInputStream.readUnsignedByte();
            // For example, bytes 0x34 then 0x12 give 0x12 * 256 + 0x34 = 0x1234.
            return dataInputStream.readUnsignedByte() * 256 + lo;
        }
        catch (Exception e) {
            // Any read failure, including end of stream, yields 0 instead of an exception. A short
            // file therefore fills the rest of the mesh with zeros.
            return 0;
        }
    }

    /**
     * Reads a header, then one record per cross-section row: a tile type followed by 7 points of
     * x,y,z. Each pair of consecutive rows becomes one segment, and the last row is joined back to
     * the first.
     */
    private void loadRoad(TrackData track) {
        String resourcePath = TrackData.pathFor((byte) 1);
        InputStream inputStream = this.getClass().getResourceAsStream(resourcePath);
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        try {
            int version = readLittleEndianShort(dataInputStream);
            // For example, a header value of 700 gives 100 segments.
            this.segmentCount = readLittleEndianShort(dataInputStream) / 7;
            // The sizes are 72 ints of road and 48 ints of wall per segment, matching the offsets
            // used in setRoadQuad and setWallQuad.
            this.roadVertices = new int[this.segmentCount * 6 * 4 * 3];
            this.tileTypes = new short[segmentCount];
            this.wallVertices = new int[this.segmentCount * 4 * 4 * 3];
            // Keeps the first row for closing the loop. prevRow and currRow slide forward one row
            // per segment.
            int[] firstRow = new int[21];
            int[] prevRow = new int[21];
            int[] currRow = new int[21];

            // Tile type k belongs to the segment that starts at row k.
            this.tileTypes[0] = (short) readLittleEndianShort(dataInputStream);
            for (int i = 0; i < 21; i++) {
                prevRow[i] = (short) readLittleEndianShort(dataInputStream);
                // The short cast sign-extends the value before it is scaled by 4; for example, raw
                // 0xFFFE becomes -2 and then -8.
                prevRow[i] *= 4;
                firstRow[i] = prevRow[i];
            }
            int row = 0;
            // Segment row spans from prevRow to currRow, so a file with N rows yields N-1 segments
            // here plus one closing segment.
            while (row < this.segmentCount - 1) {
                this.tileTypes[row + 1] = (short) readLittleEndianShort(dataInputStream);
                for (int i = 0; i < 21; i++) {
                    currRow[i] = (short) readLittleEndianShort(dataInputStream);
                    currRow[i] *= 4;
                }

                // Side 0 fills the strips beside centre point 3, and sides 1 and 2 move outward,
                // one point further per step. Left quads take even quad indices and right quads
                // take odd ones.
                for (int side = 0; side < 3; side++) {
                    int leftIdx = 3 - side;
                    int prevLeftIdx = leftIdx - 1;
                    int rightIdx = 4 + side;
                    int prevRightIdx = rightIdx - 1;
                    int leftOff = leftIdx * 3;
                    int prevLeftOff = prevLeftIdx * 3;
                    int rightOff = rightIdx * 3;
                    int prevRightOff = prevRightIdx * 3;

                    // left quad
                    setRoadQuad(row, side * 2,
                            currRow[leftOff],   currRow[leftOff+1],   currRow[leftOff+2],
                            currRow[prevLeftOff], currRow[prevLeftOff+1], currRow[prevLeftOff+2],
                            prevRow[prevLeftOff], prevRow[prevLeftOff+1], prevRow[prevLeftOff+2],
                            prevRow[leftOff],   prevRow[leftOff+1],   prevRow[leftOff+2]);

                    // right quad
                    setRoadQuad(row, side * 2 + 1,
                            currRow[rightOff],   currRow[rightOff+1],   currRow[rightOff+2],
                            currRow[prevRightOff], currRow[prevRightOff+1], currRow[prevRightOff+2],
                            prevRow[prevRightOff], prevRow[prevRightOff+1], prevRow[prevRightOff+2],
                            prevRow[rightOff],   prevRow[rightOff+1],   prevRow[rightOff+2]);
                }

                // Walls must be built before prevRow is overwritten; the wall heights come from
                // the tile type of the segment's starting row.
                buildWallQuads(row, prevRow, currRow, track, this.tileTypes[row]);
                // Copies the values, because both arrays stay in use and the next iteration
                // overwrites currRow.
                for (int i = 0; i < 21; i++) {
                    prevRow[i] = currRow[i];
                }
                row++;
            }

            // close loop to first row
            for (int side = 0; side < 3; side++) {
                int leftIdx = 3 - side;
                int prevLeftIdx = leftIdx - 1;
                int rightIdx = 4 + side;
                int prevRightIdx = rightIdx - 1;
                int leftOff = leftIdx * 3;
                int prevLeftOff = prevLeftIdx * 3;
                int rightOff = rightIdx * 3;
                int prevRightOff = prevRightIdx * 3;

                // Here currRow still holds the last row read and serves as the earlier row, while
                // firstRow serves as the later row.
                setRoadQuad(this.segmentCount - 1, side * 2,
                        firstRow[leftOff],   firstRow[leftOff+1],   firstRow[leftOff+2],
                        firstRow[prevLeftOff], firstRow[prevLeftOff+1], firstRow[prevLeftOff+2],
                        currRow[prevLeftOff], currRow[prevLeftOff+1], currRow[prevLeftOff+2],
                        currRow[leftOff],   currRow[leftOff+1],   currRow[leftOff+2]);

                setRoadQuad(this.segmentCount - 1, side * 2 + 1,
                        firstRow[rightOff],   firstRow[rightOff+1],   firstRow[rightOff+2],
                        firstRow[prevRightOff], firstRow[prevRightOff+1], firstRow[prevRightOff+2],
                        currRow[prevRightOff], currRow[prevRightOff+1], currRow[prevRightOff+2],
                        currRow[rightOff],   currRow[rightOff+1],   currRow[rightOff+2]);
            }

            buildWallQuads(this.segmentCount - 1, currRow, firstRow, track, this.tileTypes[this.segmentCount - 1]);
            // Runs only after every segment is filled, because it reads the centre-line vertices
            // of all segments.
            buildSegmentFrames(this.roadVertices, this.segmentCount);
        }
        catch (Exception e) {
            // On any failure, buildSegmentFrames is skipped, so yaws, pitches and segmentRotators
            // keep their previous values.
            return;
        }
        finally {
            try { dataInputStream.close(); } catch (Exception e) { }
        }
    }

    /**
     * Writes one road quad's four vertices in the order given.
     */
    private void setRoadQuad(int segment, int quadIndex,
                             int v0x, int v0y, int v0z,
                             int v1x, int v1y, int v1z,
                             int v2x, int v2y, int v2z,
                             int v3x, int v3y, int v3z) {
        // For example, segment 2, quad 3 starts at 144 + 36 = 180.
        int base = segment * 72 + quadIndex * 12;
        roadVertices[base + 0] = v0x;
        roadVertices[base + 1] = v0y;
        roadVertices[base + 2] = v0z;
        roadVertices[base + 3] = v1x;
        roadVertices[base + 4] = v1y;
        roadVertices[base + 5] = v1z;
        roadVertices[base + 6] = v2x;
        roadVertices[base + 7] = v2y;
        roadVertices[base + 8] = v2z;
        roadVertices[base + 9] = v3x;
        roadVertices[base + 10] = v3y;
        roadVertices[base + 11] = v3z;
    }

    /**
     * Writes one wall quad; each segment owns 48 ints, so segment 2, quad 1 starts at 96 + 12 =
     * 108.
     */
    private void setWallQuad(int segment, int quadIndex,
                             int v0x, int v0y, int v0z,
                             int v1x, int v1y, int v1z,
                             int v2x, int v2y, int v2z,
                             int v3x, int v3y, int v3z) {
        int base = segment * 48 + quadIndex * 12;
        wallVertices[base + 0] = v0x;
        wallVertices[base + 1] = v0y;
        wallVertices[base + 2] = v0z;
        wallVertices[base + 3] = v1x;
        wallVertices[base + 4] = v1y;
        wallVertices[base + 5] = v1z;
        wallVertices[base + 6] = v2x;
        wallVertices[base + 7] = v2y;
        wallVertices[base + 8] = v2z;
        wallVertices[base + 9] = v3x;
        wallVertices[base + 10] = v3y;
        wallVertices[base + 11] = v3z;
    }

    /**
     * Builds four vertical quads, each rising from a cross-section point of both rows. Quads 0 and
     * 2 list base, top, top, base, while quads 1 and 3 list top, base, base, top. This gives the
     * two groups opposite winding, which drawWalls matches by flipping the UVs of odd quads.
     */
    private void buildWallQuads(int segment, int[] prevRow, int[] currRow, TrackData track, int tileType) {
        // Heights are laneData values times 32; for example, a value of 3 raises the top edge by
        // 96.
        int rightHeight = track.laneData[tileType][8] * 32;
        int leftHeight = track.laneData[tileType][6] * 32;
        int rightOtherHeight = track.laneData[tileType][10] * 32;
        int leftOtherHeight = track.laneData[tileType][4] * 32;

        // right wall
        setWallQuad(segment, 0,
                currRow[3], currRow[4], currRow[5],
                currRow[3], currRow[4] + rightHeight, currRow[5],
                prevRow[3], prevRow[4] + rightHeight, prevRow[5],
                prevRow[3], prevRow[4], prevRow[5]);

        // left wall
        setWallQuad(segment, 1,
                currRow[15], currRow[16] + leftHeight, currRow[17],
                currRow[15], currRow[16], currRow[17],
                prevRow[15], prevRow[16], prevRow[17],
                prevRow[15], prevRow[16] + leftHeight, prevRow[17]);

        // right wall 2
        setWallQuad(segment, 2,
                currRow[0], currRow[1], currRow[2],
                currRow[0], currRow[1] + rightOtherHeight, currRow[2],
                prevRow[0], prevRow[1] + rightOtherHeight, prevRow[2],
                prevRow[0], prevRow[1], prevRow[2]);

        // left wall 2
        setWallQuad(segment, 3,
                currRow[18], currRow[19] + leftOtherHeight, currRow[20],
                currRow[18], currRow[19], currRow[20],
                prevRow[18], prevRow[19], prevRow[20],
                prevRow[18], prevRow[19] + leftOtherHeight, prevRow[20]);
    }

    /**
     * Loads in a fixed order: geometry and tile types, then textures and the UV grid, then the
     * tile table. Each draw method needs all three.
     */
    public final void loadTrack(TrackData track) {
        this.loadRoad(track);
        this.loadTextures(track);
        this.buildTileData(track);
    }

    /**
     * Rearranges each laneData row into the fixed 27-entry layout that the draw and query code
     * indexes directly.
     */
    private void buildTileData(TrackData track) {
        int tileTypes = track.laneData.length;
        this.tileData = new short[tileTypes][27];
        for (int i = 0; i < tileTypes; i++) {
            this.tileData[i][0] = (short) track.laneData[i][2];
            this.tileData[i][1] = (short) track.laneData[i][1];
            this.tileData[i][2] = (short) track.laneData[i][0];
            // Wall tile ids are stored minus 16, so laneData 16 selects cell 0 and any value below
            // 16 becomes negative, which means no wall is drawn or tested.
            this.tileData[i][3] = (short) (track.laneData[i][7] - 16);
            this.tileData[i][4] = (short) (track.laneData[i][5] - 16);
            this.tileData[i][5] = (short) (track.laneData[i][9] - 16);
            this.tileData[i][6] = (short) (track.laneData[i][3] - 16);
            // Entries 7..10 are copied unchanged at their own positions.
            for (int j = 7; j < 11; j++) {
                this.tileData[i][j] = (short) track.laneData[i][j];
            }
            this.tileData[i][11] = (short) track.laneData[i][11];
            this.tileData[i][12] = (short) track.laneData[i][12];
            this.tileData[i][13] = (short) track.laneData[i][16];
            this.tileData[i][14] = (short) track.laneData[i][13];
            this.tileData[i][15] = (short) track.laneData[i][14];
            this.tileData[i][16] = (short) track.laneData[i][17];
            this.tileData[i][17] = (short) track.laneData[i][18];
            this.tileData[i][18] = (short) track.laneData[i][19];
            this.tileData[i][19] = (short) track.laneData[i][20];
            // Sprite UV bounds are halved, then wrapped to a signed byte; for example, 60 becomes
            // 30.
            this.tileData[i][20] = (short) (byte) (track.laneData[i][21] / 2);
            this.tileData[i][21] = (short) (byte) (track.laneData[i][22] / 2);
            this.tileData[i][22] = (short) track.laneData[i][23];
            this.tileData[i][23] = (short) track.laneData[i][24];
            this.tileData[i][24] = (short) track.laneData[i][25];
            this.tileData[i][25] = (short) (byte) (track.laneData[i][26] / 2);
            this.tileData[i][26] = (short) (byte) (track.laneData[i][27] / 2);
        }
    }

    /**
     * Loads the road and wall textures, then fills the cell table. The table is filled even when a
     * texture fails to load.
     */
    private void loadTextures(TrackData track) {
        try {
            String roadTexturePath = TrackData.pathFor((byte) 4);
            this.roadTexture = new Texture(roadTexturePath, true);
            String wallTexturePath = TrackData.pathFor((byte) 5);
            this.wallTexture = new Texture(wallTexturePath, true);
        }
        catch (Exception e) {
            Status.lastError = "Load Road Tex Failed";
        }
        // Cell i sits at column i % 4 and row i / 4; for example, cell 6 gives u = 64 and v = 32.
        // Valid ids are therefore 0..15.
        tileUvs = new short[16][2];
        for (int i = 0; i < 16; i++) {
            int row = i / 4;
            int col = i % 4;
            tileUvs[i][0] = (short) (32 * col);
            tileUvs[i][1] = (short) (32 * row);
        }
    }

    /**
     * Fills the six-segment window, starting 4 segments back when isForward is true and 1 segment
     * back otherwise.
     */
    public final void updateVisibleSegments(int currentSegment, boolean isForward) {
        int firstVisible;
        if (isForward) {
            firstVisible = currentSegment - 4;
        } else {
            firstVisible = currentSegment - 1;
        }
        // A single correction handles the wrap, so currentSegment must already be in
        // 0..segmentCount-1. For example, with 100 segments and current segment 2 going forward,
        // the window is 98, 99, 0, 1, 2, 3.
        if (firstVisible < 0) {
            firstVisible += this.segmentCount;
        } else if (firstVisible >= this.segmentCount) {
            firstVisible -= this.segmentCount;
        }
        int idx = firstVisible;
        for (int i = 0; i < 6; i++) {
            this.visibleSegments[i] = idx;
            idx++;
            if (idx >= this.segmentCount) {
                idx -= this.segmentCount;
            }
        }
    }

    /**
     * Chooses subdivision counts for a road column: (1, 8) for columns 0 and 1 of the player's
     * segment and its two index neighbours, and (1, 1) otherwise.
     */
    final void setSampleSteps(int tileCol, int visibleSegment, int playerSegment) {
        if (tileCol == 2) {
            this.sampleSteps[0] = 1;
            this.sampleSteps[1] = 1;
            return;
        }
        int diff = visibleSegment - playerSegment;
        // The difference uses raw indices, so the last and first segments do not count as
        // neighbours.
        if (diff == 0 || diff == -1 || diff == 1) {
            this.sampleSteps[0] = 1;
            this.sampleSteps[1] = 8;
        } else {
            this.sampleSteps[0] = 1;
            this.sampleSteps[1] = 1;
        }
    }

    /**
     * Draws road columns firstCol up to lastCol (exclusive) for all six visible segments. Column c
     * covers quads 2c and 2c+1, the two strips mirrored around the centre.
     */
    public final void drawRoadTiles(Renderer renderer, int playerSegment, int firstCol, int lastCol) {
        renderer.setTexture(this.roadTexture);
        renderer.effect.setTransparency(false);
        renderer.begin(67108864, 12304);

        // Each column spans 24 ints. For example, with firstCol 1 in segment 5, drawing starts at
        // 360 + 24 = 384, which is quad 2.
        int tileOffset = firstCol * 24;
        for (int slot = 0; slot < 6; slot++) {
            int vertexIdx = this.visibleSegments[slot] * 72 + tileOffset;
            for (int col = firstCol; col < lastCol; col++) {
                short tileId = this.tileData[this.tileTypes[this.visibleSegments[slot]]][col];
                // A negative id leaves both strips of that column undrawn, but still advances past
                // them.
                if (tileId < 0) {
                    vertexIdx += 24;
                } else {
                    // UV corners run 0..31 inside the cell, so sampling stays within its 32
                    // texels.
                    short u = this.tileUvs[tileId][0];
                    short v = this.tileUvs[tileId][1];
                    this.setSampleSteps(col, this.visibleSegments[slot], playerSegment);
                    // first quad
                    this.uvScratch[0] = u + 31;
                    this.uvScratch[1] = v + 31;
                    this.uvScratch[2] = u + 31;
                    this.uvScratch[3] = v + 0;
                    this.uvScratch[4] = u + 0;
                    this.uvScratch[5] = v + 0;
                    this.uvScratch[6] = u + 0;
                    this.uvScratch[7] = v + 31;
                    renderer.addSubdividedQuad(this.roadVertices, vertexIdx, this.uvScratch, 0,
                            this.sampleSteps[0], this.sampleSteps[1]);
                    // second quad
                    this.uvScratch[0] = u + 31;
                    this.uvScratch[1] = v + 0;
                    this.uvScratch[2] = u + 31;
                    this.uvScratch[3] = v + 31;
                    this.uvScratch[4] = u + 0;
                    this.uvScratch[5] = v + 31;
                    this.uvScratch[6] = u + 0;
                    this.uvScratch[7] = v + 0;
                    // The second quad's UVs are the first quad's with v flipped, because right
                    // quads list their columns in mirror order.
                    renderer.addSubdividedQuad(this.roadVertices, vertexIdx + 12, this.uvScratch, 0,
                            this.sampleSteps[0], this.sampleSteps[1]);

                    vertexIdx += 24;
                }
            }
        }
        renderer.flush();
    }

    /**
     * Draws the four wall quads of visible slots 1..5. Quads at slots within one segment index of
     * the player get subdivision or near-plane clipping, but only on the wall side the camera is
     * close to.
     */
    public final void drawWalls(Renderer renderer, int playerSegment, Camera camera) {
        renderer.setTexture(this.wallTexture);
        renderer.begin(67108864, 12304);
        boolean leftOccluded = false;
        boolean rightOccluded = false;
        // Tests the camera's horizontal distance to wall quad 0 of slot 1, along its base from v0
        // to v3. If that is under 400, the even quads get the detailed path; otherwise wall quad 1
        // is tested for the odd quads. At most one flag ends up set.
        int checkOffset = this.visibleSegments[1] * 48;
        this.cornerA.set(this.wallVertices[checkOffset + 0], 0, this.wallVertices[checkOffset + 2]);
        this.cornerB.set(this.wallVertices[checkOffset + 9], 0, this.wallVertices[checkOffset + 11]);
        if (MathUtil.distanceToLine(this.cornerA, this.cornerB, camera.position) < 400L) {
            leftOccluded = true;
        } else {
            checkOffset += 12;
            this.cornerA.set(this.wallVertices[checkOffset + 0], 0, this.wallVertices[checkOffset + 2]);
            this.cornerB.set(this.wallVertices[checkOffset + 9], 0, this.wallVertices[checkOffset + 11]);
            if (MathUtil.distanceToLine(this.cornerA, this.cornerB, camera.position) < 400L) {
                rightOccluded = true;
            }
        }
        // Slot 0, the rearmost segment, has no walls drawn.
        for (int slot = 1; slot < 6; slot++) {
            int seg = this.visibleSegments[slot];
            int offset = seg * 48;
            for (int col = 0; col < 4; col++) {
                short tileId = this.tileData[this.tileTypes[seg]][3 + col];
                if (tileId < 0) {
                    offset += 12;
                } else {
                    short u = this.tileUvs[tileId][0];
                    short v = this.tileUvs[tileId][1];
                    // Odd quads list their vertices in reverse order, so their UVs are flipped in
                    // v to keep the texture upright.
                    if (col % 2 == 0) {
                        this.uvScratch[0] = u + 31;
                        this.uvScratch[1] = v + 31;
                        this.uvScratch[2] = u + 31;
                        this.uvScratch[3] = v + 0;
                        this.uvScratch[4] = u + 0;
                        this.uvScratch[5] = v + 0;
                        this.uvScratch[6] = u + 0;
                        this.uvScratch[7] = v + 31;
                    } else {
                        this.uvScratch[0] = u + 31;
                        this.uvScratch[1] = v + 0;
                        this.uvScratch[2] = u + 31;
                        this.uvScratch[3] = v + 31;
                        this.uvScratch[4] = u + 0;
                        this.uvScratch[5] = v + 31;
                        this.uvScratch[6] = u + 0;
                        this.uvScratch[7] = v + 0;
                    }
                    int segDiff = seg - playerSegment;
                    // Even quads take the detailed path only when leftOccluded is set, and odd
                    // quads only when rightOccluded is set. All other quads are drawn as plain
                    // quads.
                    if ((col % 2 != 0 || leftOccluded) && (col % 2 != 1 || rightOccluded)) {
                        switch (segDiff) {
                            case 1:
                                // The segment just ahead is split 6 by 1 with no clipping.
                                renderer.addSubdividedQuad(this.wallVertices, offset, this.uvScratch, 0, 6, 1);
                                break;
                            case 0:
                            case -1:
                                // Corners are transformed to view space only for the near test;
                                // drawing still uses world coordinates.
                                for (int i = 0; i < 4; i++) {
                                    this.worldCorners[i].set(this.wallVertices[offset + i * 3],
                                            this.wallVertices[offset + i * 3 + 1],
                                            this.wallVertices[offset + i * 3 + 2]);
                                    this.viewCorners[i].set(camera.viewTransform.transform(this.worldCorners[i]));
                                }
                                // When all four corners lie beyond NEAR_Z, the original quad is
                                // drawn, split 3 by 2.
                                if (this.allCornersInFront()) {
                                    renderer.addSubdividedQuad(this.wallVertices, offset, this.uvScratch, 0, 3, 2);
                                } else {
                                    this.clipQuadToNear();
                                    int clipped = this.clipQuadToNear();
                                    // Only a four-vertex clip result is drawn. If clipping
                                    // produces three or five vertices, the quad is skipped for
                                    // this frame.
                                    if (clipped == 4) {
                                        renderer.addSubdividedQuad(this.clipXyz, 0, this.clipUv, 0, 3, 3);
                                    }
                                }
                                break;
                            default:
                                // Segments further from the player take the cheapest path, with
                                // one quad and no subdivision.
                                renderer.addQuad(this.wallVertices, offset, this.uvScratch, 0);
                        }
                        offset += 12;
                    } else {
                        renderer.addQuad(this.wallVertices, offset, this.uvScratch, 0);
                        offset += 12;
                    }
                }
            }
        }
        renderer.flush();
    }

    /**
     * Uses a strict comparison, so a corner exactly on the near plane makes this false.
     */
    final boolean allCornersInFront() {
        if (this.viewCorners[0].z <= NEAR_Z) return false;
        if (this.viewCorners[1].z <= NEAR_Z) return false;
        if (this.viewCorners[2].z <= NEAR_Z) return false;
        if (this.viewCorners[3].z <= NEAR_Z) return false;
        return true;
    }

    /**
     * Clips the current wall quad against the plane z = NEAR_Z, one edge at a time. Each output
     * vertex is interpolated in world space and UV, using a parameter in 64ths of the view-space z
     * change. The result goes into clipXyz and clipUv, and the vertex count is returned.
     */
    final int clipQuadToNear() {
        int outCount = 0;
        for (int cur = 0; cur < 4; cur++) {
            int next = (cur + 1) % 4;
            // An edge with both ends behind the plane emits nothing.
            if (this.viewCorners[cur].z < NEAR_Z && this.viewCorners[next].z < NEAR_Z) continue;
            // An edge with both ends in front emits only its end vertex; its start was emitted by
            // the previous edge.
            if (this.viewCorners[cur].z > NEAR_Z && this.viewCorners[next].z > NEAR_Z) {
                this.clipXyz[outCount * 3] = this.worldCorners[next].x;
                this.clipXyz[outCount * 3 + 1] = this.worldCorners[next].y;
                this.clipXyz[outCount * 3 + 2] = this.worldCorners[next].z;
                this.clipUv[outCount * 2] = this.uvScratch[next * 2];
                this.clipUv[outCount * 2 + 1] = this.uvScratch[next * 2 + 1];
                outCount++;
            } else if (this.viewCorners[cur].z > NEAR_Z && this.viewCorners[next].z < NEAR_Z) {
                // For example, with start z 300 and end z 100, t = 64 * (-76) / (-200) = 24, so x
                // going from 0 to 640 gives 0 + 640 * 24 / 64 = 240.
                int tNum = 64 * (NEAR_Z - this.viewCorners[cur].z) / (this.viewCorners[next].z - this.viewCorners[cur].z);
                this.clipXyz[outCount * 3] = this.worldCorners[cur].x + (this.worldCorners[next].x - this.worldCorners[cur].x) * tNum / 64;
                this.clipXyz[outCount * 3 + 1] = this.worldCorners[cur].y + (this.worldCorners[next].y - this.worldCorners[cur].y) * tNum / 64;
                this.clipXyz[outCount * 3 + 2] = this.worldCorners[cur].z + (this.worldCorners[next].z - this.worldCorners[cur].z) * tNum / 64;
                this.clipUv[outCount * 2] = this.uvScratch[cur * 2] + (this.uvScratch[next * 2] - this.uvScratch[cur * 2]) * tNum / 64;
                this.clipUv[outCount * 2 + 1] = this.uvScratch[cur * 2 + 1] + (this.uvScratch[next * 2 + 1] - this.uvScratch[cur * 2 + 1]) * tNum / 64;
                outCount++;
            } else if (this.viewCorners[cur].z < NEAR_Z && this.viewCorners[next].z >= NEAR_Z) {
                int tNum = 64 * (NEAR_Z - this.viewCorners[cur].z) / (this.viewCorners[next].z - this.viewCorners[cur].z);
                this.clipXyz[outCount * 3] = this.worldCorners[cur].x + (this.worldCorners[next].x - this.worldCorners[cur].x) * tNum / 64;
                this.clipXyz[outCount * 3 + 1] = this.worldCorners[cur].y + (this.worldCorners[next].y - this.worldCorners[cur].y) * tNum / 64;
                this.clipXyz[outCount * 3 + 2] = this.worldCorners[cur].z + (this.worldCorners[next].z - this.worldCorners[cur].z) * tNum / 64;
                this.clipUv[outCount * 2] = this.uvScratch[cur * 2] + (this.uvScratch[next * 2] - this.uvScratch[cur * 2]) * tNum / 64;
                this.clipUv[outCount * 2 + 1] = this.uvScratch[cur * 2 + 1] + (this.uvScratch[next * 2 + 1] - this.uvScratch[cur * 2 + 1]) * tNum / 64;
                outCount++;
                this.clipXyz[outCount * 3] = this.worldCorners[next].x;
                this.clipXyz[outCount * 3 + 1] = this.worldCorners[next].y;
                this.clipXyz[outCount * 3 + 2] = this.worldCorners[next].z;
                this.clipUv[outCount * 2] = this.uvScratch[next * 2];
                this.clipUv[outCount * 2 + 1] = this.uvScratch[next * 2 + 1];
                outCount++;
            }
        }
        return outCount;
    }

    /**
     * Draws sprites in two batches with blending on: columns 0 and 1 first, then columns 2 and 3,
     * each with its own begin mode. Blending is turned off afterwards for later opaque drawing.
     */
    public final void render(Renderer renderer) {
        renderer.effect.setTransparency(true);
        renderer.setTexture(this.wallTexture);
        renderer.begin(83886080, 12368);
        this.drawSprites(renderer, 0);
        renderer.flush();
        renderer.begin(83886080, 12304);
        this.drawSprites(renderer, 1);
        renderer.flush();
        renderer.effect.setTransparency(false);
    }

    /**
     * Places sprites on odd-numbered segments among visible slots 0..4. The phase selects columns
     * 0-1 or 2-3, and each column reads a 5-entry group in tileData.
     */
    private void drawSprites(Renderer renderer, int phase) {
        int firstCol = phase << 1;
        int sideIdx1 = 0;
        int sideIdx2 = 0;
        for (int slot = 0; slot < 5; slot++) {
            int seg = this.visibleSegments[slot];
            // Only segments with odd indices carry sprites.
            if (seg % 2 != 0) {
                short tileType = this.tileTypes[seg];
                for (int col = firstCol; col < 2 + firstCol; col++) {
                    int vertexIdx = seg * 72;
                    int gridBase = 0;
                    // Columns 0 and 2 use road quad 4 (the strip between points 1 and 0), and
                    // columns 1 and 3 use quad 5 (points 6 and 5). sideIdx1 selects the outermost
                    // point and sideIdx2 the point next to it, both on the segment's later row.
                    switch (col) {
                        case 0:
                            gridBase = 14;
                            vertexIdx += 48;
                            sideIdx1 = 3;
                            sideIdx2 = 0;
                            break;
                        case 1:
                            gridBase = 11;
                            vertexIdx += 60;
                            sideIdx1 = 0;
                            sideIdx2 = 3;
                            break;
                        case 2:
                            gridBase = 22;
                            vertexIdx += 48;
                            sideIdx1 = 3;
                            sideIdx2 = 0;
                            break;
                        default:
                            gridBase = 17;
                            vertexIdx += 60;
                            sideIdx1 = 0;
                            sideIdx2 = 3;
                    }
                    // Stored values 20..35 select cells 0..15; anything below 20 means there is no
                    // sprite in this column.
                    int texIdx = this.tileData[tileType][gridBase] - 20;
                    if (texIdx < 0) continue;
                    int gridFlags = this.tileData[tileType][gridBase + 1];
                    int gridY = this.tileData[tileType][gridBase + 2];
                    // Reads the height byte as unsigned, so -56 becomes 200.
                    if (gridY < 0) {
                        gridY += 256;
                    }
                    int worldY;
                    int topY;
                    // For columns 0 and 1, 128 is the zero level: gridY 150 gives worldY 88 and a
                    // lift of 216, with a fixed 256 by 256 sprite. For columns 2 and 3, gridY 64
                    // gives a sprite 256 high lifted by 62 * 256 / 128 = 124.
                    if (col < 2) {
                        worldY = (gridY - 128) * 4;
                        topY = 128 + worldY;
                    } else {
                        worldY = gridY * 4;
                        topY = 62 * worldY / 128;
                    }
                    // FLAG_MID is checked first, so it takes precedence when both bits are set.
                    if ((gridFlags & FLAG_MID) != 0) {
                        renderer.setSpritePosition(
                                (this.roadVertices[vertexIdx + sideIdx1 + 0] + this.roadVertices[vertexIdx + sideIdx2 + 0]) / 2,
                                (this.roadVertices[vertexIdx + sideIdx1 + 1] + this.roadVertices[vertexIdx + sideIdx2 + 1]) / 2 + topY,
                                (this.roadVertices[vertexIdx + sideIdx1 + 2] + this.roadVertices[vertexIdx + sideIdx2 + 2]) / 2);
                    } else if ((gridFlags & FLAG_RIGHT) != 0) {
                        renderer.setSpritePosition(this.roadVertices[vertexIdx + sideIdx1 + 0],
                                this.roadVertices[vertexIdx + sideIdx1 + 1] + topY,
                                this.roadVertices[vertexIdx + sideIdx1 + 2]);
                    } else {
                        renderer.setSpritePosition(this.roadVertices[vertexIdx + sideIdx2 + 0],
                                this.roadVertices[vertexIdx + sideIdx2 + 1] + topY,
                                this.roadVertices[vertexIdx + sideIdx2 + 2]);
                    }
                    short u = this.tileUvs[texIdx][0];
                    short v = this.tileUvs[texIdx][1];
                    if (col < 2) {
                        renderer.addSprite(256, 256, 0, u, v, u + 31, v + 31, 0);
                    } else {
                        // Sets the width from the horizontal UV span of the sprite. For example,
                        // bounds 0..31 give 256 * 31 / 31 = 256, and 8..23 give 256 * 15 / 31 =
                        // 123.
                        int w = 256 * (this.tileData[tileType][gridBase + 4] - this.tileData[tileType][gridBase + 3]) / 31;
                        renderer.addSprite(w, worldY, 0,
                                u + this.tileData[tileType][gridBase + 3], v,
                                u + this.tileData[tileType][gridBase + 4], v + 31, 0);
                    }
                }
            }
        }
    }

    /**
     * Returns the yaw change from a segment to the next, wrapped into -1024..1024 on the 2048-unit
     * circle. For example, yaws 2000 then 40 give -1960 + 2048 = 88. The segment must be
     * non-negative, and buildSegmentFrames must have run.
     */
    final int getYawDelta(int segment) {
        segment %= this.segmentCount;
        int nextSeg = (segment + 1) % this.segmentCount;
        int delta = this.yaws[nextSeg] - this.yaws[segment];
        if (delta > 1024) {
            delta -= 2048;
        } else if (delta < -1024) {
            delta += 2048;
        }
        return delta;
    }

    /**
     * Derives each segment's heading from the centre line, from point 3 of the earlier row to
     * point 3 of the later row. These are v2 and v1 of road quad 1.
     */
    private void buildSegmentFrames(int[] vertices, int segmentCount) {
        this.segmentRotators = new SegmentRotator[segmentCount];
        this.pitches = new int[segmentCount];
        this.yaws = new int[segmentCount];

        Vector3D start = new Vector3D();
        Vector3D end = new Vector3D();

        for (int i = 0; i < segmentCount; i++) {
            this.segmentRotators[i] = new SegmentRotator();
            this.pitches[i] = 0;
            this.yaws[i] = 0;
            // Offset 12 selects quad 1, whose shared edge lies on centre point 3.
            int base = i * 72 + 12;
            start.x = vertices[base + 6];
            start.y = vertices[base + 7];
            start.z = vertices[base + 8];
            end.x = vertices[base + 3];
            end.y = vertices[base + 4];
            end.z = vertices[base + 5];
            int yaw = MathUtil.yawBetween(start, end);
            int pitch = MathUtil.pitchBetween(start, end);
            while (yaw < 0) yaw += 2048;
            while (pitch < 0) pitch += 2048;
            while (yaw > 2048) yaw -= 2048;
            while (pitch > 2048) pitch -= 2048;
            // The loops above bring both angles into 0..2048, with 2048 itself left unchanged.
            this.pitches[i] = pitch;
            this.yaws[i] = yaw;
            // The rotator is built in the order reset, yaw, negative pitch, then negative yaw.
            // Changing this order changes the resulting rotation.
            this.segmentRotators[i].reset();
            this.segmentRotators[i].rotateYaw(yaw);
            this.segmentRotators[i].rotatePitch(-pitch);
            this.segmentRotators[i].rotateYaw(-yaw);
        }
    }

    /**
     * Tests a point against a road quad's two row edges in the xz plane. It returns 1 when the
     * point is past the later-row edge v0-v1, -1 when it is behind the earlier-row edge v2-v3, and
     * 0 when it is between them.
     */
    final int classifyPointSide(int px, int pz, int segmentVertexBase) {
        int p0x = this.roadVertices[segmentVertexBase];
        int p0z = this.roadVertices[segmentVertexBase + 2];
        int p1x = this.roadVertices[segmentVertexBase + 3];
        int p1z = this.roadVertices[segmentVertexBase + 3 + 2];
        int a = p0z - p1z;
        int b = p0x - p1x;
        int c = p1z * p0x - p0z * p1x;
        int val1 = a * this.roadVertices[segmentVertexBase + 6] - b * this.roadVertices[segmentVertexBase + 6 + 2] + c;
        int val2 = a * px - b * pz + c;
        // An XOR of two ints is negative exactly when their signs differ, meaning the point and
        // the opposite vertex lie on different sides of the line. A value of 0 counts as positive.
        if ((val1 ^ val2) < 0) return 1;

        p0x = this.roadVertices[segmentVertexBase + 6];
        p0z = this.roadVertices[segmentVertexBase + 6 + 2];
        p1x = this.roadVertices[segmentVertexBase + 9];
        p1z = this.roadVertices[segmentVertexBase + 9 + 2];
        a = p0z - p1z;
        b = p0x - p1x;
        c = p1z * p0x - p0z * p1x;
        val1 = a * this.roadVertices[segmentVertexBase + 3] - b * this.roadVertices[segmentVertexBase + 3 + 2] + c;
        val2 = a * px - b * pz + c;
        if ((val1 ^ val2) < 0) return -1;

        return 0;
    }

    /**
     * Returns true when the point lies on the same side of the quad's v0-v3 edge as v1, or exactly
     * on that edge. Since v0 and v3 sit on the quad's own point column, this splits across the
     * road at that column.
     */
    final boolean isInFront(int px, int pz, int segmentVertexBase) {
        int p0x = this.roadVertices[segmentVertexBase];
        int p0z = this.roadVertices[segmentVertexBase + 2];
        int p1x = this.roadVertices[segmentVertexBase + 9];
        int p1z = this.roadVertices[segmentVertexBase + 9 + 2];
        int a = p0z - p1z;
        int b = p0x - p1x;
        int c = p0x * p1z - p1x * p0z;
        int val1 = a * this.roadVertices[segmentVertexBase + 3] - b * this.roadVertices[segmentVertexBase + 3 + 2] + c;
        int val2 = a * px - b * pz + c;
        return !((val1 ^ val2) < 0);
    }

    /**
     * Finds which of the six strips contains the point. First it tests against centre point 3
     * using quad 0. On the low side, true means further out, testing quads 2 and then 4; on the
     * high side, true means inside, testing quads 1 and then 3. A point beyond the road edge falls
     * into quad 4 or 5.
     */
    final int findQuad(int px, int pz, int segment) {
        int quad = 0;
        int quadBase = segment * 72;
        if (this.isInFront(px, pz, quadBase)) {
            quadBase += 24;
            if (this.isInFront(px, pz, quadBase)) {
                quadBase += 24;
                if (this.isInFront(px, pz, quadBase)) {
                    quad = 4;
                } else {
                    quad = 2;
                }
            } else {
                quad = 0;
            }
        } else {
            quadBase += 12;
            if (this.isInFront(px, pz, quadBase)) {
                quad = 1;
            } else {
                quadBase += 24;
                if (this.isInFront(px, pz, quadBase)) {
                    quad = 3;
                } else {
                    quad = 5;
                }
            }
        }
        return quad;
    }

    /**
     * Returns segment * 256 + quad. It checks the hint segment first and, if the point lies
     * outside its rows, moves exactly one segment forward or back without rechecking, so the hint
     * must be within one segment of the point.
     */
    final int findSegmentAt(int px, int pz, int hint) {
        int slot = this.findQuad(px, pz, hint);
        int side = this.classifyPointSide(px, pz, hint * 72 + slot * 12);
        if (side == 0) {
            return (hint << 8) + slot;
        }
        // For example, with 100 segments, hint 99 and side +1 give (99 + 1 + 100) % 100 = 0. Hint
        // 5 with quad 3 encodes as 1283.
        int nextSeg = (hint + side + this.segmentCount) % this.segmentCount;
        slot = this.findQuad(px, pz, nextSeg);
        return (nextSeg << 8) + slot;
    }

    /**
     * Interpolates the height of a road quad at a point. The averaged path pairs the highest
     * corner with the lowest and the second-highest with the second-lowest, projects the point
     * onto each pair's xz direction, and averages the two heights. The other path uses only edge
     * v2-v1. Neither path clamps, so points outside the edge range extrapolate.
     */
    final int sampleHeight(int px, int pz, int segment, int slot, boolean useAverages) {
        int base = segment * 72 + 12 * slot;
        if (useAverages) {
            for (int k = 0; k < 4; k++) {
                sortIndices[k] = k;
            }
            // Sorts the corner numbers by y, highest first. Three bubble passes are enough for
            // four entries.
            for (int pass = 3; pass > 0; pass--) {
                for (int i = 0; i < pass; i++) {
                    if (this.roadVertices[base + sortIndices[i] * 3 + 1] < this.roadVertices[base + sortIndices[i + 1] * 3 + 1]) {
                        int tmp = sortIndices[i];
                        sortIndices[i] = sortIndices[i + 1];
                        sortIndices[i + 1] = tmp;
                    }
                }
            }
            int highIdx0 = sortIndices[0];
            int highIdx1 = sortIndices[1];
            int lowIdx0 = sortIndices[2];
            int lowIdx1 = sortIndices[3];

            // The projection length is dot/mag, and height rises by dy over mag. Both divisions
            // are integer, so t is truncated before scaling.
            int high = this.roadVertices[base + highIdx0 * 3 + 1];
            int low = this.roadVertices[base + lowIdx1 * 3 + 1];
            int dx = px - this.roadVertices[base + lowIdx1 * 3 + 0];
            int dz = pz - this.roadVertices[base + lowIdx1 * 3 + 2];
            int edx = this.roadVertices[base + highIdx0 * 3 + 0] - this.roadVertices[base + lowIdx1 * 3 + 0];
            int edz = this.roadVertices[base + highIdx0 * 3 + 2] - this.roadVertices[base + lowIdx1 * 3 + 2];
            int dy = high - low;
            int dot = edx * dx + edz * dz;
            int mag = Util3D.sqrt(edx * edx + edz * edz);
            int t = dot / mag;
            int edgeHeight = low + dy * t / mag;

            high = this.roadVertices[base + highIdx1 * 3 + 1];
            low = this.roadVertices[base + lowIdx0 * 3 + 1];
            dx = px - this.roadVertices[base + lowIdx0 * 3 + 0];
            dz = pz - this.roadVertices[base + lowIdx0 * 3 + 2];
            edx = this.roadVertices[base + highIdx1 * 3 + 0] - this.roadVertices[base + lowIdx0 * 3 + 0];
            edz = this.roadVertices[base + highIdx1 * 3 + 2] - this.roadVertices[base + lowIdx0 * 3 + 2];
            dy = high - low;
            dot = edx * dx + edz * dz;
            mag = Util3D.sqrt(edx * edx + edz * edz);
            t = dot / mag;
            int height = low + dy * t / mag;
            return (height + edgeHeight) / 2;
        }
        // For example, with v2 at (0, 100, 0), v1 at (0, 200, 300) and the point at x 50, z 150:
        // dot = 45000, mag = 300, d = 150, so the height is 100 + 100 * 150 / 300 = 150.
        int x0 = this.roadVertices[base + 6];
        int z0 = this.roadVertices[base + 8];
        int x1 = this.roadVertices[base + 3];
        int z1 = this.roadVertices[base + 5];
        int y0 = this.roadVertices[base + 7];
        int y1 = this.roadVertices[base + 4];
        int dx = px - x0;
        int dz = pz - z0;
        int dx2 = x1 - x0;
        int dz2 = z1 - z0;
        int dy = y1 - y0;
        int dot = dx2 * dx + dz2 * dz;
        int mag = Util3D.sqrt(dx2 * dx2 + dz2 * dz2);
        // A zero-length edge returns the later-row height rather than dividing by zero.
        if (mag == 0) return y1;
        int d = dot / mag;
        return y0 + dy * d / mag;
    }

    /**
     * Takes the same hint precondition as findSegmentAt, then always uses the averaged two-edge
     * height.
     */
    final int sampleHeightAt(int px, int pz, int hint) {
        int encoded = this.findSegmentAt(px, pz, hint);
        int segment = encoded >> 8;
        int slot = encoded & 0xFF;
        return this.sampleHeight(px, pz, segment, slot, true);
    }

    /**
     * Tests the line from `from` (raised 90) to `to` (raised 30) against every road triangle and
     * every drawn wall triangle. It walks segment indices one at a time from startSegment towards endSegment.
     * The start segment is always tested. Reaching endSegment returns true before that segment is
     * tested, so endSegment is tested only when it is also the start.
     */
    final boolean isPathClear(int startSegment, int endSegment, Vector3D from, Vector3D to) {
        int step = 0;
        if (endSegment != startSegment) {
            step = endSegment > startSegment ? 1 : -1;
        }
        int segment = startSegment % this.segmentCount;
        queryCount++;
        while (true) {
            int base = segment * 72;
            // Performs 12 road triangle tests per segment, 2 for each of the 6 quads.
            for (int ti = 0; ti < 36; ti += 3) {
                testCount++;
                int i0 = base + 3 * this.roadTriangleIndices[ti + 0];
                int i1 = base + 3 * this.roadTriangleIndices[ti + 1];
                int i2 = base + 3 * this.roadTriangleIndices[ti + 2];
                this.probe.set(to);
                this.triVertA.set(this.roadVertices[i0 + 0], this.roadVertices[i0 + 1], this.roadVertices[i0 + 2]);
                this.triVertB.set(this.roadVertices[i1 + 0], this.roadVertices[i1 + 1], this.roadVertices[i1 + 2]);
                this.triVertC.set(this.roadVertices[i2 + 0], this.roadVertices[i2 + 1], this.roadVertices[i2 + 2]);
                this.probe.y += 30;
                // Raises from in place and lowers it again after each test, including just before
                // returning false, so the caller's vector ends up unchanged.
                from.y += 90;
                if (MathUtil.segmentHitsTriangle(this.triVertA, this.triVertB, this.triVertC, from, this.probe)) {
                    from.y -= 90;
                    return false;
                }
                from.y -= 90;
            }
            // Wall triangles are taken from the 4 quads of the same segment, 2 triangles each.
            int wallBase = segment * 48;
            for (int wi = 0; wi < 24; wi += 3) {
                // wi / 6 is the wall quad number, so quads with a negative tile id, which
                // drawWalls does not draw, are not tested either.
                short tileId = this.tileData[this.tileTypes[segment]][3 + wi / 6];
                if (tileId < 0) continue;
                testCount++;
                int i0 = wallBase + 3 * this.wallTriangleIndices[wi + 0];
                int i1 = wallBase + 3 * this.wallTriangleIndices[wi + 1];
                int i2 = wallBase + 3 * this.wallTriangleIndices[wi + 2];
                this.probe.set(to);
                int dy0 = 0;
                int dy1 = 0;
                int dy2 = 0;
                // Moves each top vertex up 30 and each base vertex down 30, so every tested wall
                // reaches 30 beyond its drawn edges. The signs differ between quads 0/2 and 1/3
                // because their top and base vertices sit in opposite positions.
                switch (wi / 6) {
                    case 0:
                    case 2:
                        if (wi % 6 == 0) {
                            dy0 = 30;
                            dy1 = -30;
                            dy2 = -30;
                        } else {
                            dy0 = 30;
                            dy1 = -30;
                            dy2 = 30;
                        }
                        break;
                    case 1:
                    case 3:
                        if (wi % 6 == 0) {
                            dy0 = -30;
                            dy1 = 30;
                            dy2 = 30;
                        } else {
                            dy0 = -30;
                            dy1 = 30;
                            dy2 = -30;
                        }
                        break;
                }
                this.triVertA.set(this.wallVertices[i0 + 0], this.wallVertices[i0 + 1] + dy0, this.wallVertices[i0 + 2]);
                this.triVertB.set(this.wallVertices[i1 + 0], this.wallVertices[i1 + 1] + dy1, this.wallVertices[i1 + 2]);
                this.triVertC.set(this.wallVertices[i2 + 0], this.wallVertices[i2 + 1] + dy2, this.wallVertices[i2 + 2]);
                if (MathUtil.segmentHitsTriangle(this.triVertA, this.triVertB, this.triVertC, from, this.probe)) {
                    return false;
                }
            }
            // Moves one segment toward endSegment; the direction comes from comparing raw indices,
            // not from the shorter way around the loop.
            segment = (segment + step) % this.segmentCount;
            if (segment == endSegment) return true;
        }
    }
}
