/*
 * Declares one method taking an index and a public flag.
 */
package com.dorvira.mark2.adapter;

public interface FeedRecordingViewHolderInterface {
	public void setPublic(int index, boolean isPublic);
}
