package unnamed;

/**
 * The app's store, made by GlobalState.onCreate; it holds nothing yet.
 */
public class StoreData {
}
