package ru.pelraro.search.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.search.mrb.MrbSharedPreferences;

/**
 * Hands the install referrer to delegates. A delegate added before the referrer arrives is
 * answered with null at once and again with the referrer when it arrives.
 */
public class GPController {

    // Kept apart from the gp preference, which gets a default value on its first read.
    private static final String RECEIVED_REFERRER = "gpControllerReferrer";

    private static final List<SendGP> waiting = new ArrayList<SendGP>();

    public interface SendGP {
        void send(String ref);
    }

    /**
     * Delegates are called under the lock, so a late referrer cannot overtake the first answer.
     */
    public static synchronized void addDelegate(Context context, SendGP delegate) {
        String ref = MrbSharedPreferences.getInstance().getString(RECEIVED_REFERRER);
        if (ref == null) {
            waiting.add(delegate);
        }
        delegate.send(ref);
    }

    /**
     * Stores the referrer, so later delegates get it at once even after a restart, and answers
     * every waiting delegate with it.
     */
    public static synchronized void onReferrerReceived(Context context, String referrer) {
        MrbSharedPreferences.getInstance().putString(RECEIVED_REFERRER, referrer);
        List<SendGP> delegates = new ArrayList<SendGP>(waiting);
        waiting.clear();
        for (SendGP delegate : delegates) {
            delegate.send(referrer);
        }
    }
}
