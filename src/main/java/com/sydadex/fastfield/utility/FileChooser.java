/*
 * Shows a full-screen dialog listing the readable directories and files of one folder, starting at
 * external storage, and lets the user walk the tree until a file is picked. Each tap is resolved
 * against currentPath by getChosenFile; a directory is redisplayed by refresh, while a file goes
 * to the registered listener and the dialog closes. refresh alone rebuilds the list and moves
 * currentPath, and an optional extension list narrows which files appear.
 */
package com.sydadex.fastfield.utility;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sydadex.fastfield.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;

public class FileChooser
{
    private static final String PARENT_DIR = "..";
    private final Activity activity;
    private ListView list;
    private Dialog dialog;
    /**
     * Folder currently shown; clicked names are resolved relative to it, so it must change
     * together with the list contents.
     */
    private File currentPath;

    public interface FileSelectedListener
    {
        void fileSelected(File file);
    }

    private FileSelectedListener fileListener;
    /**
     * Compared against the lowercased file name, so entries must be lowercase to match; null shows
     * every readable file.
     */
    private ArrayList<String> extension				= null;                 // extensions to include

    public FileChooser(Activity activity)
    {
        this.activity 	= activity;
        dialog			= new Dialog(activity, R.style.FileDialog);
        dialog.setTitle("Choose A File To Upload");
        list			= new ListView(activity);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
        	public void onItemClick(AdapterView<?> parent, View view, int which, long id)
            {
                String fileChosen = (String)list.getItemAtPosition(which);
                File chosenFile = getChosenFile(fileChosen);
                // Directories, including the parent entry, replace the list in place instead of
                // closing the dialog.
                if (chosenFile.isDirectory())
                    refresh(chosenFile);
                else
                {
                    if (fileListener != null)
                        fileListener.fileSelected(chosenFile);
                    dialog.dismiss();
                }
            }
        });
        dialog.setContentView(list);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // This first listing runs before setExtension can be called, so a filter set afterwards
        // only takes effect once the user changes folder.
        refresh(Environment.getExternalStorageDirectory());
    }

    public void setExtension(ArrayList<String> ext)
    {
        extension = ext;
    }

    public FileChooser setFileListener(FileSelectedListener fileListener)
    {
        this.fileListener = fileListener;
        return this;
    }

    public void showDialog()
    {
        dialog.show();
    }

    /**
     * Sort, filter and display the files for the given path
     */
    private void refresh(File path)
    {
        this.currentPath = path;
        if (path.exists())
        {
            File[] dirs = path.listFiles(new FileFilter()
            {
                public boolean accept(File file)
                {
                    // Unreadable folders are hidden so the user cannot open one that cannot be
                    // listed.
                    return (file.isDirectory()&&file.canRead());
                }
            });
            File[] files = path.listFiles(new FileFilter()
            {
                public boolean accept(File file)
                {
                    if (!file.isDirectory())
                    {
                        if (!file.canRead())
                            return false;
                        else if (extension == null)
                            return true;
                        else
                        {
                            // Suffix match on the lowercased name, so ".pdf" accepts "Report.PDF".
                            for (String ext : extension)
                                if (file.getName().toLowerCase().endsWith(ext))
                                    return true;
                        }
                    }
                    return false;
                }
            });

            // convert to an array
            int i = 0;
            String[] fileList;
            File parentPath = path.getParentFile();
            // At the file system root there is no parent, so the ".." entry is left out and slot 0
            // holds the first directory.
            if (parentPath == null)
            {
                // listFiles returns null when the folder cannot be read, which counts as zero
                // entries.
                int totalDirs = dirs != null ? dirs.length : 0;
                int totalFiles = files != null ? files.length : 0;
                fileList = new String[totalDirs + totalFiles];
            }
            else
            {
                int totalDirs = dirs != null ? dirs.length : 0;
                int totalFiles = files != null ? files.length : 0;
                i = 1;
                fileList = new String[1 + totalDirs + totalFiles];
                fileList[0] = PARENT_DIR;
            }
            // Directories come first, then files, each sorted by path; for example dirs b and a
            // plus file x.pdf below a non-root folder give "..", "a", "b", "x.pdf".
            if (dirs != null)
            {
                Arrays.sort(dirs);
                for (File dir : dirs)
                    fileList[i++] = dir.getName();
            }
            if (files != null)
            {
                Arrays.sort(files);
                for (File file : files)
                    fileList[i++] = file.getName();
            }

            // refresh the user interface
            dialog.setTitle(currentPath.getPath());
            list.setAdapter(new ArrayAdapter(activity, android.R.layout.simple_list_item_1, fileList)
            {
            	@Override
                public View getView(int pos, View view, ViewGroup parent)
                {
                    // Forcing a single line keeps long file names to one row each.
                    view = super.getView(pos, view, parent);
                    ((TextView)view).setSingleLine(true);
                    return view;
                }
            });
        }
    }

    /**
     * Convert a relative filename into an actual File object
     */
    private File getChosenFile(String fileChosen)
    {
        // ".." maps to the parent of the current folder; any other name is a child of it.
        if (fileChosen.equals(PARENT_DIR))
            return currentPath.getParentFile();
        else
            return new File(currentPath, fileChosen);
    }
}
