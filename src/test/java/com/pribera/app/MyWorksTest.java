package com.pribera.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.pribera.app.api.ApiHttpClient;
import com.pribera.app.api.remote.CopyrightCloudApi;
import com.pribera.app.base.BaseApplication;
import com.pribera.app.ui.*;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class MyWorksTest extends AppTestBase {

    /**
     * Formatted once when the class loads, in the default time zone. The date rows and storage
     * times are expected to show this day.
     */
    private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    /** Uploads works as the app does, one by one; returns their ids. */
    private static long[] upload(String... names) throws Exception {
        long[] ids = new long[names.length];
        for (int i = 0; i < names.length; i++) {
            // Each file holds its own name as bytes, so every upload has a non-empty body.
            File file = new File(BaseApplication.context().getExternalCacheDir(), names[i]);
            Files.write(file.toPath(), names[i].getBytes());
            // Copied to an effectively final local for the handler and the lambda.
            final int k = i;
            CopyrightCloudApi.textRegister("app/product/upload", file, BaseApplication.context(), new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int status, Header[] headers, JSONObject reply) {
                    // optLong yields 0 when resultData is missing, which leaves the wait below
                    // looping until its timeout.
                    ids[k] = reply.optLong("resultData");
                }
            });
            // Each upload finishes before the next starts, so the server receives the works in
            // argument order. The list then shows them newest first.
            waitUntil(() -> ids[k] > 0);
        }
        return ids;
    }

    private static HomepageIndex open() throws Exception {
        HomepageIndex home = Robolectric.buildActivity(HomepageIndex.class, new Intent().putExtra("id", 1)).setup().get();
        settle(home);
        return home;
    }

    /** Idles, laying the list out again, until it neither refreshes nor loads. */
    private static void settle(Activity home) throws Exception {
        SwipeRefreshListView srlv = home.findViewById(R.id.srlv);
        waitUntil(() -> {
            // Advances the looper 50 ms on each check so that delayed posts run between checks.
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            // Measuring and laying the list out each round keeps its children in step with its
            // adapter while pages arrive.
            scrollTo(home.findViewById(R.id.list_sample_reels), -1);
            return !srlv.isRefreshing() && !srlv.getIsLoading();
        });
    }

    /** The data rows as shown: "#date" for a date row, "name icon" for a work. */
    private static List<String> rows(Activity home) {
        ListView list = home.findViewById(R.id.list_sample_reels);
        List<String> rows = new ArrayList<>();
        // Stops one short of getCount because the last adapter item is the footer that footer()
        // reads.
        for (int i = 0; i < list.getCount() - 1; i++) {
            // Views are built fresh with no recycled view, so rows that are off screen are read
            // too.
            View row = list.getAdapter().getView(i, null, list);
            TextView tag = row.findViewById(R.id.tagText), name = row.findViewById(R.id.textWorksName);
            ImageView icon = row.findViewById(R.id.worksIcon);
            // A row with a tagText view is a date row. A work row is named by its text and by the
            // resource entry name of the drawable its icon was created from, for example
            // works_register2 for a .txt work.
            rows.add(tag != null ? "#" + tag.getText() : name.getText() + " "
                    + home.getResources().getResourceEntryName(shadowOf(icon.getDrawable()).getCreatedFromResId()));
        }
        return rows;
    }

    private static String footer(ListView list) {
        View text = ((ViewGroup) list.getAdapter().getView(list.getCount() - 1, null, list)).getChildAt(0);
        // A hidden footer text reads as the empty string.
        return text.getVisibility() == View.VISIBLE ? ((TextView) text).getText().toString() : "";
    }

    private static void scrollTo(ListView list, int position) {
        // Passing -1 keeps the current position and only lays the list out again.
        if (position >= 0) {
            list.setSelection(position);
        }
        // Both specs are EXACTLY the list's current size, so the list keeps its bounds and only
        // rebuilds its children for the new position.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }

    /** Pulls the list down; Robolectric draws no frames, so the spinner's animation is ended by hand. */
    private static void pull(Activity home) throws Exception {
        ViewGroup srlv = home.findViewById(R.id.srlv);
        long t = SystemClock.uptimeMillis();
        // A down at y=10, moves to 100 and 500, then an up at 500, all at x=100 with one
        // timestamp: a 490-pixel drag downward.
        int[] ys = {10, 100, 500, 500};
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            srlv.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100, ys[i], 0));
        }
        // The spinner is whichever of the first two children is not the ListView.
        View spinner = srlv.getChildAt(srlv.getChildAt(0) instanceof ListView ? 1 : 0);
        // getMethod finds only public methods, inherited ones included.
        Method end = spinner.getClass().getMethod("onAnimationEnd");
        end.setAccessible(true);
        end.invoke(spinner);
        settle(home);
    }

    /** The rows the search leads to, or null when it refuses. */
    private static List<String> search(Search search, String name, String start, String end) throws Exception {
        type(search, R.id.productName, name);
        type(search, R.id.startDate, start);
        type(search, R.id.endDate, end);
        click(search.findViewById(R.id.search));
        // Search finishes itself only when it accepts the input. If the screen is still open, it
        // refused, and it left a toast for the caller to check.
        if (!search.isFinishing()) {
            return null;
        }
        HomepageIndex home = next(search, HomepageIndex.class);
        settle(home);
        return rows(home);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static WorksInformation information(long id) {
        return Robolectric.buildActivity(WorksInformation.class, new Intent().putExtra("id", id)).setup().get();
    }

    @Test
    public void myWorksShowsWorksUnderADateRowRefreshesAndOpensAWork() throws Exception {
        registerAndLogin(newPhone(), "abc123");
        upload("a.jpg", "b.txt", "c.mp4", "d.mp3");
        HomepageIndex home = open();
        assertEquals(Arrays.asList("#" + TODAY, "d.mp3 works_register3", "c.mp4 works_register4",
                "b.txt works_register2", "a.jpg works_register1"), rows(home));
        ListView list = home.findViewById(R.id.list_sample_reels);
        // The date row cannot be clicked; the first work row can.
        assertFalse(list.getAdapter().isEnabled(0));
        assertTrue(list.getAdapter().isEnabled(1));

        long id = upload("e.txt")[0];
        // The refresh fetches the first page again, so e.txt, uploaded last, becomes the first
        // work row. The list then holds the date row plus five works.
        pull(home);
        assertEquals("e.txt works_register2", rows(home).get(1));
        assertEquals(6, rows(home).size());
        // Position 1 is the first work row, and the WorksInformation it starts carries that work's
        // id.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(id, next(home, WorksInformation.class).getIntent().getLongExtra("id", 0));
    }

    @Test
    public void pagesAddWorksWithoutRepeatingTheDateRowUntilTheEnd() throws Exception {
        registerAndLogin(newPhone(), "abc123");
        // 101 works is one more than a page, as the first load shows: 101 rows, made of a date row
        // and 100 works.
        String[] names = new String[101];
        Arrays.fill(names, "w.txt");
        upload(names);
        HomepageIndex home = open();
        ListView list = home.findViewById(R.id.list_sample_reels);
        assertEquals(101, rows(home).size());
        scrollTo(list, 100);
        // Reaching the last work shows the loading footer before the next page arrives.
        assertEquals("正在加载...", footer(list));
        settle(home);
        List<String> rows = rows(home);
        // The second page adds the one remaining work without repeating the date row for the same
        // day.
        assertEquals(102, rows.size());
        assertEquals(1, Collections.frequency(rows, "#" + TODAY));
        scrollTo(list, 101);
        settle(home);
        // Past the last row, the footer switches to the no-more-data text.
        assertEquals("没有更多数据了", footer(list));

        scrollTo(list, 1);
        list.scrollListBy(-list.getHeight()); // up over the date row, which takes no selection
        // Refreshing from the top returns to the first page and hides the footer. Paging to the
        // end then loads the second page again.
        pull(home);
        assertEquals(101, rows(home).size());
        assertEquals("", footer(list));
        scrollTo(list, 100);
        settle(home);
        assertEquals(102, rows(home).size());
    }

    @Test
    public void searchShowsOnlyTheMatchingWorks() throws Exception {
        registerAndLogin(newPhone(), "abc123");
        upload("cat.jpg", "dog.jpg");
        HomepageIndex home = open();
        click(home.findViewById(R.id.search));
        // The name and a one-day range leave only cat.jpg under its date row.
        assertEquals(Arrays.asList("#" + TODAY, "cat.jpg works_register1"), search(next(home, Search.class), "cat", TODAY, TODAY));
    }

    @Test
    public void searchRefusesBadDatesAndMayMatchNothing() throws Exception {
        registerAndLogin(newPhone(), "abc123");
        upload("cat.jpg");
        Search search = Robolectric.buildActivity(Search.class).setup().get();
        // A month and day without two digits is refused. An empty end date passes the check, as
        // the later searches show.
        assertNull(search(search, "cat", "2000-1-1", ""));
        assertEquals("日期格式为yyyy-MM-dd", ShadowToast.getTextOfLatestToast());
        // A start date after the end date is refused.
        assertNull(search(search, "cat", "2000-12-31", "2000-01-01"));
        assertEquals("开始日期不能晚于结束日期", ShadowToast.getTextOfLatestToast());
        // A range that holds no works gives an empty list with no date row. That accepted search
        // finished this Search, so a new one is built next.
        assertEquals(Collections.emptyList(), search(search, "", "2999-01-01", ""));
        search = Robolectric.buildActivity(Search.class).setup().get();
        // An empty start date with an end date in the past also matches nothing.
        assertEquals(Collections.emptyList(), search(search, "", "", "2000-12-31"));
    }

    @Test
    public void worksInformationShowsTheWorkAndOffersItsCertificate() throws Exception {
        String account = newPhone();
        registerAndLogin(account, "abc123");
        // The name has non-ASCII characters and a space. It must come through upload, display and
        // the certificate unchanged.
        long id = upload("夜曲 Nocturne.mp3")[0];
        WorksInformation info = information(id);
        waitUntil(() -> "夜曲 Nocturne.mp3".equals(text(info, R.id.worksName)));
        assertTrue(text(info, R.id.storageTime).startsWith(TODAY));
        // works_register3 is the same icon the list shows for .mp3 works.
        assertEquals(R.drawable.works_register3,
                shadowOf(((ImageView) info.findViewById(R.id.works)).getDrawable()).getCreatedFromResId());

        click(info.findViewById(R.id.viewCertificate));
        Dialog loading = ShadowDialog.getLatestDialog();
        // The loading dialog appears at once and is dismissed by the time the activity finishes.
        assertEquals("正在下载证书", ((TextView) loading.findViewById(R.id.tipTextView)).getText().toString());
        waitUntil(info::isFinishing);
        assertFalse(loading.isShowing());
        Intent chooser = shadowOf(info).getNextStartedActivity();
        // The PDF is offered through a chooser that wraps a view intent typed application/pdf.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());
        File pdf = new File(view.getData().getPath());
        assertEquals(new File(info.getExternalCacheDir(), "copyrightcloud/cert/certificate-" + id + ".pdf"), pdf);
        // PDFBox extracts the certificate's text. The owner line shows the nickname that
        // registerAndLogin set, followed by the account.
        String certificate = new PDFTextStripper().getText(Loader.loadPDF(pdf));
        assertTrue(certificate, certificate.contains("Work name: 夜曲 Nocturne.mp3\nWork ID: " + id + "\nType: Audio (4)\n")
                && certificate.contains("Owner: nick (" + account + ")"));
        // The download logs its progress under this tag, and the last message must report 100.
        List<ShadowLog.LogItem> progress = ShadowLog.getLogsForTag("WorksInformation:");
        assertEquals("已下载100", progress.get(progress.size() - 1).msg);
    }

    @Test
    public void failedRequestsAndDownloadsEndTheWaitAndSaySo() throws Exception {
        registerAndLogin(newPhone(), "abc123");
        // The second registration replaces the login token, so the certificate belongs to another
        // account and the server answers 404.
        long theirs = upload("theirs.txt")[0];
        registerAndLogin(newPhone(), "abc123");
        WorksInformation info = information(theirs);
        click(info.findViewById(R.id.viewCertificate));
        waitForToast("证书下载失败（404）");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(info).getNextStartedActivity());
        assertFalse(new File(info.getExternalCacheDir(), "copyrightcloud/cert/cert_" + theirs + ".pdf").exists());

        // Clearing the field makes the next test's setup start a new server.
        server.stop();
        server = null;
        // No retries and no pause between them, so requests to the stopped server fail at once.
        ApiHttpClient.getHttpClient().setMaxRetriesAndTimeout(0, 0);
        try {
            // Loading the list now ends in the network-error toast.
            open();
            assertEquals("网络错误，请检查网络设置", ShadowToast.getTextOfLatestToast());
            // The info screen built earlier is reused, and its download now fails with the network
            // form of the toast.
            click(info.findViewById(R.id.viewCertificate));
            waitForToast("证书下载失败，请检查网络设置");
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // Restores the library defaults even when an assertion above fails.
            ApiHttpClient.getHttpClient().setMaxRetriesAndTimeout(AsyncHttpClient.DEFAULT_MAX_RETRIES,
                    AsyncHttpClient.DEFAULT_RETRY_SLEEP_TIME_MILLIS);
        }
    }
}
