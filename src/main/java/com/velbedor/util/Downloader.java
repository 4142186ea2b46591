/*
 * Downloads an APK with resume support and hands it to the system installer. downloadPackage uses
 * sContext, which must already be set. It reuses an existing dest2.apk whose package name matches
 * this app and whose version name equals ApkVer; otherwise it deletes that file and starts a
 * Download thread. The thread appends to dest2.tmp from the offset saved under "DllastPos" through
 * Tools and posts progress to DownloadHandler. At end of stream it renames the file, opens the
 * installer and kills the process. cancel only sets a flag, which the thread checks before and
 * between reads.
 */
package com.velbedor.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;

public class Downloader {
    // Message id for download
    public static final int MSG_DOWNLOAD_START = 200;
    public static final int MSG_DOWNLOAD_POSITION = 201;
    public static final int MSG_DOWNLOAD_COMPLETE = 202;
    public static final int MSG_DOWNLOAD_ERROR = 203;
    // Message key for download
    public static final String MSG_KEY_DOWNLOAD_FILESIZE = "downloadsize";
    public static final String MSG_KEY_DOWNLOAD_POSITION = "downloadpos";
    public static final String APK_TMP  = "dest2.tmp";
    public static final String APK_NAME = "dest2.apk";

    public static Context sContext = null;
    private static boolean mCanceled = false;
    /**
     * Bytes written into dest2.tmp so far; it is saved to "DllastPos" on cancel and whenever the
     * temp file is closed.
     */
    static int iDownloadFilePosition = 0;
    static AlertDialog mDlgDownload;
    static TextView mDlgDlTv;
    static ProgressBar mDlgDlProgressBar;

    /**
     * The no-argument Handler binds to the looper of the thread that first loads this class, so
     * that must be the UI thread for the dialog work to run.
     */
    private static Handler mHandlerDownload = new DownloadHandler();

    // Cancel downloading process.
    public static void cancel() {
        mCanceled = true;
    }

