// Stand-in part: placeholder, to be written (see README).
package standin;

public final class ChatServer {
    private ChatServer() {
    }

    /** Starts the server once (idempotent); called by the runner when it loads a data file. */
    public static void start() {
    }
}
