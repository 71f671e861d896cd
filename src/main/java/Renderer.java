import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

/**
 * Batches textured quads and point sprites for Graphics3D.renderPrimitives. A batch starts with
 * begin(command, attributes), collects primitives with one texture, and is drawn by flush. Figures
 * are drawn straight through graphics3d with layout and effect.
 */
final class Renderer {
    /**
     * Both arrays are sized from this; reserve draws a batch that reaches it and keeps filling a
     * fresh one of the same kind.
     */
    private static final int MAX_PRIMITIVES = 96;

    Graphics3D graphics3d = new Graphics3D();
    FigureLayout layout = new FigureLayout(null, 4096, 4096, 0, 0);
    Effect3D effect = new Effect3D();

    private Texture texture;
    private int command;
    private int count;
    private boolean open;
    /** Quads take 12 coordinates and 8 texture values each; a sprite takes 3 and 8. */
    private int[] vertices = new int[MAX_PRIMITIVES * 12];
    private int[] textureCoords = new int[MAX_PRIMITIVES * 8];
    private int spriteX;
    private int spriteY;
    private int spriteZ;

    final void setTexture(Texture texture) {
        this.texture = texture;
    }

    /**
     * Draws any open batch, then opens a new one. command carries the primitive type in its top
     * bits (0x04000000 quads, 0x05000000 point sprites) and attributes its flags.
     */
    final void begin(int command, int attributes) {
        // The open batch is drawn with its own command before the new one is set. setTexture
        // changes the texture at once, so a texture set before begin is also used for the batch
        // this flush draws.
        flush();
        this.command = command | attributes;
        this.open = true;
    }

    private boolean sprites() {
        return (this.command & 0x07000000) == 0x05000000;
    }

    private void reserve() {
        if (this.count == MAX_PRIMITIVES) {
            // flush clears the command and closes the batch, so the command is restored and the
            // batch reopened to carry on with the same primitive type.
            int keep = this.command;
            flush();
            this.command = keep;
            this.open = true;
        }
    }

    final void addQuad(int[] xyz, int xyzOffset, int[] uv, int uvOffset) {
        reserve();
        // Quads use 12 vertex ints each and sprites only 3, so one batch must hold one kind or
        // their slots overlap.
        System.arraycopy(xyz, xyzOffset, this.vertices, this.count * 12, 12);
        System.arraycopy(uv, uvOffset, this.textureCoords, this.count * 8, 8);
        this.count++;
    }

    /**
     * Splits the quad into nu x nv smaller quads, interpolating corners and texture coordinates
     * bilinearly. Corner order is 0-1 along one edge and 3-2 along the opposite one.
     */
    final void addSubdividedQuad(int[] xyz, int xyzOffset, int[] uv, int uvOffset, int nu, int nv) {
        // Both arrays are reused for every sub-quad, which works because addQuad copies them into
        // the batch.
        int[] corner = new int[12];
        int[] cornerUv = new int[8];
        // With nu or nv of 0 or less, nothing is added.
        for (int i = 0; i < nu; i++) {
            for (int j = 0; j < nv; j++) {
                int[] us = {i, i + 1, i + 1, i};
                int[] vs = {j, j, j + 1, j + 1};
                for (int k = 0; k < 4; k++) {
                    for (int axis = 0; axis < 3; axis++) {
                        // Sub-quad corner (i, j) lies i/nu along edge 0-1 and j/nv towards edge
                        // 3-2. With nu = 2 and i = 1, it is the midpoint of the edge.
                        corner[k * 3 + axis] = bilinear(xyz, xyzOffset + axis, 3, us[k], nu, vs[k], nv);
                    }
                    for (int axis = 0; axis < 2; axis++) {
                        cornerUv[k * 2 + axis] = bilinear(uv, uvOffset + axis, 2, us[k], nu, vs[k], nv);
                    }
                }
                addQuad(corner, 0, cornerUv, 0);
            }
        }
    }

    private static int bilinear(int[] data, int offset, int stride, int u, int nu, int v, int nv) {
        int c0 = data[offset];
        int c1 = data[offset + stride];
        int c2 = data[offset + stride * 2];
        int c3 = data[offset + stride * 3];
        // Integer division truncates. With c0 = 0, c1 = 100, u = 1 and nu = 3, top is 33.
        int top = c0 + (c1 - c0) * u / nu;
        int bottom = c3 + (c2 - c3) * u / nu;
        return top + (bottom - top) * v / nv;
    }

    final void setSpritePosition(int x, int y, int z) {
        this.spriteX = x;
        this.spriteY = y;
        this.spriteZ = z;
    }

    /**
     * A point sprite at the last position set: size, angle, texture rectangle and mode.
     */
    final void addSprite(int width, int height, int angle, int u0, int v0, int u1, int v1, int mode) {
        reserve();
        int at = this.count * 3;
        this.vertices[at] = this.spriteX;
        this.vertices[at + 1] = this.spriteY;
        this.vertices[at + 2] = this.spriteZ;
        int[] params = {width, height, angle, u0, v0, u1, v1, mode};
        // A sprite's size, angle, texture rectangle and mode take the 8 slots a quad uses for
        // texture coordinates.
        System.arraycopy(params, 0, this.textureCoords, this.count * 8, 8);
        this.count++;
    }

    /**
     * Moves the last sprite added by dx, dy.
     */
    final void offset(int dx, int dy) {
        // Only a sprite batch with at least one sprite is moved; otherwise the call does nothing.
        if (this.count > 0 && sprites()) {
            this.vertices[(this.count - 1) * 3] += dx;
            this.vertices[(this.count - 1) * 3 + 1] += dy;
        }
    }

    /**
     * Draws and closes the open batch. Nothing happens when no batch is open.
     */
    final void flush() {
        // Primitives added while no batch is open are dropped here without being drawn.
        if (this.open && this.count > 0) {
            this.graphics3d.renderPrimitives(this.texture, 0, 0, this.layout, this.effect, this.command, this.count,
                    this.vertices, null, this.textureCoords, null);
        }
        // Always reset, so the next begin starts with an empty batch.
        this.open = false;
        this.count = 0;
    }
}
