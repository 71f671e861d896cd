// Stand-in for the Mascot Capsule Micro3D v3 API (no registry serves it). The placement of a
// drawing: a transform, scale, centre and perspective. It only keeps what it is given (nothing
// projects with it). setAffineTrans keeps the object it is given, so the object getAffineTrans
// returned earlier can be handed back to restore it. Only the members the game calls are here.
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
    private AffineTrans trans;
    private int scaleX, scaleY;
    private int centerX, centerY;
    private int near, far, angle;

    /** A null trans means the identity. */
    public FigureLayout(AffineTrans trans, int scaleX, int scaleY, int centerX, int centerY) {
        setAffineTrans(trans);
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        setCenter(centerX, centerY);
    }

    /** The layout's own transform (never null); changes to it change the layout. */
    public AffineTrans getAffineTrans() {
        return trans;
    }

    /** Keeps the given object itself (not a copy); null sets a new identity transform. */
    public void setAffineTrans(AffineTrans trans) {
        if (trans == null) {
            trans = new AffineTrans();
            trans.setIdentity();
        }
        this.trans = trans;
    }

    public void setCenter(int cx, int cy) {
        centerX = cx;
        centerY = cy;
    }

    public void setPerspective(int near, int far, int angle) {
        this.near = near;
        this.far = far;
        this.angle = angle;
    }
}
