// Stand-in for JSR-184 (M3G), which no registry serves: draws nothing.
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {
    private final int[] indices;
    private final int[] stripLengths;

    public TriangleStripArray(int[] indices, int[] stripLengths) {
        this.indices = indices.clone();
        this.stripLengths = stripLengths.clone();
    }
}
