/*
 * Packs a file or a directory tree into a zip archive, and unpacks an archive into a folder. Both
 * of these run on a background thread and report through a CallBack, while a flat list of files is
 * zipped synchronously. compressFile prepares the paths and the output stream, then zip walks the
 * source recursively and writes one entry per file or directory. upZipFile iterates the archive's
 * entries and writes each one under the target folder, creating parent directories through
 * getRealFileName. zipFiles hands each file to writeFileToZipOutputStream, which opens and closes
 * both the input stream and the entry.
 */
package com.rendario.galabasesdk.utils.zip;

import com.rendario.galabasesdk.utils.io.IoUtil;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * desc:文件压缩工具类（压缩成zip文件）
 */
public class ZipHelper {

    /**
     * 功能：压缩文件或文件夹
     *
     * @param srcFileString 要压缩的文件或文件夹
     * @param zipPath       输出zip文件的路径
     */
    public static void compressFile(final String srcFileString, final String zipPath, final CallBack callBack) {

        // The work runs on a new thread, so the method returns at once and onSuccess or onFailed
        // is invoked on that thread, not on the caller's.
        new Thread(new Runnable() {
            public void run() {
                String srcFile = "";
                srcFile += srcFileString;
                String zipString = "";
                zipString += zipPath;

                //获取输出的压缩文件在哪里
                String fileString = zipString.substring(0, zipString.lastIndexOf("/") + 1);
                File zipDir = new File(fileString);
                //如果文件目录不存在，创建目录
                if (!zipDir.exists()) {
                    GalaLogManager.LogD("输出目录不存在先创建目录-->" + zipDir);
                    zipDir.mkdirs();
                } else {
                    GalaLogManager.LogD("输出目录已存在-->" + zipDir);
                }

                //输出的压缩文件已存在则删除
                File zipFile = new File(zipString);
                // An existing archive at zipPath is removed first, so the new one is written from
                // scratch.
                if (zipFile.exists()) {
                    GalaLogManager.LogD("输出压缩文件存在,默认删除-->" + zipDir);
                    zipFile.delete();
                } else {
                    GalaLogManager.LogD("输出压缩文件不存在-->" + zipDir);
                }

                File srcFileDir = new File(srcFile);
                // A missing source ends the task with onFailed before any output file is opened.
                if (!srcFileDir.exists()) {
                    GalaLogManager.LogD("源文件或者目录不存在");

                    if (callBack != null) {
                        callBack.onFailed();
                    }
                    return;
                }

                //得到是目录还是文件，如果是文件夹压缩后，文件名就是目录名，如果是文件压缩后，文件名就是文件名
                String strBaseName = "";
                // Example: "/sdcard/logs/" is trimmed to "/sdcard/logs", so the base name is
                // "logs" and srcFile becomes "/sdcard/logs/" again. A file "/sdcard/a.txt" gets
                // the base name "a.txt". Only '/' is treated as a separator.
                if (srcFileDir.isDirectory()) {
                    if (srcFile.endsWith("/")) {
                        srcFile = srcFile.substring(0, srcFile.length() - 1);
                    }
                    strBaseName = srcFile.substring(srcFile.lastIndexOf("/") + 1);
                    srcFile += "/";
                } else
                    strBaseName = srcFile.substring(srcFile.lastIndexOf("/") + 1);

                CheckedOutputStream cos = null;
                ZipOutputStream out = null;
                try {
                    GalaLogManager.LogD("压缩开始");
                    // The chain is zip over checked over file stream. Closing out closes the whole
                    // chain, which is why the success path closes only out.
                    cos = new CheckedOutputStream(new FileOutputStream(
                            zipString), new CRC32());

                    out = new ZipOutputStream(cos);

                    zip(out, strBaseName, new File(srcFile));

                    // 将输出流强制Flush
                    out.flush();
                    // 关闭输出流
                    out.close();
                    GalaLogManager.LogD("压缩完成");

                } catch (Exception e) {
                    // On failure both wrappers are closed quietly, and a partly written archive
                    // may remain at zipPath.
                    GalaLogManager.e(e);
                    IoUtil.closeQuietly(out);
                    IoUtil.closeQuietly(cos);

                    if (callBack != null) {
                        callBack.onFailed();
                    }
                    return;
                }

                if (callBack != null) {
                    callBack.onSuccess();
                }
            }
        }).start();
    }


