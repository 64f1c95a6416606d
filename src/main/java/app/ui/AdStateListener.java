/*
 * Callback BaseActivity uses to report whether its banner ad is available.
 */
package app.ui;

public interface AdStateListener {
    void onAdStatus(boolean loaded);
}
