package am.doit.dohome.strip.Utils;

import am.doit.dohome.strip.Global.GlobalApplication;

import java.io.File;
import java.io.IOException;

public class FileUtils {

    /**
     * Creates (if missing) the file of this name in the WifiMusic folder, and the folder itself.
     */
    public static File createLocalFile(String name) throws IOException {
        GlobalApplication.createFolder(GlobalApplication.getRootDir());
        File file = new File(GlobalApplication.getRootDir(), name);
        file.createNewFile();
        return file;
    }
}
