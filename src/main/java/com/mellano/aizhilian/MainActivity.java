/*
 * Hosts one fixed site in a full-screen WebView and bridges what a bare WebView cannot do on its
 * own: file uploads, camera and microphone access, leaving the site for other apps, and downloads.
 * Each navigation, permission or download passes through the WebPolicy instance, which decides
 * what counts as internal. Media requests go through an in-app dialog, then an Android permission
 * prompt if needed, before the page gets any grant. Downloads take one of two paths: https files
 * go to DownloadManager, while blob: files are read inside the page, posted back as base64 through
 * the TuziDownloads listener, and written to Downloads by saveBlob on a background thread.
 */
package com.mellano.aizhilian;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Base64 length of MAX_BLOB_BYTES: ceil(8388608 / 3) * 4 = 2796203 * 4 = 11184812 characters,
     * so a string within this limit decodes to at most 8 MiB.
     */
    private static final int MAX_BASE64_CHARS = 11_184_812;
    private static final int MAX_BLOB_BYTES = 8_388_608;

    private final WebPolicy policy = new WebPolicy("https://share.app.example/");
    /**
     * One worker thread, so blob saves run off the UI thread and strictly one after another.
     */
    private final ExecutorService downloads = Executors.newSingleThreadExecutor();

    private WebView webView;
    private ProgressBar progress;
    private View errorPanel;
    /**
     * Holds the page's pending upload callback from onShowFileChooser until the chooser returns;
     * it must be answered exactly once and then cleared.
     */
    private ValueCallback<Uri[]> uploadCallback;
    /**
     * The WebView media request currently shown in the dialog or waiting on the system prompt;
     * only one may be open at a time.
     */
    private PermissionRequest pendingMediaPermission;
    private AlertDialog mediaDialog;
    private Runnable pendingDownload;
    private boolean pageFailed;
    private boolean downloadDialogVisible;
    private boolean downloadBridgeAvailable;
    private boolean mediaSystemRequestActive;
    private String failedUrl;

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, as the
     * result API requires.
     */
    private final ActivityResultLauncher<Intent> fileChooser = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Returns early if the callback was already answered, for example by onDestroy.
                if (uploadCallback == null) return;
                // parseResult turns the chooser result into the Uri array the page expects, giving
                // null when the user cancelled.
                uploadCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(
                        result.getResultCode(), result.getData()));
                uploadCallback = null;
            });

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webView);
        progress = findViewById(R.id.loadingProgress);
        errorPanel = findViewById(R.id.errorPanel);
        // Retry reloads the failed address only if it is still internal; otherwise it falls back
        // to the home page.
        findViewById(R.id.retryButton).setOnClickListener(v -> load(policy.isInternal(failedUrl)
                ? failedUrl : "https://share.app.example/"));
        findViewById(R.id.homeButton).setOnClickListener(v ->
                load("https://share.app.example/"));

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Compatibility mode lets an https page load some http subresources instead of blocking
        // all of them.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setSupportMultipleWindows(false);
        WebView.setWebContentsDebuggingEnabled(false);

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        // Must run before the first load so the TuziDownloads object exists on the first page.
        installDownloadBridge();

        webView.setWebViewClient(new WebViewClient() {
            // Returning false lets the WebView load internal addresses itself; a main-frame
            // external address is handed to openExternal and blocked here, while a subframe load
            // is blocked only when WebPolicy.origin yields null for it.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (policy.isInternal(url)) return false;
                if (request.isForMainFrame()) openExternal(url);
                return request.isForMainFrame() || WebPolicy.origin(url) == null;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A new page must not inherit a permission prompt raised by the old one, so any
                // open request is denied here.
                cancelMediaPermission();
                pageFailed = false;
                errorPanel.setVisibility(View.GONE);
                progress.setProgress(0);
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
                CookieManager.getInstance().flush();
                // The helper object is injected only on successfully loaded internal pages, and
                // only if the message listener was installed.
                if (!pageFailed && policy.isInternal(url) && downloadBridgeAvailable) {
                    // window.AndroidDownload forwards to TuziDownloads; onBlobSaveError posts
                    // '{}', which has no data field, so the listener's getString fails and the
                    // failure toast is shown.
                    view.evaluateJavascript("window.AndroidDownload={saveBlob:function(name,type,data)"
                            + "{TuziDownloads.postMessage(JSON.stringify({name:name,type:type,data:data}));},"
                            + "onBlobSaveError:function(){TuziDownloads.postMessage('{}');}};", null);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures replace the page with the error panel; a broken image
                // or script is ignored.
                if (request.isForMainFrame()) showError(request.getUrl().toString());
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                            WebResourceResponse errorResponse) {
                if (request.isForMainFrame()) showError(request.getUrl().toString());
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling always refuses to continue over a bad certificate.
                handler.cancel();
                // The error panel is shown only when the failing address is the page currently
                // shown; subresource certificate failures are just dropped.
                if (error.getUrl().equals(view.getUrl())) showError(error.getUrl());
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int value) {
                progress.setProgress(value);
                // The bar hides at 100 percent or once the page has failed, so a late progress
                // event cannot cover the error panel.
                progress.setVisibility(value < 100 && !pageFailed ? View.VISIBLE : View.GONE);
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                             FileChooserParams params) {
                // An earlier upload request still waiting is answered with null first so it is not
                // left open.
                if (uploadCallback != null) uploadCallback.onReceiveValue(null);
                uploadCallback = callback;
                try {
                    fileChooser.launch(Intent.createChooser(params.createIntent(),
                            getString(R.string.file_chooser_title)));
                } catch (RuntimeException error) {
                    uploadCallback.onReceiveValue(null);
                    uploadCallback = null;
                    toast("无法打开文件选择器，请检查手机是否安装文件管理器");
                }
                // Returning true tells the WebView this activity now owns the callback, including
                // on the failure path above.
                return true;
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                askMediaPermission(request);
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                // Only the request currently shown is cleared; a cancellation for any other
                // request needs no action.
                if (pendingMediaPermission == request) {
                    pendingMediaPermission = null;
                    if (mediaDialog != null) mediaDialog.dismiss();
                }
            }
        });

        webView.setDownloadListener(this::downloadFile);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back walks the WebView history first and hides the error panel so the previous
                // page is visible; at the start of history it asks before closing.
                if (webView.canGoBack()) {
                    errorPanel.setVisibility(View.GONE);
                    webView.goBack();
                } else {
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle(R.string.exit_title)
                            .setPositiveButton(R.string.exit_action, (dialog, which) -> finish())
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
                }
            }
        });

        // restoreState returns null when nothing usable was saved, which falls through to a fresh
        // load of the home page.
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            load("https://share.app.example/");
        } else {
            // A restored error is shown again with the saved address, or the home page if none was
            // saved.
            if (savedInstanceState.getBoolean("pageFailed")) {
                showError(savedInstanceState.getString("failedUrl",
                        "https://share.app.example/"));
            }
        }
    }

    private void load(String url) {
        // The failure flag is reset before loading so progress events for the new page are not
        // hidden.
        pageFailed = false;
        errorPanel.setVisibility(View.GONE);
        webView.loadUrl(url);
    }

    /**
     * Records the address so Retry can reload it; onSaveInstanceState also saves it.
     */
    private void showError(String url) {
        pageFailed = true;
        failedUrl = url;
        progress.setVisibility(View.GONE);
        errorPanel.setVisibility(View.VISIBLE);
    }

    private void openExternal(String value) {
        try {
            Uri uri = Uri.parse(value);
            // An intent: URI is reduced to its data Uri, so only that address is ever opened,
            // never the embedded component or extras.
            if ("intent".equals(uri.getScheme())) {
                uri = Intent.parseUri(value, Intent.URI_INTENT_SCHEME).getData();
                if (uri == null) {
                    toast("不支持此链接");
                    return;
                }
            }
            String scheme = uri.getScheme();
            // Web addresses open directly in another app without a prompt.
            if ("https".equals(scheme) || "http".equals(scheme)) {
                launchExternal(uri);
                return;
            }
            // Only these five schemes are offered to other apps; any other scheme is refused with
            // a toast.
            if (!"weixin".equals(scheme) && !"alipays".equals(scheme)
                    && !"alipay".equals(scheme) && !"mailto".equals(scheme)
                    && !"tel".equals(scheme)) {
                toast("暂不支持此类型的链接");
                return;
            }
            Uri target = uri;
            // Non-web schemes need the user to confirm in a dialog that names the scheme before
            // anything launches.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.external_app_title)
                    .setMessage(getString(R.string.external_app_message, scheme))
                    .setPositiveButton(R.string.open_action, (dialog, which) -> launchExternal(target))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } catch (Exception ignored) {
            toast("无法打开此链接");
        }
    }

    private void launchExternal(Uri uri) {
        try {
            // CATEGORY_BROWSABLE limits the target to activities that accept links from a browser;
            // ActivityNotFoundException is a RuntimeException and lands in the catch.
            startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (RuntimeException ignored) {
            toast("未找到可以打开此链接的应用");
        }
    }

    private void askMediaPermission(PermissionRequest request) {
        // Denied at once unless both the requesting origin and the page shown are internal and no
        // other request is open, either in the dialog or as a system prompt.
        if (!policy.isInternal(request.getOrigin().toString())
                || !policy.isInternal(webView.getUrl())
                || pendingMediaPermission != null || mediaSystemRequestActive) {
            request.deny();
            return;
        }
        List<String> labels = new ArrayList<>();
        // Only audio and video capture are shown to the user; any other resource adds no label.
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) labels.add("麦克风");
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) labels.add("相机");
        }
        // A request with neither camera nor microphone is denied without a dialog.
        if (labels.isEmpty()) {
            request.deny();
            return;
        }

        pendingMediaPermission = request;
        mediaDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.permission_title)
                .setMessage(getString(R.string.permission_message,
                        request.getOrigin().getHost(), TextUtils.join("、", labels)))
                .setPositiveButton(R.string.allow_action, (dialog, which) -> {
                    // The request may have been cancelled or replaced while the dialog was open,
                    // so a stale Allow does nothing.
                    if (pendingMediaPermission != request) return;
                    List<String> missing = new ArrayList<>();
                    for (String resource : request.getResources()) {
                        String permission = androidPermission(resource);
                        if (permission != null && !hasPermission(permission)) missing.add(permission);
                    }
                    // If Android already holds every needed permission the page gets its grant at
                    // once; otherwise the system prompt runs and its result ends up in
                    // finishMediaPermission.
                    if (missing.isEmpty()) {
                        finishMediaPermission();
                    } else {
                        mediaSystemRequestActive = true;
                        mediaPermissions.launch(missing.toArray(new String[0]));
                    }
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> cancelMediaPermission())
                .setOnCancelListener(dialog -> cancelMediaPermission())
                .show();
    }

    /**
     * Maps a WebView resource to the Android permission behind it; null for any other resource,
     * which therefore never counts as missing or granted.
     */
    private String androidPermission(String resource) {
        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
            return android.Manifest.permission.RECORD_AUDIO;
        }
        if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
            return android.Manifest.permission.CAMERA;
        }
        return null;
    }

    private boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The result map is ignored because finishMediaPermission checks each permission again itself.
     */
    private final ActivityResultLauncher<String[]> mediaPermissions = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            result -> {
                mediaSystemRequestActive = false;
                finishMediaPermission();
            });

    private void finishMediaPermission() {
        // The pending request is taken and cleared first, so a second call does nothing.
        PermissionRequest request = pendingMediaPermission;
        pendingMediaPermission = null;
        if (request == null) return;
        List<String> granted = new ArrayList<>();
        // Nothing is granted if the user navigated away from the internal site during the prompt.
        if (policy.isInternal(webView.getUrl())) {
            for (String resource : request.getResources()) {
                String permission = androidPermission(resource);
                // Only resources whose permission Android now holds are granted, e.g. a request
                // for audio and video where the user allowed only the microphone gets just
                // RESOURCE_AUDIO_CAPTURE.
                if (permission != null && hasPermission(permission)) granted.add(resource);
            }
        }
        if (granted.isEmpty()) {
            request.deny();
            toast("未获得相机或麦克风权限");
        } else {
            request.grant(granted.toArray(new String[0]));
        }
    }

    /**
     * Denies any open request and closes its dialog; called on navigation, on Cancel and from
     * onDestroy.
     */
    private void cancelMediaPermission() {
        if (pendingMediaPermission != null) {
            pendingMediaPermission.deny();
            pendingMediaPermission = null;
        }
        if (mediaDialog != null) {
            mediaDialog.dismiss();
            mediaDialog = null;
        }
    }

    private void withDownloadPermission(Runnable action) {
        // From Android 10 up saving needs no storage permission, so the action runs at once; below
        // that WRITE_EXTERNAL_STORAGE must be held.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P
                || hasPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            action.run();
        } else if (pendingDownload != null) {
            toast("请先处理上一个下载请求");
        } else {
            pendingDownload = action;
            storagePermission.launch(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    private final ActivityResultLauncher<String> storagePermission = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            granted -> {
                // The action is taken and cleared first; after onDestroy it is null, so a late
                // grant runs nothing.
                Runnable action = pendingDownload;
                pendingDownload = null;
                if (granted && action != null) action.run();
                else if (!granted) toast("未获得保存文件权限，下载已取消");
            });

    private void downloadFile(String url, String userAgent, String contentDisposition,
                              String mimeType, long contentLength) {
        if (url == null) return;
        // The filename is worked out from the address, Content-Disposition and MIME type, then
        // cleaned by WebPolicy before any use.
        String filename = WebPolicy.safeFilename(URLUtil.guessFileName(url, contentDisposition, mimeType));
        // A blob: address exists only inside the page, so DownloadManager cannot fetch it; the
        // page itself reads it and posts the contents back.
        if (url.startsWith("blob:")) {
            if (!downloadBridgeAvailable || !policy.isInternal(webView.getUrl())) {
                toast("请更新 Android System WebView 后再下载此文件");
                return;
            }
            // Reads the blob, rejects it above MAX_BLOB_BYTES, and encodes it as a data URL;
            // split(',')[1] strips the data:...;base64, prefix so only base64 is sent.
            // JSONObject.quote turns the address and filename into quoted string literals safe to
            // embed in the script.
            webView.evaluateJavascript("(async function(){try{const r=await fetch("
                    + JSONObject.quote(url) + ");if(!r.ok)throw new Error();const b=await r.blob();"
                    + "if(b.size>" + MAX_BLOB_BYTES + ")throw new Error();"
                    + "const reader=new FileReader();reader.onload=function(){TuziDownloads.postMessage("
                    + "JSON.stringify({name:" + JSONObject.quote(filename)
                    + ",type:b.type,data:String(reader.result).split(',')[1]}));};"
                    + "reader.onerror=function(){TuziDownloads.postMessage('{}');};"
                    + "reader.readAsDataURL(b);}catch(e){TuziDownloads.postMessage('{}');}})();", null);
            return;
        }
        // Any address that is neither blob: nor https is refused here.
        if (!"https".equals(Uri.parse(url).getScheme())) {
            toast("暂不支持此下载链接，请使用 HTTPS 文件链接");
            return;
        }
        // The cookie is read now, on the UI thread, because the action may run later after the
        // permission prompt.
        String cookie = CookieManager.getInstance().getCookie(url);
        withDownloadPermission(() -> {
            try {
                // DownloadManager makes its own request, so the page's cookie and user agent are
                // copied in to fetch files that need the session.
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                        .setTitle(filename).setDescription("正在下载…")
                        .setNotificationVisibility(DownloadManager.Request
                                .VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                if (mimeType != null && !mimeType.isEmpty()) request.setMimeType(mimeType);
                if (cookie != null && !cookie.isEmpty()) request.addRequestHeader("Cookie", cookie);
                if (userAgent != null && !userAgent.isEmpty()) request.addRequestHeader("User-Agent", userAgent);
                DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                if (manager == null) throw new IllegalStateException();
                manager.enqueue(request);
                toast("已开始下载，可在系统通知和下载目录查看");
            } catch (RuntimeException error) {
                toast("下载启动失败，请检查下载管理器和存储空间");
            }
        });
    }

    @SuppressLint("RequiresFeature")
    private void installDownloadBridge() {
        // Without web message listener support the bridge is never installed and blob downloads
        // show the update-WebView toast.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
        downloadBridgeAvailable = true;
        // allowedOrigins limits which origins get the TuziDownloads object; the handler still
        // checks main frame, sender, page shown and that the activity is alive.
        WebViewCompat.addWebMessageListener(webView, "TuziDownloads",
                policy.allowedOrigins(),
                (view, message, sourceOrigin, isMainFrame, replyProxy) -> {
                    if (!isMainFrame || !policy.isInternal(sourceOrigin.toString())
                            || !policy.isInternal(view.getUrl())
                            || isFinishing() || isDestroyed()) return;
                    try {
                        String text = message.getData();
                        // The 4096 characters of slack leave room for the JSON around the base64,
                        // such as name and type.
                        if (text == null || text.length() > MAX_BASE64_CHARS + 4096) {
                            throw new IOException();
                        }
                        JSONObject payload = new JSONObject(text);
                        String base64 = payload.getString("data");
                        // Empty data or data above the base64 limit is treated like bad JSON and
                        // shows the failure toast.
                        if (base64.isEmpty() || base64.length() > MAX_BASE64_CHARS) {
                            throw new IOException();
                        }
                        String filename = WebPolicy.safeFilename(payload.optString("name", "download"));
                        String mimeType = payload.optString("type", "application/octet-stream");
                        // While one save dialog is open, further messages are dropped without a
                        // toast.
                        if (downloadDialogVisible) return;
                        downloadDialogVisible = true;
                        // Saving needs Save in the dialog, then any storage permission, and only
                        // then runs saveBlob on the worker thread.
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.download_title)
                                .setMessage(getString(R.string.download_message, filename))
                                .setPositiveButton(R.string.save_action, (dialog, which) ->
                                        withDownloadPermission(() ->
                                                downloads.execute(() -> saveBlob(filename, mimeType, base64))))
                                .setNegativeButton(android.R.string.cancel, null)
                                .setOnDismissListener(dialog -> downloadDialogVisible = false)
                                .show();
                    } catch (Exception ignored) {
                        toast("文件下载失败：内容无效或超过 8 MB，请拆分后重试");
                    }
                });
    }

    /**
     * Runs on the download thread; pending and fileCreated track what was created so the catch
     * removes only this call's own partial output.
     */
    private void saveBlob(String filename, String mimeType, String base64) {
        Uri pending = null;
        File legacyFile = null;
        boolean fileCreated = false;
        try {
            byte[] data = Base64.decode(base64, Base64.DEFAULT);
            // The decoded size is checked again, so the limit holds no matter what the page
            // claimed.
            if (data.length == 0 || data.length > MAX_BLOB_BYTES) throw new IOException();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
                values.put(MediaStore.MediaColumns.MIME_TYPE,
                        mimeType.isEmpty() ? "application/octet-stream" : mimeType);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                // IS_PENDING 1 keeps the new Downloads entry hidden from other apps until the
                // write finishes.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                pending = getContentResolver().insert(
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (pending == null) throw new IOException();
                try (OutputStream output = getContentResolver().openOutputStream(pending)) {
                    if (output == null) throw new IOException();
                    output.write(data);
                }
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                getContentResolver().update(pending, values, null, null);
                // Cleared after publishing so the catch can never delete a finished file.
                pending = null;
            } else {
                File directory = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS);
                if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException();
                legacyFile = new File(directory, filename);
                // createNewFile fails when the name exists, so numbered names are tried, e.g.
                // report.pdf, report (1).pdf, report (2).pdf; a name whose only dot is its first
                // character gets the number at the end.
                for (int suffix = 1; !legacyFile.createNewFile(); suffix++) {
                    int dot = filename.lastIndexOf('.');
                    String name = dot > 0 ? filename.substring(0, dot) : filename;
                    String extension = dot > 0 ? filename.substring(dot) : "";
                    legacyFile = new File(directory, name + " (" + suffix + ")" + extension);
                }
                // Set only after this call created the file, so a failure never deletes a file
                // that was already there.
                fileCreated = true;
                try (OutputStream output = new FileOutputStream(legacyFile)) {
                    output.write(data);
                }
            }
            // Toasts must be shown on the UI thread, so both outcomes post back to it.
            runOnUiThread(() -> toast("文件已保存到下载目录"));
        } catch (Exception ignored) {
            if (pending != null) {
                try {
                    getContentResolver().delete(pending, null, null);
                } catch (RuntimeException ignoredDelete) {
                    // Cleanup is best effort.
                }
            }
            if (fileCreated && legacyFile != null) legacyFile.delete();
            runOnUiThread(() -> toast("文件保存失败，请检查存储空间后重试"));
        }
    }

    private void toast(String message) {
        // A save can finish after the activity is gone, so toasts are skipped once it is
        // destroyed.
        if (!isDestroyed()) Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView's history goes into the bundle for restoreState in onCreate, with the error
        // state next to it.
        webView.saveState(outState);
        outState.putBoolean("pageFailed", pageFailed);
        outState.putString("failedUrl", failedUrl);
    }

    @Override
    protected void onPause() {
        // Cookies are written to storage before the app may be stopped, so the session survives a
        // killed process.
        CookieManager.getInstance().flush();
        webView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) webView.onResume();
    }

    @Override
    protected void onDestroy() {
        // On the way out the open media request is denied, a waiting download dropped and any
        // upload answered with null, so the page is left with no open callbacks.
        cancelMediaPermission();
        pendingDownload = null;
        if (uploadCallback != null) {
            uploadCallback.onReceiveValue(null);
            uploadCallback = null;
        }
        if (webView != null) {
            // The listener can only be removed where the feature exists, the same check as when it
            // was installed.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                WebViewCompat.removeWebMessageListener(webView, "TuziDownloads");
            }
            // Loading stops and the view is detached from its parent before destroy is called on
            // it.
            webView.stopLoading();
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
        }
        // shutdown still lets saves already queued finish but accepts no new ones.
        downloads.shutdown();
        super.onDestroy();
    }
}
