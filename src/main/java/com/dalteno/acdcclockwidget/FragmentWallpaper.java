/*
 * Wallpaper gallery: tapping one of sixteen thumbnails records that drawable and opens a picker
 * overlay. The picker's buttons choose home, lock or both, and then apply the wallpaper through
 * WallpaperManager. State passes between the thumbnail tap and the button tap in
 * currentWallpaperResource and currentWallpaperTarget, and the overlay's visibility decides
 * whether Back closes the picker or goes to the next handler. A native ad is requested when the
 * view is created and shown in a template once it arrives. The ad is destroyed with the view.
 */
package com.dalteno.acdcclockwidget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

import java.io.IOException;

public class FragmentWallpaper extends Fragment {

    Context context;
    WallpaperManager wallpaperManager;
    /**
     * -1 means no selection; both fields are reset to -1 only by the Cancel button.
     */
    int currentWallpaperResource = -1;
    /**
     * Holds WallpaperManager flags, FLAG_SYSTEM, FLAG_LOCK or both ORed together, which
     * setMyWallpaper passes on unchanged.
     */
    int currentWallpaperTarget = -1;
    SharedPreferences pref;
    AppCompatButton buttonWallpaperTargetHome, buttonWallpaperTargetLock, buttonWallpaperTargetBoth, buttonWallpaperTargetCancel;
    View containerWallpaperTarget;
    ViewGroup wallpaperFragmentBase;
    MainActivity mainActivity;
    Resources resources;
    /**
     * Set only after an ad loads successfully, so it stays null if loading fails.
     */
    private NativeAd nativeAd;
    /**
     * registerForActivityResult must run before the fragment is created, and field initialization
     * meets that requirement. The callback only logs whether the result code was RESULT_OK.
     */
    private final ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                d("returned.");
                if (result.getResultCode() == Activity.RESULT_OK) {
                    d("OK result.");
                } else {
                    d("CANCEL result.");
                }
            });


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The cast requires the host activity to be MainActivity and throws ClassCastException
        // otherwise.
        this.mainActivity = (MainActivity) context;
        this.resources = context.getResources();
        this.pref = context.getSharedPreferences("acdcclockwidget_v2.0",Context.MODE_PRIVATE);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_wallpaper, container, false);

        // The ad callback arrives later and finds its template through this same inflated view.
        initializeNativeAd(v);
        wallpaperManager = WallpaperManager.getInstance(context);
        // Index 0 (blank) has no thumbnail. Thumbnails 01 to 16 map to indices 1 to 16, so
        // imageViewWallpaper05 picks wallpapers[5].
        int[] wallpapers = {R.drawable.blank, R.drawable.wallpaper_high_voltage, R.drawable.wallpaper_grey, R.drawable.wallpaper_razor2, R.drawable.wallpaper_black, R.drawable.wallpaper_thunderstruck, R.drawable.wallpaper_fly2, R.drawable.wallpaper_gears,
                R.drawable.wallpaper_hot_metal, R.drawable.wallpaper_orange_bolt, R.drawable.wallpaper_garage, R.drawable.wallpaper_neon_classic, R.drawable.wallpaper_flame, R.drawable.wallpaper_highway_to_hell, R.drawable.wallpaper_chrome, R.drawable.wallpaper_hells_bells,
                R.drawable.wallpaper_peek};
        wallpaperFragmentBase = v.findViewById(R.id.WallpaperFragmentBase);
        ImageView imageViewWallpaper01 = v.findViewById(R.id.imageViewWallpaper01);
        imageViewWallpaper01.setOnClickListener(view -> openWallpaperTargetPicker(wallpapers[1]));
        ImageView imageViewWallpaper02 = v.findViewById(R.id.imageViewWallpaper02);
        imageViewWallpaper02.setOnClickListener(view -> openWallpaperTargetPicker(wallpapers[2]));
        ImageView imageViewWallpaper03 = v.findViewById(R.id.imageViewWallpaper03);
        imageViewWallpaper03.setOnClickListener(view -> openWallpaperTargetPicker(wallpapers[3]));
        ImageView imageViewWallpaper04 = v.findViewById(R.id.imageViewWallpaper04);
        imageViewWallpaper04.setOnClickListener(view -> openWallpaperTargetPicker(wallpapers[4]));

        ImageView imageViewWallpaper05 = v.findViewById(R.id.imageViewWallpaper05);
        imageViewWallpaper05.setOnClickListener(view -> openWallpaperTargetPicker(wallpapers[5]));
        ImageView imageViewWallpaper06 = v.findViewById(R.id.imageViewWallpaper06);
        imageViewWallpaper06.setOnClickListener(view -> openWallpaperTargetPicker(wallpapers[6]));
        ImageView imageViewWallpaper07 = v.findViewById(R.id.imageViewWallpaper07);
        imageViewWallpaper07.setOnClickListener(view -> openWallpaperTargetPicker(wallpapers[7]));
        ImageView imageViewWallpaper08 = v.findViewById(R.id.imageViewWallpaper08);
        imageViewWallpaper08.setOnClickListener(view -> openWallpaperTargetPicker(wallpapers[8]));

        ImageView imageViewWallpaper09 = v.findViewById(R.id.imageViewWallpaper09);
        imageViewWallpaper09.setOnClickListener(view -> openWallpaperTargetPicker(wallpapers[9]));
        ImageView imageViewWallpaper10 = v.findViewById(R.id.imageViewWallpaper10);
        imageViewWallpaper10.setOnClickListener(view -> openWallpaperTargetPicker(wallpapers[10]));
        ImageView imageViewWallpaper11 = v.findViewById(R.id.imageViewWallpaper11);
        imageViewWallpaper11.setOnClickListener(view -> openWallpaperTargetPicker(wallpapers[11]));
        ImageView imageViewWallpaper12 = v.findViewById(R.id.imageViewWallpaper12);
        imageViewWallpaper12.setOnClickListener(view -> openWallpaperTargetPicker(wallpapers[12]));

        ImageView imageViewWallpaper13 = v.findViewById(R.id.imageViewWallpaper13);
        imageViewWallpaper13.setOnClickListener(view -> openWallpaperTargetPicker(wallpapers[13]));
        ImageView imageViewWallpaper14 = v.findViewById(R.id.imageViewWallpaper14);
        imageViewWallpaper14.setOnClickListener(view -> openWallpaperTargetPicker(wallpapers[14]));
        ImageView imageViewWallpaper15 = v.findViewById(R.id.imageViewWallpaper15);
        imageViewWallpaper15.setOnClickListener(view -> openWallpaperTargetPicker(wallpapers[15]));
        ImageView imageViewWallpaper16 = v.findViewById(R.id.imageViewWallpaper16);
        imageViewWallpaper16.setOnClickListener(view -> openWallpaperTargetPicker(wallpapers[16]));


        // The overlay holding the Home, Lock, Both and Cancel buttons; its visibility also drives
        // the Back handling below.
        containerWallpaperTarget = v.findViewById(R.id.containerWallpaperTargetPicker);
        buttonWallpaperTargetHome = v.findViewById(R.id.buttonWallpaperTargetHome);
        buttonWallpaperTargetHome.setOnClickListener((View view) -> {
            currentWallpaperTarget = WallpaperManager.FLAG_SYSTEM;
            setMyWallpaper();
        });

        buttonWallpaperTargetLock = v.findViewById(R.id.buttonWallpaperTargetLock);
        buttonWallpaperTargetLock.setOnClickListener((View view) -> {
            currentWallpaperTarget = WallpaperManager.FLAG_LOCK;
            setMyWallpaper();
        });

        buttonWallpaperTargetBoth = v.findViewById(R.id.buttonWallpaperTargetBoth);
        buttonWallpaperTargetBoth.setOnClickListener((View view) -> {
            // Bitwise OR of the two flags sets the wallpaper on both screens in one call.
            currentWallpaperTarget = WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK;
            setMyWallpaper();
        });

        buttonWallpaperTargetCancel = v.findViewById(R.id.buttonWallpaperTargetCancel);
        buttonWallpaperTargetCancel.setOnClickListener((View view) -> {
            // Clears the selection so that no stale drawable or target carries over to the next
            // thumbnail tap.
            currentWallpaperResource = -1;
            currentWallpaperTarget = -1;
            closeWallpaperTargetPicker();
        });

        // Tied to the view's lifecycle owner, so the callback is removed when this fragment's view
        // is destroyed.
        mainActivity.getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // While the picker is open, Back only closes the picker and does not leave the
                // screen.
                if(containerWallpaperTarget.getVisibility() == View.VISIBLE) {
                    closeWallpaperTargetPicker();
                } else {
                    // Registered after FragmentClock's callback, so it hands other presses on to it.
                    setEnabled(false);
                    // Disabling first stops the dispatcher from calling this same callback again,
                    // which would loop. Re-enabling keeps it active for later presses.
                    mainActivity.getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        });

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Guarded because nativeAd is set only after a successful load.
        if (nativeAd != null) nativeAd.destroy();
    }

    /**
     * Storing the resource here is what lets a later target button know which drawable to apply.
     */
    private void openWallpaperTargetPicker(int wallpaperResource) {
        prepareTargetPickerTransition();
        containerWallpaperTarget.setVisibility(View.VISIBLE);
        this.currentWallpaperResource = wallpaperResource;
    }

    private void closeWallpaperTargetPicker() {
        prepareTargetPickerTransition();
        containerWallpaperTarget.setVisibility(View.GONE);
    }

    private void prepareTargetPickerTransition() {
    }

    /**
     * Runs only from a target button, after both the resource and the target have been chosen. The
     * finally block hides the picker on success and on failure alike, while the stored selection
     * remains.
     */
    private void setMyWallpaper() {
        try {
            wallpaperManager.setResource(currentWallpaperResource, currentWallpaperTarget);
            Toast.makeText(context, R.string.wallpaper_success, Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Toast.makeText(context, R.string.wallpaper_failed, Toast.LENGTH_SHORT).show();
        } finally {
            containerWallpaperTarget.setVisibility(View.GONE);
        }
    }

    void d(String message) {
        Log.d("ACDCAPP", "[WPAPER] " + message);
    }

    /**
     * Requests one native ad. On success the callback fills the template inside v, and on failure
     * it only logs.
     */
    private void initializeNativeAd(View v) {
        d("Loading native ad..");
        AdLoader adLoader = new AdLoader.Builder(mainActivity, "ca-app-pub-0000000000000000/0000000000").forNativeAd(ad -> {
            d("Native ad is loaded.");
            // Show the ad
            if (mainActivity.isDestroyed()) {
                ad.destroy();
                return;
            }

            NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();

            // v is the view inflated in onCreateView, captured here so the callback can reach the
            // template.
            TemplateView template = v.findViewById(R.id.wallpaper_native_template);
            template.setStyles(styles);
            template.setNativeAd(ad);
            template.setVisibility(View.VISIBLE);
            // Kept so that onDestroyView can destroy it.
            nativeAd = ad;

        }).withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                // Log the failure
                d("Native ad load error: " + adError.getMessage());
            }
        }).withNativeAdOptions(new NativeAdOptions.Builder().build()).build();

        adLoader.loadAd(new AdRequest.Builder().build());
    }
}
