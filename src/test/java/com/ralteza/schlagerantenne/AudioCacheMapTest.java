/*
 * Unit tests of AudioCacheMap on its own, each with a map built with a null argument. They cover
 * merging two maps, deriving cache file names from URIs, resolving paths by key or file name, and
 * how often the status listener is called. They run under Robolectric so the Android types are
 * available.
 */
package com.ralteza.schlagerantenne;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

/** The rules of one cache map. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    /**
     * JUnit builds a new test instance for each method, so every test starts with an empty map.
     */
    private final AudioCacheMap map = new AudioCacheMap(null);

    @Test
    public void mergeKeepsCachedEntriesAndTakesTheOthersNewerOnes() {
        map.setFlag("a", true);
        map.putPath("a", "a.mp3");
        map.setState("b", CacheItem.CacheState.QUEUED);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setState("a", CacheItem.CacheState.ERROR);
        other.setState("b", CacheItem.CacheState.DOWNLOADING);
        other.setState("c", CacheItem.CacheState.QUEUED);
        map.mergeFrom(other);
        assertTrue(map.isAvailable("a"));
        assertEquals(CacheItem.CacheState.NONE, map.getState("a"));
        assertEquals(CacheItem.CacheState.DOWNLOADING, map.getState("b"));
        assertTrue(map.hasItem("c"));
    }

    @Test
    public void generatePathMakesSafeUniqueNamesOfOddUris() {
        String name = map.generatePath("http://h/dir/Mein%20Lied%20(live).MP3?x=1&y=/2#t");
        // The expected name is eight hex digits, an underscore, then the decoded last path segment
        // with query and fragment dropped. Spaces and parentheses become underscores, so "Mein
        // Lied (live).MP3" turns into "Mein_Lied__live_.MP3".
        assertTrue(name, name.matches("[0-9a-f]{8}_Mein_Lied__live_\\.MP3"));
        // A URI that ends in "/" has no last segment and gets the name "audio" after the prefix.
        assertTrue(map.generatePath("http://h/dir/").endsWith("_audio"));
        // The encoded "../.." is expected to leave only "etc", so the name stays a plain file
        // name.
        assertTrue(map.generatePath("http://h/..%2F..%2Fetc").matches("[0-9a-f]{8}_etc"));
        // A 200-character segment is cut to 73 characters in all. The 9 characters of hex and
        // underscore leave 64 for the name.
        assertEquals(73, map.generatePath("http://h/" + new String(new char[200]).replace('\0', 'x') + ".ogg").length());
        // Only the query differs here, yet the prefix changes, so different URIs with the same
        // file name get different names.
        assertNotEquals(name, map.generatePath("http://h/dir/Mein%20Lied%20(live).MP3?x=2"));
        // a name another entry holds is not given twice
        map.putPath("other", name);
        // When another key already holds the generated name, "-1" goes in before the extension.
        assertEquals(name.replace(".MP3", "-1.MP3"), map.generatePath("http://h/dir/Mein%20Lied%20(live).MP3?x=1&y=/2#t"));
    }

    @Test
    public void getPathGivesTheAbsolutePathByKeyAndByFileName() {
        String name = map.generatePath("http://h/a.mp3");
        // The map stores an absolute path. getPath is expected to return it by URI key and by the
        // item's bare filename, and to return "" rather than null for an unknown key.
        map.putPath("http://h/a.mp3", new File(map.getDirectory(), name).getAbsolutePath());
        String path = map.getPath("http://h/a.mp3");
        assertEquals(new File(map.getDirectory(), name).getAbsolutePath(), path);
        assertEquals(name, map.getItem("http://h/a.mp3").filename);
        assertEquals(path, map.getPath(map.getItem("http://h/a.mp3").filename));
        assertEquals("", map.getPath("http://h/unknown.mp3"));
    }

    @Test
    public void stateChangesReachTheStatusListenerOnce() {
        List<String> changes = new ArrayList<>();
        // Each call records "key=state". The repeated QUEUED and the setFlag call add nothing, so
        // only real state changes reach the listener.
        map.statusListener = (key, state) -> changes.add(key + "=" + state);
        map.setState("a", CacheItem.CacheState.QUEUED);
        map.setState("a", CacheItem.CacheState.QUEUED);
        map.setState("a", CacheItem.CacheState.DOWNLOADING);
        map.setFlag("a", true);
        assertEquals("[a=QUEUED, a=DOWNLOADING]", changes.toString());
    }
}
