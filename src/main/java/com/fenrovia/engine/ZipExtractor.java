/*
 * Unpacks a map archive into a directory in one streaming pass. extract wipes the destination
 * first, then writes each entry, creating parent folders as needed. Any file named map.zip or
 * btle.zip is itself unpacked by a fresh extractor via extractFlat into the folder holding it,
 * keeping what is already there. Every entry name is checked against the output directory, and one
 * that resolves outside it aborts with IOException. outputDir, zipStream and lastEntryName are
 * instance fields shared across calls, and each public extract closes the stream it was given.
 */
package com.fenrovia.engine;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class ZipExtractor {

    private String lastEntryName;
    private File outputDir;
    private ZipInputStream zipStream;

    /**
     * Depth-first, so a directory is emptied before its own delete; a missing path is simply not
     * deleted, and delete results are ignored.
     */
    private void deleteRecursive(File path) {
        if (path.isDirectory()) {
            File[] list = path.listFiles();
            for (File child : list) {
                deleteRecursive(child);
            }
        }
        path.delete();
    }

    /**
     * Canonical paths resolve .. segments and symlinks, so an entry ../x under /data/out becomes
     * /data/x and throws. The separator suffix stops a sibling like /data/out2 from passing as
     * inside /data/out.
     */
    private File resolveEntry(String name) throws IOException {
        File target = new File(outputDir, name);
        String basePath = outputDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (!targetPath.equals(basePath)
                && !targetPath.startsWith(basePath + File.separator)) {
            throw new IOException("Zip entry is outside of the output directory: " + name);
        }
        return target;
    }

    /**
     * An empty name targets outputDir itself; the mkdirs result is not checked.
     */
    private void ensureDirectory(String name) {
        File dirPath = new File(outputDir, name);
        if (!dirPath.isDirectory())
            dirPath.mkdirs();
    }

    public String extract(ZipInputStream stream, File output, boolean overwrite)
            throws IOException {
        outputDir = output;
        zipStream = stream;
        deleteRecursive(output);
        // Recreates the just-deleted root so entries can be written into it.
        ensureDirectory("");
        try {
            extractEntries(overwrite);
        } finally {
            zipStream.close();
        }
        // Name of the last entry read, or null when a new instance is given an empty archive.
        return lastEntryName;
    }

    public void extractEntries(boolean overwrite) throws IOException {
        ZipEntry ze = null;
        while ((ze = zipStream.getNextEntry()) != null) {
            lastEntryName = ze.getName();
            // Called only to reject escaping names before any directory is created; the File is
            // resolved again below for file entries.
            resolveEntry(lastEntryName);
            String lastDirName = "";
            // Example: a/b/c.txt splits into three parts, giving /a/b, which new File places under
            // outputDir.
            String[] pathList = lastEntryName.split("/");
            if (pathList.length > 1) {
                for (int i = 0; i < pathList.length - 1; i++) {
                    lastDirName = lastDirName + "/" + pathList[i];
                }
                ensureDirectory(lastDirName);
            }
            Log.v("Decompress", "Unzipping " + lastEntryName);
            if (ze.isDirectory()) {
                // With overwrite, whatever already sits in that directory is deleted before it is
                // recreated.
                if (overwrite) {
                    File directory = new File(outputDir, lastEntryName);
                    deleteRecursive(directory);
                }
                ensureDirectory(lastEntryName);
            } else {
                // Reads from this wrapper end at the current entry's end; it is left unclosed
                // because closing it would close the whole archive.
                BufferedInputStream fin = new BufferedInputStream(zipStream);
                File outFile = resolveEntry(lastEntryName);
                // Without overwrite an existing file is kept, and closeEntry skips the entry's
                // unread bytes.
                if (overwrite || !outFile.exists()) {
                    FileOutputStream fout = new FileOutputStream(outFile);
                    BufferedOutputStream bufout = new BufferedOutputStream(fout);
                    byte buffer[] = new byte[1024];
                    int length = 0;
                    try {
                        while ((length = fin.read(buffer, 0, 1024)) >= 0) {
                            bufout.write(buffer, 0, length);
                        }
                    } finally {
                        bufout.close();
                        fout.close();
                    }
                }
                zipStream.closeEntry();

                // With no slash, lastIndexOf gives -1, so the whole name is kept.
                String zipName = lastEntryName.substring(lastEntryName
                        .lastIndexOf("/") + 1);
                if (zipName.equals("map.zip") || zipName.equals("btle.zip")) {
                    // Empty files are skipped, and inner archive errors are only logged, so the
                    // outer extraction carries on.
                    if (outFile.length() != 0) {
                        try {
                            ZipInputStream innerZipStream = new ZipInputStream(
                                    new FileInputStream(outFile));
                            ZipExtractor extractor = new ZipExtractor();
                            extractor.extractFlat(innerZipStream,
                                    outFile.getParentFile(), overwrite);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Unlike extract, leaves the existing contents of output in place.
     */
    public String extractFlat(ZipInputStream stream, File output,
            boolean overwrite) throws IOException {
        outputDir = output;
        zipStream = stream;
        ensureDirectory("");
        try {
            extractFlatEntries(overwrite);
        } finally {
            zipStream.close();
        }
        return lastEntryName;
    }

    public void extractFlatEntries(boolean overwrite) throws IOException {
        ZipEntry ze = null;
        // Only the first directory entry is recorded as lastEntryName and, with overwrite,
        // cleared; later directories are only created. lastEntryName stays unchanged when the
        // archive has no directory entry.
        boolean hasFirstEntry = false;
        while ((ze = zipStream.getNextEntry()) != null) {
            Log.v("Decompress", "Unzipping " + ze.getName());
            resolveEntry(ze.getName());
            if (ze.isDirectory()) {
                if (!hasFirstEntry) {
                    lastEntryName = ze.getName();
                    hasFirstEntry = true;
                    if (overwrite) {
                        File directory = new File(outputDir, lastEntryName);
                        deleteRecursive(directory);
                    }
                }
                ensureDirectory(ze.getName());
            } else {
                BufferedInputStream fin = new BufferedInputStream(zipStream);
                File outFile = resolveEntry(ze.getName());
                // Same keep-or-replace rule as extractEntries; no nested archives are unpacked
                // here.
                if (overwrite || !outFile.exists()) {
                    FileOutputStream fout = new FileOutputStream(outFile);
                    BufferedOutputStream bufout = new BufferedOutputStream(fout);
                    byte buffer[] = new byte[1024];
                    int length = 0;
                    try {
                        while ((length = fin.read(buffer, 0, 1024)) >= 0) {
                            bufout.write(buffer, 0, length);
                        }
                    } finally {
                        bufout.close();
                        fout.close();
                    }
                }
                zipStream.closeEntry();
            }
        }
    }
}
