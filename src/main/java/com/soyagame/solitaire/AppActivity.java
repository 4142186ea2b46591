package com.soyagame.solitaire;

import android.app.Activity;
import android.os.Bundle;

import com.velbedor.Utils;
import com.velbedor.util.Downloader;

public class AppActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // first touch of Downloader: its Handler is made here, on the main thread
        Downloader.sContext = this;
        Utils.checkPlayServices(this);
    }
}
