/*
 * Lets the user scan a barcode with the camera and shows a web page for the scanned code. scanCode
 * swaps the screen for a ZXing scanner view; handleResult takes the decoded text and starts a new
 * Invscan with it in the req_scan extra, and that instance's onCreate fills the code field and
 * calls makeRequest, which POSTs the code to a web page inside the WebView. Back steps through the
 * WebView history before leaving, and onPause stops the camera.
 */
package net.solnorel.solnorel;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.ActivityCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class Invscan extends BaseActivity {
    private ZXingScannerView scannerView;
    public TextInputEditText scannerCode;
    private WebView webView;
    /**
     * Request code passed with the permission request; PERMISSIONS_STORAGE lists everything asked
     * for in that one request.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invscan);
        verifyStoragePermissions(this);
        scannerCode = findViewById(R.id.invCode);

        Intent openInvScan = getIntent();
        Bundle getInvScanBundle = getIntent().getExtras();
        // getExtras is null when the intent carries no extras; hasExtra is false then, so the
        // bundle is read only when req_scan exists.
        if(openInvScan.hasExtra("req_scan")){
            scannerCode.setText(getInvScanBundle.getString("req_scan").toString());
            makeRequest(getInvScanBundle.getString("req_scan").toString());
        }
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    public static void verifyStoragePermissions(Activity activity) {
        // WRITE_EXTERNAL_STORAGE and CAMERA are checked. If both are granted, the location
        // permissions in the list are not requested here.
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
        }
    }

    public void makeRequest(String req_str){
        webView = findViewById(R.id.webInvscan);
        webView.setWebViewClient(new WebViewClient());

        // Uri.encode percent-escapes the code so characters such as & or = cannot split the form
        // body; postUrl sends these bytes as the POST body.
        String postData = "username=sdd&password=YOUR_PASSWORD&code=" + Uri.encode(req_str);
        webView.postUrl("https://inventory.example/app/inventory.php", postData.getBytes());

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
    }

    public void scanCode(View v){
        scannerView = new ZXingScannerView(this);
        scannerView.setResultHandler(new ZXingScannerResultHandler());
        // Replaces the form layout; views found earlier, such as scannerCode, are off screen until
        // handleResult restores the layout.
        setContentView(scannerView);
        scannerView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        // scannerView stays null until scanCode has run, so a pause before any scan has no camera
        // to stop.
        if (scannerView != null) {
            scannerView.stopCamera();
        }
    }

    class ZXingScannerResultHandler implements ZXingScannerView.ResultHandler {
        @Override
        public void handleResult(Result rawResult) {
            String br = rawResult.getText();
            // Restores the form layout, with no page, then opens a new Invscan carrying the code as
            // "req_scan". This instance is not finished, so Back returns to it.
            setContentView(R.layout.activity_invscan);
            // The restored layout is a new view tree, so the old WebView reference is dropped and
            // Back on this screen falls through to the default handling.
            webView = null;
            Intent intent = new Intent(Invscan.this, Invscan.class);
            intent.putExtra("req_scan", br);
            startActivity(intent);
            scannerView.stopCamera();
        }
    }
}
