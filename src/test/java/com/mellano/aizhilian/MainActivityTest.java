/*
 * Robolectric tests that drive MainActivity by calling the WebViewClient, WebChromeClient and
 * download listener it installed on its WebView, then checking what can be seen afterwards: loaded
 * URLs, started intents, dialogs, toasts, error panel visibility, DownloadManager requests and
 * content resolver writes. Each test first runs start(), or builds the controller itself and calls
 * bind(), so the shared controller, activity and web fields point at the live activity. After
 * controller.recreate() the test must call bind() again, because the old activity and its views
 * are gone. press() idles the main looper after a click so that work posted by a dialog button
 * runs before the next assertion.
 */
package com.mellano.aizhilian;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.RoboCookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.webview.WebViewProviderStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The first URL loaded at launch, and the page that retry and the home button load when a
     * failed URL is not internal.
     */
    private static final String HOME = "https://share.app.example/";
    /**
     * A host other than HOME that the navigation test still treats as internal, since
     * shouldOverrideUrlLoading returns false for it.
     */
    private static final String CHAT = "https://share.alpha.example/chat";

    /**
     * JUnit creates a new instance for each test, so these fields never carry over from one test
     * to the next.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;

    private void start() {
        // setup() takes the activity through create, start and resume, so its layout is inflated
        // and its WebView clients are installed before any test uses them.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        bind();
    }

    private void bind() {
        activity = controller.get();
        web = activity.findViewById(R.id.webView);
    }

    private WebViewClient client() {
        // The shadow returns the client the activity passed to setWebViewClient, so calling its
        // methods directly stands for WebView events without a rendering engine.
        return shadowOf(web).getWebViewClient();
    }

    private WebChromeClient chrome() {
        return shadowOf(web).getWebChromeClient();
    }

    private View panel() {
        return activity.findViewById(R.id.errorPanel);
    }

    private static void idle() {
        // Runs tasks posted to the main looper; without it, work scheduled by a click or callback
        // would not have happened when the assertions run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        // Casts to the androidx AlertDialog, so a test fails with ClassCastException if the newest
        // dialog is of another type, and dialog() returns null if none was shown.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(int button) {
        // getButton returns null for a button the dialog does not have, so pressing a missing
        // button throws NullPointerException.
        dialog().getButton(button).performClick();
        idle();
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Only the URL and the main-frame flag vary; each request reports a GET with a user
        // gesture, no redirect and no headers.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Records what the activity does with a WebView permission request: granted stays null until
     * grant and denied stays false until deny, so a test can tell that neither happened yet.
     */
    private static final class MediaRequest extends PermissionRequest {
        final String origin;
        final String[] resources;
        String[] granted;
        boolean denied;

        MediaRequest(String origin, String... resources) {
            this.origin = origin;
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    private static WebChromeClient.FileChooserParams chooserParams() {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"*/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
    }

    @Test
    public void launcherStartsMainActivityOnHomeAndProgressFollowsEvents() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // Built with the launcher intent, so the activity receives the same intent it gets when
        // started from the home screen.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        bind();
        ProgressBar bar = activity.findViewById(R.id.loadingProgress);
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());

        chrome().onProgressChanged(web, 40);
        assertEquals(40, bar.getProgress());
        assertEquals(View.VISIBLE, bar.getVisibility());
        chrome().onProgressChanged(web, 100);
        assertEquals(View.GONE, bar.getVisibility());

        client().onPageStarted(web, HOME, null);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The error argument is null, so the test expects the activity to handle a main-frame
        // error without reading it; after that error, progress 60 must leave the bar hidden.
        client().onReceivedError(web, request(HOME, true), null);
        chrome().onProgressChanged(web, 60);
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void navigationKeepsInternalLinksAndHandsOthersOut() {
        start();
        ShadowActivity shadow = shadowOf(activity);
        // A main-frame load of an internal URL returns false, so the WebView loads it itself and
        // no activity is started.
        assertFalse(client().shouldOverrideUrlLoading(web, request(CHAT, true)));
        assertNull(shadow.getNextStartedActivity());

        // An external https link returns true, and a browsable ACTION_VIEW intent hands it to
        // another app.
        assertTrue(client().shouldOverrideUrlLoading(web, request("https://news.example/a", true)));
        Intent out = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://news.example/a", out.getDataString());
        assertTrue(out.hasCategory(Intent.CATEGORY_BROWSABLE));

        // For an intent: URL, the test expects only its https address to survive: the component
        // and the S. extra written in the URL are dropped, so a page cannot choose the receiving
        // app component or pass it extras.
        client().shouldOverrideUrlLoading(web, request(
                "intent://news.example/b#Intent;scheme=https;component=evil.app/.Steal;S.token=1;end", true));
        out = shadow.getNextStartedActivity();
        assertEquals("https://news.example/b", out.getDataString());
        assertNull(out.getComponent());
        assertNull(out.getExtras());

        // Another app's scheme starts nothing at first; a confirmation dialog opens, and only its
        // positive button starts a view intent for the same URL.
        client().shouldOverrideUrlLoading(web, request("weixin://dl/chat", true));
        assertNull(shadow.getNextStartedActivity());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("weixin://dl/chat", shadow.getNextStartedActivity().getDataString());
        // The negative button closes the dialog without starting anything.
        client().shouldOverrideUrlLoading(web, request("tel:10086", true));
        press(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadow.getNextStartedActivity());

        // A market: link is refused with a toast, and no dialog or activity follows.
        client().shouldOverrideUrlLoading(web, request("market://details?id=x", true));
        assertEquals("暂不支持此类型的链接", ShadowToast.getTextOfLatestToast());
        assertNull(shadow.getNextStartedActivity());

        // Sub-frame loads are decided separately: an external https frame loads in place (false),
        // while a data: frame is blocked (true) without starting an activity.
        assertFalse(client().shouldOverrideUrlLoading(web, request("https://maps.example/embed", false)));
        assertTrue(client().shouldOverrideUrlLoading(web, request("data:text/html,frame", false)));
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void loadErrorsShowThePanelAndRetryOrHomeLoads() {
        start();
        // A failed image request is not for the main frame, so it must not show the error panel.
        client().onReceivedError(web, request("https://share.app.example/logo.png", false), null);
        assertEquals(View.GONE, panel().getVisibility());
        client().onReceivedError(web, request(CHAT, true), null);
        assertEquals(View.VISIBLE, panel().getVisibility());
        // Retry reloads the failed internal URL CHAT and hides the panel again.
        activity.findViewById(R.id.retryButton).performClick();
        assertEquals(CHAT, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, panel().getVisibility());

        // An HTTP error on an external main-frame URL also shows the panel, but retry then loads
        // HOME instead of that URL.
        client().onReceivedHttpError(web, request("https://news.example/a", true), null);
        assertEquals(View.VISIBLE, panel().getVisibility());
        activity.findViewById(R.id.retryButton).performClick();
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());

        // CHAT is loaded first so that lastLoadedUrl only becomes HOME if the home button itself
        // loaded it.
        web.loadUrl(CHAT);
        client().onReceivedHttpError(web, request(CHAT, true), null);
        activity.findViewById(R.id.homeButton).performClick();
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, panel().getVisibility());

        // A one-element array lets the anonymous handler set a flag that the test reads
        // afterwards.
        boolean[] cancelled = new boolean[1];
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        };
        SslCertificate certificate = new SslCertificate("share.app.example", "test", "2026", "2027");
        // An SSL error on a script from another host must cancel the handler and leave the panel
        // hidden.
        client().onReceivedSslError(web, handler,
                new SslError(SslError.SSL_UNTRUSTED, certificate, "https://cdn.example/app.js"));
        assertTrue(cancelled[0]);
        assertEquals(View.GONE, panel().getVisibility());
        // An SSL error on HOME shows the panel; cancelled was already true, so this call's cancel
        // is not checked separately.
        client().onReceivedSslError(web, handler, new SslError(SslError.SSL_EXPIRED, certificate, HOME));
        assertEquals(View.VISIBLE, panel().getVisibility());
    }

    @Test
    public void fileChooserHandsTheChosenFileToThePage() {
        start();
        List<Uri[]> first = new ArrayList<>();
        List<Uri[]> second = new ArrayList<>();
        // Opening a second chooser while the first is pending must answer the first callback with
        // null, so the first upload is not left waiting.
        assertTrue(chrome().onShowFileChooser(web, first::add, chooserParams()));
        chrome().onShowFileChooser(web, second::add, chooserParams());
        assertEquals(1, first.size());
        assertNull(first.get(0));

        // The first call discards the first chooser's intent, so the next one is the chooser
        // opened for the second callback.
        shadowOf(activity).getNextStartedActivityForResult();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Uri file = Uri.parse("content://com.android.providers.downloads.documents/document/7");
        // An RESULT_OK result whose data holds a URI is parsed into a one-element Uri array and
        // must reach only the second callback.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(1, second.size());
        assertArrayEquals(new Uri[] {file}, second.get(0));

        // Makes startActivity throw ActivityNotFoundException when nothing resolves the intent;
        // the chooser must then answer null and show a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        List<Uri[]> third = new ArrayList<>();
        chrome().onShowFileChooser(web, third::add, chooserParams());
        assertNull(third.get(0));
        assertEquals("无法打开文件选择器，请检查手机是否安装文件管理器", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mediaRequestIsConfirmedThenGetsOnlyHeldPermissions() {
        start();
        Application app = RuntimeEnvironment.getApplication();
        // The app holds CAMERA but not RECORD_AUDIO, so only the microphone is missing.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MediaRequest request = new MediaRequest("https://share.app.example/",
                PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome().onPermissionRequest(request);
        TextView message = dialog().findViewById(android.R.id.message);
        // The dialog names the origin's host and lists the requested resources in the order the
        // request gives them.
        assertEquals(activity.getString(R.string.permission_message, "share.app.example", "相机、麦克风"),
                message.getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);

        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // After confirmation, only RECORD_AUDIO is requested, because CAMERA is already held.
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
        // -1 is PackageManager.PERMISSION_DENIED; the request is then granted the video resource
        // alone and is not denied.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {-1});
        assertArrayEquals(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE}, request.granted);
        assertFalse(request.denied);

        MediaRequest microphone = new MediaRequest("https://share.app.example/",
                PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // When the only requested resource loses its permission, the whole request is denied,
        // nothing is granted and a toast appears.
        chrome().onPermissionRequest(microphone);
        press(DialogInterface.BUTTON_POSITIVE);
        asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {-1});
        assertTrue(microphone.denied);
        assertNull(microphone.granted);
        assertEquals("未获得相机或麦克风权限", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mediaRequestsThatCannotBeShownOrAreDeclinedAreDenied() {
        start();
        // A request from an origin that is not internal is denied at once without a dialog, as is
        // MIDI sysex from HOME.
        MediaRequest outside = new MediaRequest("https://news.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome().onPermissionRequest(outside);
        assertTrue(outside.denied);
        MediaRequest midi = new MediaRequest(HOME, PermissionRequest.RESOURCE_MIDI_SYSEX);
        chrome().onPermissionRequest(midi);
        assertTrue(midi.denied);

        MediaRequest waiting = new MediaRequest(HOME, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome().onPermissionRequest(waiting);
        MediaRequest another = new MediaRequest(HOME, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // While one request is waiting on its dialog, a second request is denied at once and the
        // first stays open until its negative button denies it.
        chrome().onPermissionRequest(another);
        assertTrue(another.denied);
        assertFalse(waiting.denied);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(waiting.denied);

        MediaRequest left = new MediaRequest(HOME, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome().onPermissionRequest(left);
        // A new page starting denies the pending request and dismisses its dialog.
        client().onPageStarted(web, CHAT, null);
        assertTrue(left.denied);
        assertFalse(dialog().isShowing());

        MediaRequest withdrawn = new MediaRequest(HOME, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome().onPermissionRequest(withdrawn);
        // Withdrawing the request closes its dialog and clears the pending slot, so the next
        // request is not denied as a concurrent one.
        chrome().onPermissionRequestCanceled(withdrawn);
        assertFalse(dialog().isShowing());
        MediaRequest next = new MediaRequest(HOME, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome().onPermissionRequest(next);
        assertFalse(next.denied);
    }

    @Test
    public void httpsDownloadGoesToDownloadManagerAndOtherLinksAreRefused() {
        start();
        // The cookie set for HOME is expected on the download request as a Cookie header, next to
        // the User-Agent the listener passes in.
        CookieManager.getInstance().setCookie(HOME, "session=abc");
        // The colon in the Content-Disposition filename is replaced, giving q3_report.pdf as the
        // title and as the file name in the public Downloads directory.
        shadowOf(web).getDownloadListener().onDownloadStart("https://share.app.example/files/q3.pdf",
                "TestAgent", "attachment; filename=\"q3:report.pdf\"", "application/pdf", 10);
        DownloadManager manager = activity.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(manager).getRequestCount());
        assertEquals("已开始下载，可在系统通知和下载目录查看", ShadowToast.getTextOfLatestToast());
        DownloadManager.Request enqueued = shadowOf(manager).getRequest(0);
        assertEquals("q3_report.pdf", shadowOf(enqueued).getTitle().toString());
        assertEquals("application/pdf", shadowOf(enqueued).getMimeType().toString());
        assertEquals(Uri.fromFile(new java.io.File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "q3_report.pdf")), shadowOf(enqueued).getDestination());
        List<Pair<String, String>> headers = shadowOf(enqueued).getRequestHeaders();
        assertTrue(headers.contains(Pair.create("Cookie", "session=abc")));
        assertTrue(headers.contains(Pair.create("User-Agent", "TestAgent")));

        // A plain http URL is refused with a toast; the request count stays at 1.
        shadowOf(web).getDownloadListener().onDownloadStart("http://share.app.example/files/q4.pdf",
                "TestAgent", null, "application/pdf", 10);
        assertEquals(1, shadowOf(manager).getRequestCount());
        assertEquals("暂不支持此下载链接，请使用 HTTPS 文件链接", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blobFromAnInternalPageIsSavedToDownloadsAfterSave() throws Exception {
        start();
        // DownloadManager cannot fetch a blob: URL, so the activity evaluates JavaScript that
        // fetches the blob inside the page; the URL appears JSON-escaped, with slashes written as
        // \/.
        shadowOf(web).getDownloadListener().onDownloadStart("blob:https://share.app.example/9f2c",
                "TestAgent", "attachment; filename=\"q3.pdf\"", "application/pdf", 0);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript()
                .contains("fetch(\"blob:https:\\/\\/share.app.example\\/9f2c\")"));

        byte[] bytes = "%PDF-1.4 report".getBytes(StandardCharsets.UTF_8);
        // Posts what that script sends back through the TuziDownloads object; postMessage delivers
        // it only when the origin is among the listener's allowed rules.
        WebViewProviderStandIn.postMessage(web, "TuziDownloads", "{\"name\":\"q3:report.pdf\","
                + "\"type\":\"application/pdf\",\"data\":\"" + Base64.encodeToString(bytes, Base64.NO_WRAP)
                + "\"}", "https://share.app.example", true);
        press(DialogInterface.BUTTON_POSITIVE);
        // The save finishes off the main thread, so this polls up to 100 times at 50 ms, about 5
        // seconds, idling the looper so the result toast can appear.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals("文件已保存到下载目录", ShadowToast.getTextOfLatestToast());
        ContentResolver resolver = activity.getContentResolver();
        // The first insert targets MediaStore Downloads with the cleaned name, the MIME type and
        // Environment.DIRECTORY_DOWNLOADS as relative path.
        ShadowContentResolver.InsertStatement insert = shadowOf(resolver).getInsertStatements().get(0);
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals("q3_report.pdf", insert.getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("application/pdf", insert.getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals(Environment.DIRECTORY_DOWNLOADS,
                insert.getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // The URI of the first update identifies the saved row; reading it back must return
        // exactly the decoded bytes.
        Uri saved = shadowOf(resolver).getUpdateStatements().get(0).getUri();
        try (InputStream in = resolver.openInputStream(saved)) {
            ByteArrayOutputStream read = new ByteArrayOutputStream();
            in.transferTo(read);
            assertArrayEquals(bytes, read.toByteArray());
        }

        // A message without name, type or data is rejected with the failure toast.
        WebViewProviderStandIn.postMessage(web, "TuziDownloads", "{}", "https://share.app.example", true);
        assertEquals("文件下载失败：内容无效或超过 8 MB，请拆分后重试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backGoesBackInHistoryElseAsksToExit() {
        start();
        shadowOf(web).setCanGoBack(true);
        // With history available and the error panel showing, back must call goBack once and hide
        // the panel.
        client().onReceivedError(web, request(CHAT, true), null);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(View.GONE, panel().getVisibility());

        shadowOf(web).setCanGoBack(false);
        // Without history, back only opens a confirmation dialog; the activity finishes only after
        // its positive button.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(activity.isFinishing());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreationRestoresHistoryAndTheErrorPanel() {
        start();
        shadowOf(web).pushEntryToHistory(HOME);
        shadowOf(web).pushEntryToHistory(CHAT);
        client().onReceivedError(web, request(CHAT, true), null);
        // Recreate destroys and rebuilds the activity, so bind() must run again before web or
        // panel() are used.
        controller.recreate();
        bind();
        // The new WebView must show CHAT with back history, and the error panel must come back
        // visible, with retry still reloading CHAT.
        assertEquals(CHAT, web.getUrl());
        assertTrue(web.canGoBack());
        assertEquals(View.VISIBLE, panel().getVisibility());
        activity.findViewById(R.id.retryButton).performClick();
        assertEquals(CHAT, shadowOf(web).getLastLoadedUrl());
    }

    /** Robolectric's cookie manager keeps no third-party setting and no flushes: this one records them. */
    private static final class RecordingCookieManager extends RoboCookieManager {
        /**
         * Holds each WebView for which third-party cookies were switched on; a call with false
         * records nothing.
         */
        final List<WebView> thirdParty = new ArrayList<>();
        /**
         * Counts flush calls, so the test can see when cookies are written out.
         */
        int flushes;

        @Override public void setAcceptThirdPartyCookies(WebView webView, boolean accept) {
            if (accept) thirdParty.add(webView);
        }

        @Override public void flush() { flushes++; }
    }

    @Test
    public void cookiesAreAcceptedAndFlushedAndDestroyAnswersWhatWaits() {
        RecordingCookieManager cookies = new RecordingCookieManager();
        // Replaces the singleton that CookieManager.getInstance returns; this must happen before
        // start() so the activity configures this recorder.
        ReflectionHelpers.setStaticField(ShadowCookieManager.class, "cookieManager", cookies);
        start();
        assertTrue(cookies.acceptCookie());
        // The activity must accept cookies and allow third-party cookies on exactly its one
        // WebView.
        assertEquals(Collections.singletonList(web), cookies.thirdParty);
        client().onPageFinished(web, HOME);
        // onPageFinished flushes once and pause flushes again.
        assertEquals(1, cookies.flushes);
        controller.pause();
        assertEquals(2, cookies.flushes);
        // An upload and a permission request are left pending so that destroy has something to
        // answer.
        List<Uri[]> upload = new ArrayList<>();
        chrome().onShowFileChooser(web, upload::add, chooserParams());
        MediaRequest media = new MediaRequest(HOME, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome().onPermissionRequest(media);

        // Destroy must answer the upload with null, deny the media request, destroy the WebView
        // and detach it from its parent.
        controller.stop().destroy();
        assertEquals(1, upload.size());
        assertNull(upload.get(0));
        assertTrue(media.denied);
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertNull(web.getParent());
    }
}
