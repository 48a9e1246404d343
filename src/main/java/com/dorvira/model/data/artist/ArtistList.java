/*
 * A list of artists that can reorder itself alphabetically by name, ignoring case.
 */
package com.dorvira.model.data.artist;

import com.dorvira.model.data.DorviRaDataList;

import java.util.Collections;
import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

public class ArtistList extends DorviRaDataList<Artist> {
    /**
     * Collections.sort is stable, so names equal ignoring case, such as "Abba" and "ABBA", keep
     * their order. Every name must be non-null.
     */
    public void sortByName() {
        Collections.sort(this, new Comparator<Artist>() {
            @Override
            public int compare(@NotNull Artist object1,
                               @NotNull Artist object2) {
                return object1.name().compareToIgnoreCase(object2.name());
            }
        });
    }
}
