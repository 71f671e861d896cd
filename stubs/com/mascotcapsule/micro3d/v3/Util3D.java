// Stand-in for the Mascot Capsule Micro3D v3 API (no registry serves it). Fixed-point sin and cos
// (4096 angle units per turn, results scaled by 4096) and an integer square root. Only the
// members the game calls are here.
package com.mascotcapsule.micro3d.v3;

public class Util3D {
    private static final int[] SIN = new int[4096];

    static {
        for (int i = 0; i < 4096; i++) {
            SIN[i] = (int) Math.round(Math.sin(i * Math.PI / 2048.0) * 4096.0);
        }
    }

    /** The sine of a (4096 = full turn), scaled by 4096. */
    public static int sin(int a) {
        return SIN[a & 4095];
    }

    /** The cosine of a (4096 = full turn), scaled by 4096. */
    public static int cos(int a) {
        return SIN[(a + 1024) & 4095];
    }

    /** Floor of the square root of n (0 for n <= 0). */
    public static int sqrt(int n) {
        return (int) Vector3D.isqrt(n);
    }
}
