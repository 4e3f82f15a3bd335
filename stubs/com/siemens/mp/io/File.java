package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the phone maker's file API, which no registry serves. A drive such as "a:/" is a
 * folder of the same name ("a") under the root that the system property files.root names
 * (default: "files" in the working folder). The system property files.space, when set, caps the
 * free space reported.
 */
public class File {
    private static final Map<Integer, RandomAccessFile> handles = new HashMap<Integer, RandomAccessFile>();
    private static int nextHandle = 0;

    private static java.io.File local(String path) {
        int colon = path.indexOf(":/");
        java.io.File drive = new java.io.File(System.getProperty("files.root", "files"), path.substring(0, Math.max(colon, 0)));
        return colon < 0 ? drive : new java.io.File(drive, path.substring(colon + 2));
    }

    /**
     * The length of the file, 0 for a folder, -1 when missing.
     */
    public static int exists(String path) {
        java.io.File file = local(path);
        return file.exists() ? (int) file.length() : -1;
    }

    public static void delete(String path) throws IOException {
        if (!local(path).delete()) {
            throw new IOException("cannot delete " + path);
        }
    }

    public static int spaceAvailable() {
        long free = new java.io.File(System.getProperty("files.root", "files")).getAbsoluteFile().getUsableSpace();
        return (int) Math.min(free, Long.getLong("files.space", Integer.MAX_VALUE));
    }

    /**
     * The names in a folder, in order; null when it is no folder.
     */
    public static String[] list(String path) {
        String[] names = local(path).list();
        if (names != null) {
            Arrays.sort(names);
        }
        return names;
    }

    public static boolean isDirectory(String path) {
        return local(path).isDirectory();
    }

    public static void rename(String from, String to) throws IOException {
        if (!local(from).renameTo(local(to))) {
            throw new IOException("cannot rename " + from);
        }
    }

    public static void copy(String from, String to) throws IOException {
        Files.copy(local(from).toPath(), local(to).toPath());
    }

    /**
     * Opens the file for reading and writing, creating it; a path ending in '/' makes that
     * folder. Returns a handle, or -1.
     */
    public int open(String path) {
        try {
            if (path.endsWith("/")) {
                return local(path).mkdirs() ? 0 : -1;
            }
            synchronized (handles) {
                handles.put(++nextHandle, new RandomAccessFile(local(path), "rw"));
                return nextHandle;
            }
        } catch (IOException e) {
            return -1;
        }
    }

    private static RandomAccessFile file(int handle) throws IOException {
        synchronized (handles) {
            RandomAccessFile file = handles.get(handle);
            if (file == null) {
                throw new IOException("bad handle " + handle);
            }
            return file;
        }
    }

    public int length(int handle) throws IOException {
        return (int) file(handle).length();
    }

    public int seek(int handle, int position) throws IOException {
        file(handle).seek(position);
        return position;
    }

    public int write(int handle, byte[] data, int offset, int length) throws IOException {
        file(handle).write(data, offset, length);
        return length;
    }

    public int close(int handle) throws IOException {
        synchronized (handles) {
            RandomAccessFile file = handles.remove(handle);
            if (file != null) {
                file.close();
            }
        }
        return 0;
    }
}
