// Stand-in for the Mascot Capsule Micro3D v3 API (no registry serves it). A texture: it reads
// its resource (and fails with an IOException when it is missing, as the real one does) but does
// not decode it; Graphics3D draws nothing with it. Only the members the game calls are here.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;

public class Texture {
    private final boolean forModel;

    public Texture(String name, boolean forModel) throws IOException {
        Figure.read(getClass(), name);
        this.forModel = forModel;
    }

    public void dispose() {
    }
}
