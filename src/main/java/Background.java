import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Util3D;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The track's scenery beyond the road: the sky image (sky.png) scrolled with the camera, a ring of
 * far backdrop walls (bg.bmp) around the car, and billboards (billboard.bmp) beside the road every
 * BILLBOARD_STEP segments.
 */
final class Background {
    private static final int RING_RADIUS = 20000;
    private static final int RING_HEIGHT = 5000;
    private static final int BILLBOARD_STEP = 12;

    private Image sky;
    private Texture backdrop;
    private Texture billboard;
    private int segmentCount;
    private int[] quad = new int[12];
    private int[] quadUv = {0, 63, 127, 63, 127, 0, 0, 0};

    Background(int segmentCount) {
        this.segmentCount = segmentCount;
        // A failure part way through leaves this image and every later one null; drawSky and draw
        // check each one and skip whatever is missing.
        try {
            this.sky = Image.createImage(TrackData.pathFor((byte) 6));
            this.backdrop = new Texture(TrackData.pathFor((byte) 3), true);
            this.billboard = new Texture(TrackData.pathFor((byte) 7), true);
        } catch (Exception e) {
            Status.lastError = "Load Background Failed";
        }
    }

    /**
     * Fills the 240x240 view with the sky, one full image width per turn of yaw, moved down as the
     * camera looks down (the camera's x and y turns, in degrees); the ground below the horizon is
     * a flat colour.
     */
    final void drawSky(Graphics g, int pitchDegrees, int yawDegrees) {
        // Each degree of pitch moves the horizon 2 pixels: pitch 0 puts it at y 90, pitch 20 at y
        // 130.
        int horizon = 90 + pitchDegrees * 2;
        g.setColor(0x6a8fb8);
        g.fillRect(0, 0, 240, 240);
        if (this.sky != null) {
            int width = this.sky.getWidth();
            // The double modulo maps negative yaw into 0..359 (-90 becomes 270), so x always lies
            // in (-width, 0]. With a 480-wide image, yaw 90 gives x = -120.
            int x = -(((yawDegrees % 360) + 360) % 360) * width / 360;
            // Puts the bottom edge of the sky image on the horizon.
            int y = horizon - this.sky.getHeight();
            // The second copy fills the gap right of the first; together they cover the 240-pixel
            // view only if the image is at least about 240 pixels wide. Anchor 20 is TOP | LEFT.
            g.drawImage(this.sky, x, y, 20);
            g.drawImage(this.sky, x + width, y, 20);
        }
        g.setColor(0x4c5a3a);
        // At horizon 240 or lower the height is zero or less, and no ground is drawn.
        g.fillRect(0, horizon, 240, 240 - horizon);
    }

    /**
     * layer -1: the backdrop ring, drawn before the road. layer 1: the billboards of the segments
     * just ahead, drawn over the road.
     */
    final void draw(Renderer renderer, Car car, int layer) {
        if (layer < 0) {
            if (this.backdrop == null) {
                return;
            }
            renderer.setTexture(this.backdrop);
            renderer.begin(0x04000000, 12304);
            // Eight walls facing the car, 45 degrees (512 units) apart.
            for (int i = 0; i < 8; i++) {
                int a = i * 512;
                int b = a + 512;
                // Util3D sine is 4096 = 1.0, so at a = 512 the offset is 2896 * 20000 >> 12 =
                // 14140. The ring is centred on the car each frame, so the car never reaches it.
                wall(car.position.x + (Util3D.sin(a) * RING_RADIUS >> 12),
                        car.position.z + (Util3D.cos(a) * RING_RADIUS >> 12),
                        car.position.x + (Util3D.sin(b) * RING_RADIUS >> 12),
                        car.position.z + (Util3D.cos(b) * RING_RADIUS >> 12), car.position.y - 500,
                        RING_HEIGHT);
                // addQuad reads the shared quad array, so wall must fill it right before each
                // call.
                renderer.addQuad(this.quad, 0, this.quadUv, 0);
            }
            renderer.flush();
            return;
        }
        if (this.billboard == null) {
            return;
        }
        renderer.setTexture(this.billboard);
        renderer.begin(0x05000000, 12368);
        int[] v = car.road.roadVertices;
        for (int ahead = 1; ahead <= 5; ahead++) {
            // Wraps past the last segment back to 0; segmentCount must not be 0.
            int segment = (car.segmentIndex + ahead) % this.segmentCount;
            if (segment % BILLBOARD_STEP == 0) {
                // Corner 1 of quad 4 is point 0 of the row, the left edge of the road.
                int at = segment * 72 + 48 + 3;
                // Raises the billboard 300 units above the road edge.
                renderer.setSpritePosition(v[at], v[at + 1] + 300, v[at + 2]);
                renderer.addSprite(512, 256, 0, 0, 0, 63, 31, 0);
            }
        }
        renderer.flush();
    }

    /**
     * Corners run bottom (x0,z0), bottom (x1,z1), top (x1,z1), top (x0,z0), matching quadUv, so
     * texture row 63 lies at the bottom.
     */
    private void wall(int x0, int z0, int x1, int z1, int y, int height) {
        int[] q = this.quad;
        q[0] = x0;
        q[1] = y;
        q[2] = z0;
        q[3] = x1;
        q[4] = y;
        q[5] = z1;
        q[6] = x1;
        q[7] = y + height;
        q[8] = z1;
        q[9] = x0;
        q[10] = y + height;
        q[11] = z0;
    }
}
