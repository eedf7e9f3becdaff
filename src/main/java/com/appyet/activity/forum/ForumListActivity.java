package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.core.common.BackgroundTask;
import app.core.util.ErrorLogger;

import com.appyet.context.ApplicationContext;
import com.petro.gas.reading.R;

import java.util.ArrayList;
import java.util.List;

/** A forum screen that lists lines of text, loaded off the main thread by the subclass. */
public abstract class ForumListActivity extends AppCompatActivity {
    protected ApplicationContext app;
    protected long moduleId;
    protected ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        setContentView(R.layout.forum_conversation_box);
        listView = findViewById(R.id.list);
        new BackgroundTask<Void, Void, List<String>>() {
            @Override
            public List<String> doInBackground(Void... params) {
                try {
                    return loadRows();
                } catch (Exception ex) {
                    ErrorLogger.logException(ex);
                    return null;
                }
            }

            @Override
            public void onPostExecute(List<String> rows) {
                findViewById(R.id.progress).setVisibility(View.GONE);
                if (rows == null) {
                    Toast.makeText(ForumListActivity.this, R.string.standard_error_message, Toast.LENGTH_LONG).show();
                    rows = new ArrayList<>();
                }
                listView.setEmptyView(findViewById(R.id.empty));
                listView.setAdapter(new ArrayAdapter<>(ForumListActivity.this, android.R.layout.simple_list_item_1, rows));
            }
        }.execute();
    }

    /** Runs in the background: the lines to list. */
    protected abstract List<String> loadRows();
}
