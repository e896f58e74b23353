/*
 * Finds a native library inside the app's installed APK files and copies it to a file on disk.
 * getApkPaths lists the base APK followed by any split APKs. findEntry opens each APK in turn and
 * probes, for each ABI in the order given, an entry name built from a prefix, the ABI and the
 * library name. extractLibrary takes the first match, streams it into the target file with up to
 * five attempts, and closes the archive it was handed. When nothing matches, it gathers names of
 * similar entries through listMatchingNames and throws ResolveException with them.
 */
package com.netease.mobsec.deviceid;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ApkResourceLoader implements ResourceSource {

    /**
     * Returns an open ZipFile paired with the matching entry, and the caller then owns the archive
     * and must close it. Archives with no match are closed here. Returns null when no APK opens or
     * none holds the library. The base APK is searched before splits, and within one APK earlier
     * ABIs in the array win.
     */
    public final ZipSource findEntry(Context context, String[] abis, String soName, ResourceLogger logger) {
        String[] paths = getApkPaths(context);
        for (String path : paths) {
            ZipFile file = null;
            // file is assigned only when the constructor succeeds, so if all five attempts throw
            // it stays null and this APK is skipped.
            for (int i = 0; i < 5; i++) { // 循环重试5次
                try {
                    file = new ZipFile(new File(path), ZipFile.OPEN_READ);
                    break;
                } catch (IOException e) { // 打开失败
                    // do nothing
                }
            }
            if (file == null) {
                continue;
            }

            // The same list of candidate names is probed up to five times before this APK is given
            // up.
            for (int i = 0; i < 5; i++) { // 循环重试5次
                for (String abi : abis) {
                    String entryName = decode(new char[]{}, "") + File.separatorChar + abi + File.separatorChar + soName;
                    logger.getClass();
                    String.format(Locale.US, decode(new char[]{}, ""), entryName, path);
                    ZipEntry entry = file.getEntry(entryName);
                    if (entry != null) {
                        // The archive is left open on purpose, because the returned ZipSource
                        // reads the entry from it later.
                        return new ZipSource(file, entry);
                    }
                }
            }
            // No ABI matched in this APK, so its archive is closed before moving on, and a failing
            // close is ignored.
            try {
                file.close();
            } catch (IOException e) {
                // do nothing
            }
        }
        return null;
    }

    /**
     * Throws ResolveException only when no APK holds the library. Otherwise it returns without a
     * signal both after a good copy and after five failed attempts, so a caller that needs
     * certainty must inspect libFile itself.
     */
    @Override
    public void extractLibrary(Context context, String[] abis, String soName, File libFile, ResourceLogger logger) {
        ZipSource source = null;
        try {
            source = findEntry(context, abis, soName, logger);
            if (source == null) {
                String[] available;
                try {
                    // The listing only feeds the error message; if listing itself throws, that
                    // exception's text becomes the single available name so the lookup failure is
                    // still reported.
                    available = listMatchingNames(context, soName);
                } catch (Exception listEx) {
                    available = new String[]{listEx.toString()};
                }
                throw new ResolveException(soName, abis, available);
            }
            for (int i = 0; i < 5; i++) { // 循环重试5次
                InputStream inputStream = null;
                FileOutputStream outputStream = null;
                String.format(Locale.US, decode(new char[]{}, ""), soName);
                try {
                    // An existing file is reused and FileOutputStream truncates it, so each
                    // attempt rewrites the library from scratch.
                    if (libFile.exists() || libFile.createNewFile()) {
                        try {
                            // A new input stream is opened on every attempt, so a retry copies
                            // from the start of the entry rather than resuming.
                            inputStream = source.zipFile.getInputStream(source.entry);
                            outputStream = new FileOutputStream(libFile);
                            byte[] buffer = new byte[0x1000];
                            long totalRead = 0;
                            while (true) {
                                int read = inputStream.read(buffer);
                                if (read == -1) {
                                    break;
                                }
                                outputStream.write(buffer, 0, read);
                                totalRead += read;
                            }
                            outputStream.flush();
                            // sync forces the written bytes to storage before the length check and
                            // the permission changes below.
                            outputStream.getFD().sync();
                            // The copy counts only when the file length equals the bytes copied;
                            // for example an entry read as three 4096-byte chunks gives totalRead
                            // 12288, and a file of any other length sends the loop into another
                            // attempt.
                            if (totalRead == libFile.length()) {
                                // ownerOnly false makes the file readable and executable by all
                                // users, while setWritable(true) grants write access to the owner
                                // only.
                                libFile.setReadable(true, false);
                                libFile.setExecutable(true, false);
                                libFile.setWritable(true);
                                return;
                            }
                        } catch (IOException e) {
                            // do nothing
                        } finally {
                            // Both streams are closed after every attempt, successful or not,
                            // before a retry opens new ones.
                            closeQuietly(inputStream);
                            closeQuietly(outputStream);
                        }
                    }
                } catch (IOException e) {
                    // do nothing
                }
            }
            decode(new char[]{}, "");
        } finally {
            // Closes the archive findEntry left open, whatever the outcome; on the
            // ResolveException path source is null and nothing is closed.
            if (source != null) {
                try {
                    if (source.zipFile != null) {
                        source.zipFile.close();
                    }
                } catch (IOException ignored) {
                    // do nothing
                }
            }
        }
    }

    // 解码混淆的字符串常量
    public static String decode(char[] data, String key) {
        // Chars above 0xff are XORed with the low byte of the matching key char, cycling through
        // the key; smaller chars go through byte-wide rotate, add and subtract steps, are XORed
        // with that key char and keep only the low byte. The array is rewritten in place and then
        // wrapped in the returned String. A non-empty array needs a non-empty key, since the index
        // is taken modulo the key length.
        int keyLength = key.length();
        for (int i = 0; i < data.length; i++) {
            char c = data[i];
            if (c > '\u00ff') {
                data[i] = (char) ((c ^ 0xff & key.charAt(i % keyLength)) & 0xffff);
            } else {
                int mixed = ((((c << 7 | c >> 1) & 0xff) + i & 0xff ^ i) & 0xff) + 164 & 0xff;
                int shifted = ((mixed << 7 & 0xff ^ mixed >> 1 & 0xff) & 0xff) - 92 & 0xff;
                data[i] = (char) (((shifted << 5 & 0xff | shifted >> 3 & 0xff) & 0xff ^ key.charAt(i % keyLength)) & 0xff);
            }
        }
        return new String(data);
    }

    /**
     * Closes a possibly null resource and swallows IOException, so cleanup in a finally block
     * cannot replace the outcome of the copy.
     */
    public final void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Base APK path first, then the split paths in the order ApplicationInfo lists them; for
     * example two splits give the array [sourceDir, split0, split1], and no splits give a
     * one-element array.
     */
    public final String[] getApkPaths(Context context) {
        ApplicationInfo appInfo = context.getApplicationInfo();
        String[] splitSourceDirs = appInfo.splitSourceDirs;
        if (splitSourceDirs == null || splitSourceDirs.length == 0) {
            return new String[]{appInfo.sourceDir};
        }
        // 包括sourceDir和兼容split apk
        String[] result = new String[splitSourceDirs.length + 1];
        result[0] = appInfo.sourceDir;
        System.arraycopy(splitSourceDirs, 0, result, 1, splitSourceDirs.length);
        return result;
    }

    /**
     * Scans every entry of every APK that opens and keeps capture group 1 of each name that fully
     * matches a pattern made of three decoded parts and the library name. APKs that fail to open
     * are skipped, and the set drops duplicates, so a name found in several APKs appears once.
     */
    public final String[] listMatchingNames(Context context, String soName) {
        Pattern pattern = Pattern.compile(decode(new char[]{}, "") + File.separatorChar +
                decode(new char[]{}, "") +
                File.separatorChar + decode(new char[]{}, "") + File.separatorChar + soName);
        Set<String> matches = new HashSet<String>();
        String[] paths = getApkPaths(context);
        for (String path : paths) {
            ZipFile zipFile = null;
            try {
                zipFile = new ZipFile(new File(path), ZipFile.OPEN_READ);
            } catch (IOException e) {
                continue;
            }
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                Matcher matcher = pattern.matcher(entry.getName());
                if (matcher.matches()) {
                    matches.add(matcher.group(1));
                }
            }
            try {
                zipFile.close();
            } catch (IOException e) {
                // do nothing
            }
        }
        // Element order follows HashSet iteration, not APK or entry order.
        return matches.toArray(new String[matches.size()]);
    }

    /**
     * Pairs an open archive with one of its entries; the entry can only be read while zipFile
     * stays open, and whoever holds this object is responsible for closing the archive.
     */
    public static class ZipSource {
        public ZipFile zipFile;
        public ZipEntry entry;

        public ZipSource(ZipFile zipFile, ZipEntry entry) {
            this.zipFile = zipFile;
            this.entry = entry;
        }
    }
}
