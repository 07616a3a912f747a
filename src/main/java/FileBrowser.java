import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class FileBrowser implements FileSystem {
    private static ArrayUtil util = new ArrayUtil();
    private FileConnection connection;

    public FileBrowser(String dir) throws IOException {
        connection = (FileConnection) Connector.open(new StringBuffer("file://").append(dir).toString());
    }

    public FileBrowser() {
    }

    public final String[] list() throws IOException {
        return ArrayUtil.toArray(connection.list());
    }

    public final void close() throws IOException {
        connection.close();
    }
}
