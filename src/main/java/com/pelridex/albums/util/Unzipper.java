package com.pelridex.albums.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts a zip archive into destDir, skipping entries that would land outside it, and deletes
 * the archive when done.
 */
public final class Unzipper {
    private String zipPath;
    private String destDir;

    /**
     * destDir is joined to entry names without a separator for directories but with "/" for files,
     * so it should end with "/".
     */
    public Unzipper(String zipPath, String destDir) {
        this.zipPath = zipPath;
        this.destDir = destDir;
        AppLogger.log("Unzip to", destDir);
        // Makes sure destDir exists before any entry is written.
        createDirectory("");
    }
    public final void extract() {

        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath))) {
            ZipEntry ze = null;

            byte[] buffer = new byte[2048];

            while ((ze = zis.getNextEntry()) != null) {
                // create dir if required while unzipping
                if (ze.isDirectory()) {
                    // Entries resolving outside destDir, such as names with "../", are skipped
                    // rather than written.
                    if (!isInsideDestDir(new File(destDir + ze.getName()))) {
                        AppLogger.log("Skipping entry", ze.getName());
                        continue;
                    }
                    createDirectory(ze.getName());
                } else {
                    // Parent directories are made here too, so a file whose directory entry comes
                    // later or is missing still opens.
                    File outFile = new File(destDir+"/"+ze.getName());
                    if (!isInsideDestDir(outFile)) {
                        AppLogger.log("Skipping entry", ze.getName());
                        continue;
                    }
                    outFile.getParentFile().mkdirs();
                    try (FileOutputStream fout = new FileOutputStream(outFile)) {
                        int count;
                        while ((count = zis.read(buffer)) > 0) {
                            fout.write(buffer, 0, count);
                        }
                    }
                    zis.closeEntry();
                }
            }
            // Reached only if every entry succeeded; any exception leaves the zip file in place
            // and partial output on disk. The streams are closed either way.
            new File(zipPath).delete();

        } catch(Exception e) {
            AppLogger.log("Decompress", e);
        }
    }

    /**
     * Compares canonical paths so symlinks and ".." are resolved; the separator suffix stops
     * "/a/bc" matching base "/a/b".
     */
    private boolean isInsideDestDir(File file) throws IOException {
        String base = new File(destDir).getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    private void createDirectory(String dirName) {
        File f1 = new File(destDir + dirName);
        if (!f1.isDirectory()) {
            f1.mkdirs();
        }
    }
}
