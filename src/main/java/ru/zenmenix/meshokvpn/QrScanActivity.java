/*
 * Shows a camera preview that decodes only QR codes, with a fallback that decodes a picked image
 * on a background thread. Both paths end in accept, which validates the text through
 * VpnSettings.subscription and, on success, returns the link under RESULT_LINK and closes. Camera
 * permission state drives the status text and the enable-camera button. onResume and onPause start
 * and stop the preview, and the resumed flag lets a later permission grant start the camera only
 * while the screen is in front. The finished flag keeps a second decode from producing another
 * result.
 */
package ru.zenmenix.meshokvpn;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CameraPreview;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import java.util.Collections;
import java.util.List;

/** Scans a subscription QR code from the camera or an image and returns the link. */
public final class QrScanActivity extends Activity {
    /**
     * Extra key under which the validated link is handed back to the caller in the result intent.
     */
    static final String RESULT_LINK = "subscription";
    static final int REQUEST = 12;
    BarcodeView camera;
    TextView status;
    TextView cameraAction;
    View finder;
    /**
     * Torch state as last set by the flashlight button; it starts off and is flipped on each tap.
     */
    boolean torch;
    /**
     * finished becomes true once a link is accepted, so later decodes are ignored. resumed is true
     * only between onResume and onPause.
     */
    boolean finished, resumed;

