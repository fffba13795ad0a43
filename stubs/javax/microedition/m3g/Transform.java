// Stand-in for JSR-184 (M3G), which no registry serves: draws nothing.
package javax.microedition.m3g;

public class Transform {
    // Row-major 4x4 matrix: element (row, col) is m[row * 4 + col].
    final float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = (i % 5 == 0) ? 1.0F : 0.0F;
        }
    }

    public void set(Transform transform) {
        System.arraycopy(transform.m, 0, m, 0, 16);
    }

    public void get(float[] matrix) {
        // An array shorter than 16 fails in arraycopy with an index exception, where M3G throws
        // IllegalArgumentException.
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    public void transpose() {
        for (int r = 0; r < 4; r++) {
            for (int c = r + 1; c < 4; c++) {
                float t = m[r * 4 + c];
                m[r * 4 + c] = m[c * 4 + r];
                m[c * 4 + r] = t;
            }
        }
    }

    public void postMultiply(Transform transform) {
        multiply(transform.m);
    }

    public void postTranslate(float tx, float ty, float tz) {
        multiply(new float[] {
            1, 0, 0, tx,
            0, 1, 0, ty,
            0, 0, 1, tz,
            0, 0, 0, 1
        });
    }

    // Angle in degrees about the axis (ax, ay, az), which is normalised first.
    public void postRotate(float angle, float ax, float ay, float az) {
        if (angle == 0.0F) {
            return;
        }
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        if (len == 0.0F) {
            throw new IllegalArgumentException("zero rotation axis");
        }
        float x = ax / len;
        float y = ay / len;
        float z = az / len;
        double rad = Math.toRadians(angle);
        float c = (float) Math.cos(rad);
        float s = (float) Math.sin(rad);
        float k = 1.0F - c;
        multiply(new float[] {
            x * x * k + c,     x * y * k - z * s, x * z * k + y * s, 0,
            y * x * k + z * s, y * y * k + c,     y * z * k - x * s, 0,
            z * x * k - y * s, z * y * k + x * s, z * z * k + c,     0,
            0,                 0,                 0,                 1
        });
    }

    // this = this * b
    private void multiply(float[] b) {
        float[] a = m.clone();
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                float sum = 0.0F;
                for (int i = 0; i < 4; i++) {
                    sum += a[r * 4 + i] * b[i * 4 + c];
                }
                m[r * 4 + c] = sum;
            }
        }
    }
}
