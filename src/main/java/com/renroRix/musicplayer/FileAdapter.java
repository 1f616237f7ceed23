/*
 * Lists the entries of a folder browser, where each SongMetadata row is treated as a folder or a
 * file entry depending on its isSelected() flag. The adapter reads the static
 * FileFragment.currentPath to build paths, so that path must name the folder being shown when a
 * row is clicked. Taps and overflow-menu choices are turned into FileListener calls on the
 * context, which must implement that interface. For non-folder taps and for menu actions, the
 * adapter first collects songs with MediaUtils.querySongsInFolder.
 */
package com.renroRix.musicplayer;

import android.content.Context;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.renroRix.musicplayer.model.Song;
import com.renroRix.musicplayer.model.SongMetadata;

import java.util.ArrayList;

public class FileAdapter extends RecyclerView.Adapter {
    private final ArrayList<SongMetadata> items;
    private FileListener listener;
    private final Context context;

    FileAdapter(Context context, ArrayList<SongMetadata> items) {
        this.context = context;
        this.items = items;
        // A context that does not implement FileListener makes this cast throw ClassCastException.
        listener = (FileListener) context;
    }

    public class FileViewHolder extends RecyclerView.ViewHolder {
        TextView titleText, fileCountText;
        ImageView iconImage;
        ImageButton overflowButton;

        public FileViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.txt_title);
            fileCountText = (TextView) itemView.findViewById(R.id.txt_file_count);
            iconImage = (ImageView) itemView.findViewById(R.id.icon_file);
            overflowButton = (ImageButton) itemView.findViewById(R.id.imageButton_overflow);
        }
    }

    public interface FileListener {
        void onFolderClick(int position);

        void onItemMenuAction(ArrayList<Song> songs, MenuItem item, View view, boolean isFolder, String path, int position);

        void onFilesChosen(ArrayList<Song> extractedFiles, String path);
    }

    public FileViewHolder createFileViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_list_file, parent, false);
        final FileViewHolder holder = new FileViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                // A true flag marks a folder here: the click is passed on by position so the
                // listener can open it.
                if (items.get(position).isSelected()) {
                    listener.onFolderClick(position);
                } else {
                    // For a file entry, the songs found under currentPath with the folder flag
                    // false are handed over together with currentPath, "/" and the row title; for
                    // example "/music" and title "x" give "/music/x".
                    listener.onFilesChosen(MediaUtils.querySongsInFolder(context, FileFragment.currentPath, items.get(position).isSelected()), FileFragment.currentPath + "/" + items.get(position).getTitle());
                }
            }
        });

        holder.overflowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Final so the menu callback below can use it; the position is taken when the menu
                // opens, not when an item is picked.
                final int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                // The wrapper applies the PopupMenu style to this menu without changing the
                // context's own theme.
                ContextThemeWrapper wrapper = new ContextThemeWrapper(context, R.style.PopupMenu);
                PopupMenu popupMenu = new PopupMenu(wrapper, holder.overflowButton);
                if (items.get(position).isSelected()) {
                    popupMenu.getMenuInflater().inflate(R.menu.overflow_folder, popupMenu.getMenu());
                } else {
                    popupMenu.getMenuInflater().inflate(R.menu.selected_menu, popupMenu.getMenu());
                    // File entries reuse the selection menu but hide its delete entry.
                    popupMenu.getMenu().findItem(R.id.menu_mode_delete).setVisible(false);
                }
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Folders query their own path (currentPath + "/" + title) while files
                        // query currentPath itself. The listener also gets the folder flag, the
                        // anchor button, that joined path and the position.
                        listener.onItemMenuAction(MediaUtils.querySongsInFolder(context, items.get(position).isSelected() ? FileFragment.currentPath + "/" + items.get(position).getTitle() : FileFragment.currentPath, items.get(position).isSelected()), item, holder.overflowButton, items.get(position).isSelected(), FileFragment.currentPath + "/" + items.get(position).getTitle(), position);
                        return true;
                    }
                });
                popupMenu.show();
            }
        });
        return holder;
    }

    public void bindFileViewHolder(FileViewHolder holder, int position) {
        holder.titleText.setText(items.get(position).getTitle());
        // Folders get the folder icon and a second line with the getAlbum text. Other rows get the
        // album icon and the second line set to GONE; both branches set every view because holders
        // are recycled between the two kinds.
        if (items.get(position).isSelected()) {
            holder.iconImage.setImageResource(R.drawable.ic_folder_white_36dp);
            holder.fileCountText.setVisibility(View.VISIBLE);
            holder.fileCountText.setText(items.get(position).getAlbum());
        } else {
            holder.iconImage.setImageResource(R.drawable.ic_album_white_48dp);
            holder.fileCountText.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        FileViewHolder holder = (FileViewHolder) viewHolder;
        bindFileViewHolder(holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFileViewHolder(parent, viewType);
    }
}
