/*
 * Bundles the three things a launch needs, the registry, the key and the contract, as final fields
 * with no behaviour of their own.
 */
package unnamed;

/**
 * A registry key and its contract, as MainActivity.launchDocumentTreePicker launches them.
 */
public class ResultLauncher {
    public final ResultRegistry registry;
    public final String key;
    public final ResultContract contract;

    public ResultLauncher(ResultRegistry registry, String key, ResultContract contract) {
        this.registry = registry;
        this.key = key;
        this.contract = contract;
    }
}
