/*
 * Checks that fetching instruments gives exactly two, and that the first carries the id and name
 * from the app's own resources (R.integer.instrument_id and R.string.instrument_string).
 */
package com.dorvira.model.data.instrument;

import com.dorvira.AppTest;
import com.dorvira.mark2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class InstrumentManagerTest extends AppTest {

    @Test
    public void theInstrumentsIncludeTheAppsOwn() {
        // toList gathers every instrument the stream emits, and toBlocking().first() waits for
        // that single list, so the size check covers the whole stream.
        List<Instrument> instruments = InstrumentManager.fetchInstruments().toList().toBlocking().first();
        assertEquals(2, instruments.size());
        Instrument own = instruments.get(0);
        assertEquals(RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.instrument_id), own.id());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.instrument_string), own.name());
    }
}
