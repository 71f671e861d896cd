/*
 * Reads a track's binary track.cfg and keeps its lane data, start position, object names, segment
 * ranges and markers, skipping the fields it does not store. The constructor sets the static
 * trackIndex, which pathFor uses for every track file path, so paths follow the most recently
 * constructed track. Fields are read strictly in file order. Any exception stops the parsing and
 * leaves the fields not yet reached null or zero.
 */
import java.io.InputStream;

final class TrackData {
    public static int trackIndex;
    public byte laneCount;
    public byte[][] laneData;
    public short[][] segments;
    public short segmentCount;
    public String[] objectNames;
    public short[] startPos;
    public short[] markers;

    public TrackData(int i) {
        trackIndex = i;
        load();
    }

    public static final String pathFor(byte type) {
        // Index 3 gives "/Track03", so type 4 resolves to "/Track03/road.bmp". Types outside 0..7
        // return null.
        String base = "/Track0" + trackIndex;
        switch (type) {
            case 0:
                return base + "/track.cfg";
            case 1:
                return base + "/track.tr";
            case 2:
                return base + "/track.bg";
            case 3:
                return base + "/bg.bmp";
            case 4:
                return base + "/road.bmp";
            case 5:
                return base + "/fence.bmp";
            case 6:
                return base + "/sky.png";
            case 7:
                return base + "/billboard.bmp";
            default:
                return null;
        }
    }

    private void load() {
        String cfgPath = pathFor((byte) 0);
        byte[] buf = new byte[1024];
        try {
            // getResourceAsStream on the String class resolves the absolute path against the
            // application's resources.
            InputStream is = cfgPath.getClass().getResourceAsStream(cfgPath);
            is.skip(1L);
            readString(is, buf);
            is.skip(3L);
            readString(is, buf);
            readString(is, buf);
            is.read(buf, 0, 1);
            // Counts are signed bytes, so a value above 127 reads as negative. That skips the
            // loops that use the count and makes the array allocations throw.
            byte textureCount = buf[0];
            for (int i = 0; i < textureCount; i++) {
                readString(is, buf);
            }
            is.skip(textureCount * 2);
            is.read(buf, 0, 1);
            this.laneCount = buf[0];
            // Each 34-byte lane record keeps bytes 0-2, 8-15 and 16-32, which is 3 + 8 + 17 = 28
            // bytes per row.
            this.laneData = new byte[this.laneCount][28];
            for (int i2 = 0; i2 < this.laneCount; i2++) {
                is.read(buf, 0, 34);
                System.arraycopy(buf, 0, this.laneData[i2], 0, 3);
                System.arraycopy(buf, 8, this.laneData[i2], 3, 8);
                System.arraycopy(buf, 16, this.laneData[i2], 11, 17);
            }
            is.read(buf, 0, 1);
            byte objCount = buf[0];
            for (int i3 = 0; i3 < objCount; i3++) {
                readString(is, buf);
            }
            is.read(buf, 0, 4);
            this.startPos = new short[2];
            // Only bytes 0 and 2 of the four are kept, and each is sign-extended from a byte.
            this.startPos[0] = buf[0];
            this.startPos[1] = buf[2];
            is.read(buf, 0, 1);
            byte nameCount = buf[0];
            this.objectNames = new String[nameCount];
            for (int i4 = 0; i4 < nameCount; i4++) {
                this.objectNames[i4] = readString(is, buf);
            }
            is.read(buf, 0, 1);
            this.segmentCount = buf[0];
            this.segments = new short[this.segmentCount][5];
            for (int i5 = 0; i5 < this.segmentCount; i5++) {
                is.read(buf, 0, 10);
                for (int col = 0; col < 5; col++) {
                    // Each 10-byte record gives five little-endian shorts. RivalSet uses column 0
                    // as a segment's first slot and column 1 as its last.
                    this.segments[i5][col] = readShort(buf, col * 2, (byte) 1);
                }
            }
            is.read(buf, 0, 1);
            byte markerCount = buf[0];
            this.markers = new short[markerCount];
            for (int i6 = 0; i6 < markerCount; i6++) {
                is.read(buf, 0, 2);
                this.markers[i6] = readShort(buf, 0, (byte) 1);
            }
            is.close();
        } catch (Exception e) {
        }
        System.gc();
    }

    /**
     * A string is a length byte followed by that many bytes in the platform's default encoding. A
     * negative length makes read throw, and the method then returns null.
     */
    private String readString(InputStream is, byte[] buf) {
        try {
            is.read(buf, 0, 1);
            byte len = buf[0];
            is.read(buf, 0, len);
            return new String(buf, 0, len);
        } catch (Exception e) {
            return null;
        }
    }

    // Bit 0 of order selects little-endian
    public static final short readShort(byte[] b, int off, byte order) {
        // With b[off] = 52 and b[off + 1] = 18, bit 0 set gives 18 * 256 + 52 = 4660 and bit 0
        // clear gives 52 * 256 + 18 = 13330. A null buffer gives 0, and results above 32767 wrap
        // to negative through the short cast.
        short value = 0;
        if (b != null) {
            if ((order & 1) != 0) {
                value = (short) (((b[off + 1] & 255) << 8) | (b[off] & 255));
            } else {
                value = (short) (((b[off] & 255) << 8) | (b[off + 1] & 255));
            }
        }
        return value;
    }
}
