/*
 * Shows a forum module's account screen as two cards and adds a search action to the options menu.
 * One card lists account actions that depend on whether the user is signed in; the other lists
 * forum-wide links. onCreate caches the application context. onActivityCreated then reads the
 * module id, looks up the module, hides both cards and starts LoadAccountTask. When that task
 * finishes, it builds fresh AccountCardList and ForumCardList objects, whose initChildren read the
 * module's flags to decide which rows exist. Tapping a row launches a forum activity with
 * ARG_MODULE_ID; signing out clears the stored credentials, runs ClearSessionTask and asks
 * MainActivity to reload the module.
 */
package app.forum.topic;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSettingsActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.petro.gas.reading.R;

import app.core.data.model.ForumModule;
import app.core.util.ColorParser;
import app.core.util.ErrorLogger;
import app.core.common.BackgroundTask;
import app.core.common.MenuItemTinter;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

public class ForumAccountFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    /**
     * Forum module looked up in onActivityCreated; every card, row and menu decision reads its
     * sign-in state and feature flags through getAccountData, so it must be set before any card is
     * built.
     */
    public ForumModule accountData;
    /**
     * Application context cast in onCreate; it supplies the theme manager, forum manager and
     * credential store, and onCreateView and onActivityCreated both read it, so onCreate must run
     * first.
     */
    public ApplicationContext appContext;
    /**
     * Found in the activity's layout rather than the fragment's view, and kept hidden until
     * LoadAccountTask's onPostExecute gives it a card.
     */
    public CardViewNative accountCard;
    public CardViewNative forumCard;
    /**
     * Read from the ARG_MODULE_ID argument and passed on unchanged as ARG_MODULE_ID in every
     * intent this fragment starts.
     */
    public long moduleId;
    /**
     * Most recent load task; the refresh menu item checks its status so a tap while a load is
     * running does not start a second one.
     */
    public LoadAccountTask loadTask;


    /**
     * Sets the progress bar to GONE when its fade-out animation ends, so the bar is removed from
     * the layout instead of reappearing once the animation stops drawing it.
     */
    public class HideProgressListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

    }

    /**
     * Card whose rows depend on the module's sign-in state; a new instance is built on every load,
     * so its header and rows always reflect the module as it is at that moment.
     */
    public class AccountCardList extends CardWithList {
        public List<ListObject> items;

        /**
         * Header that shows the user's avatar and title; when avatarUrl is empty, it uses a
         * default avatar drawable that matches the theme.
         */
        public class AccountHeaderCard extends CardHeader {
            public String avatarUrl;

            public AccountHeaderCard(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {
                // The cards library can pass a null header view, and then there is nothing to
                // bind.
                if (view == null)
                    return;

                SimpleDraweeView ico = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                if (ico != null) {
                    try {
                        // An unset or empty avatarUrl selects the bundled dark or light default
                        // avatar; otherwise the URL is loaded as a remote image.
                        if(TextUtils.isEmpty(avatarUrl))
                        {
                            if (appContext.themeManager.isDarkTheme()) {
                                ico.setController(Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark).build()).setAutoPlayAnimations(false).setOldController(ico.getController()).build());
                            } else {
                                ico.setController(Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light).build()).setAutoPlayAnimations(false).setOldController(ico.getController()).build());
                            }
                        }
                        else {
                            // Passing the current controller as the old one lets Fresco reuse it
                            // when the header is bound again.
                            ico.setController(Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build()).setAutoPlayAnimations(false).setOldController(ico.getController()).build());
                        }
                    } catch (Exception ex) {
                        // A bad URI or a failure while setting up the image is logged, and the
                        // icon keeps whatever it showed before.
                        ErrorLogger.logException(ex);
                    }
                }

                TextView title = (TextView) view.findViewById(R.id.card_header_title);
                if (title != null) {
                    title.setText(getTitle());
                    // The title colour follows the theme, so it matches the dark or light card
                    // layouts chosen in getChildLayoutId.
                    if (appContext.themeManager.isDarkTheme()) {
                        title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                    } else {
                        title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                    }
                }
            }
        }

        @Override
        public CardHeader initCardHeader() {
            AccountHeaderCard header = new AccountHeaderCard(getContext());
            // The user's name and avatar are used only when signed in with a non-empty name. For
            // example, if the user is signed in but the name is empty, the title is the generic
            // account string and avatarUrl stays null, so the default avatar shows.
            if (getAccountData().isLoggedIn() && !TextUtils.isEmpty(getAccountData().user.name))
            {
                header.setTitle(getAccountData().user.name);
                header.avatarUrl = getAccountData().user.avatarUrl;
            }
            else
                header.setTitle(getString(R.string.account));
            return header;
        }

        /**
         * One row of the account card: a label, an optional subtitle shown in row_value, an icon
         * resource, and the action key that the click handler dispatches on.
         */
        public class AccountRowItem extends DefaultListObject {
            public String title;
            public String subtitle;
            public int iconRes;
            public String action;


            /**
             * Each row registers a listener on itself; the handler switches on the tapped row's
             * action string, so an action that matches none of the keys below does nothing when
             * tapped.
             */
            public final void addClickListener() {
                this.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView parent, View view, int position, ListObject object) {
                        // The cast holds because initChildren adds only AccountRowItem objects to
                        // this card.
                        AccountRowItem row = (AccountRowItem) object;
                        if (row.action.equals("MESSAGE")) {
                            Intent intent = new Intent(appContext, ForumMessageActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (row.action.equals("CONVERSATION")) {
                            Intent intent = new Intent(appContext, ForumConversationActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (row.action.equals("SETTINGS")) {
                            Intent intent = new Intent(appContext, ForumSettingsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (row.action.equals("PEOPLE")) {
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (row.action.equals("PROFILE")) {
                            // Sign-in is checked again at tap time because the profile extras come
                            // from the current user; if the module is no longer signed in, the tap
                            // is ignored.
                            if (getAccountData().isLoggedIn()) {
                                Intent intent = new Intent(appContext, ForumProfileActivity.class);
                                intent.putExtra("ARG_MODULE_ID", moduleId);
                                intent.putExtra("ARG_USER_NAME", getAccountData().user.name);
                                intent.putExtra("ARG_USER_ID", getAccountData().user.id);
                                appContext.startActivity(intent);
                            }
                        } else if (row.action.equals("SIGNIN")) {
                            Intent intent = new Intent(appContext, ForumSignInActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            // This is started through the host activity, so the result goes to the
                            // activity's onActivityResult with REQUEST_SIGN_IN (or REQUEST_SIGN_UP). This
                            // fragment's onActivityResult only reacts to 111.
                            getActivity().startActivityForResult(intent, MainActivity.REQUEST_SIGN_IN);
                        } else if (row.action.equals("SIGNUP")) {
                            Intent intent = new Intent(appContext, ForumSignUpActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivityForResult(intent, MainActivity.REQUEST_SIGN_UP);
                        } else if (row.action.equals("SIGNOUT")) {
                            // The sign-out confirmation dialog acts only on "yes"; "no" just
                            // dismisses the dialog with nothing changed.
                            new MaterialAlertDialogBuilder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert).setMessage(getString(R.string.sign_out_prompt))
                                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Clears the in-memory user and the saved username and
                                            // password for this module, so a later LoadAccountTask
                                            // finds no user and only empty saved credentials.
                                            // ClearSessionTask then clears the account and session
                                            // cache in the background while MainActivity reloads
                                            // the module.
                                            getAccountData().user = null;
                                            appContext.credentials.setUsername(getAccountData(), null);
                                            appContext.credentials.setPassword(getAccountData(), null);

                                            new ClearSessionTask().execute();
                                            ((MainActivity) getActivity()).reloadModule(true, false, moduleId);
                                        }
                                    }).setNegativeButton(getString(R.string.no), null).show();
                        }
                    }
                });
            }


            public AccountRowItem(Card card) {
                super(card);
                addClickListener();
            }


        }

        /**
         * Rows are added in a fixed order: sign in, sign up, messages, conversations, profile,
         * sign out. For example, a signed-out module that allows sign-up gets Sign in and Sign up;
         * a signed-in module with messages but no conversations gets Messages, Profile and Sign
         * out.
         */
        @Override
        public List<ListObject> initChildren() {
            items = new ArrayList<ListObject>();
            if (!getAccountData().isLoggedIn()) {
                AccountRowItem item = new AccountRowItem(this);
                item.title = getString(R.string.sign_in);
                item.action = "SIGNIN";
                item.iconRes = R.drawable.account_outline;
                items.add(item);
            }
            // Sign-up appears only while signed out and only if the module allows registration.
            if (!getAccountData().isLoggedIn() && getAccountData().canSignUp()) {
                AccountRowItem item = new AccountRowItem(this);
                item.title = getString(R.string.sign_up);
                item.action = "SIGNUP";
                item.iconRes = R.drawable.account_outline;
                items.add(item);
            }
            // Messages and conversations each need sign-in and the matching module capability;
            // profile and sign-out need only sign-in.
            if (getAccountData().isLoggedIn() && getAccountData().hasMessages()) {
                AccountRowItem item = new AccountRowItem(this);
                item.title = getString(R.string.messages);
                item.action = "MESSAGE";
                item.iconRes = R.drawable.message_text_outline;
                items.add(item);
            }
            if (getAccountData().isLoggedIn() && getAccountData().hasConversations()) {
                AccountRowItem item = new AccountRowItem(this);
                item.title = getString(R.string.conversations);
                item.action = "CONVERSATION";
                item.iconRes = R.drawable.message_text_outline;
                items.add(item);
            }
            if (getAccountData().isLoggedIn()) {
                AccountRowItem item = new AccountRowItem(this);
                item.title = getString(R.string.profile);
                item.action = "PROFILE";
                item.iconRes = R.drawable.account_outline;
                items.add(item);
            }
            if (getAccountData().isLoggedIn()) {
                AccountRowItem item = new AccountRowItem(this);
                item.title = getString(R.string.sign_out);
                item.action = "SIGNOUT";
                item.iconRes = R.drawable.logout_variant;
                items.add(item);
            }
            return items;
        }

        public AccountCardList(Context context) {
            super(context);
        }

        @Override
        public void initCard() {
        }

        /**
         * Both cards use the same pair of row layouts, chosen by the current theme, so each row's
         * text colours come from that layout.
         */
        @Override
        public int getChildLayoutId() {
            if (appContext.themeManager.isDarkTheme()) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }


        /**
         * Binds one row to its label, subtitle and icon views; the view ids must exist in both
         * themed row layouts, or the calls below fail on a null view.
         */
        @Override
        public View setupChildView(int position, ListObject object, View view, ViewGroup parent) {
            TextView lbl = (TextView) view.findViewById(R.id.row_label);
            TextView val = (TextView) view.findViewById(R.id.row_value);
            ImageView ico = (ImageView) view.findViewById(R.id.icon);
            AccountRowItem item = (AccountRowItem) object;
            lbl.setText(item.title);
            val.setText(item.subtitle);
            ico.setImageResource(item.iconRes);
            // Tinting the icon with the subtitle's text colour makes it follow the dark or light
            // row layout without separate icon drawables.
            ico.setColorFilter(val.getCurrentTextColor());

            return view;
        }
    }

    /**
     * Card of forum-wide links: People and Statistics rows, each added only when the module
     * reports support, so the card can end up with no rows.
     */
    public class ForumCardList extends CardWithList {
        public List<ListObject> items;

        /**
         * Uses the same header layout as the account card, but when iconUrl is empty the icon view
         * is hidden instead of given a default; initCardHeader never assigns iconUrl, so the icon
         * stays hidden.
         */
        public class ForumHeaderCard extends CardHeader {
            public String iconUrl;

            public ForumHeaderCard(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {
                if (view == null)
                    return;

                SimpleDraweeView ico = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                if (ico != null) {
                    if (TextUtils.isEmpty(iconUrl)) {
                        ico.setVisibility(View.GONE);
                    } else {
                        try {
                            // A malformed icon URL or image setup error is logged, and the header
                            // still gets its title.
                            ico.setController(Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(iconUrl)).build()).setAutoPlayAnimations(false).setOldController(ico.getController()).build());
                        } catch (Exception ex) {
                            ErrorLogger.logException(ex);
                        }
                    }
                }

                TextView title = (TextView) view.findViewById(R.id.card_header_title);
                if (title != null) {
                    title.setText(getTitle());
                    if (appContext.themeManager.isDarkTheme()) {
                        title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                    } else {
                        title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                    }
                }
            }
        }

        @Override
        public CardHeader initCardHeader() {
            // The title is always the generic forum string, whatever the sign-in state.
            ForumHeaderCard header = new ForumHeaderCard(getContext());
            header.setTitle(getString(R.string.forum));
            return header;
        }

        public class ForumRowItem extends DefaultListObject {
            public String title;
            public String subtitle;
            public int iconRes;
            public String action;


            public final void addClickListener() {
                this.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView parent, View view, int position, ListObject object) {
                        // Only STATISTICS and PEOPLE are handled; both start their activity from
                        // the application context with just the module id.
                        ForumRowItem row = (ForumRowItem) object;
                        if (row.action.equals("STATISTICS")) {
                            Intent intent = new Intent(appContext, ForumStatisticsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (row.action.equals("PEOPLE")) {
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        }
                    }
                });
            }


            public ForumRowItem(Card card) {
                super(card);
                addClickListener();
            }


        }

        /**
         * People comes before Statistics; neither row depends on sign-in, only on the module's
         * capabilities.
         */
        @Override
        public List<ListObject> initChildren() {
            items = new ArrayList<ListObject>();
            if (getAccountData().hasPeople()) {
                ForumRowItem item = new ForumRowItem(this);
                item.title = getString(R.string.people);
                item.action = "PEOPLE";
                item.iconRes = R.drawable.account_outline;
                items.add(item);
            }
            if (getAccountData().hasStatistics()) {
                ForumRowItem item = new ForumRowItem(this);
                item.title = getString(R.string.statistics);
                item.action = "STATISTICS";
                item.iconRes = R.drawable.label_variant_outline;
                items.add(item);
            }
            return items;
        }

        public ForumCardList(Context context) {
            super(context);
        }

        @Override
        public void initCard() {
        }

        @Override
        public int getChildLayoutId() {
            if (appContext.themeManager.isDarkTheme()) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        @Override
        public View setupChildView(int position, ListObject object, View view, ViewGroup parent) {
            TextView lbl = (TextView) view.findViewById(R.id.row_label);
            TextView val = (TextView) view.findViewById(R.id.row_value);
            ImageView ico = (ImageView) view.findViewById(R.id.icon);
            ForumRowItem item = (ForumRowItem) object;
            lbl.setText(item.title);
            val.setText(item.subtitle);
            ico.setImageResource(item.iconRes);
            ico.setColorFilter(val.getCurrentTextColor());

            return view;
        }
    }

    /**
     * Fades the progress bar out, and HideProgressListener sets it to GONE at the end; nothing
     * happens when the fragment has no view at that moment.
     */
    public final void fadeOutProgress() {
        try {
            if (getView() != null) {
                final ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                fadeOut.setAnimationListener(new HideProgressListener(progressBar));
                progressBar.startAnimation(fadeOut);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Shows the progress bar immediately with no animation; if the view does not exist yet, the
     * resulting exception is logged and no progress is shown.
     */
    public final void showProgress() {
        try {
            ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * onPreExecute shows the progress bar, doInBackground loads config and user data through the
     * forum manager, and onPostExecute rebuilds both cards and fades the progress bar out.
     */
    public class LoadAccountTask extends BackgroundTask<Void, Void, Boolean> {
        @Override
        public void onPreExecute() {
            startLoading();
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {

                // Config is fetched only while the module has no info, so a refresh does not fetch
                // it again.
                if (getAccountData().info == null)
                    appContext.forumManager.loadConfig(moduleId);
                // User data is loaded only while no user is set. If the forum manager is not
                // signed in yet, it first tries the stored username and password for this module.
                if (getAccountData().user == null) {
                    if (!appContext.forumManager.isSignedIn()) {
                        // Check for saved credential
                        String username = appContext.credentials.getUsername(getAccountData());
                        String password = appContext.credentials.getPassword(getAccountData());
                        // Any exception here or in loadUserInfo is logged and the task returns
                        // false instead of failing.
                        appContext.forumManager.signIn(username, password);
                    }

                    appContext.forumManager.loadUserInfo(moduleId);
                }

                return true;
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }

            return false;
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        /**
         * The success flag is not read; the cards are rebuilt from whatever state accountData
         * holds after the load.
         */
        @Override
        public void onPostExecute(Boolean success) {
            // The card builders call getString, which needs the fragment attached, so a task that
            // finishes after the fragment is detached stops here.
            if (!isAdded())
                return;

            // A new card list is built and initialised on each load so initChildren runs again
            // against the current sign-in state; the first load uses setCard, and later loads use
            // replaceCard.
            AccountCardList accountCardList = new AccountCardList(appContext);
            accountCardList.init();
            if (getAccountCard().getCard() == null)
                getAccountCard().setCard(accountCardList);
            else
                getAccountCard().replaceCard(accountCardList);
            getAccountCard().setVisibility(View.VISIBLE);

            ForumCardList forumCardList = new ForumCardList(appContext);
            forumCardList.init();
            if (getForumCard().getCard() == null)
                getForumCard().setCard(forumCardList);
            else
                getForumCard().replaceCard(forumCardList);
            getForumCard().setVisibility(View.VISIBLE);

            finishLoading();
        }
    }

    private void finishLoading() {
        fadeOutProgress();
    }

    private void startLoading() {
        showProgress();
    }

    public ForumModule getAccountData() {
        return accountData;
    }

    public CardViewNative getAccountCard() {
        return accountCard;
    }

    public CardViewNative getForumCard() {
        return forumCard;
    }

    /**
     * Calls the forum manager to clear the module's stored account and its session cache, and
     * keeps clearAccount's result in cleared.
     */
    public class ClearSessionTask extends BackgroundTask<Void, Void, Void> {
        public boolean cleared;

        public ClearSessionTask() {

        }

        @Override
        public void onPreExecute() {

        }

        @Override
        public Void doInBackground(Void... params) {
            cleared = appContext.forumManager.clearAccount(moduleId);
            appContext.forumManager.clearSessionCache();
            return null;
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

        @Override
        public void onPostExecute(Void val) {
            try {
                // Returns early when the fragment is detached; nothing else runs after the
                // background work.
                if (!isAdded())
                    return;

            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }
    }

    /**
     * Requires an arguments bundle with ARG_MODULE_ID, and an activity layout that contains
     * card_account and card_forum.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        moduleId = bundle.getLong("ARG_MODULE_ID");
        accountData = appContext.forumManager.getForumModule(moduleId);
        accountCard = (CardViewNative) getActivity().findViewById(R.id.card_account);
        // Both cards stay hidden until the first load completes, so no half-built card is shown.
        accountCard.setVisibility(View.GONE);
        forumCard = (CardViewNative) getActivity().findViewById(R.id.card_forum);
        forumCard.setVisibility(View.GONE);

        // The first load starts as soon as the module and card views are known.
        loadTask = new LoadAccountTask();
        loadTask.execute();
    }

    /**
     * Returning false lets SearchView run its default close handling.
     */
    @Override
    public boolean onClose() {
        return false;
    }

    /**
     * Returning false keeps SearchView's default behaviour; nothing happens while the user types.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    /**
     * Opens ForumSearchActivity with the module id and query, then collapses the search view;
     * returning true marks the submit as handled, so SearchView does not start its own search
     * intent.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(intent);

        if (searchItem != null && searchItem.isActionViewExpanded())
            searchItem.collapseActionView();
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with this request code rebuilds both cards through a new LoadAccountTask.
        if (requestCode == 111) {
            loadTask = new LoadAccountTask();
            loadTask.execute();
        }
    }

    /**
     * Registers for options-menu callbacks and caches the application context; onCreateView and
     * onActivityCreated read appContext, so it must be set first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    public SearchView searchView;
    public MenuItem searchItem = null;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_browse_option_menu, menu);

        try {
            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            searchItem = menu.findItem(R.id.menu_search);

            // Because of operator precedence, search is hidden only when the host is not
            // MainActivity, or when the module has no search and the user is signed out. For
            // example, a module without search whose user is signed in still shows the search
            // item.
            if (!accountData.hasSearch() && !accountData.isLoggedIn() || !(getActivity() instanceof MainActivity)) {
                searchItem.setVisible(false);
            } else {
                searchItem.setVisible(true);

                // The search item's action view is the androidx SearchView; setupSearchView then
                // registers this fragment as its listener.
                searchView = (SearchView) searchItem.getActionView();
                setupSearchView();

                // Refresh and search icons are tinted white when the themed action bar color calls
                // for a white foreground, grey otherwise.
                if (ColorParser.getForegroundColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                    // The refresh and search icons are retinted only in this branch, where search
                    // is shown.
                    refreshItem.setIcon(R.drawable.refresh);
                    MenuItemTinter.tint(appContext, refreshItem, R.color.white);
                    searchItem.setIcon(R.drawable.magnify);
                    MenuItemTinter.tint(appContext, searchItem, R.color.white);
                } else {
                    refreshItem.setIcon(R.drawable.refresh);
                    MenuItemTinter.tint(appContext, refreshItem, R.color.grey600);
                    searchItem.setIcon(R.drawable.magnify);
                    MenuItemTinter.tint(appContext, searchItem, R.color.grey600);
                }

            }

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Inflates the dark or light layout according to the current theme; the layout must contain
     * the progress bar that showProgress and fadeOutProgress look up.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (appContext.themeManager.isDarkTheme()) {
            return inflater.inflate(R.layout.forum_account_dark, null);
        } else {
            return inflater.inflate(R.layout.forum_account_light, null);
        }
    }

    /**
     * Configures the search view to start iconified, with locale text direction and a hint. It
     * attaches the host activity's searchable info when SearchManager is available, and routes
     * submit and close events to this fragment; it needs searchView to be set first.
     */
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));

            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                // The searchable info is looked up by the host activity's component name, not by
                // this fragment.
                SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * A refresh starts a new load only when no task exists or the last one has finished; a tap
     * during a running load is ignored. Every item is then passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {
            if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                loadTask = new LoadAccountTask();
                loadTask.execute();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Makes this fragment's menu items visible again each time it resumes.
        this.setMenuVisibility(true);
    }
}
