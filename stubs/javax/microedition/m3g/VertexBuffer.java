// Stand-in for JSR-184 (M3G), which no registry serves: draws nothing.
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
    private VertexArray positions;
    private float positionScale;
    private float[] positionBias;
    private final VertexArray[] texCoords = new VertexArray[2];
    private final float[] texCoordScales = new float[2];
    private final float[][] texCoordBiases = new float[2][];

    /**
     * Unlike M3G, checks neither component count nor bias length.
     */
    public void setPositions(VertexArray positions, float scale, float[] bias) {
        this.positions = positions;
        positionScale = scale;
        positionBias = bias;
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        this.texCoords[index] = texCoords;
        texCoordScales[index] = scale;
        texCoordBiases[index] = bias;
    }
}
