// Stand-in for JSR-184 (M3G), which no registry serves: draws nothing.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    private int blending = 68; // REPLACE
    private boolean depthTestEnable = true;
    private boolean depthWriteEnable = true;

    public void setBlending(int mode) {
        blending = mode;
    }

    public void setDepthTestEnable(boolean enable) {
        depthTestEnable = enable;
    }

    public void setDepthWriteEnable(boolean enable) {
        depthWriteEnable = enable;
    }
}
