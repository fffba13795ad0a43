// Stand-in for JSR-184 (M3G), which no registry serves: draws nothing.
package javax.microedition.m3g;

public class Camera extends Node {
    private int projectionType = 48; // GENERIC until setPerspective
    private float fovy;
    private float aspect;
    private float near;
    private float far;

    public void setPerspective(float fovy, float aspect, float near, float far) {
        // Arguments are not checked; M3G throws IllegalArgumentException for invalid ones, such as
        // near equal to far.
        this.fovy = fovy;
        this.aspect = aspect;
        this.near = near;
        this.far = far;
        projectionType = 50; // PERSPECTIVE
    }

    public int getProjection(Transform transform) {
        if (transform != null) {
            transform.setIdentity();
            if (projectionType == 50) {
                float f = (float) (1.0 / Math.tan(Math.toRadians(fovy) / 2.0));
                float[] m = transform.m;
                m[0] = f / aspect;
                m[5] = f;
                m[10] = (near + far) / (near - far);
                m[11] = 2.0F * near * far / (near - far);
                m[14] = -1.0F;
                m[15] = 0.0F;
            }
        }
        return projectionType;
    }
}
