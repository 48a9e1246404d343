/*
 * SongList is a list of Song objects that can be reordered in place by song title.
 */
package com.dorvira.model.data.song;

import com.dorvira.model.data.DorviRaDataList;

import java.util.Collections;
import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

public class SongList extends DorviRaDataList<Song> {

    /**
     * Sorts this list in place by each song's bean title using String.compareTo, which is
     * case-sensitive, so "Zed" sorts before "apple".
     */
    public void sortByTrackName() {Collections.sort(this, new Comparator<Song>() {
        @Override
        public int compare(@NotNull Song data1, @NotNull Song data2) {
            return data1.bean().title().compareTo(data2.bean().title());
        }
    });}

}
