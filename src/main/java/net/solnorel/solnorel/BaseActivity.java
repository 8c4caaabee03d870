/*
 * Base for the app's screens. onCreate opens the private "userDetails" preferences, which
 * subclasses can read once they have called super. onResume and onPause set one process-wide flag
 * that says whether such a screen is in the foreground.
 */
package net.solnorel.solnorel;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Parent of the app's screens: the stored profile, this build's version, and whether one of the
 * screens is in front.
 */
public class BaseActivity extends AppCompatActivity {
    SharedPreferences UserLocalDetais;
    /**
     * Read from BuildConfig, so it is this build's version code.
     */
    Integer app_version = BuildConfig.VERSION_CODE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserLocalDetais = getSharedPreferences("userDetails", MODE_PRIVATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        VisibilityManager.setIsVisible(true);
    }

    @Override
    protected void onPause() {
        VisibilityManager.setIsVisible(false);
        super.onPause();
    }

    /**
     * The flag is static, so every instance and thread shares it, and it starts as false.
     */
    public static class VisibilityManager {
        private static boolean mIsVisible = false;

        public static void setIsVisible(boolean isVisible) {
            mIsVisible = isVisible;
        }

        public static boolean getIsVisible() {
            return mIsVisible;
        }
    }
}
