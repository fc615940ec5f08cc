import java.io.IOException;
import java.io.InputStream;

public final class Loader {

    // a resource of the jar; a missing one stops the start with its name
    public static final InputStream open(String path) throws IOException {
        InputStream stream = Loader.class.getResourceAsStream(path);
        if (stream == null) {
            throw new IOException(path);
        }
        return stream;
    }
}
