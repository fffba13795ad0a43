// Stand-in for JSR-184 (M3G), which no registry serves: draws nothing.
package javax.microedition.m3g;

public class PolygonMode extends Object3D {
    private int culling = 160; // CULL_BACK
    private int shading = 165; // SHADE_SMOOTH
    private boolean perspectiveCorrectionEnable;

    public void setCulling(int mode) {
        culling = mode;
    }

    public void setShading(int mode) {
        shading = mode;
    }

    public void setPerspectiveCorrectionEnable(boolean enable) {
        perspectiveCorrectionEnable = enable;
    }
}
