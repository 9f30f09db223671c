/*
 * Signals that the cancel flag stopped callWithRetry before another attempt.
 */
package jp.co.fenrovex.libcms;

class Canceled extends Exception {}
