import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

/**
 * Integer helpers for the race code. Angles from yawBetween and pitchBetween use 2048 units per
 * turn; cosScaled and sinScaled use Util3D's 4096 units per turn.
 */
final class MathUtil {
    /**
     * cosScaled and sinScaled return values scaled by needleRadius * 2, so a needle of length r
     * ends r * cosScaled(a) / (needleRadius * 2) from its centre.
     */
    static final int needleRadius = 2048;
    /**
     * With 220 taken off and halved, the rpm needle sweeps 2390 units (about 210 degrees) from
     * 880 at the gear's top rpm.
     */
    static final int needleRange = 5000;

    static final int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    static final Vector3D difference(Vector3D a, Vector3D b) {
        return new Vector3D(a.x - b.x, a.y - b.y, a.z - b.z);
    }

    /**
     * Squared distance counted in steps of 128 units, so a result under 600 is about 3100 units.
     */
    static final long distanceSquared(Vector3D a, Vector3D b) {
        // Shifting before squaring keeps the sum small; a 3100-unit gap gives 24 steps, so 576.
        long dx = (a.x - b.x) >> 7;
        long dy = (a.y - b.y) >> 7;
        long dz = (a.z - b.z) >> 7;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Distance from p to the line through a and b, on the x/z plane.
     */
    static final long distanceToLine(Vector3D a, Vector3D b, Vector3D p) {
        long ex = b.x - a.x;
        long ez = b.z - a.z;
        // Clamped to int range because Util3D.sqrt takes an int; very long edges saturate.
        long length = Util3D.sqrt((int) Math.min(ex * ex + ez * ez, Integer.MAX_VALUE));
        long cross = ex * (p.z - a.z) - ez * (p.x - a.x);
        // When a equals b there is no line, and the distance to point a is returned.
        if (length == 0) {
            return Util3D.sqrt((int) Math.min((p.x - a.x) * (long) (p.x - a.x) + (p.z - a.z) * (long) (p.z - a.z), Integer.MAX_VALUE));
        }
        // |cross| / length is the perpendicular distance: a (0,0), b (100,0), p at z 50 gives 5000
        // / 100 = 50.
        return Math.abs(cross) / length;
    }

    /**
     * True when the line from `from` to `to` passes through the triangle a, b, c (edges
     * included).
     */
    static final boolean segmentHitsTriangle(Vector3D a, Vector3D b, Vector3D c, Vector3D from, Vector3D to) {
        long e1x = b.x - a.x, e1y = b.y - a.y, e1z = b.z - a.z;
        long e2x = c.x - a.x, e2y = c.y - a.y, e2z = c.z - a.z;
        long nx = e1y * e2z - e1z * e2y;
        long ny = e1z * e2x - e1x * e2z;
        long nz = e1x * e2y - e1y * e2x;
        long d0 = nx * (from.x - a.x) + ny * (from.y - a.y) + nz * (from.z - a.z);
        long d1 = nx * (to.x - a.x) + ny * (to.y - a.y) + nz * (to.z - a.z);
        // Both ends on the same side of the plane, or the line lies in it: no crossing.
        if ((d0 > 0 && d1 > 0) || (d0 < 0 && d1 < 0) || d0 == d1) {
            return false;
        }
        // The crossing point, then a same-side test against each edge.
        double t = (double) d0 / (double) (d0 - d1);
        double px = from.x + t * (to.x - from.x);
        double py = from.y + t * (to.y - from.y);
        double pz = from.z + t * (to.z - from.z);
        return sameSide(a, b, px, py, pz, nx, ny, nz) && sameSide(b, c, px, py, pz, nx, ny, nz)
                && sameSide(c, a, px, py, pz, nx, ny, nz);
    }

    private static boolean sameSide(Vector3D p, Vector3D q, double px, double py, double pz, long nx, long ny, long nz) {
        double ex = q.x - p.x, ey = q.y - p.y, ez = q.z - p.z;
        double vx = px - p.x, vy = py - p.y, vz = pz - p.z;
        double cx = ey * vz - ez * vy;
        double cy = ez * vx - ex * vz;
        double cz = ex * vy - ey * vx;
        // The edge normals use the same a, b, c order as n, so both windings work; >= 0 counts the
        // edges as inside.
        return cx * nx + cy * ny + cz * nz >= 0;
    }

    /**
     * Heading from a to b on the x/z plane, 2048 units per turn: 0 along +z, 512 along +x.
     */
    static final int yawBetween(Vector3D a, Vector3D b) {
        // atan2 takes x as the sine side and z as the cosine side, giving 0 along +z.
        return atan2(b.x - a.x, b.z - a.z);
    }

    /**
     * Slope from a to b, 2048 units per turn, positive uphill.
     */
    static final int pitchBetween(Vector3D a, Vector3D b) {
        long dx = b.x - a.x;
        long dz = b.z - a.z;
        return atan2(b.y - a.y, Util3D.sqrt((int) Math.min(dx * dx + dz * dz, Integer.MAX_VALUE)));
    }

    /**
     * Angle of (y, x) in 2048 units per turn, -1024..1024, found by halving steps against
     * Util3D's sine and cosine.
     */
    static final int atan2(int y, int x) {
        if (x == 0 && y == 0) {
            return 0;
        }
        int angle = 0;
        // Search the 4096-unit angle whose direction (sin, cos) best matches (y, x).
        for (int step = 2048; step > 0; step >>= 1) {
            int plus = angle + step;
            int minus = angle - step;
            long sp = (long) Util3D.sin(plus) * x - (long) Util3D.cos(plus) * y;
            long sm = (long) Util3D.sin(minus) * x - (long) Util3D.cos(minus) * y;
            long dp = (long) Util3D.sin(plus) * y + (long) Util3D.cos(plus) * x;
            long dm = (long) Util3D.sin(minus) * y + (long) Util3D.cos(minus) * x;
            long s0 = (long) Util3D.sin(angle) * x - (long) Util3D.cos(angle) * y;
            long d0 = (long) Util3D.sin(angle) * y + (long) Util3D.cos(angle) * x;
            // The plus step wins unless the minus step fits better still.
            if (better(sp, dp, s0, d0) && !better(sm, dm, sp, dp)) {
                angle = plus;
            } else if (better(sm, dm, s0, d0)) {
                angle = minus;
            }
        }
        angle >>= 1;
        if (angle > 1024) {
            angle -= 2048;
        } else if (angle < -1024) {
            angle += 2048;
        }
        return angle;
    }

    // A direction fits better when it points the same way (positive dot) with a smaller cross
    // product.
    private static boolean better(long cross, long dot, long cross0, long dot0) {
        // The opposite direction also has zero cross product, so a direction with a non-positive
        // dot never wins.
        if (dot <= 0) {
            return false;
        }
        if (dot0 <= 0) {
            return true;
        }
        return Math.abs(cross) < Math.abs(cross0);
    }

    static final int cosScaled(int angle) {
        return Util3D.cos(angle);
    }

    static final int sinScaled(int angle) {
        return Util3D.sin(angle);
    }
}
