package com.dorvira.android;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class DorviRaEngineTest {

    @Test
    public void feedAndActivityReplaceTheLastSegmentOfTheApiUrl() {
        DorviRaEngine engine = DorviRaEngine.engine();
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
        assertNull(engine.parseDate("2026-12-01T18:40:00.123Z"));
        assertNull(engine.parseDate("yesterday"));
    }
}
