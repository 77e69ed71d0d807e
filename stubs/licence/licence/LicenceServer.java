/*
 * Stand-in for the licence server that tells a licensed install where its expansion files (OBB)
 * are. It always refuses: every request is answered NOT_LICENSED from its own thread, as a server
 * answers later, and it never hands out an expansion file.
 */
package licence;

import android.content.Context;

public final class LicenceServer {
    /** Reason of a refusal: the install holds no licence. */
    public static final int NOT_LICENSED = 1;

    /**
     * The server's answer to one request.
     */
    public interface Answer {
        /**
         * Licensed: the expansion files, as download URLs and file names of the same order.
         */
        void allow(String[] urls, String[] fileNames);

        void refuse(int reason);
    }

    private LicenceServer() {
    }

    /**
     * Asks whether the application of the context is licensed, the answer being signed for the key.
     */
    public static void check(final Context context, final String publicKey, final Answer answer) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                answer.refuse(NOT_LICENSED);
            }
        }).start();
    }
}
