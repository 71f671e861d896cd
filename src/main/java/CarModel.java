/*
 * Loads one car's body mesh, and optionally its wheel mesh, and renders them with Micro3D under a
 * pose the caller supplies, adding light sprites when lightFlags is set. The constructor unpacks a
 * stats row into wheel, light and handling offsets. render combines the layout's current transform
 * with the pose, draws the wheels, the body and the lights, then puts the layout transform back.
 * All instances share the static scratch transforms and the light texture, so renders of different
 * cars use the same objects and must run one at a time.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Texture;

final class CarModel {
    /**
     * Four values copied from iconBounds. render adds [0] and [1] to GameScreen's counters once
     * for the body, and [2] and [3] doubled once for the wheel pair.
     */
    public int[] uvRect = new int[4];
    public String modelName;
    public String driverName;
    public byte lightFlags;
    public Figure bodyFigure = null;
    public Figure wheelFigure = null;
    public Texture[] textures;
    public int[] wheelOffset;
    public int[] frontLights;
    public int[] brakeLights;
    public int[] handling;
    public static AffineTrans tmpCarTrans;
    public static AffineTrans tmpWheelTrans;
    public static AffineTrans tmpBodyTrans;
    public static AffineTrans tmpRotTrans;
    public static AffineTrans tmpTiltTrans;
    /**
     * Micro3D matrices use 4096 as 1.0, so this scales every axis by 3276/4096, about 0.8, with no
     * translation.
     */
    public static AffineTrans scaleDown = new AffineTrans(3276, 0, 0, 0, 0, 3276, 0, 0, 0, 0, 3276, 0);
    public static Texture lightTexture;
    private boolean hasWheels;
    private static boolean scratchReady = false;

    /**
     * The stats row is read as follows: [0..2] wheel offset, [3..5] front light, [6..8] brake
     * light and [12..14] handling. Any exception while loading is swallowed, which leaves the
     * fields not yet set null or zero.
     */
    public CarModel(String name, String driver, int[] stats, boolean hasWheels, int[] iconBounds) {
        try {
            this.uvRect[0] = iconBounds[0];
            this.uvRect[1] = iconBounds[1];
            this.uvRect[2] = iconBounds[2];
            this.uvRect[3] = iconBounds[3];
            this.modelName = name;
            this.driverName = driver;
            this.hasWheels = hasWheels;
            this.lightFlags = 0;
            this.wheelOffset = new int[3];
            this.handling = new int[3];
            this.frontLights = new int[6];
            this.brakeLights = new int[6];
            for (int i = 0; i < 3; i++) {
                this.wheelOffset[i] = stats[i];
                this.handling[i] = stats[12 + i];
                this.frontLights[i] = stats[3 + i];
                this.frontLights[i + 3] = stats[3 + i];
                this.brakeLights[i] = stats[6 + i];
                this.brakeLights[i + 3] = stats[6 + i];
            }
            // The second light of each pair is mirrored on the x axis
            this.frontLights[3] = -this.frontLights[3];
            this.brakeLights[3] = -this.brakeLights[3];
            this.bodyFigure = new Figure("/Cars/" + this.modelName + ".mbac");
            this.textures = new Texture[2];
            this.textures[0] = GameScreen.carTexture;
            this.bodyFigure.setTexture(this.textures[0]);
            if (this.hasWheels) {
                this.wheelFigure = new Figure("/Cars/" + this.modelName + "_wheel.mbac");
                this.textures[1] = GameScreen.carTexture;
                this.wheelFigure.setTexture(this.textures[1]);
            }
            // Only the first construction that reaches this point creates the shared scratch
            // transforms and the light texture; later cars reuse them.
            if (!scratchReady) {
                tmpCarTrans = new AffineTrans();
                tmpWheelTrans = new AffineTrans();
                tmpBodyTrans = new AffineTrans();
                tmpRotTrans = new AffineTrans();
                tmpTiltTrans = new AffineTrans();
                lightTexture = new Texture("/Res/CarLight.bmp", true);
                scratchReady = true;
            }
        } catch (Exception e) {
        }
    }

    public final void render(Renderer renderer, AffineTrans pose, int yawAngle, int pitchAngle) {
        // Keeps the layout's current transform so it can be restored at the end. tmpWheelTrans
        // becomes that transform times the pose and is the base for every part drawn.
        tmpCarTrans = renderer.layout.getAffineTrans();
        tmpWheelTrans.setIdentity();
        tmpWheelTrans.set(tmpCarTrans);
        tmpWheelTrans.mul(pose);
        if (this.hasWheels) {
            tmpRotTrans.setIdentity();
            tmpRotTrans.rotationY(yawAngle);
            // The first wheel sits at the negated x offset and gets an extra Z rotation plus the
            // pitch. The second, at +x, uses 4096 - pitch, the same angle measured the other way
            // round a full 4096-unit turn.
            tmpRotTrans.m03 = -this.wheelOffset[0];
            tmpRotTrans.m13 = this.wheelOffset[1];
            tmpRotTrans.m23 = this.wheelOffset[2];
            tmpBodyTrans.set(tmpWheelTrans);
            tmpBodyTrans.mul(tmpRotTrans);
            tmpTiltTrans.setIdentity();
            tmpTiltTrans.rotationZ(1980);
            tmpBodyTrans.mul(tmpTiltTrans);
            tmpTiltTrans.setIdentity();
            tmpTiltTrans.rotationX(pitchAngle);
            tmpBodyTrans.mul(tmpTiltTrans);
            tmpBodyTrans.mul(scaleDown);
            renderer.layout.setAffineTrans(tmpBodyTrans);
            renderer.graphics3d.renderFigure(this.wheelFigure, 0, 0, renderer.layout, renderer.effect);
            tmpRotTrans.setIdentity();
            tmpRotTrans.rotationY(yawAngle);
            tmpRotTrans.m03 = this.wheelOffset[0];
            tmpRotTrans.m13 = this.wheelOffset[1];
            tmpRotTrans.m23 = this.wheelOffset[2];
            tmpBodyTrans.set(tmpWheelTrans);
            tmpBodyTrans.mul(tmpRotTrans);
            tmpTiltTrans.setIdentity();
            tmpTiltTrans.rotationX(4096 - pitchAngle);
            tmpBodyTrans.mul(tmpTiltTrans);
            tmpBodyTrans.mul(scaleDown);
            renderer.layout.setAffineTrans(tmpBodyTrans);
            renderer.graphics3d.renderFigure(this.wheelFigure, 0, 0, renderer.layout, renderer.effect);
            GameScreen.idleCount += this.uvRect[2] << 1;
            GameScreen.idleTicks += this.uvRect[3] << 1;
        }
        // tmpBodyTrans keeps the unscaled car transform. It is put back on the layout after the
        // body is drawn, so light sprite positions are in unscaled car units.
        tmpBodyTrans.set(tmpWheelTrans);
        tmpWheelTrans.mul(scaleDown);
        renderer.layout.setAffineTrans(tmpWheelTrans);
        renderer.graphics3d.renderFigure(this.bodyFigure, 0, 0, renderer.layout, renderer.effect);
        renderer.layout.setAffineTrans(tmpBodyTrans);
        GameScreen.idleCount += this.uvRect[0];
        GameScreen.idleTicks += this.uvRect[1];
        // Bit 0 of lightFlags draws the front pair as 64 by 64 sprites and bit 1 draws the brake
        // pair as 32 by 32 sprites. Transparency is on only for this batch.
        if (this.lightFlags != 0) {
            renderer.effect.setTransparency(true);
            renderer.setTexture(lightTexture);
            renderer.begin(83886080, 12368);
            if ((this.lightFlags & 1) != 0) {
                renderer.setSpritePosition(this.frontLights[0], this.frontLights[1], this.frontLights[2]);
                renderer.addSprite(64, 64, 0, 31, 0, 63, 31, 0);
                renderer.setSpritePosition(this.frontLights[3], this.frontLights[4], this.frontLights[5]);
                renderer.addSprite(64, 64, 0, 31, 0, 63, 31, 0);
            }
            if ((this.lightFlags & 2) != 0) {
                renderer.setSpritePosition(this.brakeLights[0], this.brakeLights[1], this.brakeLights[2]);
                renderer.addSprite(32, 32, 0, 0, 0, 31, 31, 0);
                renderer.setSpritePosition(this.brakeLights[3], this.brakeLights[4], this.brakeLights[5]);
                renderer.addSprite(32, 32, 0, 0, 0, 31, 31, 0);
            }
            renderer.flush();
            renderer.effect.setTransparency(false);
        }
        // Restores the transform read at the start, so the caller's layout transform is unchanged
        // after the call.
        renderer.layout.setAffineTrans(tmpCarTrans);
    }
}
