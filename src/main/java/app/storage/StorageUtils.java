package app.storage;

import android.os.Environment;

import java.io.File;

public class StorageUtils {

    /**
     * Resolved once when the class loads, so later changes to the external storage path are not
     * seen.
     */
    public static final String rootDirectory = Environment.getExternalStorageDirectory().getPath();

    /**
     * @return true if the external storage root exists and is writable
     */
    public static boolean isWritable() {
        File rootFile = new File(rootDirectory);
        return rootFile.exists() && rootFile.canWrite();
    }


    /**
     * @return true if the external storage is mounted
     */
    public static boolean isMounted() {
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
    }


    /**
     * Creates the application directory if it is missing.
     *
     * @return true if the storage is writable or mounted, otherwise false
     */
    public static boolean ensureAppDirectory() {
        if (isWritable()) {
            // The result of mkdir is ignored, so true means the storage looked usable, not that
            // the directory was created.
            File dir = new File(rootDirectory, "Ringtone Manager By Acme");
            if (!dir.exists()) dir.mkdir();
            return true;
        } else if (isMounted()) {
            File dir = new File(rootDirectory, "Ringtone Manager By Acme");
            if (!dir.exists()) dir.mkdir();
            return true;
        }
        return false;
    }


    /**
     * Creates the missing subdirectories of the application directory.
     *
     * @return true if the application directory is available, otherwise false
     */
    public static boolean createSubdirectories() {
        // mkdir creates only the last path segment, so the application directory must exist before
        // its subdirectories.
        if (ensureAppDirectory()) {
            /** Creates a list of subdirectories need to create */
            File[] files = new File[]{
                            new File(rootDirectory, "Ringtone Manager By Acme/alarms/"),
                            new File(rootDirectory, "Ringtone Manager By Acme/notications/"),
                            new File(rootDirectory, "Ringtone Manager By Acme/ringtones/"),
                            new File(rootDirectory, "Ringtone Manager By Acme/music/"),
                            new File(rootDirectory, "Ringtone Manager By Acme/.temp/")
            };

            /** Creates all subdirectories got from list */
            for (File file : files) {
                if (!file.exists()) file.mkdir();
            }
            return true;
        }
        return false;
    }


    /** Deletes all files in the .temp directory */
    public static void clearTempDirectory() {
        File tempDirectory = new File(rootDirectory.concat("/Ringtone Manager By Acme/.temp/"));
        if (tempDirectory.exists()) {
            // listFiles returns null when the path is not a directory or cannot be read. Only
            // direct children are deleted, and a non-empty subdirectory stays because delete fails
            // on it.
            File[] tempFiles = tempDirectory.listFiles();
            if (tempFiles != null)
                for (File tempFile : tempFiles) tempFile.delete();
        }
    }
}
