/*
 * Shows one folder at a time as a vertical list of clickable text rows inside the scroll view,
 * starting from Environment.getExternalStorageDirectory(). ShowFolder clears the container and
 * rebuilds it through AddRow. A folder row's click calls ShowFolder again, which replaces the
 * whole list. A file row's click passes the File to the listener, so the container and the
 * listener are the only state kept between folders.
 */
package com.example.filebrowser;

import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

/**
 * Lists the folders and then the files of a folder, starting at the external storage root. The top
 * row goes up to the parent, a folder row opens that folder, a file row hands the file to the
 * listener.
 */
public class FileBrowser extends ScrollView {
    private LinearLayout container;
    /**
     * Stays null until SetSelectFileListern is called; until then, clicks on file rows do nothing.
     */
    private SelectFileListern mListern = null;

    public interface SelectFileListern {
        void onSelectFile(File file);
    }

    public FileBrowser(Context context) {
        super(context);
        initComponents();
    }

    private void initComponents() {
        container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container);
        ShowFolder(Environment.getExternalStorageDirectory());
    }

    public void SetSelectFileListern(SelectFileListern listern) {
        mListern = listern;
    }

    private void ShowFolder(File folder) {
        container.removeAllViews();
        if (folder.getParentFile() != null) {
            AddRow(".. (" + folder.getAbsolutePath() + ")", folder.getParentFile());
        }
        File[] files = folder.listFiles();
        // listFiles gives null when the folder cannot be listed, for example when it cannot be
        // read, which leaves only the parent row on screen.
        if (files == null) return;
        // File ordering compares the path strings, so within one folder the names sort as
        // case-sensitive strings.
        Arrays.sort(files);
        // папки первыми, затем файлы
        for (File file : files) {
            if (file.isDirectory()) AddRow(file.getName() + "/", file);
        }
        for (File file : files) {
            if (!file.isDirectory()) AddRow(file.getName(), file);
        }
    }

    private void AddRow(String text, final File file) {
        TextView row = new TextView(getContext());
        row.setText(text);
        row.setTextSize(18);
        // Whether this is a folder is checked here for the colour, and checked again when the row
        // is clicked.
        row.setTextColor(file.isDirectory() ? Color.rgb(21, 101, 192) : Color.DKGRAY);
        row.setPadding(24, 16, 24, 16);
        row.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (file.isDirectory()) {
                    ShowFolder(file);
                } else if (mListern != null) {
                    mListern.onSelectFile(file);
                }
            }
        });
        container.addView(row);
    }
}
