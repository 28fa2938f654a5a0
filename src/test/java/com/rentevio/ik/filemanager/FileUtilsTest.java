package com.rentevio.ik.filemanager;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** File sizes as the file lists and chat show them: MB from just over 1 MiB on. */
public class FileUtilsTest {

    @Test
    public void sizesChangeUnitAtOneKibAndOneMib() {
        assertEquals("1024 B", FileUtils.formatSize(1024));
        assertEquals("1.5 KB", FileUtils.formatSize(1536));
        assertEquals("1024.0 KB", FileUtils.formatSize(1048576));
        assertEquals("1.00 MB", FileUtils.formatSize(1048600));
    }
}
