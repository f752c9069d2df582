package go.androidcore.gojni;

public final class R {
	private R() {
	}
}
