/*
 * Main screen: enables edge-to-edge layout, starts the user-consent flow, initializes ads, and
 * connects a tab bar to a ViewPager2 whose pages come from ViewPager2Adapter. The consent flow is
 * asynchronous. A successful info update loads the form when one is available, and loadForm shows
 * it while consent is REQUIRED, reloading after each dismissal. Tab labels and icons come from two
 * parallel arrays indexed by page position.
 */
package com.dalteno.acdcclockwidget;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public class MainActivity extends AppCompatActivity {

    Context context;
    /**
     * Read together with TAB_ICON by page position in the mediator callback, so both arrays need
     * an entry, in the same order, for every page the adapter provides.
     */
    final int[] TAB_TEXT = {
            R.string.tab_text_clock,
            R.string.tab_text_wallpaper,
            R.string.tab_text_live_wallpaper,
            R.string.tab_text_help,
    };
    final int[] TAB_ICON = {
            R.drawable.baseline_access_time_24,
            R.drawable.baseline_wallpaper_24,
            R.drawable.baseline_animation_24,
            R.drawable.baseline_help_outline_24,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.activityMainBase), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Top padding is 0, so content extends under the status bar while side and bottom bars
            // still inset it.
            v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom);
            return insets;
        });

        ConsentRequestParameters params = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build();
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        // The form is loaded only when the platform reports one available;
                        // otherwise nothing further happens.
                        if (consentInformation.isConsentFormAvailable()) {
                            d("loading consent form..");
                            loadForm();
                        }
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                        d("onConsentInfoUpdateFailure...."+formError.getMessage());
                    }
                });

        // The application context, not the activity, is passed to the ads initializer.
        context = getApplicationContext();

        new InitializeMobileAds(context);

        ViewPager2 viewPager2 = findViewById(R.id.pager);
        TabLayout tabLayout = findViewById(R.id.tabs);

        ViewPager2Adapter viewPager2Adapter = new ViewPager2Adapter(this);
        viewPager2.setAdapter(viewPager2Adapter);

        new TabLayoutMediator(tabLayout, viewPager2, (tab, position) -> {
            tab.setIcon(TAB_ICON[position]);
            tab.setText(TAB_TEXT[position]);
        }).attach();

        // A limit of 4 keeps up to four pages on each side of the current one alive, so the
        // fragments keep their views when the user switches tabs.
        viewPager2.setOffscreenPageLimit(4);
        // Swiping is off, so pages change only through the tabs.
        viewPager2.setUserInputEnabled(false);
    }

    private ConsentInformation consentInformation;
    private ConsentForm consentForm;

    /**
     * Called again from the dismiss callback, so the form keeps reappearing until the consent
     * status is no longer REQUIRED. A load failure is ignored.
     */
    public void loadForm() {
        UserMessagingPlatform.loadConsentForm(this, new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
            @Override
            public void onConsentFormLoadSuccess(ConsentForm _consentForm) {
                consentForm = _consentForm;
                if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                    consentForm.show(MainActivity.this, new ConsentForm.OnConsentFormDismissedListener() {
                        @Override
                        public void onConsentFormDismissed(FormError formError) {
                            consentInformation.getConsentStatus();
                            loadForm();
                        }
                    });
                }
            }
        }, new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
            @Override
            public void onConsentFormLoadFailure(FormError formError) {
            }
        });
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putBoolean("dummy",true);
        super.onSaveInstanceState(outState);
    }

    void d(String message) {
        Log.d("ACDCAPP", "[AMAIN] " + message);
    }
}
