/*
 * Acts as a single-method callback whose behaviour is fixed by kind. Kinds 0 and 1 turn a byte
 * into two lowercase hex digits for digest strings. Kinds 2 to 4 log the throwable in field c of
 * their argument under a purchase tag, and any other kind returns a random int.
 */
package app.installer;

import android.util.Log;

import kotlin.jvm.functions.Function1;

/**
 * Shared function: hex formatting of a byte (0, 1), billing handler error
 * logging (2-4) and a random value of at least 65536 (other).
 */
public final class ResultFunction implements Function1 {

	public final int kind;

	public ResultFunction(int kind) {
		this.kind = kind;
	}

	@Override
	public final Object invoke(Object obj) {
		switch (kind) {
			case 0:
				// Formatting a Byte with %x treats it as unsigned, so -1 becomes "ff" and 10
				// becomes "0a", giving 64 characters for a 32-byte SHA-256 digest.
				return String.format("%02x", obj);
			case 1:
				return String.format("%02x", obj);
			case 2:
				Throwable th = ((d3.P_2) obj).c;
				if (th != null) {
					Log.e("IN_APP_PURCHASE", "userSelectedalternativeBilling handler error: " + th);
				}
				return kotlin.Unit.INSTANCE;
			case 3:
				Throwable th2 = ((d3.P_2) obj).c;
				if (th2 != null) {
					Log.e("IN_APP_PURCHASE", "onBillingServiceDisconnected handler error: " + th2);
				}
				return kotlin.Unit.INSTANCE;
			case 4:
				Throwable th3 = ((d3.P_2) obj).c;
				if (th3 != null) {
					Log.e("IN_APP_PURCHASE", "onPurchaseUpdated handler error: " + th3);
				}
				return kotlin.Unit.INSTANCE;
			default:
				// nextInt yields 0 to 2147418111, so the result spans 65536 to Integer.MAX_VALUE
				// without overflowing.
				return kotlin.random.Random.Default.nextInt(2147418112) + 65536;
		}
	}
}
