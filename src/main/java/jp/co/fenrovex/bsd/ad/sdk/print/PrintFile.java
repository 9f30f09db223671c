/*
 * Describes one file to print: its Uri, a readiness flag and optional encryption details.
 * Encryption is recorded only through setPassword, which stores the password together with a
 * CipherProvider that builds a CipherInputStream for this file. isEncrypted just tests whether a
 * password has been set.
 */
package jp.co.fenrovex.bsd.ad.sdk.print;

import android.net.Uri;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.CipherInputStream;

public class PrintFile {
	public interface CipherProvider {
		CipherInputStream getCipherInputStream(InputStream inputStream, PrintFile printFile);
	}

	private Uri mUri;
	private String mPassword;
	private CipherProvider mCipherProvider;
	/**
	 * Atomic so setReady and isReady can run on different threads without extra locking.
	 */
	private AtomicBoolean mIsReady = new AtomicBoolean();

	public PrintFile(Uri uri) {
		// A file built from a Uri alone starts out ready.
		this(uri, true);
	}

	public PrintFile(Uri uri, boolean ready) {
		mUri = uri;
		mIsReady.set(ready);
	}

	public void setPassword(String password, CipherProvider cipherProvider) {
		// Both values are required together, so an encrypted file always has a provider to decrypt
		// it.
		if (password == null || cipherProvider == null) {
			throw new IllegalArgumentException("password and provider cannot be null");
		}

		mPassword = password;
		mCipherProvider = cipherProvider;
	}

	public Uri getUri() {return mUri;}

	public boolean isEncrypted() {
		return mPassword != null;
	}

	public String getPassword() {
		return mPassword;
	}

	public CipherProvider getCipherProvider() {
		return mCipherProvider;
	}

	public void setReady(boolean ready) {mIsReady.set(ready);}

	public boolean isReady() {return mIsReady.get();}
}
