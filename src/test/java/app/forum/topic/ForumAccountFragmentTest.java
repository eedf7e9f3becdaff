/*
 * Tests the account tab of a forum module inside MainActivity. ForumAccountTestBase opens the
 * forum and the tab, and the tests tap rows of the account and forum cards and follow the intents
 * those taps start. Screens started for a result are checked for their request code, class and
 * ARG_MODULE_ID, then built with Robolectric and driven through submit. submit sets the form
 * fields, taps the button and waits until the screen is finishing or shows a toast. The cases
 * cover sign-in errors and success, sign-up, refresh with a saved login, the screen behind each
 * row, search, the bar icon tint and sign-out.
 */
package app.forum.topic;

import static app.feed.list.FeedListTestBase.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.petro.gas.reading.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ForumAccountFragmentTest extends ForumAccountTestBase {
    /** Fills the form's fields in order, taps its button and lets the background work finish. */
    private static void submit(Activity screen, String... values) throws InterruptedException {
        // Values go to the fields by position: two values fill the user name and password, and a
        // third fills the e-mail. More than three would run past this array.
        int[] ids = {R.id.user_name, R.id.password, R.id.email};
        for (int i = 0; i < values.length; i++) {
            ((EditText) screen.findViewById(ids[i])).setText(values[i]);
        }
        // Clearing the toasts keeps the wait below from ending on a message left by an earlier
        // submit.
        ShadowToast.reset();
        screen.findViewById(R.id.submit).performClick();
        // Success finishes the screen and a refusal shows a toast, so either one ends the wait.
        waitUntil(() -> screen.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
    }

    private Activity startForResult(int requestCode, Class<?> screen) {
        // This takes the next result-bearing start from MainActivity's shadow; that start is the
        // one the tapped row just made.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        assertEquals(FORUM, started.intent.getLongExtra("ARG_MODULE_ID", 0));
        return Robolectric.buildActivity(screen.asSubclass(Activity.class), started.intent).setup().get();
    }

    private Intent nextStarted(Class<?> screen) {
        // Rows that open screens without a result are read from the application shadow instead.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(FORUM, intent.getLongExtra("ARG_MODULE_ID", 0));
        return intent;
    }

    @Test
    public void signInScreenRefusesAWrongPasswordThenSavesTheLoginAndTheModuleReloads() throws Exception {
        openForum();
        ForumAccountFragment account = accountTab();
        assertEquals(Arrays.asList("Account", "Sign in", "Sign up"), texts(account.accountCard));
        assertEquals(Arrays.asList("Forum", "People", "Statistics"), texts(account.forumCard));

        clickRow(account.accountCard, "Sign in");
        Activity signIn = startForResult(MainActivity.REQUEST_SIGN_IN, ForumSignInActivity.class);
        // An empty password is refused before any sign-in attempt, with the fill-in message.
        submit(signIn, "alice", "");
        assertEquals("Please fill in every field", ShadowToast.getTextOfLatestToast());
        submit(signIn, "alice", "wrong");
        assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
        // A wrong password leaves the screen open, so the same screen can be submitted again.
        assertFalse(signIn.isFinishing());
        submit(signIn, "alice", "secret1");
        assertTrue(signIn.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        assertEquals("secret1", app.credentials.getPassword(account.accountData));

        // Delivering the result to MainActivity reloads the module. The tab is fetched again and
        // now lists the signed-in rows, starting with the user's name.
        shadowOf(activity).receiveResult(signIn.getIntent(), Activity.RESULT_OK, null);
        account = accountTab();
        assertEquals(Arrays.asList("alice", "Messages", "Conversations", "Profile", "Sign out"), texts(account.accountCard));
    }

    @Test
    public void signUpScreenRegistersThenSignsIn() throws Exception {
        openForum();
        clickRow(accountTab().accountCard, "Sign up");
        Activity signUp = startForResult(MainActivity.REQUEST_SIGN_UP, ForumSignUpActivity.class);
        submit(signUp, "bob", "pass", "b@example.org");
        // The name "bob" is already registered, so the first sign-up is refused and a new name is
        // tried.
        assertEquals("The name is taken", ShadowToast.getTextOfLatestToast());
        submit(signUp, "dave", "pass", "d@example.org");
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        // A successful sign-up also signs in, so the module's user and the saved login both carry
        // the new name.
        assertEquals("dave", module().user.name);
        assertEquals("dave", app.credentials.getUsername(module()));
    }

    @Test
    public void refreshSignsInWithTheSavedLoginAndEachRowOpensItsScreen() throws Exception {
        openForum();
        ForumAccountFragment account = accountTab();
        saveLogin();
        // Refresh signs in with the saved login in the background; the wait ends when the card's
        // first row shows the user name.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        waitUntil(() -> texts(account.accountCard).get(0).equals("alice"));

        clickRow(account.accountCard, "Messages");
        List<String> inbox = lines(Robolectric.buildActivity(ForumMessageActivity.class, nextStarted(ForumMessageActivity.class)).setup().get().findViewById(R.id.list));
        assertEquals(1, inbox.size());
        // Each inbox line starts with the subject, a newline and the sender followed by a comma;
        // the rest of the line is not checked.
        assertTrue(inbox.get(0), inbox.get(0).startsWith("Welcome\nbob, "));
        clickRow(account.accountCard, "Conversations");
        nextStarted(ForumConversationActivity.class);
        clickRow(account.accountCard, "Profile");
        Intent profile = nextStarted(ForumProfileActivity.class);
        assertEquals("alice", profile.getStringExtra("ARG_USER_NAME"));
        // The user id is passed as the string "1".
        assertEquals("1", profile.getStringExtra("ARG_USER_ID"));
        clickRow(account.forumCard, "People");
        ListView people = Robolectric.buildActivity(ForumPeopleActivity.class, nextStarted(ForumPeopleActivity.class)).setup().get().findViewById(R.id.list);
        assertEquals(Arrays.asList("alice", "bob"), lines(people));
        clickRow(account.forumCard, "Statistics");
        ListView figures = Robolectric.buildActivity(ForumStatisticsActivity.class, nextStarted(ForumStatisticsActivity.class)).setup().get().findViewById(R.id.list);
        assertEquals(Arrays.asList("Topics: 7", "Posts: 11", "Members: 3", "Online: 2"), lines(figures));

        // A query submitted from the tab starts ForumSearchActivity with the text in
        // ARG_SEARCH_QUERY.
        account.onQueryTextSubmit("version");
        assertEquals("version", nextStarted(ForumSearchActivity.class).getStringExtra("ARG_SEARCH_QUERY"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void barIconsAreGreyOnAWhiteBar() throws Exception {
        // A white action bar background is set before the forum opens, so the menu icons are
        // tinted for it.
        app.themeManager.getTheme().ActionBarBgColor = "#FFFFFF";
        module();
        app.forumManager.signIn("alice", "secret1");
        app.forumManager.loadUserInfo(FORUM);
        openForum();
        accountTab();
        Drawable icon = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_refresh).getIcon();
        // Native graphics mode is needed for the draw to produce real pixels. The icon is drawn
        // into an 8 by 8 bitmap, and its centre pixel must be grey600.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, 8, 8);
        icon.draw(new Canvas(bitmap));
        assertEquals(app.getColor(R.color.grey600), bitmap.getPixel(4, 4));
    }

    @Test
    public void signOutAfterConfirmingClearsTheLoginAndTheSession() throws Exception {
        openForum();
        saveLogin();
        ForumAccountFragment account = accountTab();
        assertEquals("alice", texts(account.accountCard).get(0));

        clickRow(account.accountCard, "Sign out");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Sign-out runs only after the confirm dialog's positive button is tapped.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(app.credentials.getUsername(module()));
        assertNull(app.credentials.getPassword(module()));
        // The saved login is cleared at once, but the session ends in the background, so the
        // signed-in state is polled.
        waitUntil(() -> !app.forumManager.isSignedIn());
        assertEquals(Arrays.asList("Account", "Sign in", "Sign up"), texts(accountTab().accountCard));
    }
}
