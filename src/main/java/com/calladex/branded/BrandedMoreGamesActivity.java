/*
 * Shows three randomly chosen promotional banners, each opening a store page when tapped. The
 * banner drawables, the cd_banners descriptions and the banner_links package ids are parallel by
 * index, so one shuffled index picks a matching image, text and link together.
 */
package com.calladex.branded;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calladex.core.game.controllers.UISoundController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class BrandedMoreGamesActivity extends Activity {
    private static final int[] banners = {R.drawable.ad_vampires, R.drawable.ad_transfab, R.drawable.ad_carolans, R.drawable.ad_pirates};
    public static final int[] containers = {R.id.banner_1, R.id.banner_2, R.id.banner_3};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // Full screen, keep screen on
        this.setContentView(R.layout.activity_moregames);

        final UISoundController uiSoundController = UISoundController.getUISoundController();

        ((LinearLayout)this.findViewById(R.id.bg_square_frame)).setBackgroundResource(BrandedApplication.getApplication().getSquareFrame());

        final String[] contentDescription = this.getResources().getStringArray(R.array.cd_banners);
        final String[] links = this.getResources().getStringArray(R.array.banner_links);

        ArrayList<Integer> nums = new ArrayList<>();

        for (int i = 0; i < banners.length; i++) {
            nums.add(i);
        }

        // Seeded from the clock so the order changes between openings.
        Collections.shuffle(nums, new Random(System.currentTimeMillis()));

        // Indices are taken from the front of the shuffled list, so none repeats. Example:
        // shuffled [2, 0, 3, 1] with links[0] equal to this app's id fills the slots with 2, 3 and
        // 1; if no link matches, the last index is simply unused.
        for (int i = 0; i < containers.length; i++){
            int num;

            // Skip the banner that advertises this app itself
            do {
                num = nums.remove(0);
            } while (links[num].equals(getString(R.string.app_id)));

            this.setBanner(containers[i], banners[num], contentDescription[num], links[num], uiSoundController);
        }
    }

    /**
     * A tap plays the button sound before leaving for the store.
     */
    public void setBanner(int resId, int banner, String desc, final String link, final UISoundController sound) {
        ImageView imageView = ((ImageView)this.findViewById(resId));
        imageView.setImageResource(banner);
        imageView.setContentDescription(desc);

        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                sound.playOnce(sound.GENERIC_BUTTON);
                BrandedMoreGamesActivity.this.openAppStore(link);
            }
        });
    }

    /**
     * Opens the store page through a market: link, which needs an installed app that handles that
     * scheme; without one the tap does nothing.
     */
    protected void openAppStore(String pkg) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + pkg));
        try {
            this.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
