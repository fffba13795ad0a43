// Stand-in for JSR-184 (M3G), which no registry serves: draws nothing.
package javax.microedition.m3g;

public class VertexArray extends Object3D {
    private final int numComponents;
    private final int componentSize;
    private final short[] values;

    /**
     * Checks no argument ranges, unlike M3G, which throws IllegalArgumentException.
     */
    public VertexArray(int numVertices, int numComponents, int componentSize) {
        this.numComponents = numComponents;
        this.componentSize = componentSize;
        values = new short[numVertices * numComponents];
    }

    public void set(int firstVertex, int numVertices, short[] values) {
        System.arraycopy(values, 0, this.values, firstVertex * numComponents, numVertices * numComponents);
    }
}
