/*
 * Checks that FileUtils creates nested directories, adds to a file on each toFile call and reads
 * the whole file back, including non-ASCII text.
 */
package com.java.common.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest {

    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void makesFilesAppendsAndReadsBack() throws IOException {
        String dir = new File(folder.getRoot(), "logs/today").getPath();
        FileUtils.makeDirectory(dir);
        String name = new File(dir, "app.log").getPath();
        FileUtils.toFile(name, "first line\n");
        // This second write appends, so the text read back holds both strings in order.
        FileUtils.toFile(name, "second line 第二行");
        assertEquals("first line\nsecond line 第二行", FileUtils.fromFile(new File(name)));
    }
}
