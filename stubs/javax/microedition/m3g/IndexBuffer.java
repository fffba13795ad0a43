// Stand-in for JSR-184 (M3G), which no registry serves: draws nothing.
package javax.microedition.m3g;

public abstract class IndexBuffer extends Object3D {
}
