// Stand-in for the native gomobile engine binding (io.nekohasekai.libbox): a callback the app hands to the engine (ExchangeContext.onCancel).
package io.nekohasekai.libbox;

public interface Func {
    void invoke() throws Exception;
}
