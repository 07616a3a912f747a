import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class FileModder {
    private static String fileText;
    private static String replacedText;
    private static Vector moddedFiles = new Vector();

    /**
     * The whole file is read. Returns false when nothing is read, the text is absent, or any
     * exception occurs, and true once the file is rewritten and its path recorded.
     */
    public static boolean replaceInFile(String url, String string, String replacement) {
        FileConnection readConn = null;
        FileConnection fconn = null;
        InputStream input = null;
        OutputStream output = null;
        try {
            if (!(readConn = (FileConnection) Connector.open(url)).exists()) {
                throw new IOException("Error! ");
            }
            input = readConn.openInputStream();
            byte[] b = new byte[(int) readConn.fileSize()];
            int length = 0;
            int n;
            while (length < b.length && (n = input.read(b, length, b.length - length)) > 0) {
                length += n;
            }
            input.close();
            readConn.close();
            if (length <= 0) {
                return false;
            }
            // Bytes and text are converted with the platform default encoding.
            fileText = new String(b, 0, length);
            if (fileText.indexOf(string) == -1) {
                return false;
            }
            replacedText = replaceAll(fileText, string, replacement);
            fconn = (FileConnection) Connector.open(url,
                    Connector.READ_WRITE);
            byte[] bytes = replacedText.getBytes();
            output = fconn.openOutputStream();
            output.write(bytes, 0, bytes.length);
            output.close();
            // The stream overwrites from the start; a shorter text must not keep the old tail.
            fconn.truncate(bytes.length);
            fconn.close();
            System.out.println(new StringBuffer().append("Replace modded files:").append(url).toString());
            moddedFiles.addElement(url);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // Closing again has no effect; the output, whose close may flush and fail, goes last.
            try {
                if (input != null) {
                    input.close();
                }
                if (readConn != null) {
                    readConn.close();
                }
                if (fconn != null) {
                    fconn.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Scanning goes on after each inserted replacement, so a replacement is never scanned again.
     */
    private static String replaceAll(String text, String string, String replacement) {
        StringBuffer out = new StringBuffer();
        int from = 0;
        int at;
        while ((at = text.indexOf(string, from)) != -1) {
            out.append(text.substring(from, at)).append(replacement);
            from = at + string.length();
        }
        return out.append(text.substring(from)).toString();
    }

}
