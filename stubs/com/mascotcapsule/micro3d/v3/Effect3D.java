// Stand-in for the Mascot Capsule Micro3D v3 API (no registry serves it). Drawing effects: the
// transparency switch does nothing, as nothing is drawn. Only the members the game calls are here.
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
    public Effect3D() {
    }

    public void setTransparency(boolean on) {
    }
}
