// Stand-in for the native gomobile engine binding (io.nekohasekai.libbox): the status and body that
// Libbox.sangAPIRequest returns.
package io.nekohasekai.libbox;

public class SangAPIResponse {
    private final int status;
    private final String body;

    SangAPIResponse(int status, String body) {
        this.status = status;
        this.body = body;
    }

    public int getStatus() { return status; }
    public String getBody() { return body; }
}
