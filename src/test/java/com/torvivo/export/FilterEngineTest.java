/*
 * Checks that export and thumbnail generation both fail on a video file that does not exist.
 * FilterEngine must throw from start, report exactly one error and no progress. GenerateThumbs
 * must throw before creating any thumbnail.
 */
package com.torvivo.export;

import com.dorvira.mark2.util.DorviRaShaderManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class FilterEngineTest {

    @Test
    public void aVideoThatCantBeReadFailsTheExportAndIsReportedOnce() {
        List<String> errors = new ArrayList<String>();
        // The two null arguments and the DORVIRA1 shader id are passed as given. The listener
        // collects error messages and fails the test on any progress.
        FilterEngine engine = new FilterEngine("missing.mp4", "out.mp4", null, DorviRaShaderManager.DORVIRA1,
                new FilterEngine.EncoderListener() {
                    @Override
                    public void onProgress(long percent) {
                        fail("No progress for a video that can't be read");
                    }

                    @Override
                    public void onError(String message) {
                        errors.add(message);
                    }
                }, null);
        try {
            engine.start();
            fail("The export must fail");
        } catch (Throwable expected) {
            assertEquals(1, errors.size());
        }
    }

    @Test
    public void thumbnailsOfAVideoThatCantBeReadFailWithNoThumbnail() {
        List<Integer> thumbs = new ArrayList<Integer>();
        try {
            // onError discards its message; only the shader ids passed to onThumbCreated are
            // recorded, and there must be none.
            new GenerateThumbs("missing.mp4", DorviRaShaderManager.getInstance(), new GenerateThumbs.GenerateThumbsListener() {
                @Override
                public void onError(String message) {
                }

                @Override
                public void onThumbCreated(int shaderId, String file) {
                    thumbs.add(shaderId);
                }
            }).testExtractDecodeEditEncodeMuxAudioVideo();
            fail("Thumbnails need a video");
        } catch (Throwable expected) {
            assertEquals(0, thumbs.size());
        }
    }
}
