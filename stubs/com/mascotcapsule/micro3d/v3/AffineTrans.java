// Stand-in for the Mascot Capsule Micro3D v3 API (no registry serves it). A 3x4 fixed-point
// transform: the 3x3 part is scaled by 4096 (4096 = 1.0), m03/m13/m23 are the translation in
// plain units, angles are 4096 per turn. It does the real math the game relies on (products,
// rotations, transforming a point); only the members the game calls are here.
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {
    public int m00, m01, m02, m03;
    public int m10, m11, m12, m13;
    public int m20, m21, m22, m23;

    public AffineTrans() {
    }

    public AffineTrans(int m00, int m01, int m02, int m03, int m10, int m11, int m12, int m13,
            int m20, int m21, int m22, int m23) {
        set(m00, m01, m02, m03, m10, m11, m12, m13, m20, m21, m22, m23);
    }

    public AffineTrans(AffineTrans a) {
        set(a);
    }

    public void set(AffineTrans a) {
        set(a.m00, a.m01, a.m02, a.m03, a.m10, a.m11, a.m12, a.m13, a.m20, a.m21, a.m22, a.m23);
    }

    public void set(int m00, int m01, int m02, int m03, int m10, int m11, int m12, int m13,
            int m20, int m21, int m22, int m23) {
        this.m00 = m00; this.m01 = m01; this.m02 = m02; this.m03 = m03;
        this.m10 = m10; this.m11 = m11; this.m12 = m12; this.m13 = m13;
        this.m20 = m20; this.m21 = m21; this.m22 = m22; this.m23 = m23;
    }

    public void setIdentity() {
        set(4096, 0, 0, 0, 0, 4096, 0, 0, 0, 0, 4096, 0);
    }

    /** this = this * a. */
    public void mul(AffineTrans a) {
        mul(this, a);
    }

    /** this = a * b (b is applied first); this may be a or b. */
    public void mul(AffineTrans a, AffineTrans b) {
        set(row(a.m00, a.m01, a.m02, b.m00, b.m10, b.m20),
            row(a.m00, a.m01, a.m02, b.m01, b.m11, b.m21),
            row(a.m00, a.m01, a.m02, b.m02, b.m12, b.m22),
            row(a.m00, a.m01, a.m02, b.m03, b.m13, b.m23) + a.m03,
            row(a.m10, a.m11, a.m12, b.m00, b.m10, b.m20),
            row(a.m10, a.m11, a.m12, b.m01, b.m11, b.m21),
            row(a.m10, a.m11, a.m12, b.m02, b.m12, b.m22),
            row(a.m10, a.m11, a.m12, b.m03, b.m13, b.m23) + a.m13,
            row(a.m20, a.m21, a.m22, b.m00, b.m10, b.m20),
            row(a.m20, a.m21, a.m22, b.m01, b.m11, b.m21),
            row(a.m20, a.m21, a.m22, b.m02, b.m12, b.m22),
            row(a.m20, a.m21, a.m22, b.m03, b.m13, b.m23) + a.m23);
    }

    private static int row(int a0, int a1, int a2, int b0, int b1, int b2) {
        return (int) (((long) a0 * b0 + (long) a1 * b1 + (long) a2 * b2) >> 12);
    }

    /** Sets the 3x3 part to a rotation about x (y towards z); the translation is kept. */
    public void rotationX(int a) {
        int c = Util3D.cos(a), s = Util3D.sin(a);
        m00 = 4096; m01 = 0; m02 = 0;
        m10 = 0; m11 = c; m12 = -s;
        m20 = 0; m21 = s; m22 = c;
    }

    /** Sets the 3x3 part to a rotation about y (z towards x); the translation is kept. */
    public void rotationY(int a) {
        int c = Util3D.cos(a), s = Util3D.sin(a);
        m00 = c; m01 = 0; m02 = s;
        m10 = 0; m11 = 4096; m12 = 0;
        m20 = -s; m21 = 0; m22 = c;
    }

    /** Sets the 3x3 part to a rotation about z (x towards y); the translation is kept. */
    public void rotationZ(int a) {
        int c = Util3D.cos(a), s = Util3D.sin(a);
        m00 = c; m01 = -s; m02 = 0;
        m10 = s; m11 = c; m12 = 0;
        m20 = 0; m21 = 0; m22 = 4096;
    }

    /** Rotates and translates v; the result is a new vector. */
    public Vector3D transform(Vector3D v) {
        return new Vector3D(row(m00, m01, m02, v.x, v.y, v.z) + m03,
                row(m10, m11, m12, v.x, v.y, v.z) + m13,
                row(m20, m21, m22, v.x, v.y, v.z) + m23);
    }
}
