package app.feed.list.adapter;

/** How the main screen wants list rows shown. */
public class ListConfig {
    /** Rows show the item's summary under its title. */
    public boolean showSummary = true;
}
