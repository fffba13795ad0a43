// Stand-in for JSR-184 (M3G), which no registry serves: draws nothing.
package javax.microedition.m3g;

public class Appearance extends Object3D {
    private final Texture2D[] textures = new Texture2D[2];
    private PolygonMode polygonMode;
    private CompositingMode compositingMode;

    public void setTexture(int index, Texture2D texture) {
        // Only indexes 0 and 1 fit here; in M3G the number of texture units depends on the device.
        textures[index] = texture;
    }

    public void setPolygonMode(PolygonMode polygonMode) {
        this.polygonMode = polygonMode;
    }

    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
    }
}
