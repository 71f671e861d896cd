/*
 * Keeps an image's pixels in an int array so they can be drawn with Graphics.drawRGB, either as
 * they are or mirrored left to right, placed by an anchor. The constructor copies the pixels and
 * records whether any of them is not fully opaque. drawFlipped builds the mirrored copy when it is
 * first needed and reuses it until mirrorState is cleared. replaceMagenta changes the original
 * pixels and clears mirrorState.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BannerView {
    private int width;
    private int height;
    private int[] pixels = null;
    private int[] mirroredPixels = null;
    private int mirrorState = 0;
    boolean hasAlpha;

    BannerView(Image image) {
        this.width = image.getWidth();
        this.height = image.getHeight();
        this.pixels = new int[this.width * this.height];
        image.getRGB(this.pixels, 0, this.width, 0, 0, this.width, this.height);
        this.hasAlpha = false;
        int total = this.width * this.height;
        for (int i = 0; i < total; i++) {
            // The mask keeps the alpha byte. One pixel below full alpha is enough to set hasAlpha,
            // so the scan stops there.
            if ((this.pixels[i] & (-16777216)) != -16777216) {
                this.hasAlpha = true;
                return;
            }
        }
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    public final void drawFlipped(Graphics g, int x, int y, int w, int h, int flipMode, int posX, int posY, int anchor) {
        int[] rowPixels = this.pixels;
        if (flipMode == 2) {
            int total = this.width * this.height;
            if (this.mirroredPixels == null) {
                this.mirroredPixels = new int[total];
            }
            // Build the horizontally mirrored copy once per mode change
            if (this.mirrorState != flipMode) {
                for (int y2 = 0; y2 < total; y2 += this.width) {
                    for (int x2 = 0; x2 < this.width; x2++) {
                        // Each row is copied reversed, so a 4-wide row a b c d becomes d c b a,
                        // and the source x then counts from the right edge.
                        this.mirroredPixels[(y2 + this.width) - 1 - x2] = this.pixels[y2 + x2];
                    }
                }
                this.mirrorState = flipMode;
            }
            rowPixels = this.mirroredPixels;
        }
        int px = posX;
        int py = posY;
        // Anchor bits move the top-left corner: BOTTOM|RIGHT with w 10 and h 6 at (50, 40) draws
        // from (40, 34).
        if ((anchor & Graphics.BOTTOM) != 0) {
            py -= h;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            px -= w;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            px -= w >> 1;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            py -= h >> 1;
        }
        g.drawRGB(rowPixels, x + (y * this.width), this.width, px, py, w, h, this.hasAlpha);
    }

    public static final void drawAt(Graphics g, BannerView view, int posX, int posY, int anchor) {
        view.drawFlipped(g, 0, 0, view.getWidth(), view.getHeight(), 0, posX, posY, anchor);
    }

    public final void replaceMagenta() {
        int total = this.width * this.height;
        for (int i = 0; i < total; i++) {
            if (this.pixels[i] == -65281) {
                // The new value keeps the same low 24 colour bits with a zero alpha byte, so
                // drawRGB skips these pixels once hasAlpha is true.
                this.pixels[i] = 16711935;
                this.hasAlpha = true;
            }
        }
        // The mirrored copy is built again from the changed pixels on its next draw.
        this.mirrorState = 0;
    }
}
