package com.zenlavex.library;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.zenlavex.library.libadmob.R;

/**
 * The offline ad screen: shows the game's image (extra DRAWABLE, or the English image when one was
 * set and the device is in English); a tap opens the store page of the app in extra PACKAGE.
 */
public class OfflineAdsActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_dialog_ads);
        VmaxInterstitialWrapper.isShowingOfflineAds = true;

        int drawable = getIntent().getIntExtra("DRAWABLE", 0);
        if (VmaxInterstitialWrapper.DRAWABLE_OFFLINE_INTERSTITIAL_EN != 0
                && "en".equals(getResources().getConfiguration().locale.getLanguage())) {
            drawable = VmaxInterstitialWrapper.DRAWABLE_OFFLINE_INTERSTITIAL_EN;
        }
        final String packageName = getIntent().getStringExtra("PACKAGE");

        View root = findViewById(R.id.layout_root);
        root.setBackgroundResource(drawable);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VmaxInterstitialWrapper.openOtherApp(packageName);
            }
        });
        findViewById(R.id.btnCloseAds).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        VmaxInterstitialWrapper.isShowingOfflineAds = false;
        super.onDestroy();
    }
}
