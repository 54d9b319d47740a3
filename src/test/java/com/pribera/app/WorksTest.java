/*
 * Tests the works-registration flow of the app under Robolectric. HomepageIndex and UploadWorks
 * hand capture results, album paths and documents to WorksRegister. WorksRegister submits its rows
 * and closes. The file-block and media-type helpers and UploadTask's error reports are checked.
 * TextRegister goes through its save-then-upload cycle. Tests write seeded random files into the
 * external cache dir, feed activity results back through the shadows, and check what the server
 * kept by listing the user's works or downloading a certificate.
 */
package com.pribera.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.pribera.app.api.ApiHttpClient;
import com.pribera.app.api.remote.CopyrightCloudApi;
import com.pribera.app.api.upload.FileUtils;
import com.pribera.app.api.upload.UploadStatus;
import com.pribera.app.api.upload.UploadTask;
import com.pribera.app.api.upload.UploadTaskListener;
import com.pribera.app.base.BaseApplication;
import com.pribera.app.bean.Works;
import com.pribera.app.ui.HomepageIndex;
import com.pribera.app.ui.TextRegister;
import com.pribera.app.ui.UploadWorks;
import com.pribera.app.ui.WorksRegister;
import com.pribera.app.util.MediaTypeUtil;
import com.pribera.app.util.UserInfoUtils;

