// Stand-in for the Mascot Capsule Micro3D v3 API (no registry serves it). A model: it reads its
// resource (and fails with an IOException when it is missing, as the real one does) but does not
// parse it; Graphics3D draws nothing with it. Only the members the game calls are here.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;
import java.io.InputStream;

public class Figure {
    private Texture texture;

    public Figure(String name) throws IOException {
        read(getClass(), name);
    }

    public void setTexture(Texture t) {
        texture = t;
    }

    /** Reads the resource name through c fully and returns its length; IOException if missing. */
    static int read(Class<?> c, String name) throws IOException {
        InputStream in = name == null ? null : c.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("resource not found: " + name);
        }
        try {
            byte[] buf = new byte[4096];
            int total = 0;
            for (int n; (n = in.read(buf)) > 0; ) {
                total += n;
            }
            return total;
        } finally {
            in.close();
        }
    }
}
