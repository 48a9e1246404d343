/*
 * One lyric line with its start time and duration in milliseconds.
 */
package com.dorvira.mark2.layout.lyrics;

public class LyricsSection {
    public int timestamp;
    public String text;
    /**
     * Zero for the last parsed line, which has no following start.
     */
    public int duration = 0;

    public LyricsSection(int time, String text) {
        this.timestamp = time;
        this.text = text;
    }
}
