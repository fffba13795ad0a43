// Stand-in for JSR-184 (M3G), which no registry serves: draws nothing.
package javax.microedition.m3g;

public class Graphics3D {
    private static final Graphics3D INSTANCE = new Graphics3D();

    private Object target;
    private Camera camera;
    private Transform cameraTransform;

    public static Graphics3D getInstance() {
        return INSTANCE;
    }

    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        this.target = target;
    }

    public void releaseTarget() {
        target = null;
    }

    public void clear(Background background) {
    }

    public void setCamera(Camera camera, Transform transform) {
        this.camera = camera;
        cameraTransform = transform;
    }

    public void render(Node node, Transform transform) {
    }

    public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform) {
    }
}
