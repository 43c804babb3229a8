/*
 * The host's part for a try of the app: starts the news-site stand-in, launches MainActivity under
 * Robolectric, lets it load, prints what the screen shows and saves a picture of the window to
 * target/screen.png. Run it with the README's start command.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import de.gartavo.allaboutsamsung.MainActivity;
import de.gartavo.allaboutsamsung.adapters.NewsAdapter;
import de.gartavo.allaboutsamsung.async.LoadArticleTask;
import de.gartavo.allaboutsamsung.cache.CacheManager;

import java.io.FileOutputStream;
import java.time.Duration;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class Launcher {

    @Test
    public void launch() throws Exception {
        NewsSiteServer.start("stubs/data", "target/stub-trust.p12");
        // The legal notice counts as accepted, as after the first run.
        RuntimeEnvironment.getApplication().getSharedPreferences("PREFERENCE", 0)
                .edit().putBoolean("firstrun", false).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        long end = System.currentTimeMillis() + 60000;
        while ((list.getCount() == 0 || LoadArticleTask.lastGuid.equals("")) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < MainActivity.pager.getAdapter().getCount(); i++) {
            titles.append(i == MainActivity.pager.getCurrentItem() ? "[" : " ")
                    .append(MainActivity.pager.getAdapter().getPageTitle(i))
                    .append(i == MainActivity.pager.getCurrentItem() ? "]" : " ");
        }
        System.out.println("Page titles: " + titles);
        System.out.println("Action bar: " + activity.getSupportActionBar().getTitle());
        System.out.println("News list (" + list.getCount() + " rows):");
        NewsAdapter adapter = (NewsAdapter) list.getAdapter();
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + adapter.getGuid(i) + "  " + adapter.getTitle(i));
        }
        if (!LoadArticleTask.lastGuid.equals("")) {
            String page = CacheManager.getArticle(Integer.valueOf(LoadArticleTask.lastGuid));
            System.out.println("Open article: " + Jsoup.parse(page).select("article h1").text());
        }

        View window = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved a picture of the window to target/screen.png");
    }
}
