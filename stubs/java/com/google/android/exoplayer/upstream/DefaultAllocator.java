// Stand-in for ExoPlayer r1's default allocator (ExoPlayer r1 is not served by any registry): keeps
// its segment size; allocates nothing, as nothing is read.
package com.google.android.exoplayer.upstream;

public final class DefaultAllocator implements Allocator {
    private final int individualAllocationSize;

    public DefaultAllocator(int individualAllocationSize) {
        this.individualAllocationSize = individualAllocationSize;
    }
}
