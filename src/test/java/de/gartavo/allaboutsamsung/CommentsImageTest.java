package de.gartavo.allaboutsamsung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.ViewGroup;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;

import de.cbruegg.tech2.R;
import de.gartavo.allaboutsamsung.async.LoadArticleTask;
import de.gartavo.allaboutsamsung.fragments.ArticleViewer;
import de.gartavo.allaboutsamsung.fragments.CommentsView;

import java.lang.reflect.Constructor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CommentsImageTest extends AppTestBase {

    @Test
    public void commentsLoadWithTheSavedFormDataAndLogoutClearsCookies() throws Exception {
        MainActivity main = startMain();
        waitFor(() -> "http://newsportal.example/?p=1048&comments=1".equals(shadowOf(CommentsView.viewer).getLastLoadedUrl()));

        Class<?> javaIF = Class.forName("de.gartavo.allaboutsamsung.fragments.CommentsView$javaIF");
        Constructor<?> make = javaIF.getDeclaredConstructor();
        make.setAccessible(true);
        java.lang.reflect.Method save = javaIF.getDeclaredMethod("saveData", String.class, String.class, String.class);
        save.setAccessible(true);
        save.invoke(make.newInstance(), "Dora", "dora@mail.example", "http://dora.example/");
        WebView viewer = CommentsView.viewer;
        shadowOf(viewer).getWebChromeClient().onProgressChanged(viewer, 100);
        assertEquals("javascript:document.getElementById('txtURLNewThread').value=\"http:\\/\\/dora.example\\/\"",
                shadowOf(viewer).getLastLoadedUrl());
        assertEquals("dora@mail.example", main.getSharedPreferences("savedCredentials", 0).getString("email", null));

        CookieManager.getInstance().setCookie("http://disqus.com/", "session=1");
        shadowOf(viewer).getWebViewClient().shouldOverrideUrlLoading(viewer, "http://disqus.com/logout/");
        assertNull(CookieManager.getInstance().getCookie("http://disqus.com/"));
        assertEquals("http://newsportal.example/?p=1048&comments=1", shadowOf(viewer).getLastLoadedUrl());

        MainActivity.pager.setCurrentItem(3);
        shadowOf(main).clickMenuItem(R.id.RefreshButton);
        assertEquals(1, shadowOf(viewer).getReloadInvocations());
    }

    static ImageView shownImage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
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
        shadowOf(viewer).getWebViewClient().shouldOverrideUrlLoading(viewer, image);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals(600, ((BitmapDrawable) shownImage().getDrawable()).getBitmap().getWidth());
        assertEquals(300, ((BitmapDrawable) shownImage().getDrawable()).getBitmap().getHeight());

        ShadowDialog.reset();
        shadowOf(viewer).getWebViewClient().shouldOverrideUrlLoading(viewer, image);
        assertEquals(600, ((BitmapDrawable) shownImage().getDrawable()).getBitmap().getWidth());

        shadowOf(viewer).getWebViewClient().shouldOverrideUrlLoading(viewer, "http://newsportal.example/images/missing.png");
        waitFor(() -> "The image could not be loaded.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
