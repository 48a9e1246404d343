/*
 * Checks how the engine builds its server URLs and how it reads and writes dates. Each test gets
 * the engine from DorviRaEngine.engine() and compares its results with fixed strings. The last
 * test runs the same date round trip on four threads at once, so any state the threads share while
 * parsing or formatting would show up as a wrong result.
 */
package com.dorvira.android;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class DorviRaEngineTest {

    @Test
    public void feedAndActivityReplaceTheLastSegmentOfTheApiUrl() {
        DorviRaEngine engine = DorviRaEngine.engine();
        // The feed and activity URLs are the API URL with only its last path segment replaced.
        assertEquals("http://localhost:18080/api/v3", engine.dorviRaAPIURL());
        assertEquals("http://localhost:18080/api/feed", engine.dorviRaFeedURL());
        assertEquals("http://localhost:18080/api/activity", engine.dorviRaActivityURL());
        assertEquals("v3", DorviRaEngine.getJSONKey("v1", "v3"));
    }

    @Test
    public void datesUseTheServerFormat() {
        DorviRaEngine engine = DorviRaEngine.engine();
        Date date = engine.parseDate("2026-12-01T18:40:00Z");
        assertEquals("2026-12-01T18:40:00Z", engine.formatDate(date));
        assertEquals("01-Dec-2026", engine.formatDateSimple(date));
        // Only the exact server format parses: text with fractional seconds or free text gives
        // null, not an exception.
        assertNull(engine.parseDate("2026-12-01T18:40:00.123Z"));
        assertNull(engine.parseDate("yesterday"));
    }

    /** The requests read their answers' dates on several threads at once. */
    @Test
    public void datesReadOnSeveralThreadsAtOnceComeOutRight() throws Exception {
        DorviRaEngine engine = DorviRaEngine.engine();
        ExecutorService threads = Executors.newFixedThreadPool(4);
        List<Future<?>> runs = new ArrayList<>();
        for (int day = 1; day <= 4; day++) {
            // Each thread gets its own day and hour, so a value that leaked from another thread
            // would fail the comparison.
            String text = "2026-12-0" + day + "T1" + day + ":40:00Z";
            String simple = "0" + day + "-Dec-2026";
            runs.add(threads.submit((Callable<Void>) () -> {
                for (int i = 0; i < 2000; i++) {
                    Date date = engine.parseDate(text);
                    assertEquals(text, engine.formatDate(date));
                    assertEquals(simple, engine.formatDateSimple(date));
                }
                return null;
            }));
        }
        try {
            for (Future<?> run : runs) {
                // get() rethrows a failed assertion from a worker as an ExecutionException, so the
                // test fails; shutdownNow in the finally block stops the other workers if one
                // fails.
                run.get();
            }
        } finally {
            threads.shutdownNow();
        }
    }
}
