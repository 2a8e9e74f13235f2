/*
 * Holds a reading store and start and end offsets, empty at construction, plus a static logger
 * that other classes in the package log through.
 */
package uk.co.galnorio.thermalib;

class ReadingSeriesImpl
{
    private enum StoreMode { Basic, Optim1 }

    static ThermaLog logger = new ThermaLog();

    interface InternalReadingStore {
    }

    private InternalReadingStore store;

    private int startOffset;
    private int endOffset;

    ReadingSeriesImpl() {
        StoreMode m = StoreMode.Optim1;
        store = null;

        startOffset = 0;
        endOffset = 0;
    }

    public String toString() {
        // String.valueOf prints "null" while the store is unset, so this works on a fresh
        // instance.
        return String.format("startOffset=%d, endOffset=%d, blocks=%s", startOffset, endOffset, String.valueOf(store));
    }


}
