/*
 * Orders a list of recordings in place by one of five keys, each through Collections.sort with its
 * own comparator. The sort is stable, so recordings with equal keys keep their current relative
 * order.
 */
package com.dorvira.model.data.recording;

import com.dorvira.model.data.DorviRaDataList;

import java.util.Collections;
import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

public class RecordingList extends DorviRaDataList<Recording> {

    /**
     * Ascending by song artist, using String.compareTo, which is case-sensitive: "Zed" sorts
     * before "abba" because uppercase code units are lower. Every recording must have a non-null
     * artist.
     */
    public void sortByArtist() {
        Collections.sort(this, new Comparator<Recording>() {

            @Override
            public int compare(@NotNull Recording data1, @NotNull Recording data2) {
                return data1.bean().songArtist().compareTo(data2.bean().songArtist());
            }

        });
    }

    public void sortByName() {
        Collections.sort(this, new Comparator<Recording>() {

            @Override
            public int compare(Recording data1, Recording data2) {
                return data1.bean().name().compareTo(data2.bean().name());
            }

        });
    }

    /**
     * Descending, because the arguments are swapped; ratings are strings, so the order is textual,
     * e.g. "4.5" comes before "3.0".
     */
    public void sortByRating() {
        Collections.sort(this, new Comparator<Recording>() {

            @Override
            public int compare(Recording data1, Recording data2) {
                return data2.bean().rating().compareTo(data1.bean().rating());
            }

        });
    }

    /**
     * Descending by play count: with 12 plays against 7, object2's 7 is less than 12, giving -1,
     * so the 12-play recording comes first.
     */
    public void sortByPlayCount() {
        Collections.sort(this, new Comparator<Recording>() {

            @Override
            public int compare(@NotNull Recording object1, Recording object2) {
                if (object2.bean().playCount() < object1.bean().playCount()) {
                    return -1;
                }
                else if (object2.bean().playCount() == object1.bean().playCount()) {
                    return 0;
                }
                else {
                    return 1;
                }
            }

        });
    }

    /**
     * Newest first: creationDate() is read from the Recording rather than its bean, and compared
     * with the arguments swapped.
     */
    public void sortByDate() {
        Collections.sort(this, new Comparator<Recording>() {

            @Override
            public int compare(Recording object1, Recording object2) {
                return object2.creationDate().compareTo(object1.creationDate());
            }

        });
    }
}
