/*
 * Reads a whole stream as text, one line at a time, and closes the stream when done.
 */
package app.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StreamUtils {
    /** Get the contents of the input stream as text */
    static public String readText(InputStream stream) throws IOException {
        // No charset is passed, so InputStreamReader uses the platform default.
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder builder = new StringBuilder();
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line endings and each line gets \n back, so \r\n becomes \n. Any
                // non-empty input ends with \n, and empty input returns an empty result.
                builder.append(line + "\n");
            }
        } finally {
            // An error on close is printed, not thrown, while an IOException from readLine still
            // reaches the caller.
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return builder.toString();
    }
}
