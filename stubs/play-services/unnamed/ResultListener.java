/*
 * Stand-in for the Play services result callback.
 */
package unnamed;

public interface ResultListener<R> {
	void onResult(R result);
}
