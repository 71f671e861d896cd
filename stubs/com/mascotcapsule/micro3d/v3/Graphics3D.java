// Stand-in for the Mascot Capsule Micro3D v3 API (no registry serves it). The 3D renderer: it
// draws nothing. bind/release track the bound Graphics, and rendering or flushing while nothing
// is bound throws IllegalStateException; renderFigure and renderPrimitives do nothing else.
// Only the members the game calls are here.
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    private Graphics bound;

    public Graphics3D() {
    }

    public void bind(Graphics g) {
        bound = g;
    }

    public void release(Graphics g) {
        bound = null;
    }

    public void flush() {
        checkBound();
    }

    public void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
        checkBound();
    }

    public void renderPrimitives(Texture texture, int x, int y, FigureLayout layout, Effect3D effect,
            int command, int numPrimitives, int[] vertexCoords, int[] normals, int[] textureCoords,
            int[] colors) {
        checkBound();
    }

    private void checkBound() {
        if (bound == null) {
            throw new IllegalStateException("Graphics3D is not bound");
        }
    }
}