    /**
     * 功能：压缩多个文件成一个zip文件 或者是缩单个文件
     *
     * @param zipOutputStream： 该zip文件所在的输出流
     * @param srcString：       压缩后的zip文件中的文件名字或者是目录名
     * @param file：            需要压缩的文件或者文件夹
     */
    private static void zip(ZipOutputStream zipOutputStream, String srcString,
                            File file) throws IOException {
        // 如果输入的是文件
        if (!file.isDirectory()) {
            GalaLogManager.LogD("需要压缩的地址是文件");
            //生成Entry独享
            ZipEntry entry = new ZipEntry(srcString);
            zipOutputStream.putNextEntry(entry);
            GalaLogManager.LogD("文件名: " + srcString);
            InputStream in = new FileInputStream(file);
            GalaLogManager.LogD("文件路径: " + file);
            byte[] bytes = new byte[1024];
            int c;

            try {
                while ((c = in.read(bytes)) != -1) {

                    zipOutputStream.write(bytes, 0, c);
                }

                // 将输出流强制Flush
                zipOutputStream.flush();
            } finally {
                // The input is closed even when writing fails, and the exception still propagates
                // up to compressFile's catch.
                in.close();
            }
        } else {
            // 如果是目录
            GalaLogManager.LogD("需要压缩的地址是目录");
            File[] files = file.listFiles();

            // The trailing '/' marks the entry as a directory in the archive and prefixes every
            // child's name.
            String directoryName = srcString + "/";
            ZipEntry entry = new ZipEntry(directoryName);

            // 如果输入的为空目录的话，我们需要写入一个ZipEntry对象来保持被压缩文件中目录的存在
            zipOutputStream.putNextEntry(entry);
            GalaLogManager.LogD("目录名: " + directoryName);

            // Each child recurses with its own name appended, so the nesting in the archive
            // matches the source tree.
            for (File f : files) {
                // 递归处理文件夹
                zip(zipOutputStream, directoryName + f.getName(), f);
                GalaLogManager.LogD("目录: " + directoryName + f.getName());
            }

        }
    }


