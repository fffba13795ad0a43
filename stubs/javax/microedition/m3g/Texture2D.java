// Stand-in for JSR-184 (M3G), which no registry serves: draws nothing.
package javax.microedition.m3g;

public class Texture2D extends Transformable {
    private final Image2D image;
    private int levelFilter;
    private int imageFilter;
    private int wrapS;
    private int wrapT;
    private int blending;

    public Texture2D(Image2D image) {
        // Nothing is checked here, while M3G throws for a null image and rejects sides that are
        // not powers of two.
        this.image = image;
    }

    public void setFiltering(int levelFilter, int imageFilter) {
        this.levelFilter = levelFilter;
        this.imageFilter = imageFilter;
    }

    public void setWrapping(int wrapS, int wrapT) {
        this.wrapS = wrapS;
        this.wrapT = wrapT;
    }

    public void setBlending(int func) {
        blending = func;
    }
}
