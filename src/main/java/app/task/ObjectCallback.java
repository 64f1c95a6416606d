/*
 * Receives one result object of any type through onResult.
 */
package app.task;

public interface ObjectCallback {
    void onResult(Object result);
}
