package app.feed.list.adapter;

/** How the main screen wants list rows shown; the rows take no setting from it yet. */
public class ListConfig {
}
