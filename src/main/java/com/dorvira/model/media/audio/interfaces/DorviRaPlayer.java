/*
 * Media object that can also be moved to a playback position.
 */
package com.dorvira.model.media.audio.interfaces;

public interface DorviRaPlayer extends DorviRaMediaObject {
    void setPosition(long pos);
}