    // URL for apk file
    public static void downloadPackage(final String ApkUrl, final String ApkDir, String ApkVer) {
        // Preloading the saved offset means a cancel before the thread writes anything stores the
        // old offset again, not 0.
        int lastPos = Tools.getIntegerForKey("DllastPos", 0);
        iDownloadFilePosition = lastPos;
        // START is sent before validation so an ERROR message always has a dialog text view to
        // write into.
        Downloader.mHandlerDownload.sendEmptyMessage(MSG_DOWNLOAD_START);

        if (ApkUrl == null || ApkUrl.length() == 0) {
            // null or empty URL, emit error message
            Downloader.mHandlerDownload.sendEmptyMessage(MSG_DOWNLOAD_ERROR);
            return;
        }

        if (ApkDir == null || ApkDir.length() == 0) {
            // null or empty path, emit error message
            Downloader.mHandlerDownload.sendEmptyMessage(MSG_DOWNLOAD_ERROR);
            return;
        }

        try {
            // clean up last cancel flag
            mCanceled = false;

            // check exist apkfile ver/packagename.
            String apkFilePath = ApkDir + APK_NAME;
            File apkfile = new File(apkFilePath);
            if (apkfile.exists()) {
                PackageInfo pi = sContext.getPackageManager().getPackageArchiveInfo(apkFilePath,  PackageManager.GET_ACTIVITIES);
                if (pi != null) {
                    String pkgName = pi.packageName;
                    String verName = pi.versionName;
                    if (sContext.getPackageName().equals(pkgName) && ApkVer.compareTo(verName) == 0) {
                        Downloader.mHandlerDownload.sendEmptyMessage(MSG_DOWNLOAD_COMPLETE);
                        openFile(apkFilePath);
                        exitApp();
                        return;
                    }
                }
                // An archive that cannot be parsed or has the wrong package or version is removed
                // so it gets downloaded again.
                apkfile.delete();
            }

            Download downloader = new Download(ApkUrl, ApkDir);
            downloader.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Launches chmod 644 so the installer can read the file; the process is started but not waited
     * for. FLAG_ACTIVITY_NEW_TASK lets startActivity work when sContext is not an Activity.
     */
    private static void openFile(String fileName) {
        Log.e("OpenFile", fileName);

        //修改文件为可读取
        String[] command = {"chmod", "644", fileName};

        ProcessBuilder builder = new ProcessBuilder(command);

        try {
            builder.start();
        } catch (IOException e) {
            e.printStackTrace();
        }

        File file = new File(fileName);

        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        sContext.startActivity(intent);
    }

    public static class Download extends Thread {
        // URL for apk file
        private String mUrl;
        // Folder the apk file is downloaded into
        private String mPath;

        public Download(String url, String path) {
            this.mUrl = url;
            this.mPath = path;
        }

        @Override
        public void run() {
            URL url;
            URLConnection conn = null;
            InputStream is = null;
            RandomAccessFile threadFile = null;

            try {
                url = new URL(this.mUrl);
                conn = url.openConnection();

                // create apk dir
                File apk_folder = new File(mPath);
                if (!apk_folder.exists()) {
                    apk_folder.mkdirs();
                }

                File apk_temp = new File(mPath + APK_TMP);
                String range = "";
                if(!apk_temp.exists()){
                    apk_temp.createNewFile();
                    Tools.setIntegerForKey("DllastPos", 0);
                }else{
                    // An offset of 300000 gives "bytes=300000-"; the header must be set before
                    // connect for the server to see it.
                    range = "bytes=" + Tools.getIntegerForKey("DllastPos", 0) + "-";
                    conn.setRequestProperty("RANGE", range);
                    Log.d("aaaaa","1 lastPos "  +Tools.getIntegerForKey("DllastPos", 0) );
                }

                conn.connect();
                // A missing Content-Range header means the full file is coming, so the write
                // offset returns to 0.
                if (range.length() > 0 && conn.getHeaderField("Content-Range") == null) {
                    // the server ignored the range and sends the whole file: write it from the start
                    Tools.setIntegerForKey("DllastPos", 0);
                }
                // NOTE: must be long
                long fileSize = conn.getContentLength();

                // getContentLength returns -1 when the length is unknown; for a range reply it
                // counts only the remaining bytes.
                if (fileSize <= 0) {
                    Downloader.mHandlerDownload.sendEmptyMessage(MSG_DOWNLOAD_ERROR);
                    return;
                }

                // An early cancel returns with no message and no save, since threadFile is still
                // null in the finally block.
                if (mCanceled) {
                    return;
                }

                is = conn.getInputStream();
                if (is == null) {
                    Downloader.mHandlerDownload.sendEmptyMessage(MSG_DOWNLOAD_ERROR);
                    return;
                }

                threadFile = new RandomAccessFile(mPath + APK_TMP, "rw");
                // Writing resumes at the saved offset, or at 0 after the reset above.
                threadFile.seek(Tools.getIntegerForKey("DllastPos", 0));
                byte[] buf = new byte[4096];
                int iReadNum = 0;

                iDownloadFilePosition = Tools.getIntegerForKey("DllastPos", 0);
                // Converts the remaining length into the total: offset 300000 plus 700000
                // remaining gives 1000000, matching the running position sent in progress
                // messages.
                fileSize += Tools.getIntegerForKey("DllastPos", 0);
                while ((iReadNum = is.read(buf)) != -1) {
                    // Checked after a read, so that chunk is dropped and the saved position counts
                    // only bytes actually written.
                    if (mCanceled) {
                        Tools.setIntegerForKey("DllastPos", iDownloadFilePosition);
                        break;
                    }
                    threadFile.write(buf, 0, iReadNum);
                    iDownloadFilePosition += iReadNum;

                    Message msg = new Message();
                    msg.what = Downloader.MSG_DOWNLOAD_POSITION;
                    Bundle b = new Bundle();
                    b.putLong(Downloader.MSG_KEY_DOWNLOAD_FILESIZE, fileSize);
                    b.putLong(Downloader.MSG_KEY_DOWNLOAD_POSITION, iDownloadFilePosition);
                    msg.setData(b);
                    Downloader.mHandlerDownload.sendMessage(msg);
                }

                // Only the -1 result separates a complete stream from the cancel break.
                if (iReadNum == -1) {
                    // rename temp to dest2.apk.
                    File apk = new File(mPath + APK_TMP);
                    File papk = new File(mPath + APK_NAME);
                    apk.renameTo(papk);

                    iDownloadFilePosition = 0;
                    Tools.setIntegerForKey("DllastPos", iDownloadFilePosition);
                    Downloader.mHandlerDownload.sendEmptyMessage(MSG_DOWNLOAD_COMPLETE);
                    openFile(mPath + APK_NAME);
                    exitApp();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Downloader.mHandlerDownload.sendEmptyMessage(MSG_DOWNLOAD_ERROR);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (threadFile != null) {
                    try {
                        threadFile.close();
                        // Runs on every exit once the file was opened; after success the position
                        // has already been set to 0.
                        Tools.setIntegerForKey("DllastPos", Downloader.iDownloadFilePosition);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    //退出app
    static void exitApp() {
        // Ends the process at once, so callers must save their state before calling it.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

}
