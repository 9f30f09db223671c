/*
 * Checked exception with no fields or message, used only as a signal type.
 */
package jp.co.fenrovex.libccs;

class CCBAuthRequired extends Exception {
}