import com.sun.net.httpserver.HttpServer;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.nereo.multi_image_selector.MultiImageSelector;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class WorksTest extends AppTestBase {

    private static File file(String name, int size) throws Exception {
        File f = new File(BaseApplication.context().getExternalCacheDir(), name);
        byte[] bytes = new byte[size];
        // Seeding with the size makes the bytes repeatable. Two files of the same size hold
        // identical bytes, and an existing file is overwritten.
        new java.util.Random(size).nextBytes(bytes);
        Files.write(f.toPath(), bytes);
        return f;
    }

    /** Hands the result back to the request the activity made last, then opens the WorksRegister it starts. */
    private static ListView handBack(Activity from, Intent data) {
        // Takes the started intent off the shadow's queue, so receiveResult can match it to its
        // pending request code.
        Intent request = shadowOf(from).getNextStartedActivity();
        shadowOf(from).receiveResult(request, Activity.RESULT_OK, data);
        return next(from, WorksRegister.class).findViewById(R.id.list_works_register);
    }

    private static Works item(ListView list, int i) {
        return (Works) list.getAdapter().getItem(i);
    }

    /**
     * Asks for the logged-in user's works with no filters and returns resultData as a raw JSON
     * string. Only onSuccess fills the slot, so a failed call leaves reply[0] null while waitUntil
     * waits.
     */
    private static String listed() throws Exception {
        final String[] reply = new String[1];
        CopyrightCloudApi.getProductList("app/product/listMy", "", "", "", "20", "1", BaseApplication.context(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                reply[0] = response.optString("resultData");
            }
        });
        waitUntil(() -> reply[0] != null);
        return reply[0];
    }

    @Test
    public void homepageEntriesHandCaptureResultsToWorksRegister() throws Exception {
        ActivityController<HomepageIndex> camera = Robolectric.buildActivity(HomepageIndex.class).setup();
        click(camera.get().findViewById(R.id.takePhoto));
        Intent capture = shadowOf(camera.get()).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera would write to this URI. The test writes a 7-byte file under its last path
        // segment in the external cache dir instead.
        Uri shot = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        file(shot.getLastPathSegment(), 7);
        // Kept in a separate list from getNextStartedActivity, so the request code is still there
        // after the intent was taken.
        int requestCode = shadowOf(camera.get()).getNextStartedActivityForResult().requestCode;
        HomepageIndex index = camera.recreate().get(); // the system recreates the screen while the camera is in front
        // Null data, as a camera gives when EXTRA_OUTPUT was set. The recreated screen must still
        // find the file it asked for.
        shadowOf(index).callOnActivityResult(requestCode, Activity.RESULT_OK, null);
        Intent photo = shadowOf(index).getNextStartedActivity();
        assertEquals(shot.getLastPathSegment(), photo.getStringExtra("filename"));
        // The length of 7 shows the path points at the file written above.
        assertEquals(7, new File(photo.getStringExtra("filepath")).length());

        click(index.findViewById(R.id.recordVideo));
        assertEquals("v.mp4", item(handBack(index, new Intent().setData(Uri.fromFile(file("v.mp4", 10)))), 0).getWorksName());
        click(index.findViewById(R.id.recordAudio));
        assertEquals("a.amr", item(handBack(index, new Intent().setData(Uri.fromFile(file("a.amr", 10)))), 0).getWorksName());

        click(index.findViewById(R.id.recordAudio));
        // A content URI that cannot be read here must end in the toast "cannot read the recording
        // file" and start no further screen.
        shadowOf(index).receiveResult(shadowOf(index).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/audio/media/7")));
        assertEquals("无法读取录音文件", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(index).getNextStartedActivity());

        click(index.findViewById(R.id.textRegister));
        next(index, TextRegister.class);
        click(index.findViewById(R.id.uploadWorks));
        next(index, UploadWorks.class);
    }

    @Test
    public void uploadWorksHandsAlbumAndDocumentToWorksRegister() throws Exception {
        UploadWorks upload = Robolectric.buildActivity(UploadWorks.class).setup().get();
        click(upload.findViewById(R.id.fromAlbum));
        // Peeked, not taken, so handBack still finds this intent afterwards.
        assertEquals(5, shadowOf(upload).peekNextStartedActivity().getIntExtra("max_select_count", 0));
        ListView album = handBack(upload, new Intent().putStringArrayListExtra(MultiImageSelector.EXTRA_RESULT,
                new ArrayList<>(Arrays.asList("/p/1.jpg", "/p/2.png"))));
        assertEquals(2, album.getCount());
        assertEquals("2.png", item(album, 1).getWorksName());

        click(upload.findViewById(R.id.fromLocalDoc));
        Intent chooser = shadowOf(upload).peekNextStartedActivity();
        assertEquals("*/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Works doc = item(handBack(upload, new Intent().setData(Uri.fromFile(file("song.mp3", 10)))), 0);
        assertEquals("song.mp3", doc.getWorksName());
        assertEquals(R.drawable.works_register3, doc.getWorksIcon());
    }

    @Test
    public void worksRegisterUploadsFiveInBlocksUnderTypedNamesAndCloses() throws Exception {
        registerAndLogin(newPhone(), "abc123");
        // 1200 × 1024 = 1,228,800 bytes. The certificate check below looks for this size.
        String big = file("big.jpg", 1200 * 1024).getPath();
        ArrayList<String> five = new ArrayList<>(Arrays.asList(big, file("b.png", 1).getPath(), file("c.png", 2).getPath(),
                file("d.png", 3).getPath(), file("e.png", 4).getPath()));
        WorksRegister register = Robolectric.buildActivity(WorksRegister.class,
                new Intent(BaseApplication.context(), WorksRegister.class).putExtra("type", "PHOTOS").putStringArrayListExtra("photoPath", five)).setup().get();
        ListView list = register.findViewById(R.id.list_works_register);
        ((EditText) list.getChildAt(0).findViewById(R.id.txt_aName)).setText("我的照片");
        ProgressBar bar = list.getChildAt(0).findViewById(R.id.progressBar);
        click(register.findViewById(R.id.confirmSubmit));
        waitForToast("《我的照片》登记成功");
        waitUntil(register::isFinishing);
        // Read after the activity finished, so the first row's bar must have reached 100.
        assertEquals(100, bar.getProgress());
        String works = listed();
        for (String name : new String[]{"b.png", "c.png", "d.png", "e.png"}) {
            assertTrue(works.contains("\"productName\":\"" + name + "\""));
        }

        // A path that does not exist must still end the activity, after a failure toast naming the
        // missing path.
        WorksRegister missing = Robolectric.buildActivity(WorksRegister.class, new Intent(BaseApplication.context(), WorksRegister.class)
                .putExtra("type", "PHOTOS").putStringArrayListExtra("photoPath", new ArrayList<>(Arrays.asList(big + ".gone.jpg")))).setup().get();
        click(missing.findViewById(R.id.confirmSubmit));
        waitForToast("《big.jpg.gone.jpg》登记失败：文件不存在：" + big + ".gone.jpg");
        waitUntil(missing::isFinishing);
        // Depends on the listing writing id, productName and type in this order for each work.
        Matcher m = Pattern.compile("\"id\":(\\d+),\"productName\":\"我的照片\",\"type\":1").matcher(works);
        assertTrue(m.find());
        final String[] cert = new String[1];
        ApiHttpClient.get("app/product/downloadCert?id=" + m.group(1), null, new AsyncHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                // ISO-8859-1 maps each byte to one char, so the ASCII text in the PDF can be
                // searched as a string.
                cert[0] = new String(body, StandardCharsets.ISO_8859_1);
            }

            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
            }
        });
        waitUntil(() -> cert[0] != null);
        // %064x pads the digest to 64 hex digits with leading zeros. The first 32 are compared
        // with what the certificate prints.
        String sha = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(new File(big).toPath()))));
        assertTrue(cert[0].contains("(" + 1200 * 1024 + " bytes)") && cert[0].contains(sha.substring(0, 32)));
    }

    @Test
    public void worksRegisterUploadsMoreRowsThanTheScreenShowsAndReportsATextEntryWithoutFile() throws Exception {
        registerAndLogin(newPhone(), "abc123");
        // Row 0 points at a file that does not exist, so its failure must not stop rows 1 to 9
        // from uploading.
        ArrayList<String> ten = new ArrayList<>(Arrays.asList(file("row0.png", 1).getPath() + ".gone"));
        for (int i = 1; i < 10; i++) {
            ten.add(file("row" + i + ".png", i).getPath());
        }
        WorksRegister register = Robolectric.buildActivity(WorksRegister.class,
                new Intent(BaseApplication.context(), WorksRegister.class).putExtra("type", "PHOTOS").putStringArrayListExtra("photoPath", ten)).setup().get();
        ListView list = register.findViewById(R.id.list_works_register);
        // The ListView lays out only as many rows as fit, so some of the ten rows have no view
        // yet.
        assertTrue(list.getChildCount() < 10);
        // After scrolling, child 0 shows list position 2. Its progress bar must carry that
        // position as its tag.
        list.setSelection(2);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        ProgressBar third = list.getChildAt(0).findViewById(R.id.progressBar);
        assertEquals(2, third.getTag());
        click(register.findViewById(R.id.confirmSubmit));
        waitUntil(register::isFinishing);
        // The bar of the recycled row still reaches 100 once the activity finishes.
        assertEquals(100, third.getProgress());
        String works = listed();
        for (int i = 1; i < 10; i++) {
            assertTrue(works.contains("\"productName\":\"row" + i + ".png\""));
        }

        WorksRegister word = Robolectric.buildActivity(WorksRegister.class,
                new Intent(BaseApplication.context(), WorksRegister.class).putExtra("type", "WORD")).setup().get();
        click(word.findViewById(R.id.confirmSubmit));
        // A WORD register opened without a file path reports the file as not found, with the path
        // shown as null, and still closes.
        waitForToast("《文本作品》登记失败：文件不存在：null");
        waitUntil(word::isFinishing);
    }

    @Test
    public void uploadsWaitForASlowServerLongerThanOrdinaryCalls() throws Exception {
        // Port 0 lets the system choose a free port, read back below.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.setExecutor(Executors.newCachedThreadPool());
        slow.createContext("/", exchange -> {
            // The body is read to the end before sleeping, so the client finishes sending and then
            // waits for the reply.
            exchange.getRequestBody().readAllBytes();
            try {
                // Both calls must wait out this 8-second delay. A shorter client timeout would
                // make onFailure store the throwable's text in place of "saved".
                Thread.sleep(8000);
            } catch (InterruptedException e) {
                // Interrupted when the server is stopped; no reply is sent then.
                return;
            }
            byte[] body = "{\"status\":true,\"resultData\":\"saved\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        slow.start();
        String url = "http://127.0.0.1:" + slow.getAddress().getPort() + "/";
        final String[] replies = new String[2];
        File f = file("slow.txt", 3);
        try {
            CopyrightCloudApi.textRegister(url + "app/product/upload", f, BaseApplication.context(), reply(replies, 0));
            waitUntil(() -> replies[0] != null);
            CopyrightCloudApi.uploadIDCardAndLicense(url + "app/user/upload", f, "token", reply(replies, 1));
            waitUntil(() -> replies[1] != null);
        } finally {
            // In finally, so the server closes even when a wait fails.
            slow.stop(0);
        }
        assertEquals(Arrays.asList("saved", "saved"), Arrays.asList(replies));
    }

    private static JsonHttpResponseHandler reply(final String[] replies, final int i) {
        return new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                replies[i] = response.optString("resultData");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // The failure's text takes the slot, so a wrong result shows up in the final
                // assertion.
                replies[i] = String.valueOf(throwable);
            }
        };
    }

    @Test
    public void blocksMediaTypesAndUploadErrors() throws Exception {
        File f = file("ten.bin", 10);
        byte[] all = Files.readAllBytes(f.toPath());
        // The first argument is a byte offset. At offset 6 of a 10-byte file only bytes 6 to 9 are
        // left, so 4 bytes come back, not 8.
        assertArrayEquals(Arrays.copyOfRange(all, 6, 10), FileUtils.getBlock(6, f, 8));
        assertArrayEquals(Arrays.copyOf(all, 8), FileUtils.getBlock(0, f, 8));
        // An offset equal to the file length gives null.
        assertNull(FileUtils.getBlock(10, f, 8));
        // The extension is matched case-insensitively.
        assertEquals("PHOTO", MediaTypeUtil.getMediaFileType("/a/b.JPG"));
        assertEquals("VIDEO", MediaTypeUtil.getMediaFileType("b.3gp"));
        assertEquals("AUDIO", MediaTypeUtil.getMediaFileType("b.m4a"));
        // ".mp4" in a directory name does not count. The last segment has no extension, so the
        // type is FILE.
        assertEquals("FILE", MediaTypeUtil.getMediaFileType("/a.mp4/readme"));

        // A token the server does not know, so any upload that reaches it is refused.
        UserInfoUtils.setLoginToken(BaseApplication.context(), "expired");
        // A missing file fails with progress 0. upload() drops the message here because it carries
        // the path.
        assertEquals(UploadStatus.UPLOAD_ERROR_FILE_NOT_FOUND + " 0", upload(f.getPath() + "x"));
        // An existing file gets as far as the server and reports the server's "login has expired"
        // message.
        assertEquals(UploadStatus.UPLOAD_STATUS_ERROR + " 0 登录已失效，请重新登录", upload(f.getPath()));
    }

    private static String upload(String path) {
        final String[] error = new String[1];
        // run() is called on this thread and error[0] is read right after, so the listener must
        // have been called before run returns.
        new UploadTask.Builder().setPath(path).setFileName("n").setListener(new UploadTaskListener() {
            public void onUploadSuccess(UploadTask t, String msg, int progress) {
            }

            public void onUploading(UploadTask t, String msg, int progress) {
            }

            public void onPause(UploadTask t) {
            }

            public void onError(UploadTask t, int code, String msg, int progress) {
                error[0] = code + " " + progress + (msg.startsWith("文件不存在") ? "" : " " + msg);
            }
        }).build().run();
        return error[0];
    }

    @Test
    public void textRegisterSavesUploadsAndRefusesSameName() throws Exception {
        // The real token is kept so it can be restored later; the expired one makes the first
        // upload fail.
        String token = registerAndLogin(newPhone(), "abc123");
        UserInfoUtils.setLoginToken(BaseApplication.context(), "expired");
        TextRegister text = Robolectric.buildActivity(TextRegister.class).setup().get();
        EditText title = text.findViewById(R.id.inputTitle);
        View submit = text.findViewById(R.id.confirmSubmit);
        View reUpload = text.findViewById(R.id.reUpload);
        // A blank title, a blank content or both must give the "title or content is empty" toast.
        for (String[] fields : new String[][]{{"", ""}, {"春晓", ""}, {"", "春眠不觉晓"}}) {
            title.setText(fields[0]);
            type(text, R.id.inputContent, fields[1]);
            // Cleared so the toast read below comes from this click.
            ShadowToast.reset();
            click(submit);
            assertEquals("标题或内容为空，无需保存提交", ShadowToast.getTextOfLatestToast());
        }
        // None of the blank submissions may ask for a permission.
        assertNull(shadowOf(text).getLastRequestedPermission());

        title.setText("春晓");
        type(text, R.id.inputContent, "春眠不觉晓");
        click(submit);
        ShadowActivity.PermissionsRequest request = shadowOf(text).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The permission result is delivered by hand after granting it, as a user accepting the
        // dialog would.
        text.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        waitForToast("登录已失效，请重新登录");
        File saved = new File(text.getExternalCacheDir(), "Files/春晓.txt");
        // The file is written before the upload fails. It holds two tabs and the title, CRLF, then
        // the content, and is named title.txt under Files/.
        assertEquals("\t\t春晓\r\n春眠不觉晓", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        // After a failed upload the form is locked and submit is hidden, leaving the re-upload
        // button.
        assertFalse(title.isEnabled());
        assertEquals(View.GONE, submit.getVisibility());

        UserInfoUtils.setLoginToken(BaseApplication.context(), token);
        // With the real token restored, re-upload succeeds and unlocks the form.
        click(reUpload);
        waitForToast("已提交成功，请返回操作");
        assertTrue(title.isEnabled());
        assertEquals(View.GONE, reUpload.getVisibility());
        // Submitting 春晓 again is refused because a file of that name already exists.
        click(submit);
        assertEquals("已有同名文件，请重命名", ShadowToast.getTextOfLatestToast());

        title.setText("静夜思");
        ShadowToast.reset();
        click(submit);
        waitForToast("已提交成功，请返回操作");
        // A successful submit clears the title.
        assertEquals("", title.getText().toString());
        // A title containing slashes is refused with "no file to upload was found", and the form
        // stays open.
        title.setText("2024/06/12");
        type(text, R.id.inputContent, "晴");
        click(submit);
        assertEquals("没有找到需要上传的文件", ShadowToast.getTextOfLatestToast());
        assertTrue(title.isEnabled() && submit.getVisibility() == View.VISIBLE);
        // Newest first: 静夜思.txt, stored as type 2, must come before 春晓.txt.
        assertTrue(listed().matches(".*\"productName\":\"静夜思.txt\",\"type\":2.*\"productName\":\"春晓.txt\".*"));
    }
}
