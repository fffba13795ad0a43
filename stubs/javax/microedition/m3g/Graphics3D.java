// Stand-in for JSR-184 (M3G), which no registry serves: it draws no meshes. In place of the scene that
// would cover the screen, clear() paints the whole target in the background's colour.
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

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
        if (target instanceof Graphics) {
            Graphics g = (Graphics) target;
            int x = g.getClipX(), y = g.getClipY(), w = g.getClipWidth(), h = g.getClipHeight();
            g.setClip(0, 0, 4096, 4096);
            g.setColor(background.getColor());
            g.fillRect(0, 0, 4096, 4096);
            g.setClip(x, y, w, h);
        }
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
