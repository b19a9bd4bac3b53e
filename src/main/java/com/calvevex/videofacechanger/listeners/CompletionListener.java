/*
 * Single-method callback with no arguments, used by NewVideoFragment to hear the adapter's
 * load-more signal.
 */
package com.calvevex.videofacechanger.listeners;

public interface CompletionListener {
    void onComplete();
}