    @Override protected void attachBaseContext(Context base) {
        // The base context is routed through Language.context before anything else runs, so the
        // getString calls in onCreate resolve against that context.
        super.attachBaseContext(Language.context(base));
    }
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setStatusBarColor(HiveUi.BG);
        getWindow().setNavigationBarColor(HiveUi.BG);
        LinearLayout root = HiveUi.column(this);
        root.setBackgroundColor(HiveUi.BG);
        root.setPadding(dp(24), dp(16), dp(24), dp(20));
        setContentView(root);
        // On API 30 and above, padding is rebuilt from the system bar insets so content clears the
        // status and navigation bars. For example, a 63px status bar gives a top padding of 63 +
        // dp(16).
        if (Build.VERSION.SDK_INT >= 30) root.setOnApplyWindowInsetsListener((view, insets) -> {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
            view.setPadding(dp(24), bars.top + dp(16), dp(24), bars.bottom + dp(20));
            return insets;
        });
        LinearLayout head = HiveUi.row(this);
        TextView title = HiveUi.text(this, getString(R.string.scan_qr), 24, HiveUi.INK, true);
        head.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView close = HiveUi.button(this, "\u00d7", false, this::finish);
        close.setContentDescription(getString(R.string.close));
        head.addView(close, new LinearLayout.LayoutParams(dp(52), dp(52)));
        root.addView(head);
        HiveUi.gap(root, 18);
        root.addView(HiveUi.text(this, getString(R.string.scan_prompt), 14, HiveUi.MUTED, false));
        HiveUi.gap(root, 20);
        FrameLayout preview = new FrameLayout(this);
        preview.setBackground(HiveUi.round(this, 0xFF171614, 24));
        preview.setClipToOutline(true);
        // Zero height with weight 1 makes the preview fill whatever vertical space the other rows
        // leave.
        root.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        camera = new BarcodeView(this);
        camera.setUseTextureView(true);
        // The decoder is limited to QR_CODE, so other barcode formats in view are never reported.
        camera.setDecoderFactory(new DefaultDecoderFactory(Collections.singletonList(BarcodeFormat.QR_CODE)));
        preview.addView(camera, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        finder = new View(this) {
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            protected void onDraw(Canvas canvas) {
                // The square frame is 72% of the shorter side and centred. For example, a 1000×800
                // view gives side 576, left 212 and top 112.
                float side = Math.min(getWidth(), getHeight()) * 0.72f;
                float left = (getWidth() - side) / 2f, top = (getHeight() - side) / 2f;
                RectF frame = new RectF(left, top, left + side, top + side);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0x66110F0C);
                // Dim everything outside the rounded scan frame.
                Path mask = new Path();
                mask.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
                // The inner rounded rectangle winds opposite to the outer rectangle, so the fill
                // leaves a hole there and only the area outside the frame is dimmed.
                mask.addRoundRect(frame, dp(20), dp(20), Path.Direction.CCW);
                canvas.drawPath(mask, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(2));
                paint.setColor(HiveUi.ACCENT);
                canvas.drawRoundRect(frame, dp(20), dp(20), paint);
            }
        };
        // The overlay is purely visual, so screen readers skip it.
        finder.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        preview.addView(finder, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        camera.addStateListener(new CameraPreview.StateListener() {
            @Override public void previewSized() {}
            @Override public void previewStarted() {}
            @Override public void previewStopped() {}
            // A camera failure replaces the status and shows the enable-camera button, which gives
            // a way to retry or regrant permission.
            @Override public void cameraError(Exception error) {
                status.setText(R.string.camera_unavailable);
                cameraAction.setVisibility(TextView.VISIBLE);
            }
            @Override public void cameraClosed() {}
        });
        // Decoding is continuous, so results can keep arriving after a success; accept's finished
        // guard drops them.
        camera.decodeContinuous(new BarcodeCallback() {
            @Override public void barcodeResult(BarcodeResult result) { accept(result.getText()); }
            @Override public void possibleResultPoints(List<ResultPoint> points) {}
        });
        HiveUi.gap(root, 18);
        status = HiveUi.text(this, getString(R.string.qr_private), 13, HiveUi.MUTED, false);
        // A polite live region makes screen readers announce each new status message.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        root.addView(status);
        HiveUi.gap(root, 14);
        cameraAction = HiveUi.button(this, getString(R.string.enable_camera), true, this::enableCamera);
        // Hidden until permission is missing or the camera reports an error.
        cameraAction.setVisibility(TextView.GONE);
        root.addView(cameraAction, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        HiveUi.gap(root, 10);
        LinearLayout actions = HiveUi.row(this);
        actions.addView(HiveUi.button(this, getString(R.string.image_qr), false, this::pickImage),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The flashlight button is added only when the device reports a camera flash.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            TextView flash = HiveUi.button(this, getString(R.string.flashlight), false, () -> {
                torch = !torch; camera.setTorch(torch);
            });
            // Each tap flips the torch and swaps the label, so the text always names the next
            // action.
            flash.setOnClickListener(view -> {
                torch = !torch; camera.setTorch(torch); flash.setText(torch ? R.string.flashlight_off : R.string.flashlight);
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            params.setMarginStart(dp(10));
            actions.addView(flash, params);
        }
        root.addView(actions);
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            status.setText(R.string.camera_permission);
            cameraAction.setVisibility(TextView.VISIBLE);
            // Permission is requested only on first creation, not after a recreate with saved
            // state, so rotation does not prompt again. The answer arrives in
            // onRequestPermissionsResult under code 21.
            if (saved == null) requestPermissions(new String[]{Manifest.permission.CAMERA}, 21);
        }
    }

    int dp(int value) { return HiveUi.dp(this, value); }
    /**
     * If permission is already granted, the preview starts and the button hides. If the system
     * allows a rationale, the dialog is requested again. Otherwise the app's details settings
     * screen opens, so the permission can be granted there.
     */
    void enableCamera() {
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            camera.resume();
            cameraAction.setVisibility(TextView.GONE);
        } else if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 21);
        } else {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName())));
        }
    }

    void accept(String raw) {
        // The guard stops a second result once one is accepted or the activity is closing.
        if (finished || isFinishing() || isDestroyed()) return;
        try {
            // VpnSettings.subscription either yields the link or throws. On a throw, the status
            // shows the invalid-QR message and scanning continues. finished is set before pausing
            // so nothing slips through.
            String link = VpnSettings.subscription(raw); finished = true; camera.pause();
            setResult(RESULT_OK, new Intent().putExtra(RESULT_LINK, link)); finish();
        } catch (Exception error) { status.setText(R.string.invalid_qr_subscription); }
    }

    void pickImage() {
        // Request code 22 is what onActivityResult matches to recognise this pick.
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE), 22);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only a successful pick carrying a URI is handled; a cancelled picker changes nothing.
        if (request == 22 && result == RESULT_OK && data != null && data.getData() != null) {
            Uri image = data.getData(); status.setText(R.string.loading);
            // QrImage.read runs off the UI thread. Its text is posted back to accept, which checks
            // isDestroyed itself, and the error path checks isDestroyed before touching the
            // status.
            new Thread(() -> {
                try { String raw = QrImage.read(this, image); runOnUiThread(() -> accept(raw)); }
                catch (Exception error) { runOnUiThread(() -> { if (!isDestroyed()) status.setText(R.string.qr_error); }); }
            }, "hive-qr-image").start();
        }
    }
    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request == 21) {
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                cameraAction.setVisibility(TextView.GONE); status.setText(R.string.qr_private);
                // The preview starts here only if the activity is in front; otherwise onResume
                // starts it.
                if (resumed) camera.resume();
            } else { status.setText(R.string.camera_permission); cameraAction.setVisibility(TextView.VISIBLE); }
        }
    }
    @Override protected void onResume() {
        super.onResume(); resumed = true;
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            cameraAction.setVisibility(TextView.GONE);
            // The status is reset only if it still shows the permission message, so messages such
            // as invalid-QR stay visible.
            if (status.getText().toString().equals(getString(R.string.camera_permission)))
                status.setText(R.string.qr_private);
            camera.resume();
        }
    }
    /**
     * The preview is paused before super.onPause, and resumed is cleared so a late permission
     * grant does not start the camera.
     */
    @Override protected void onPause() { resumed = false; camera.pause(); super.onPause(); }
}
