// Stand-in for the core library's callback interface (sdlibrary, a maker's binary that can't be
// had): the four calls that the core makes into the app, as GlobalState implements them.
package sdlibrary;

public interface AndroidCallBacks {
    void selectContext(String base);

    byte[] readDir(String treeUri, String dir) throws Exception;

    byte[] readFile(String treeUri, String path) throws Exception;

    void updateSettigsEnv();
}
