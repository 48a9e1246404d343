/*
 * A list of packs that can sort itself by name while keeping its first entry in place.
 */
package com.dorvira.model.data.packs;

import com.dorvira.model.data.DorviRaDataList;

import java.util.Collections;
import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

public class PackList extends DorviRaDataList<Pack> {

	/**
	 * The first element is taken out, the rest are sorted by name with case-sensitive
	 * String.compareTo, and the first is put back. For [All, Rock, Blues] the result is [All,
	 * Blues, Rock]. An empty list makes remove(0) throw.
	 */
	public void sortByNameKeepAllGenresAtTop() {
		Pack firstPack = remove(0);
		Collections.sort(this, new Comparator<Pack>() {
			@Override
			public int compare(@NotNull Pack lhs, @NotNull Pack rhs) {
				return lhs.bean().name().compareTo(rhs.bean().name());
			}
		});
		add(0, firstPack);
	}
}
