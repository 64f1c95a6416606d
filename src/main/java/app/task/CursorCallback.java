/*
 * Receives a finished query's result along with the token that started it.
 */
package app.task;

public interface CursorCallback {
    void onCursorResult(Object cursor, int token);
}
