import java.io.IOException;

/**
 * One folder of the phone's file system.
 */
public interface FileSystem {
    /**
     * These are entry names. OverviewTask opens a name ending in "/" as a folder.
     */
    String[] list() throws IOException;

    void close() throws IOException;
}
