// Stand-in for the native gomobile engine binding (io.nekohasekai.libbox): a list of strings the app hands to the engine.
package io.nekohasekai.libbox;

public interface StringIterator {
    boolean hasNext();

    String next();

    int len();
}
