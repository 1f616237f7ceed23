/*
 * Shows one storage folder at a time as a list. loadDirectory lists the folder's entries and keeps
 * only the subfolders and .mp3 files that the MediaStore audio index places at or below them. It
 * turns each kept entry into a SongMetadata row and gives the sorted rows to a new FileAdapter. A
 * folder row holds its path in artist, its name in title and its indexed song count in album, and
 * is marked selected, which is what openItem checks before going into it. The static currentPath
 * is shared by onCreateView, openItem and goUp, so the open folder survives the fragment being
 * recreated.
 */
package com.renroRix.musicplayer;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renroRix.musicplayer.model.SongMetadata;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Fragment to select music using file system
 */
public class FileFragment extends android.support.v4.app.Fragment {
    /** Current subfolder **/
    public static String currentPath;
    /**
     * Replaced on every loadDirectory call, so it always belongs to the rows now on screen.
     */
    public FileAdapter adapter;
    /**
     * A cheap first pass that keeps subfolders and names ending in ".mp3"; the check is
     * case-sensitive, so "A.MP3" is dropped here before the MediaStore match.
     */
    FileFilter audioFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return (file.isDirectory()) ||
                    (file.getName().endsWith(".mp3"));
        }
    };

    /** Filled with *.mp3 paths **/
    private ArrayList<String> mediaPaths;
    private RecyclerView recyclerView;
    /**
     * The list handed to the adapter; openItem reads it by adapter position, so its order must
     * match what the adapter shows.
     */
    private ArrayList<SongMetadata> fileItems;

    private TextView pathView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Get the root view
        View view = inflater.inflate(R.layout.file_view, container, false);

        pathView = (TextView) view.findViewById(R.id.headerPath);

        recyclerView = (RecyclerView) view.findViewById(R.id.file_recycler_view);
        // Runs only on first use; because currentPath is static, later fragments reopen the last
        // folder visited.
        if (currentPath == null)
            currentPath = Environment.getExternalStorageDirectory().getPath();
        loadDirectory(currentPath, null);
        // True if changes in content do not change layout size
        recyclerView.setHasFixedSize(true);
        // Set LayoutManager
        RecyclerView.LayoutManager layoutManager;

        layoutManager = new LinearLayoutManager(getActivity());

        recyclerView.setLayoutManager(layoutManager);

        return view;
    }

    /**
     * Rebuilds mediaPaths and fileItems from scratch, so every navigation step queries MediaStore
     * again; pathView and recyclerView must already be set by onCreateView.
     */
    private void loadDirectory(String dirPath, Parcelable recyclerViewState) {

        pathView.setText(dirPath);

        fileItems = new ArrayList<>();

        mediaPaths = new ArrayList<>();
        // Must follow the reset above, since loadMediaPaths appends to mediaPaths and only skips
        // duplicates already in it.
        loadMediaPaths();

        File f = new File(dirPath);
        ArrayList<File> files = new ArrayList<>();
        // listFiles returns null when dirPath is not a readable folder; the guard below then
        // leaves the list empty and an empty adapter is shown.
        File[] fileNames = f.listFiles(audioFilter);

        if (fileNames != null) {
            // An entry is kept when its absolute path and a separator appear inside some indexed
            // .mp3 path and a separator. A folder matches any song below it and a file matches
            // itself. Every entry is compared with every media path, so the cost grows with both
            // counts.
            for (int i = 0; i < fileNames.length; i++) {
                for (int j = 0; j < mediaPaths.size(); j++) {
                    if ((mediaPaths.get(j) + File.separator).contains(
                            fileNames[i].getAbsolutePath() + File.separator) &&
                            !files.contains(fileNames[i])) {
                        files.add(fileNames[i]);
                    }
                }
            }
        }

        for (int i = 0; i < files.size(); i++) {

            File child = files.get(i);

            // Hidden and unreadable entries are dropped after matching, so they never appear even
            // when they hold indexed songs.
            if (child.isHidden())
                continue;

            if (!child.canRead())
                continue;

            if (child.isDirectory()) {

                SongMetadata item = new SongMetadata();

                // On API 17 and later, known aliases of primary storage are mapped to one path, so
                // openItem opens the same folder whichever alias was listed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    item.setArtist(normalizeRoot(child.getAbsolutePath()));
                else
                    item.setArtist(child.getAbsolutePath());

                item.setTitle(child.getName());
                // Only its null check is used: a folder whose listing fails gets no count and is
                // not marked selected here.
                File[] children = child.listFiles();

                int songsCount = 0;
                // Counts every indexed .mp3 whose path contains this folder's path and a separator,
                // so nested subfolders are included. A folder with 2 songs and a subfolder with 3
                // shows 5.
                for (int j = 0; j < mediaPaths.size(); j++) {
                    if (mediaPaths.get(j).contains(child.getAbsolutePath() + File.separator)) {
                        songsCount++;
                    }
                }

                // Selected for choose directory, unselected for others
                if (children != null) {
                    item.setSelected(true);
                    // The count is stored as plain text in album, so a folder with 5 songs shows
                    // "5".
                    if (songsCount == 1) {
                        item.setAlbum(songsCount + "");
                    } else {
                        item.setAlbum(songsCount + "");
                    }
                }

                fileItems.add(item);

            } else {

                SongMetadata item = new SongMetadata();

                try {
                    // A file whose canonical path cannot be resolved is skipped entirely, since
                    // this path is what the row carries.
                    item.setArtist(child.getCanonicalPath());
                } catch (IOException e) {
                    continue;
                }
                item.setTitle(child.getName());

                String filePath = "";
                try {
                    filePath = child.getCanonicalPath();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // All four branches set selected to false and album to empty, so a file row never
                // opens in openItem and shows no count; the checks only sort files into named
                // kinds.
                if (getExtension(filePath).equalsIgnoreCase("mp3") ||
                        getExtension(filePath).equalsIgnoreCase("3gp") ||
                        getExtension(filePath).equalsIgnoreCase("mp4") ||
                        getExtension(filePath).equalsIgnoreCase("m4a") ||
                        getExtension(filePath).equalsIgnoreCase("aac") ||
                        getExtension(filePath).equalsIgnoreCase("ts") ||
                        getExtension(filePath).equalsIgnoreCase("flac") ||
                        getExtension(filePath).equalsIgnoreCase("mid") ||
                        getExtension(filePath).equalsIgnoreCase("xmf") ||
                        getExtension(filePath).equalsIgnoreCase("mxmf") ||
                        getExtension(filePath).equalsIgnoreCase("midi") ||
                        getExtension(filePath).equalsIgnoreCase("rtttl") ||
                        getExtension(filePath).equalsIgnoreCase("rtx") ||
                        getExtension(filePath).equalsIgnoreCase("ota") ||
                        getExtension(filePath).equalsIgnoreCase("imy") ||
                        getExtension(filePath).equalsIgnoreCase("ogg") ||
                        getExtension(filePath).equalsIgnoreCase("mkv") ||
                        getExtension(filePath).equalsIgnoreCase("wav")) {

                    // Audio file
                    item.setSelected(false);
                    item.setAlbum("");
                } else if (getExtension(filePath).equalsIgnoreCase("jpg") ||
                        getExtension(filePath).equalsIgnoreCase("gif") ||
                        getExtension(filePath).equalsIgnoreCase("png") ||
                        getExtension(filePath).equalsIgnoreCase("bmp") ||
                        getExtension(filePath).equalsIgnoreCase("webp")
                ) {

                    // Image file
                    item.setSelected(false);
                    item.setAlbum("");

                } else if (getExtension(filePath).equalsIgnoreCase("3gp") ||
                        getExtension(filePath).equalsIgnoreCase("mp4") ||
                        getExtension(filePath).equalsIgnoreCase("3gp") ||
                        getExtension(filePath).equalsIgnoreCase("ts") ||
                        getExtension(filePath).equalsIgnoreCase("webm") ||
                        getExtension(filePath).equalsIgnoreCase("mkv")
                ) {

                    // Video file
                    item.setSelected(false);
                    item.setAlbum("");

                } else {

                    // Unrecognized file
                    item.setSelected(false);
                    item.setAlbum("");
                }

                fileItems.add(item);

            }
        }

        // Sort array by name
        Collections.sort(fileItems, new Comparator<SongMetadata>() {
            @Override
            public int compare(SongMetadata p1, SongMetadata p2) {
                // String.compareTo is case-sensitive, so uppercase sorts before lowercase: "Zed"
                // comes before "abc".
                return p1.getTitle().compareTo(p2.getTitle());
            }
        });

        // Sort array by isSelected, selected items first
        Collections.sort(fileItems, new Comparator<SongMetadata>() {
            @Override
            public int compare(SongMetadata p1, SongMetadata p2) {
                if (p1.isSelected() == p2.isSelected())
                    return 0;
                if (p1.isSelected() && !p2.isSelected())
                    return -1;
                return 1;
            }
        });

        // A new adapter is built on each reload rather than updating the old one.
        adapter = new FileAdapter(getActivity(), fileItems);
        recyclerView.setAdapter(adapter);

    }

    /**
     * To be used when the back button was pressed
     *
     * @return true if the app can exit, false for reloading a directory
     */
    public boolean goUp() {

        // Activity exit
        if (currentPath.equals("/"))
            return true;

        // Go to parent
        File f = new File(currentPath);
        String parentPath = "";
        try {
            // getCanonicalPath resolves links and ".." parts, so the stored path is in normal
            // form.
            parentPath = f.getParentFile().getCanonicalPath();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Save the current path
        currentPath = parentPath;

        // currentPath is already updated here, so a recreated fragment also opens this parent.
        loadDirectory(parentPath, null);

        return false;
    }

    public void openItem(int position) {

        // artist holds the row's path, normalized by normalizeRoot for folders on API 17 and
        // later.
        String path = fileItems.get(position).getArtist();

        // Only folder rows are selected, so tapping a file row does nothing here.
        if (fileItems.get(position).isSelected()) {

            // Save the current dir
            currentPath = path;

            loadDirectory(path, null);

        }

    }

    public void loadMediaPaths() {

        // Query audio files
        Uri baseUri;
        Cursor cursor;
        String volumeName = "external";

        baseUri = MediaStore.Files.getContentUri(volumeName);

        // Filters by MediaStore media type, so every audio row the index knows is returned; the
        // .mp3 check below narrows it.
        String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" +
                MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;

        cursor = getActivity().getContentResolver().query(baseUri, null, selection, null,
                MediaStore.Files.FileColumns.TITLE);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // Get path of the file
                    int pathCol = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                    String path = cursor.getString(pathCol);

                    // ArrayList.contains is a linear scan, so building the list costs time that
                    // grows with the square of the song count.
                    if (path != null && path.endsWith(".mp3") &&
                            !mediaPaths.contains(path)) {
                        mediaPaths.add(path);
                    }

                }
            }
            // A null cursor skips this block and leaves mediaPaths empty, so no folder or file
            // passes the match in loadDirectory.
            cursor.close();
        }

    }

    /**
     * Get the extension of a file.
     **/

    public String getExtension(String path) {

        String extension = "";
        String[] parts;

        // split takes a regular expression, so the dot is escaped. "song.Mp3" gives "Mp3"; a name
        // with no dot returns the whole path, which matches no extension.
        parts = path.split("\\.");
        extension = parts[parts.length - 1];

        return extension;
    }

    @SuppressLint("SdCardPath")
    private String normalizeRoot(String root) {

        // Each alias is accepted with or without a trailing slash; any other path comes back
        // unchanged. "/sdcard/" becomes the external storage path, while "/sdcard/Music" stays as
        // it is.
        if (root.equals("/storage/emulated/0") ||
                root.equals("/storage/emulated/0/") ||
                root.equals("/storage/emulated/legacy") ||
                root.equals("/storage/emulated/legacy/") ||
                root.equals("/storage/sdcard0") ||
                root.equals("/storage/sdcard0/") ||
                root.equals("/sdcard") ||
                root.equals("/sdcard/") ||
                root.equals("/mnt/sdcard") ||
                root.equals("/mnt/sdcard/"))
            return Environment.getExternalStorageDirectory().toString();
        else
            return root;
    }

}
