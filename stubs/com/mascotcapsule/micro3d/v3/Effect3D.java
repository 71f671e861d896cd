// Stand-in for the Mascot Capsule Micro3D v3 API (no registry serves it). Drawing effects: it
// only keeps the transparency switch (nothing is drawn with it). Only the members the game calls
// are here.
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
    private boolean transparency;

    public Effect3D() {
    }

    public void setTransparency(boolean on) {
        transparency = on;
    }

    public boolean isTransparency() {
        return transparency;
    }
}
