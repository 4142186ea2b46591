/*
 * Turns Downloader's message ids into updates of its progress dialog, on the thread the handler
 * was created on. START builds the dialog and stores its text view and progress bar in
 * Downloader's static fields. POSITION shows kilobytes and a percentage, while COMPLETE and ERROR
 * replace the text. downloadPackage always queues START first, so the later cases find those
 * fields set.
 */
package com.velbedor.util;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;

import com.soyagame.solitaire.R;

class DownloadHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
        switch(msg.what) {
            case Downloader.MSG_DOWNLOAD_START:
            {
                LayoutInflater factory = LayoutInflater.from(Downloader.sContext);
                View view = factory.inflate(R.layout.dialog_download_progress, null);

	            Downloader.mDlgDownload = new AlertDialog.Builder(Downloader.sContext)
		            .setTitle(R.string.download_res_ing)
					.setNegativeButton(R.string.cancel, new DownloadCancelListener(this))
					.setView(view)
					.show();

                Downloader.mDlgDlTv = view.findViewById(R.id.tv_download);
                Downloader.mDlgDlProgressBar = view.findViewById(R.id.pb_download);
                Downloader.mDlgDlProgressBar.setProgress(0);
                // Back and outside touches cannot dismiss it, so the only way out is the cancel
                // button or the process ending.
                Downloader.mDlgDownload.setCancelable(false);
            }
                break;
            case Downloader.MSG_DOWNLOAD_POSITION:
                Bundle b = msg.getData();
                long fileSize = b.getLong(Downloader.MSG_KEY_DOWNLOAD_FILESIZE);
                long pos = b.getLong(Downloader.MSG_KEY_DOWNLOAD_POSITION);
                // Example: pos 524288 and fileSize 1048576 display as 512 and 1024 KB, and the
                // percentage below is 100*524288/1048576 = 50.
                String info = String.format(Downloader.sContext.getString(R.string.download_res_position), pos / 1024, fileSize / 1024);
                Downloader.mDlgDlTv.setText(info);
                long iProgress = (100 * pos) / fileSize;
                Downloader.mDlgDlProgressBar.setProgress((int)iProgress);
                break;
            case Downloader.MSG_DOWNLOAD_COMPLETE:
                info = Downloader.sContext.getString(R.string.download_res_complete);
                Downloader.mDlgDlTv.setText(info);
                break;
            case Downloader.MSG_DOWNLOAD_ERROR:
                info = Downloader.sContext.getString(R.string.download_res_error);
                Downloader.mDlgDlTv.setText(info);
                break;
            default:
                break;
        }
    }
}
