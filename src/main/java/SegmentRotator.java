import com.mascotcapsule.micro3d.v3.AffineTrans;

/**
 * The slope of one road segment as a rotation, built from turns of 2048 units per turn. Car
 * multiplies it into its pose so the car lies on the road.
 */
final class SegmentRotator {
    final AffineTrans rotation = new AffineTrans();
    private final AffineTrans step = new AffineTrans();

    final void reset() {
        this.rotation.setIdentity();
    }

    final void rotateYaw(int yaw) {
        this.step.setIdentity();
        // The same halved angle as ResourceCache.animate. Each call multiplies onto the rotation
        // so far, so call order matters, and reset starts again.
        this.step.rotationY(yaw * 2);
        this.rotation.mul(this.step);
    }

    final void rotatePitch(int pitch) {
        this.step.setIdentity();
        this.step.rotationX(pitch * 2);
        this.rotation.mul(this.step);
    }
}
