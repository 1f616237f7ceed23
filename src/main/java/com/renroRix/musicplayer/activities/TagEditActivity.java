/*
 * Lets the user edit one song's title, album, artist and year, and writes them into the audio
 * file's tags with jaudiotagger. onCreate fills the four fields from the Song in the intent extra
 * "SONG" and from MediaUtils.getSongDetails. The done menu item starts SaveTagsTask directly,
 * except on Lollipop and later when no URI permission is persisted: the user then picks a document
 * tree, and onActivityResult persists that grant before starting the same task. SaveTagsTask shows
 * a progress dialog, runs writeTags off the UI thread and waits for scanFinished. It then returns
 * the title, album and artist to the caller with result code 96 and finishes.
 */
package com.renroRix.musicplayer.activities;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.renroRix.musicplayer.GridSpacingDecoration;
import com.renroRix.musicplayer.MediaUtils;
import com.renroRix.musicplayer.R;
import com.renroRix.musicplayer.ThemeUtils;
import com.renroRix.musicplayer.adapters.SdCardAdapter;
import com.renroRix.musicplayer.model.Song;

import java.io.File;
import java.io.IOException;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;

public class TagEditActivity extends AppCompatActivity {


	/**
	 * Set once in onCreate from the intent extras; SaveTagsTask passes it to writeTags and to the
	 * metadata fallback.
	 */
	Song song;

	private AppCompatEditText titleEdit;

	private AppCompatEditText albumEdit;

	private AppCompatEditText artistEdit;

	private AppCompatEditText yearEdit;

