/*
 * Exercises the personal center that HomepageIndex shows for the extra id 2, and the real-name
 * authentication flows for a person and for an enterprise, against the shared server. login
 * registers an account, pulls its user info as Login does, grants the storage permission and makes
 * the media store return thumb for thumbnails. Photos go through pick, which answers the screen's
 * gallery request with a file of an exact size. upload then waits until the shown drawable is
 * thumb and the progress bar has gone. After a submission, server.audit approves the account, and
 * a newly built center picks up the changed state.
 */
package com.pribera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pribera.app.ui.AboutUs;
import com.pribera.app.ui.Examples;
import com.pribera.app.ui.HelpCenter;
import com.pribera.app.ui.HomepageIndex;
import com.pribera.app.ui.Login;
import com.pribera.app.ui.PersonalInformation;
import com.pribera.app.ui.RealNameAuthentication;
import com.pribera.app.ui.RealNameEnterprise;
import com.pribera.app.ui.RealNameInformation;
import com.pribera.app.ui.RealNamePerson;
import com.pribera.app.ui.Register;
import com.pribera.app.ui.RegisterLogin;
import com.pribera.app.util.UserInfoUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowToast;

public class PersonalTest extends AppTestBase {

    /**
     * An identity number the forms accept. The validation test checks variants of it that fail.
     */
    private static final String ID = "11010519491231002X";
    /**
     * Shown after a submission, and again when the real-name row is tapped while the audit is
     * pending.
     */
    private static final String NOTICE = "您的资料已提交审核，审核结果将通过短信或者邮箱方式通知，请耐心等待。";
    /**
     * Returned by the media store for every thumbnail, so the shown photo can be recognised by
     * identity with ==.
     */
    private final Bitmap thumb = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);

    /** A registered user whose info has been pulled as Login does, allowed to pick photos. */
    private String login() throws Exception {
        String account = newPhone();
        // registerAndLogin returns the token, which requestForUserInfo uses to load the profile.
        // The nickname "nick" appearing in storage marks that the profile has arrived.
        UserInfoUtils.requestForUserInfo(RuntimeEnvironment.getApplication(), registerAndLogin(account, "abc123"));
        waitUntil(() -> "nick".equals(UserInfoUtils.getNickName(RuntimeEnvironment.getApplication())));
        // With the permission granted, tapping a photo goes straight to the gallery.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowMediaStore.setStubBitmapForThumbnails(thumb);
        return account;
    }

    private static HomepageIndex center() {
        // The extra id 2 opens the personal center rather than the works list.
        return Robolectric.buildActivity(HomepageIndex.class, new Intent().putExtra("id", 2)).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void started(Activity from, Class<?> type) {
        // Consumes the next started intent. If the screen started none, this throws instead of
        // failing the assertion.
        assertEquals(type.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    private static void toast(View button, String text) {
        click(button);
        // Reads the latest toast of the whole test, so a stale toast with the same text would also
        // pass.
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /** The screen shows the text, and its back button closes it. */
    private static void showsAndGoesBack(Activity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches any view whose text contains the string, ignoring case.
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertFalse(found.isEmpty());
        click(a.findViewById(R.id.back));
        assertTrue(a.isFinishing());
    }

    private static void select(Activity a, int spinner, int position) {
        ((Spinner) a.findViewById(spinner)).setSelection(position);
        // Idles a second so that whatever the selection sets off has run before the form is read.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    /** Taps a photo and hands back from the gallery an image of the given size that the media store lists. */
    private static void pick(Activity a, int image, long size) throws Exception {
        // The file is named by its size, so photos picked on one screen get distinct names as long
        // as their sizes differ.
        File file = new File(a.getExternalCacheDir(), size + ".jpg");
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            // setLength makes the file exactly size bytes, all zero.
            f.setLength(size);
        }
        ContentValues photo = new ContentValues();
        photo.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        photo.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        a.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
        click(a.findViewById(image));
        Intent album = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
        // Delivers the file's URI as the gallery's result, as if the user had chosen that file.
        shadowOf(a).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private void upload(Activity a, int image, int bar, long size) throws Exception {
        pick(a, image, size);
        ImageView photo = a.findViewById(image);
        View progress = a.findViewById(bar);
        // The bar shows as soon as the result arrives, before the upload completes.
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitUntil(() -> photo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) photo.getDrawable()).getBitmap() == thumb);
        assertEquals(View.VISIBLE, progress.getVisibility()); // the full bar stays 800 ms while the screen goes on
        // After 800 ms more of looper time, the bar is gone and the photo is still shown.
        shadowOf(Looper.getMainLooper()).idleFor(800, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, photo.getVisibility());
        assertEquals(View.GONE, progress.getVisibility());
    }

    /** An upload the server refuses leaves the photo there to be tapped again. */
    private static void refused(Activity a, int image, int bar) throws Exception {
        String token = UserInfoUtils.getToken(a);
        // The server refuses this token. The real token is saved first and put back at the end, so
        // later uploads are accepted.
        UserInfoUtils.setLoginToken(a, "expired");
        // 99 bytes keeps this file's name apart from the sizes the later uploads use.
        pick(a, image, 99);
        waitForToast("上传失败，请重试");
        assertEquals(View.GONE, a.findViewById(bar).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(image).getVisibility());
        UserInfoUtils.setLoginToken(a, token);
    }

    @Test
    public void centerOpensHelpAndAboutLogsOutAndThenOffersTheLinks() throws Exception {
        login();
        HomepageIndex home = center();
        assertEquals("nick", text(home, R.id.textNickname));
        // A logged-in center shows the nickname and hides the login link.
        assertEquals(View.GONE, home.findViewById(R.id.textLogin).getVisibility());
        click(home.findViewById(R.id.layout3));
        showsAndGoesBack(next(home, HelpCenter.class), "如何进行实名认证");
        click(home.findViewById(R.id.layout4));
        showsAndGoesBack(next(home, AboutUs.class), "版权登记");
        // Logging off opens RegisterLogin, closes the center and clears the stored session, so the
        // nickname then reads N/A.
        click(home.findViewById(R.id.textLogOff));
        started(home, RegisterLogin.class);
        assertTrue(home.isFinishing());
        assertFalse(UserInfoUtils.isLogin(home));
        assertEquals("N/A", UserInfoUtils.getNickName(home));

        // A center built while logged out hides the nickname and layout5. Its entries lead to
        // login or registration instead.
        HomepageIndex out = center();
        assertEquals(View.GONE, out.findViewById(R.id.textNickname).getVisibility());
        assertEquals(View.GONE, out.findViewById(R.id.layout5).getVisibility());
        click(out.findViewById(R.id.textLogin));
        started(out, Login.class);
        click(out.findViewById(R.id.textRegister));
        started(out, Register.class);
        click(out.findViewById(R.id.layout2));
        started(out, RegisterLogin.class);
    }

    @Test
    public void personIsAuthenticatedAndTheRealNameRowGoesFromFormToNoticeToInformation() throws Exception {
        String account = login();
        HomepageIndex home = center();
        click(home.findViewById(R.id.layout1));
        // A fresh account's information screen shows the unauthenticated state.
        assertEquals("未认证", text(next(home, PersonalInformation.class), R.id.realNameState));
        click(home.findViewById(R.id.layout2));
        RealNameAuthentication form = next(home, RealNameAuthentication.class);
        type(form, R.id.editName, "张三");
        type(form, R.id.editIdentityNum, ID);
        click(form.findViewById(R.id.nextStepPerson));
        RealNamePerson person = next(form, RealNamePerson.class);
        click(person.findViewById(R.id.examples_blue));
        showsAndGoesBack(next(person, Examples.class), "手持身份证照片");

        View submit = person.findViewById(R.id.submit);
        // Submit checks the photos in order: front, back, then handheld. Each missing one gets its
        // own toast.
        toast(submit, "请上传身份证正面照");
        // 5242881 bytes is one over 5 × 1024 × 1024 = 5242880. The photo is rejected before any
        // upload, so no bar appears; 5242880 itself is accepted below.
        pick(person, R.id.IDCardFacade, 5242881);
        assertEquals("照片已超过5M，请重新选择", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, person.findViewById(R.id.facade_progressBar).getVisibility());
        upload(person, R.id.IDCardFacade, R.id.facade_progressBar, 5242880);
        toast(submit, "请上传身份证背面照");
        // The back photo is refused once, then uploaded again on the same image view.
        refused(person, R.id.IDCardReverse, R.id.reverse_progressBar);
        upload(person, R.id.IDCardReverse, R.id.reverse_progressBar, 100);
        toast(submit, "请上传手持身份证照");
        upload(person, R.id.handheldIDCard, R.id.handheld_progressBar, 101);
        click(submit);
        waitForToast(NOTICE);
        assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());

        // After submitting, the app returns to HomepageIndex, and the stored audit status becomes
        // IN_AUDITING.
        HomepageIndex pending = next(person, HomepageIndex.class);
        waitUntil(() -> UserInfoUtils.getAuditStatus(pending) == UserInfoUtils.IN_AUDITING);
        // Cleared so the next check sees the toast from the tap, not the submission's toast with
        // the same text.
        ShadowToast.reset();
        toast(pending.findViewById(R.id.layout2), NOTICE);
        // While the audit is pending, the row only shows the notice and opens nothing.
        assertNull(shadowOf(pending).getNextStartedActivity());

        // Approves the account on the server. The center built next fetches the changed state.
        assertTrue(server.audit(account, true));
        HomepageIndex authed = center();
        waitUntil(() -> "已认证".equals(UserInfoUtils.getRealnameState(authed)));
        click(authed.findViewById(R.id.layout2));
        RealNameInformation info = next(authed, RealNameInformation.class);
        // The information screen shows the name and ID number entered on the form, together with
        // the ID type.
        assertEquals(Arrays.asList("张三", "身份证", ID),
                Arrays.asList(text(info, R.id.name), text(info, R.id.IDType), text(info, R.id.IDNum)));
        click(authed.findViewById(R.id.layout1));
        PersonalInformation mine = next(authed, PersonalInformation.class);
        // Personal information now lists the account, the nickname, the real name, the person
        // account type and the authenticated state.
        assertEquals(Arrays.asList(account, "nick", "张三", "个人", "已认证"), Arrays.asList(text(mine, R.id.account),
                text(mine, R.id.nickname), text(mine, R.id.name), text(mine, R.id.accountType), text(mine, R.id.realNameState)));
        assertFalse(text(mine, R.id.registerTime).isEmpty());
        // Once authenticated, the center shows the real name where the nickname was.
        assertEquals("张三", text(center(), R.id.textNickname));
    }

    @Test
    public void enterpriseIsAuthenticatedThroughAnAgentWithFourPhotos() throws Exception {
        String account = login();
        RealNameAuthentication form = Robolectric.buildActivity(RealNameAuthentication.class).setup().get();
        // Position 1 of each spinner switches the form to an enterprise acting through an agent.
        // This hides the person button and the legal person's name field.
        select(form, R.id.identityType, 1);
        select(form, R.id.operator, 1);
        assertEquals(View.GONE, form.findViewById(R.id.nextStepPerson).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.editCorporationName).getVisibility());
        type(form, R.id.editEnterpriseName, "福州某公司");
        type(form, R.id.editLicenseNumber, "91350100M000100Y43");
        type(form, R.id.editAgentName, "李四");
        type(form, R.id.editAgentIDNum, ID);
        click(form.findViewById(R.id.nextStepEnterprise));
        RealNameEnterprise firm = next(form, RealNameEnterprise.class);
        // With an agent chosen, the first photo is labelled for the agent's ID card.
        assertEquals("代理人身份证正面照", text(firm, R.id.textCorporationIDCardFacade));
        click(firm.findViewById(R.id.examples_blue));
        showsAndGoesBack(next(firm, Examples.class), "营业执照");

        refused(firm, R.id.corporationIDCardFacade, R.id.facade_progressBar);
        // Sizes 100 to 103 keep the four file names apart.
        upload(firm, R.id.corporationIDCardFacade, R.id.facade_progressBar, 100);
        upload(firm, R.id.corporationIDCardReverse, R.id.reverse_progressBar, 101);
        upload(firm, R.id.handheldIDCard, R.id.handheld_progressBar, 102);
        toast(firm.findViewById(R.id.submit), "请上传营业执照");
        // With the permission denied, tapping the license asks for it instead of opening the
        // gallery.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(firm.findViewById(R.id.enterpriseBusinessLicense));
        ShadowActivity.PermissionsRequest asked = shadowOf(firm).getLastRequestedPermission();
        // Answering the request with a grant lets the screen go on to the gallery, which it starts
        // for a result with request code 4.
        firm.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(4, shadowOf(firm).getNextStartedActivityForResult().requestCode);
        // Granted for real before upload, whose pick taps the license again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        upload(firm, R.id.enterpriseBusinessLicense, R.id.license_progressBar, 103);
        click(firm.findViewById(R.id.submit));
        waitForToast(NOTICE);
        HomepageIndex pending = next(firm, HomepageIndex.class);
        waitUntil(() -> UserInfoUtils.getAuditStatus(pending) == UserInfoUtils.IN_AUDITING);

        assertTrue(server.audit(account, true));
        // A new center is built so the app fetches the approved user info. The test then waits for
        // the stored account type to change.
        center();
        waitUntil(() -> "企业".equals(UserInfoUtils.getAccountType(firm)));
        // The stored name and ID number are the agent's, not the legal person's.
        assertEquals("李四", UserInfoUtils.getName(firm));
        assertEquals(ID, UserInfoUtils.getIdcardNumber(firm));
    }

    @Test
    public void formRefusesMissingNamesBadIdNumbersAndBadCreditCodes() throws Exception {
        // Built without logging in, since these checks need no account.
        RealNameAuthentication form = Robolectric.buildActivity(RealNameAuthentication.class).setup().get();
        View person = form.findViewById(R.id.nextStepPerson);
        // With every field empty, the name is the one reported.
        toast(person, "姓名为空");
        type(form, R.id.editName, "张三");
        // Each variant of ID fails a different check with its own toast. The last variant is one
        // character short.
        String[][] ids = {{"110105194912310021", "身份证无效，不是合法的身份证号码"},
                {"11010519490229002X", "身份证生日无效"}, {"11010519491231002", "身份证号码长度应该为18位"}};
        for (String[] id : ids) {
            type(form, R.id.editIdentityNum, id[0]);
            toast(person, id[1]);
        }

        select(form, R.id.identityType, 1);
        View enterprise = form.findViewById(R.id.nextStepEnterprise);
        toast(enterprise, "企业名称为空");
        type(form, R.id.editEnterpriseName, "福州某公司");
        // The first code fails its check character, and the second contains a character the code
        // may not hold. The third passes, so the form moves on to the empty legal person's name.
        String[][] codes = {{"91350100M000100Y44", "统一社会信用代码校验码错误"},
                {"91350100M000100I43", "统一社会信用代码含有非法字符"}, {"91350100M000100U40", "法人姓名为空"}};
        for (String[] code : codes) {
            type(form, R.id.editLicenseNumber, code[0]);
            toast(enterprise, code[1]);
        }
        type(form, R.id.editCorporationName, "王五");
        type(form, R.id.editCorporationIDNum, "11010519491231002");
        toast(enterprise, "身份证号码长度应该为18位");
        // None of the refusals started the next screen.
        assertNull(shadowOf(form).getNextStartedActivity());
        type(form, R.id.editCorporationIDNum, ID);
        click(enterprise);
        // With no agent chosen, the first photo is labelled for the legal person.
        assertEquals("法人身份证正面照", text(next(form, RealNameEnterprise.class), R.id.textCorporationIDCardFacade));
    }
}
