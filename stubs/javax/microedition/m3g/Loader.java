// Stand-in for JSR-184 (M3G), which no registry serves: draws nothing.
package javax.microedition.m3g;

import java.io.IOException;

public class Loader {
    public static Object3D[] load(String name) throws IOException {
        throw new IOException("no M3G file ships with this build: " + name);
    }
}
