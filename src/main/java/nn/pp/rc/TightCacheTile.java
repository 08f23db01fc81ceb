package nn.pp.rc;

/**
 * Keeps a fixed number of byte buffers in which tile data streams can be
 * saved and later restored.
 */
public class TightCacheTile {
    private int cacheDepth;
    private byte cache[][];
    
    /**
     * All buffers are allocated up front. For example, a depth of 4 with a length of 1024 holds
     * 4096 bytes.
     */
    public TightCacheTile(int cacheDepth, int bufferLength) {
        this.cacheDepth = cacheDepth;
        this.cache = new byte[cacheDepth][];
        // allocate the buffers
        for (int i = 0; i < cacheDepth; i++)
            this.cache[i] = new byte[bufferLength];
    }
    
    /**
     * cacheId must be in 0..cacheDepth-1 and offsetCache+length must not exceed bufferLength.
     * Otherwise arraycopy throws IndexOutOfBoundsException.
     */
    public void restoreDataStream(int cacheId, int offsetCache, int length, byte[] data, int offset) {
        System.arraycopy(cache[cacheId], offsetCache, data, offset, length);
    }

    /**
     * Overwrites the buffer in place. The same range rules apply as for restoring.
     */
    public void saveDataStream(int cacheId, int offsetCache, int length, byte[] data, int offset) {
        System.arraycopy(data, offset, cache[cacheId], offsetCache, length);
    }
}
