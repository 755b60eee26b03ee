/*
 * Closes several streams in one call, so a failure on one does not stop the rest from closing.
 */
package com.syrotro.gcloud.msdk.popup.utils;

import java.io.Closeable;
import java.io.IOException;

public class CloseableUtils {

    /**
     * Closes every non-null stream; the first failure is thrown after all were tried.
     */
    public static void closeIO(Closeable... closeables) throws IOException {
        IOException first = null;
        for (Closeable closeable : closeables) {
            if (closeable == null) {
                continue;
            }
            try {
                closeable.close();
            } catch (IOException e) {
                // Only the first exception is kept and later ones are dropped. With three streams
                // where the second and third fail, all three are tried and the second's exception
                // is thrown.
                if (first == null) {
                    first = e;
                }
            }
        }
        if (first != null) {
            throw first;
        }
    }
}