	/**
	 * Created by showProgress and dismissed by hideProgress, both called on the UI thread.
	 */
	ProgressDialog progressDialog;
	boolean destroyed;
	/**
	 * Starts false. It is set to true by the scan-completion callbacks in writeTags or by
	 * doInBackground's failure path, and doInBackground polls it before returning.
	 */
	boolean scanFinished;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tag_screen);

		// The stored theme_index (0 when unset) is copied into MainActivity.themeIndex and applied
		// to the window after setContentView.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		int currentTheme = sp.getInt("theme_index", 0);
		MainActivity.themeIndex = currentTheme;
		ThemeUtils.applyWindowTheme(this, currentTheme);

		// getExtras() is dereferenced directly, so the launching intent must carry a parcelable
		// Song under "SONG".
		song = getIntent().getExtras().getParcelable("SONG");

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(getString(R.string.edit_song));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		titleEdit = (AppCompatEditText) findViewById(R.id.title_edit);
		albumEdit = (AppCompatEditText) findViewById(R.id.album_edit);
		artistEdit = (AppCompatEditText) findViewById(R.id.artist_edit);
		yearEdit = (AppCompatEditText) findViewById(R.id.year_edit);

		titleEdit.setText(song.getTitle());
		albumEdit.setText(song.getAlbum());
		artistEdit.setText(song.getArtist());

		String fields[] = MediaUtils.getSongDetails(this, song);
		// The year is not a Song field, so it is read from the media store, from the sixth entry
		// of the returned array.
		yearEdit.setText(fields[5]);

		AppCompatButton cancel = (AppCompatButton) findViewById(R.id.cancel_tag);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaving through Cancel needs confirmation. OK closes the dialog and finishes
				// without writing anything, while the negative button only closes the dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(TagEditActivity.this);
				builder.setTitle(TagEditActivity.this.getString(R.string.dialog_title_confirm))
						.setMessage(TagEditActivity.this.getString(R.string.dialog_msg_edit))
						.setPositiveButton(TagEditActivity.this.getString(android.R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
										finish();
									}
								})
						.setNegativeButton(TagEditActivity.this.getString(android.R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								})
						.create()
						.show();
			}
		});
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.tag_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow leaves without saving and without the Cancel button's confirmation dialog.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} else if (item.getItemId() == R.id.action_done) {
			// Only emptiness is checked, so any one persisted grant lets the save start, whichever
			// tree it covers; with none, the storage hint dialog is shown instead of saving.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getContentResolver().getPersistedUriPermissions().isEmpty()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				LayoutInflater inflater = LayoutInflater.from(this);
				View dialogView = inflater.inflate(R.layout.sd_dialog, null);
				RecyclerView recyclerView = (RecyclerView) dialogView.findViewById(R.id.dialog_recyclerView);
				recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
				recyclerView.addItemDecoration(new GridSpacingDecoration(2, 10, true));
				builder.setView(dialogView);
				builder.setTitle(R.string.dialog_title_hint);
				builder.setMessage(R.string.dialog_permission_msg);
				builder.setPositiveButton(R.string.dialog_select_button,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent intent;
								// The picked tree comes back to onActivityResult under request
								// code 92, which starts the save there.
								intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
								startActivityForResult(intent, 92);
								dialog.dismiss();
							}
						});
				builder.setNegativeButton(android.R.string.cancel, null);
				Dialog dialog = builder.create();
				SdCardAdapter adapter = new SdCardAdapter(new int[]{R.drawable.sdcard1, R.drawable.sdcard2, R.drawable.sdcard3, R.drawable.sdcard4});
				recyclerView.setAdapter(adapter);
				dialog.show();
			} else {
				// The strings go in the order title, album, artist, year, which is the order
				// doInBackground reads as args[0] to args[3].
				SaveTagsTask task = new SaveTagsTask();
				task.execute(titleEdit.getText().toString(), albumEdit.getText().toString(), artistEdit.getText().toString(), yearEdit.getText().toString());
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker leaves the screen open with nothing saved, and this return also skips
		// super.onActivityResult.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == 92 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Uri treeUri = data.getData();
			DocumentFile.fromTreeUri(this, treeUri);
			grantUriPermission(getPackageName(), treeUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			final int takeFlags =  Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
						Intent.FLAG_GRANT_READ_URI_PERMISSION;
			// Persisting the grant makes getPersistedUriPermissions non-empty. Later saves
			// therefore skip the hint dialog, and writeTags can fetch this tree again.
			getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
			SaveTagsTask task = new SaveTagsTask();
			task.execute(titleEdit.getText().toString(), albumEdit.getText().toString(), artistEdit.getText().toString(), yearEdit.getText().toString());
		}

		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Runs on the SaveTagsTask background thread. A tag library failure is thrown on to
	 * doInBackground's fallback, and no media scan is requested. Only that scan's callback sets
	 * scanFinished.
	 */
	private void writeTags(Song song, String title, String album, String artist, String year) {
		// A path that does not contain the primary external storage directory is handled through
		// the document tree. For example, with primary storage at /storage/emulated/0, a song at
		// /storage/sd/Music/a.mp3 takes this branch.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !song.getPath().contains(Environment.getExternalStorageDirectory().toString())) {
			// Removable storage: edit a temporary copy, then replace the original through the granted tree
			Uri usbOtgRoot = getContentResolver().getPersistedUriPermissions().get(0).getUri();
			DocumentFile otgRoot = DocumentFile.fromTreeUri(this, usbOtgRoot);
			// walk from the volume root down to the file, skipping the leading path segments
			String[] parts = song.getPath().split("\\/");
			// For /storage/sd/Music/a.mp3 the split gives "", "storage", "sd", "Music", "a.mp3".
			// Starting at index 3 calls findFile with Music and then a.mp3. A miss makes otgRoot
			// null, and the remaining lookups are skipped.
			for (int i = 3; i < parts.length; i++) {
				if (otgRoot != null) {
					otgRoot = otgRoot.findFile(parts[i]);
				}
			}
			// The tags are edited on a java.io.File copy because AudioFileIO.read takes a File
			// rather than a document.
			File tempFile = MediaUtils.copyDocumentToFile(this, otgRoot);
			// Taken before otgRoot.delete() runs, and used after it as the target of the copy back.
			DocumentFile documentFile = otgRoot.getParentFile();
			// Each tag library exception is wrapped in IllegalStateException before the delete
			// below, so a failed edit leaves the original document untouched.
			try {
				AudioFile audioFile = AudioFileIO.read(tempFile);
				Tag tag = audioFile.getTag();
				tag.setField(FieldKey.TITLE, title);
				tag.setField(FieldKey.ALBUM, album);
				tag.setField(FieldKey.ARTIST, artist);
				tag.setField(FieldKey.YEAR, year);
				audioFile.commit();
			} catch (CannotReadException e) {
				throw new IllegalStateException(e);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			} catch (TagException e) {
				throw new IllegalStateException(e);
			} catch (ReadOnlyFileException e) {
				throw new IllegalStateException(e);
			} catch (InvalidAudioFrameException e) {
				throw new IllegalStateException(e);
			} catch (CannotWriteException e) {
				throw new IllegalStateException(e);
			}
			// The original is deleted, the edited temp file is copied into the parent folder
			// captured above, and the temp file is removed. The scan then refreshes the media
			// store for the song's unchanged path.
			otgRoot.delete();
			MediaUtils.copyFileToDocument(this, tempFile, documentFile);
			tempFile.delete();
			MediaScannerConnection.OnScanCompletedListener scanListener =
					new MediaScannerConnection.OnScanCompletedListener() {
						public void onScanCompleted(String path, Uri uri) {
							scanFinished = true;
						}
					};
			MediaScannerConnection.scanFile(this, new String[]{song.getPath()},
					null, scanListener);
		} else {
			try {
				// Primary storage, and every file on pre-Lollipop devices, is edited in place
				// through its path.
				AudioFile audioFile = AudioFileIO.read(new File(song.getPath()));
				Tag tag = audioFile.getTag();
				tag.setField(FieldKey.TITLE, title);
				tag.setField(FieldKey.ALBUM, album);
				tag.setField(FieldKey.ARTIST, artist);
				tag.setField(FieldKey.YEAR, year);
				audioFile.commit();
			} catch (CannotReadException e) {
				throw new IllegalStateException(e);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			} catch (TagException e) {
				throw new IllegalStateException(e);
			} catch (ReadOnlyFileException e) {
				throw new IllegalStateException(e);
			} catch (InvalidAudioFrameException e) {
				throw new IllegalStateException(e);
			} catch (CannotWriteException e) {
				throw new IllegalStateException(e);
			}
			MediaScannerConnection.OnScanCompletedListener scanListener =
					new MediaScannerConnection.OnScanCompletedListener() {
						public void onScanCompleted(String path, Uri uri) {
							scanFinished = true;
						}
					};
			// The scan callback sets scanFinished, which releases the wait in doInBackground.
			MediaScannerConnection.scanFile(this, new String[]{song.getPath()},
					null, scanListener);
		}
	}

	private void showProgress() {
		progressDialog = new ProgressDialog(TagEditActivity.this);
		progressDialog.setMessage(getString(R.string.please_wait));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The dialog is not cancelable, so it stays up while the task runs until onPostExecute or
		// onDestroy dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	private void hideProgress() {
		// progressDialog is null until the first save, so the check lets onDestroy call this when
		// no save was started.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		hideProgress();
		destroyed = true;
		super.onDestroy();
	}


	/**
	 * Inner task that shares the activity's song, scanFinished and edit fields between the UI
	 * thread and its background thread.
	 */
	private class SaveTagsTask extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress();
		}

		@Override
		protected Void doInBackground(String... args) {
			try {
				writeTags(TagEditActivity.this.song, args[0], args[1], args[2],args[3]);
			} catch (RuntimeException e) {
				// If writeTags throws, only title, album and artist go to
				// MediaUtils.updateSongMetadata, and the year is not passed. The toast is posted
				// to the UI thread, and scanFinished is set so the loop below ends at once.
				MediaUtils.updateSongMetadata(TagEditActivity.this, TagEditActivity.this.song, args[0], args[1], args[2]);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(TagEditActivity.this, getString(R.string.toast_edit_failed), Toast.LENGTH_SHORT).show();
					}
				});
				scanFinished = true;
			}
			// wait until the media scanner has picked up the edited file
			do {
				// Logs on each pass and repeats until a scan callback or the failure path has set
				// scanFinished.
				Log.d("TagEditActivity", "doInBackground: bool " + scanFinished);
			} while (!scanFinished);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			hideProgress();

			// Result code 96 carries TITLE, ALBUM and ARTIST read back from the fields; the year
			// is not returned.
			Intent intent = new Intent();
			intent.putExtra("TITLE", titleEdit.getText().toString());
			intent.putExtra("ALBUM", albumEdit.getText().toString());
			intent.putExtra("ARTIST", artistEdit.getText().toString());
			setResult(96, intent);
			finish();
		}
	}

}
