package app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.appyet.activity.MainActivity;

import app.feed.list.FeedItemListFragment;

import com.appyet.context.ApplicationContext;
import com.petro.gas.reading.R;

import feed.FeedServer;
import forum.ForumServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: runs MainActivity under Robolectric with the feed and forum stand-ins, pulls the
 * All list to refresh (a sync of every feed), then writes what the main screen shows,
 * as target/start/main.png and a text dump of the visible views, target/start/main.txt.
 * Run it with: mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        ForumServer forumServer = new ForumServer(ForumServer.DATA);
        forumServer.start(8792);
        // The metadata's feeds point at the feed server stand-in on this port.
        FeedServer.start(8791);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        ((FeedItemListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame)).onRefresh();
        ApplicationContext app = (ApplicationContext) activity.getApplicationContext();
        for (int i = 0; i < 100 && app.getActiveSyncCount() > 0; i++) {
            settle();
        }
        settle();
        File dir = new File("target/start");
        dir.mkdirs();
        save(activity.getWindow().getDecorView(), new File(dir, "main"));
        forumServer.stop();
    }

    /** Lets the main looper and the background tasks run until the screen is still. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Writes the view as name.png and its visible texts as name.txt. */
    public static void save(View root, File name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(name.getPath() + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter out = new PrintWriter(name.getPath() + ".txt")) {
            dump(root, 0, out);
        }
    }

    private static void dump(View view, int depth, PrintWriter out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        out.println("  ".repeat(depth) + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id) + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), depth + 1, out);
            }
        }
    }
}
