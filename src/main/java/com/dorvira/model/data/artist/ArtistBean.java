/*
 * Holds an artist's profile text on top of the category bean fields; Artist writes mProfile
 * directly within the package.
 */
package com.dorvira.model.data.artist;

import com.dorvira.model.data.database.DorviRaCategoryDBDataBean;

public class ArtistBean extends DorviRaCategoryDBDataBean {
    String mProfile;

    ArtistBean(long id) {
        super(id);
    }

    protected ArtistBean(ArtistBean data) {
        super(data);
    }

    public String profile() {
        return mProfile;
    }
}
