/*
 * Tests the comments web view and the image dialog of the article viewer by calling the WebView's
 * client objects through Robolectric shadows instead of loading real pages. The first test reaches
 * the private nested javaIF class by reflection to save form data. It then checks that the data is
 * filled in by JavaScript once loading ends, that a logout link clears cookies, that Refresh
 * reloads the view, and that the interface is added only for the site's own page. The image tests
 * cover loading behind a progress dialog, reuse from the cache, a failure toast, and the sweep of
 * old cache files when one opens.
 */
package de.gartavo.allaboutsamsung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.ViewGroup;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;

import de.cbruegg.tech2.R;
import de.gartavo.allaboutsamsung.async.LoadArticleTask;
import de.gartavo.allaboutsamsung.cache.BitmapFileCacheManager;
import de.gartavo.allaboutsamsung.cache.WebArchiveFileCacheManager;
import de.gartavo.allaboutsamsung.fragments.ArticleViewer;
import de.gartavo.allaboutsamsung.fragments.CommentsView;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CommentsImageTest extends AppTestBase {

    @Test
    public void commentsLoadWithTheSavedFormDataAndLogoutClearsCookies() throws Exception {
        MainActivity main = startMain();
        // The comments view loads the newest post, 1048, with comments=1 once the main screen is
        // up.
        waitFor(() -> "http://newsportal.example/?p=1048&comments=1".equals(shadowOf(CommentsView.viewer).getLastLoadedUrl()));

        // javaIF and its members are not reachable from here, so the constructor and saveData are
        // opened with setAccessible.
        Class<?> javaIF = Class.forName("de.gartavo.allaboutsamsung.fragments.CommentsView$javaIF");
        Constructor<?> make = javaIF.getDeclaredConstructor();
        make.setAccessible(true);
        java.lang.reflect.Method save = javaIF.getDeclaredMethod("saveData", String.class, String.class, String.class);
        save.setAccessible(true);
        save.invoke(make.newInstance(), "Dora", "dora@mail.example", "http://dora.example/");
        WebView viewer = CommentsView.viewer;
        // Reporting progress 100 makes the view fill the form through javascript: loads. The last
        // one sets txtURLNewThread, with each slash written as \/.
        shadowOf(viewer).getWebChromeClient().onProgressChanged(viewer, 100);
        assertEquals("javascript:document.getElementById('txtURLNewThread').value=\"http:\\/\\/dora.example\\/\"",
                shadowOf(viewer).getLastLoadedUrl());
        assertEquals("dora@mail.example", main.getSharedPreferences("savedCredentials", 0).getString("email", null));

        CookieManager.getInstance().setCookie("http://disqus.com/", "session=1");
        // The logout URL is intercepted: cookies are cleared and the comments page is loaded again
        // instead of the logout page.
        shadowOf(viewer).getWebViewClient().shouldOverrideUrlLoading(viewer, "http://disqus.com/logout/");
        assertNull(CookieManager.getInstance().getCookie("http://disqus.com/"));
        assertEquals("http://newsportal.example/?p=1048&comments=1", shadowOf(viewer).getLastLoadedUrl());

        MainActivity.pager.setCurrentItem(3);
        // With the pager at item 3, the Refresh menu item reloads this WebView exactly once.
        shadowOf(main).clickMenuItem(R.id.RefreshButton);
        assertEquals(1, shadowOf(viewer).getReloadInvocations());

        // A page start on the comments host removes javaIF, and a page start on the site's own URL
        // adds it back.
        shadowOf(viewer).getWebViewClient().onPageStarted(viewer, "http://disqus.com/embed/comments/", null);
        assertNull(shadowOf(viewer).getJavascriptInterface("javaIF"));
        shadowOf(viewer).getWebViewClient().onPageStarted(viewer, "http://newsportal.example/?p=1048&comments=1", null);
        assertNotNull(shadowOf(viewer).getJavascriptInterface("javaIF"));

        // With checkActivities on, starting an intent that no activity resolves throws. The
        // foreign link is still consumed, returning true, without a throw.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(shadowOf(viewer).getWebViewClient().shouldOverrideUrlLoading(viewer, "http://shop.example/"));
    }

    static ImageView shownImage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The image dialog must be the one showing, not the ProgressDialog. The ImageView is the
        // first child of the dialog's custom frame.
        assertTrue(dialog.isShowing() && !(dialog instanceof ProgressDialog));
        return (ImageView) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anImageLinkOpensTheImageFromTheSiteThenFromTheCacheAndSaysWhenItFails() {
        MainActivity main = startMain();
        waitFor(() -> !LoadArticleTask.lastGuid.equals(""));
        WebView viewer = ((ArticleViewer) TabManager.findFragmentByPosition(main, 2)).viewer;
        String image = "http://newsportal.example/images/post-1048-600x300.png";
        // NATIVE graphics mode lets the decoded bitmap keep its real 600 by 300 size. The first
        // open shows a ProgressDialog while the image is fetched.
        shadowOf(viewer).getWebViewClient().shouldOverrideUrlLoading(viewer, image);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals(600, ((BitmapDrawable) shownImage().getDrawable()).getBitmap().getWidth());
        assertEquals(300, ((BitmapDrawable) shownImage().getDrawable()).getBitmap().getHeight());

        ShadowDialog.reset();
        // After the reset, the image dialog is there at once without waiting, so this open is
        // served from the cache.
        shadowOf(viewer).getWebViewClient().shouldOverrideUrlLoading(viewer, image);
        assertEquals(600, ((BitmapDrawable) shownImage().getDrawable()).getBitmap().getWidth());

        shadowOf(viewer).getWebViewClient().shouldOverrideUrlLoading(viewer, "http://newsportal.example/images/missing.png");
        waitFor(() -> "The image could not be loaded.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void expiredArticlesAndImagesAreSweptFromTheCacheWhenOneOpens() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File archives = new File(app.getFilesDir(), "webarchivecache");
        File images = new File(app.getFilesDir(), "bitmapcache");
        archives.mkdirs();
        images.mkdirs();
        // Writes seven archives and seven images, each with a .txt beside it holding 1. The test
        // expects every one of them to be swept.
        for (int name = 1; name <= 7; name++) {
            Files.write(new File(archives, name + ".webarchive").toPath(), new byte[] {1});
            Files.write(new File(archives, name + ".webarchive.txt").toPath(), "1".getBytes());
            Files.write(new File(images, name + ".png").toPath(), new byte[] {1});
            Files.write(new File(images, name + ".txt").toPath(), "1".getBytes());
        }
        // As in a new process: no cache map read yet, and the first call sweeps.
        for (Class<?> manager : new Class<?>[] {WebArchiveFileCacheManager.class, BitmapFileCacheManager.class}) {
            for (String name : new String[] {"cache", "cleanUpCounter"}) {
                Field field = manager.getDeclaredField(name);
                field.setAccessible(true);
                // Setting cache to null makes the manager read its map again, and cleanUpCounter 0
                // lets its first call sweep.
                field.set(null, name.equals("cache") ? null : 0);
            }
        }
        // Opening the first article writes an archive, and that call sweeps the expired archives.
        MainActivity main = startMain();
        waitFor(() -> !LoadArticleTask.lastGuid.equals(""));
        for (int name = 1; name <= 7; name++) {
            assertFalse(new File(archives, name + ".webarchive").exists());
        }

        WebView viewer = ((ArticleViewer) TabManager.findFragmentByPosition(main, 2)).viewer;
        // The images are checked right after the open, before the dialog closes, so the sweep
        // happens when the load starts. The last wait lets the background load finish before the
        // test ends.
        shadowOf(viewer).getWebViewClient().shouldOverrideUrlLoading(viewer, "http://newsportal.example/images/post-1047-600x300.png");
        for (int name = 1; name <= 7; name++) {
            assertFalse(new File(images, name + ".png").exists());
        }
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
    }
}
