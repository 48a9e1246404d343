/*
 * A list of User objects that can be sorted in place alphabetically by name, ignoring case.
 */
package com.dorvira.model.data.user;

import com.dorvira.model.data.DorviRaDataList;

import java.util.Collections;
import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

public class UserList extends DorviRaDataList<User> {

	public void sortByName() {
		Collections.sort(this, new Comparator<User>() {
            @Override
            public int compare(@NotNull User lhs, @NotNull User rhs) {
                // Both names must be non-null; for example, "alice" sorts before "Bob" even though
                // uppercase letters come first in plain ordering.
                return lhs.name().compareToIgnoreCase(rhs.name());
            }
        });
	}

}
