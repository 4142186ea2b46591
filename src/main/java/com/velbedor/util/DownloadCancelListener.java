/*
 * Cancel button of the download dialog: it stops the download, drops the dialog, saves the byte
 * offset under "DllastPos" for a later resume, and kills the process.
 */
package com.velbedor.util;

import android.content.DialogInterface;

class DownloadCancelListener implements DialogInterface.OnClickListener {
    final DownloadHandler handler;

	DownloadCancelListener(DownloadHandler handler) {
		this.handler = handler;
	}

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        Downloader.cancel();
        Downloader.mDlgDownload = null;
        Tools.setIntegerForKey("DllastPos",Downloader.iDownloadFilePosition);
        Downloader.exitApp();
    }
}
