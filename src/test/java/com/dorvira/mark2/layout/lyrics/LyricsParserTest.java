/*
 * Parses a lyrics file into timed lines: each line's duration lasts until the next line begins,
 * the last line gets 0, and a missing file gives null.
 */
package com.dorvira.mark2.layout.lyrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class LyricsParserTest {

    @Test
    public void linesTakeTheirBeginAndLastUntilTheNext() {
        List<LyricsSection> lines = LyricsParser.parse("stubs/server/media/lyrics.xml");
        assertEquals(4, lines.size());
        assertEquals("Lights on the highway", lines.get(0).text);
        assertEquals(500, lines.get(0).timestamp);
        // A 2000 ms duration from 500 ms means the second line begins at 2500 ms.
        assertEquals(2000, lines.get(0).duration);
        assertEquals(6500, lines.get(3).timestamp);
        assertEquals(0, lines.get(3).duration);
        assertNull(LyricsParser.parse("no-such-lyrics.xml"));
    }
}
