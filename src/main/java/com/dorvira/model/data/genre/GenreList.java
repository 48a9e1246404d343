package com.dorvira.model.data.genre;

import com.dorvira.model.data.DorviRaDataList;

import java.util.Collections;
import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

public class GenreList extends DorviRaDataList<Genre> {

    public GenreList() {
        super();
    }

    /***
     * Sort list by genre name, making sure that entry 0 is the All Genres option
     */
    public void sortByNameKeepAllGenresAtTop() {
        // Precondition: the list is non-empty and entry 0 is the All Genres entry. It is taken out
        // so the name sort cannot move it.
        Genre allGenres = remove(0);

        Collections.sort(this, new Comparator<Genre>() {

            @Override
            public int compare(@NotNull Genre a, @NotNull Genre b) {
                // The comparison is case-sensitive String ordering of names.
                return a.bean().name().compareTo(b.bean().name());
            }
        });

        add(0, allGenres);
    }
}