    /**
     * 解压文件
     *
     * @param zipFile    源文件
     * @param folderPath 目的文件夹
     */
    public static void upZipFile(final File zipFile, final String folderPath, final CallBack callBack) {

        // As in compressFile, the callback is invoked on this new thread.
        new Thread(new Runnable() {
            public void run() {
                ZipFile zf = null;
                try {
                    try {
                        // If opening fails the exception is only printed and zf stays null, so the
                        // next use of zf throws and the outer catch reports onFailed.
                        zf = new ZipFile(zipFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    Enumeration<? extends ZipEntry> entries = zf.entries();
                    ZipEntry ze = null;
                    byte[] readContent = new byte[1024];
                    while (entries.hasMoreElements()) {
                        ze = entries.nextElement();
                        // 防止条目路径跳出目的文件夹
                        String entryPath = new File(folderPath + ze.getName()).getCanonicalPath();
                        if (!entryPath.startsWith(new File(folderPath).getCanonicalPath() + File.separator)) {
                            throw new IOException("Illegal zip entry: " + ze.getName());
                        }
                        // A directory entry creates only its last level with mkdir. A file entry
                        // creates any missing parents through getRealFileName, so a file still
                        // extracts even if its directory entry comes later or is absent.
                        if (ze.isDirectory()) {
                            GalaLogManager.LogD("ze.getName() = " + ze.getName());
                            String dirstr = folderPath + ze.getName();
                            String str = new String(dirstr.getBytes("UTF-8"), "UTF-8");
                            GalaLogManager.LogD("str = " + str);
                            File f = new File(str);
                            f.mkdir();
                        } else {
                            GalaLogManager.LogD("ze.getName() = " + ze.getName());
                            // The target file is created, or overwritten if it exists.
                            OutputStream os = new BufferedOutputStream(new FileOutputStream(getRealFileName(folderPath,
                                    ze.getName())));
                            InputStream is = null;
                            try {
                                is = new BufferedInputStream(zf.getInputStream(ze));
                                int readLen = 0;
                                while ((readLen = is.read(readContent, 0, 1024)) != -1) {
                                    os.write(readContent, 0, readLen);
                                }
                            } finally {
                                IoUtil.closeQuietly(is);
                                // The input is closed quietly, but the output is closed normally,
                                // so a failure while flushing the buffered stream still reaches
                                // the outer catch.
                                os.close();
                            }
                        }
                    }
                    zf.close();
                } catch (Exception e) {
                    GalaLogManager.e(e);
                    IoUtil.closeQuietly(zf);
                    if (callBack != null) {
                        callBack.onFailed();
                    }
                    return;
                }

                if (callBack != null) {
                    callBack.onSuccess();
                }
            }
        }).start();

    }

    /**
     * Joins baseDir and the entry name, creates every missing parent directory and returns the
     * file. For example, "/data/out/" plus "a/b.txt" creates "/data/out/a" and returns
     * "/data/out/a/b.txt". The joined path must contain a '/', otherwise substring receives -1 and
     * throws.
     */
    private static File getRealFileName(String baseDir, String absFileName) {
        String realFileName = null;

        try {
            realFileName = new String((baseDir + absFileName).getBytes("UTF-8"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        File ret = new File(realFileName.substring(0, realFileName.lastIndexOf("/")));
        ret.mkdirs();
        ret = new File(realFileName);
        return ret;
    }

    /**
     * 压缩单个或者多个文件
     *
     * @param zipFile
     * @param files
     * @throws Exception
     */
    public static void zipFiles(File zipFile, List<File> files) throws Exception {
        // Runs on the caller's thread and lets exceptions propagate. Each file becomes a top-level
        // entry named only by file.getName(), so two files with the same name make ZipOutputStream
        // throw a duplicate-entry exception.
        ZipOutputStream zipOutputStream = null;

        // create zip file
        try {
            zipOutputStream = new ZipOutputStream(new FileOutputStream(zipFile));

            Iterator<File> fileIterator = files.iterator();
            while (fileIterator.hasNext()) {
                File file = fileIterator.next();

                writeFileToZipOutputStream(file, zipOutputStream);
            }
            // finish writes the archive's central directory, and the finally block then closes the
            // stream quietly even after a failure.
            zipOutputStream.finish();
        } finally {
            IoUtil.closeQuietly(zipOutputStream);
        }
    }

    /**
     * The input is opened before the entry starts, so a missing file throws without adding an
     * empty entry. closeEntry in finally ends the entry whether or not copying succeeded, and does
     * nothing if no entry was started.
     */
    private static void writeFileToZipOutputStream(File file, ZipOutputStream zipOutputStream) throws Exception {
        // reference the file which should be zipped
        FileInputStream fIS = null;

        try {
            fIS = new FileInputStream(file);

            // create a new zip entry and put it to the zip stream.
            zipOutputStream.putNextEntry(new ZipEntry(file.getName()));

            // now write all bytes to the zip stream..
            byte[] tmpBuf = new byte[2 * 1024];
            int readCnt;
            while ((readCnt = fIS.read(tmpBuf)) != -1) {
                zipOutputStream.write(tmpBuf, 0, readCnt);
            }
        } finally {
            IoUtil.closeQuietly(fIS);
            zipOutputStream.closeEntry();
        }
    }


    /**
     * 执行结果回调
     */
    public interface CallBack {
        /**
         * Called on the worker thread after the archive is written or every entry is extracted.
         */
        void onSuccess();

        /**
         * Called on the worker thread when the source is missing or any step throws.
         */
        void onFailed();
    }

}
