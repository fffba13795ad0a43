// Stand-in for JSR-184 (M3G), which no registry serves: draws nothing.
package javax.microedition.m3g;

public class Background extends Object3D {
    private int color;
    private boolean colorClearEnable = true;
    private boolean depthClearEnable = true;

    public void setColor(int argb) {
        color = argb;
    }

    public int getColor() {
        return color;
    }

    /**
     * Only stored: this stub's Graphics3D.clear paints the colour even when this is off, while M3G
     * then leaves the colour buffer as it is.
     */
    public void setColorClearEnable(boolean enable) {
        colorClearEnable = enable;
    }

    public void setDepthClearEnable(boolean enable) {
        depthClearEnable = enable;
    }
}
