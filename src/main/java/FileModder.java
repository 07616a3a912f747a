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
     * Only one read of up to 51200 bytes is made. Returns false when nothing is read, the text is
     * absent, or any exception occurs, and true once the file is rewritten and its path recorded.
     */
    public static boolean replaceInFile(String CPP, String string, String replacement) {
        try {
            FileConnection obj;
            if (!(obj = (FileConnection) Connector.open(CPP)).exists()) {
                throw new IOException("Error! ");
            }
            InputStream input = obj.openInputStream();
            byte[] b = new byte[51200];
            int length = input.read(b, 0, b.length);
            input.close();
            obj.close();
            if (length <= 0) {
                return false;
            }
            // Bytes and text are converted with the platform default encoding.
            fileText = new String(b, 0, length);
            if (fileText.indexOf(string) == -1) {
                return false;
            }
            replacedText = replaceAll(fileText, string, replacement);
            FileConnection fconn = (FileConnection) Connector.open(CPP,
                    Connector.READ_WRITE);
            byte[] bytes = replacedText.getBytes();
            OutputStream output = fconn.openOutputStream();
            output.write(bytes, 0, bytes.length);
            output.close();
            fconn.close();
            System.out.println(new StringBuffer().append("Replace modded files:").append(CPP).toString());
            moddedFiles.addElement(CPP);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Each pass replaces the first occurrence and scans again from the start of the text.
     */
    private static String replaceAll(String text, String string, String replacement) {
        String str;
        while ((str = text).indexOf(string) != -1) {
            text = (str = text).indexOf(string) != -1 ? new StringBuffer(String.valueOf(str.substring(0, str.indexOf(string)))).append(replacement)
                    .append(str.substring(str.indexOf(string) + string.length(), str.length())).toString() : str;
        }
        return text;
    }

}
