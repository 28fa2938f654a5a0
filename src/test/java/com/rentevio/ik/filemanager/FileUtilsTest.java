/*
 * Checks FileUtils' size text, its MD5 hex output, and FileEntry's ordering and equality.
 * formatSize stays in bytes up to 1024, uses KB with one decimal up to and including 1048576, and
 * MB with two decimals above that. The sort test rotates one list through every starting order and
 * expects the same result each time. The set test shows that entries are equal by URI alone.
 */
package com.rentevio.ik.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** File sizes as the file lists and chat show them: MB from just over 1 MiB on. */
public class FileUtilsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void sizesChangeUnitAtOneKibAndOneMib() {
        // 1024 is still shown in bytes, and 1536 / 1024 = 1.5 KB.
        assertEquals("1024 B", FileUtils.formatSize(1024));
        assertEquals("1.5 KB", FileUtils.formatSize(1536));
        // Exactly 1 MiB stays in KB as 1024.0; 24 bytes more, 1048600, switches to MB.
        assertEquals("1024.0 KB", FileUtils.formatSize(1048576));
        assertEquals("1.00 MB", FileUtils.formatSize(1048600));
    }

    @Test
    public void md5KeepsItsLeadingZero() throws Exception {
        File file = temp.newFile("line.txt");
        // The expected digest begins with a 0 digit, so dropping leading zeros in the hex would
        // show up as a 31-character string.
        Files.write(file.toPath(), "line 3\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("0f2d633163ca585e5fc47a510e60f1ff", FileUtils.md5(file));
    }

    private static FileEntry file(String name, long lastModified) {
        // Entries are built from file URIs without touching the disk; a lastModified of 0 stands
        // for "no time".
        FileEntry entry = new FileEntry(Uri.parse("file:///sdcard/" + name), false);
        entry.lastModified = lastModified;
        return entry;
    }

    /** One listing, whatever order the folder gives: newest first, files without a time after them by name. */
    @Test
    public void filesWithAndWithoutTimesSortTheSameWhateverTheirOrder() {
        // Four rotations put each entry first once. Expected order: z (10), then a (5), then b and
        // m, which have no time, sorted by name.
        List<FileEntry> entries = new ArrayList<>(Arrays.asList(file("z.txt", 10), file("m.txt", 0), file("a.txt", 5), file("b.txt", 0)));
        for (int i = 0; i < entries.size(); i++) {
            Collections.rotate(entries, 1);
            List<FileEntry> sorted = new ArrayList<>(entries);
            Collections.sort(sorted, new FileEntry.FileEntryComparator());
            List<String> names = new ArrayList<>();
            for (FileEntry entry : sorted) names.add(entry.getName());
            assertEquals(Arrays.asList("z.txt", "a.txt", "b.txt", "m.txt"), names);
        }
    }

    @Test
    public void entriesOfOneUriAreOneInAHashSet() {
        // Equality ignores lastModified: an entry with time 5 is still found among entries with
        // time 0.
        HashSet<FileEntry> set = new HashSet<>();
        set.add(file("a.txt", 0));
        set.add(file("a.txt", 0));
        assertEquals(1, set.size());
        assertTrue(set.contains(file("a.txt", 5)));
    }
}
