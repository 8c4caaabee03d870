/*
 * Robolectric tests of two screens. Chats signs the stored user up or in when it is created.
 * Invscan scans a code and posts it to a web page. openChats writes the profile into "userDetails"
 * before building the activity, then idles the main looper so queued toasts and dialogs run. The
 * scan test installs the PostedWebView shadow to capture what postUrl sends, and drives the
 * scanner's result handler through reflection.
 */
package net.solnorel.solnorel;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ChatsScanTest {

    @Test
    public void chatsShowsTheTabsAndSignsTheStoredUserIn() {
        // First open for this profile: the test expects a toast containing "stana" and then
        // "Lognat", with no dialog shown.
        Chats chats = openChats("mira.koleva@solnorel.example", "50fd76e33fe5b9617c5ca99008af8904");
        TabLayout tabs = chats.findViewById(R.id.chats_tabs);
        // Both tab titles are joined with a space, so one assertion checks the two of them in
        // order.
        assertEquals("Chats Users", tabs.getTabAt(0).getText() + " " + tabs.getTabAt(1).getText());
        ViewPager pager = chats.findViewById(R.id.mainChatsPager);
        // Adapter page 1 must be a UsersFragment.
        assertTrue(((SectionsPagesAdapter) pager.getAdapter()).getItem(1) instanceof UsersFragment);
        // The pager's first child is expected to be a TextView holding the empty-state text.
        assertEquals("No chats yet", ((TextView) pager.getChildAt(0)).getText().toString());
        assertTrue(ShadowToast.showedToast("stana"));
        assertEquals("Lognat", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // the account exists now: sign-up fails, the sign-in with its password goes through
        ShadowToast.reset();
        // The reset above cleared the toast history, so the assertFalse on "stana" covers only
        // this second open.
        openChats("mira.koleva@solnorel.example", "50fd76e33fe5b9617c5ca99008af8904");
        assertEquals("Logging In", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        assertFalse(ShadowToast.showedToast("stana"));
        assertEquals("Lognat", ShadowToast.getTextOfLatestToast());

        // Same mail with a different stored password value, so sign-in is refused with the admin
        // message.
        openChats("mira.koleva@solnorel.example", "8d8d1437907bca79900ac5f0ea1f5c73");
        assertEquals("Wrong user or password. Please contact with your admin.", ShadowToast.getTextOfLatestToast());

        // a screen recreated before the sign-up answer: only the new screen shows the dialog
        ShadowDialog.reset();
        // create() runs without start or resume, then recreate() replaces the instance. Idling
        // afterwards lets the pending answer arrive, and a count of exactly 1 rules out a second
        // dialog from the replaced instance.
        Robolectric.buildActivity(Chats.class).create().recreate();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    /**
     * PostedWebView replaces the default WebView shadow for this test only.
     */
    @Test
    @Config(shadows = PostedWebView.class)
    public void scanOpensAScreenThatPostsTheCode() {
        // Registers one camera so the scanner has a device to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Invscan scan = Robolectric.buildActivity(Invscan.class).setup().get();
        // storage granted: the camera is still asked for
        assertTrue(Arrays.asList(shadowOf(scan).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));
        ((ViewGroup) scan.findViewById(R.id.invCode).getParent()).getChildAt(1).performClick();
        // Reads Invscan's private scannerView field. invCode being gone shows the scanner view has
        // replaced the form.
        ZXingScannerView scanner = ReflectionHelpers.getField(scan, "scannerView");
        assertNull(scan.findViewById(R.id.invCode));

        // The handler Invscan registered on the scanner; calling it directly simulates a decoded
        // code with no camera frames.
        ZXingScannerView.ResultHandler decoded = ReflectionHelpers.getField(scanner, "mResultHandler");
        // The text contains & and =, so the encoding check further down can see them escaped.
        decoded.handleResult(new Result("INV-0042&shelf=3", null, null, BarcodeFormat.QR_CODE));
        assertTrue(scan.findViewById(R.id.invCode) != null);
        // Invscan restarts itself with the code rather than posting from the same instance.
        Intent next = shadowOf(scan).getNextStartedActivity();
        assertEquals(Invscan.class.getName(), next.getComponent().getClassName());

        Invscan shown = Robolectric.buildActivity(Invscan.class, next).setup().get();
        assertEquals("INV-0042&shelf=3", ((TextView) shown.findViewById(R.id.invCode)).getText().toString());
        PostedWebView web = Shadow.extract(shown.findViewById(R.id.webInvscan));
        assertEquals("https://inventory.example/app/inventory.php", web.postedUrl);
        // The code is form-encoded: & becomes %26 and = becomes %3D, so it stays one value and
        // does not split into extra fields.
        assertEquals("username=sdd&password=YOUR_PASSWORD&code=INV-0042%26shelf%3D3", web.postedData);

        // With history, back goes back in the WebView and the activity stays open; with no
        // history, back finishes the activity.
        web.setCanGoBack(true);
        shown.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(shown.isFinishing());
        web.setCanGoBack(false);
        shown.onBackPressed();
        assertTrue(shown.isFinishing());
    }

    /** Robolectric's WebView shadow, which also keeps what postUrl sends. */
    @Implements(WebView.class)
    public static class PostedWebView extends ShadowWebView {
        /**
         * Set by the last postUrl call; null if none happened.
         */
        String postedUrl;
        String postedData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            // Decoded as UTF-8 so the post body can be compared as text.
            postedData = new String(postData, StandardCharsets.UTF_8);
        }
    }

    /**
     * commit writes synchronously, so Chats sees the new values in onCreate.
     */
    private static Chats openChats(String mail, String passMd5) {
        RuntimeEnvironment.getApplication().getSharedPreferences("userDetails", 0).edit()
                .putString("mail", mail).putString("pass", passMd5).commit();
        Chats chats = Robolectric.buildActivity(Chats.class).setup().get();
        // Runs main-thread work that was posted during setup, such as the toasts and dialogs
        // asserted on.
        shadowOf(getMainLooper()).idle();
        return chats;
    }
}
