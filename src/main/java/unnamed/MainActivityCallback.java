package unnamed;

/**
 * Marks the MainActivity that GlobalState holds while it is attached.
 */
public interface MainActivityCallback {
}
