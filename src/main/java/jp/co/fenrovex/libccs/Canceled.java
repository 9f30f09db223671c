/*
 * Checked exception thrown by callWithRetry when the task was cancelled between attempts.
 */
package jp.co.fenrovex.libccs;

class Canceled extends Exception {
}
