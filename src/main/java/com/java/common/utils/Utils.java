/*
 * Small static helpers that join a folder and a file name, parse a URL with null on failure, and
 * open a connected GET request.
 */
package com.java.common.utils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Utils
 */

public class Utils {

    public static String pathAppendFileName(String path, String fileName) {
        // File inserts the separator: ('/a', 'b.bin') gives '/a/b.bin' on Unix-like systems.
        return new File(path, fileName).getPath();
    }

    /**
     * A malformed URL gives null.
     */
    public static URL getURL(String urlPath) {
        try {
            return new URL(urlPath);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Opens and connects a GET request; null when there is no URL.
     */
    public static HttpURLConnection downloadRequest(String urlPath, URL url) throws IOException {
        if (url == null) {
            return null;
        }
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        // The request is sent here; the caller reads the response from the returned connection and
        // is left to disconnect it.
        conn.connect();
        return conn;
    }
}
