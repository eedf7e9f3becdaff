package app.feed.widget;

/** What the main activity asks the fragment it shows. */
public interface FragmentCallbacks {
    /** True when the fragment handled the back press. */
    boolean onBackPressed();
}
