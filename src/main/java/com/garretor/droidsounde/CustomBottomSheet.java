/*
 * Shows a bottom-sheet menu of action icons whose set and behaviour depend on the fragment tag
 * given at show time. onCreateDialog runs first and styles and expands the sheet. onCreateView
 * then inflates the layout, reads the selected path and FSB flag from the current playlist view,
 * looks up only that tag's icons and calls one matching set_*_sheet method. Each of those dims
 * icons to alpha 0.25 and disables them, or attaches listeners that call back into the
 * PlayerActivity passed as context, mostly closing the sheet afterwards. They read the shared
 * PlayState, and the play-screen "add to playlist" action also writes its operation fields.
 */
package com.garretor.droidsounde;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.garretor.droidsounde.playlistview.PlayListView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.io.File;

public class CustomBottomSheet extends BottomSheetDialogFragment {
    /**
     * Every listener casts this to PlayerActivity or Activity, so it must be the hosting
     * PlayerActivity.
     */
    private Context context;
    /**
     * Layout resource inflated by onCreateView; zero when built by the no-argument constructor,
     * which is safe only because state is then null and nothing is inflated.
     */
    private int layout;
    private BottomSheetDialog dialog;
    /**
     * Null means the sheet was recreated without its opening state; onCreateDialog and
     * onCreateView both check this and produce no content.
     */
    private PlayState state;
    private View view;
    /**
     * filePath and isFSB stay null unless onCreateView finds a playlist view; set_browser_sheet
     * reads both, so the browser tag needs that lookup to succeed.
     */
    private String filePath;
    private Boolean isFSB;

    /**
     * Only the icons looked up in the branch for the current tag are non-null; each set_*_sheet
     * method touches only the ones its branch assigns, so a new use needs a matching findViewById
     * there.
     */
    private ImageView goto_dir, playqueue, add_playlist, set_active,
            delete_all, delete, ringtone,  add_all_playlist,
            playqueue_add,playqueue_new, rescan,
            info;

    /** The system recreates a shown sheet through this; it then closes, see onCreateDialog. */
    public CustomBottomSheet() {
        this(0, null, null);
    }

    /**
     * Called with a layout, the PlayerActivity and the shared PlayState before showing the sheet
     * under one of the tags onCreateView recognises.
     */
    public CustomBottomSheet(int layout, Context context, PlayState state) {
        this.layout = layout;
        this.context = context;
        this.state = state;
    }

    /**
     * Decides by extension: an existing directory is never a playlist. Otherwise the text after
     * the last dot is uppercased and compared by equals, so only uppercase entries in
     * PLAYLIST_EXTENSIONS can match; "/x/Mix.m3u" yields "M3U".
     */
    private boolean isPlaylist(String path) {
        if (new File(path).exists() && new File(path).isDirectory())
            return false;


        String ext = "";
        if (path.contains(".")) {
            ext = path.substring(path.lastIndexOf(".") + 1);
        }
        ext = ext.toUpperCase();

        for(String playlist_ext :  FileIdentifier.PLAYLIST_EXTENSIONS) {
            if (playlist_ext.equals(ext)) return true;
        }

        return false;
    }

    /**
     * True when the uppercased path ends in "." plus a listed extension, with or without a
     * trailing slash; with an entry such as ZIP, both "/sd/a.zip" and "/sd/a.zip/" match. Existing
     * directories are excluded first.
     */
    private boolean isArchiveFile(String path) {
        if (new File(path).exists() && new File(path).isDirectory())
            return false;

        path = path.toUpperCase();

        for (String ext : FileIdentifier.ARCHIVE_EXTENSIONS) {
            if (path.endsWith("." + ext + "/")) return true;
            if (path.endsWith("." + ext)) return true;
        }

        return false;
    }

    /**
     * Unlike isArchiveFile, this matches ".EXT/" anywhere in the path, so "/sd/a.zip/b.sid" and
     * "/sd/a.zip/" match but "/sd/a.zip" does not.
     */
    private boolean isInsideArchive(String path) {
        if (new File(path).exists() && new File(path).isDirectory())
            return false;

        path = path.toUpperCase();

        for (String ext : FileIdentifier.ARCHIVE_EXTENSIONS) {
            if (path.contains("." + ext + "/")) return true;

        }

        return false;
    }

    /**
     * Starts by disabling six icons, then re-enables each one only when its own path and state
     * conditions hold, so anything not matched stays dimmed.
     */
    private void set_browser_sheet() {
        add_playlist.setEnabled(false);
        add_playlist.setAlpha(0.25f);
        add_all_playlist.setEnabled(false);
        add_all_playlist.setAlpha(0.25f);
        ringtone.setEnabled(false);
        ringtone.setAlpha(0.25f);
        rescan.setEnabled(false);
        rescan.setAlpha(0.25f);
        playqueue_add.setEnabled(false);
        playqueue_add.setAlpha(0.25f);
        playqueue_new.setEnabled(false);
        playqueue_new.setAlpha(0.25f);

        // Source kinds come from markers in the path; a path ending "Filesystem.fsb_source" sets
        // both of the .fsb_source flags.
        boolean isFilesystem = this.filePath.contains(".db_source");
        boolean isFilesystemBrowser = this.filePath.contains(".fs_source");
        boolean isFilesystemBrowserFSBase = this.filePath.endsWith(".fsb_source");
        boolean isFilesystemBrowserFSBaseFS = this.filePath.endsWith("Filesystem"+".fsb_source");
        boolean isBatteryLibrary = this.filePath.contains("/mnt/MLDB");
        boolean isArchiveFile = isArchiveFile(this.filePath);
        boolean isInsideArchiveFile = isInsideArchive(this.filePath);
        boolean isMediaStore = this.filePath.contains("mediastore.source");
        boolean isPlaylist = isPlaylist(this.filePath);

        boolean isInDatabase = false;

        // The database is queried only for state type 256 and for paths with none of the source
        // markers.
        if (this.state.type == 256 &&
                !isFilesystemBrowserFSBase &&
                !isFilesystemBrowser &&
                !isFilesystem &&
                !isBatteryLibrary &&
                !isMediaStore)
        {
            isInDatabase = this.state.songDatabase.isPathInDB(this.filePath);
        }

        // The next three blocks share one test: not a playlist, not an archive, no ".db_source"
        // marker, and state type 264.
        if (!isPlaylist && !isArchiveFile && !isFilesystem) {
            if (this.state.type == 264) {
                add_playlist.setEnabled(true);
                add_playlist.setAlpha(1.0f);

                // Unlike most actions here, adding to the playlist leaves the sheet open.
                add_playlist.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((PlayerActivity) context).addOneItemToActivePlaylist();
                    }
                });
            }
        }


        if (!isPlaylist && !isArchiveFile && !isFilesystem) {
            if (this.state.type == 264) {
                add_all_playlist.setEnabled(true);
                add_all_playlist.setAlpha(1.0f);

                add_all_playlist.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((PlayerActivity) context).addAllItemsToActivePlaylist();
                    }
                });
            }
        }

        if (!isPlaylist && !isArchiveFile && !isFilesystem) {
            if (this.state.type == 264) {
                ringtone.setEnabled(true);
                ringtone.setAlpha(1.0f);

                ringtone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((PlayerActivity) context).showDialog(R.string.make_wav);
                    }
                });
            }
        }

        // Rescan is offered for database entries, media-store and ".fs_source" paths, or for an
        // archive that is not FSB when type is 258.
        if (isInDatabase || isMediaStore || isFilesystemBrowser || (!isFSB && isArchiveFile && !isFilesystem && this.state.type == 258)) {
            rescan.setEnabled(true);
            rescan.setAlpha(1.0f);

            rescan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((PlayerActivity) context).rescan();
                }
            });
        }

        // Delete is not reset above, so when its listener is attached it keeps whatever enabled
        // look the layout gives it.
        if (!isInsideArchive(this.filePath) && !isBatteryLibrary) {
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((PlayerActivity) context).do_del_file();
                    dismiss();
                }
            });
        }
        else {
            delete.setEnabled(false);
            delete.setAlpha(0.25f);
        }

        // The first two terms amount to isFSB differing from isArchiveFile: a non-FSB archive, or
        // a non-archive FSB entry. Inside-archive paths, "/mnt/MLDB" paths and datasource 4 also
        // qualify.
        if ((!isFSB && isArchiveFile) || (isFSB && !isArchiveFile) || isInsideArchiveFile || isBatteryLibrary || this.state.datasource == 4) {
            // Playlists, ".db_source" paths and the "Filesystem.fsb_source" base never get queue
            // actions.
            if (!isPlaylist && !isFilesystem && !isFilesystemBrowserFSBaseFS) {
                playqueue_new.setEnabled(true);
                playqueue_new.setAlpha(1.0f);

                playqueue_add.setEnabled(true);
                playqueue_add.setAlpha(1.0f);

                playqueue_add.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((PlayerActivity) context).new_queue_add_queue(0);
                        dismiss();
                    }
                });

                playqueue_new.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((PlayerActivity) context).new_queue_add_queue(1);
                        dismiss();
                    }
                });
            }
        }
    }

    /**
     * When playback is stopped, four icons are dimmed and no listeners are attached. The looked-up
     * ringtone icon is left as the layout sets it.
     */
    private void set_playscreen_sheet() {
        if (state.isStopped) {
            info.setEnabled(false);
            info.setAlpha(0.25f);
            goto_dir.setEnabled(false);
            goto_dir.setAlpha(0.25f);
            playqueue.setEnabled(false);
            playqueue.setAlpha(0.25f);
            add_playlist.setEnabled(false);
            add_playlist.setAlpha(0.25f);
            return;
        }

        if (!state.isNetRadio) {
            add_playlist.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Nothing happens with no current song, and the sheet stays open.
                    if (state.songFile == null)
                        return;

                    // The operation* fields carry the song, title and tune count to the dialog
                    // opened below, so they must be written before showDialog.
                    state.operationSong = new SongFile(state.songFile);

                    state.operationTitle = (String) state.songDetails.get("title");
                    state.operationTuneCount = state.subTuneCount;

                    // A subtune title replaces the plain title: songTitle "Tune" and subsongTitle
                    // "Intro" give "Tune (Intro)".
                    if (state.songTitle != null && state.subsongTitle != null && !state.subsongTitle.isEmpty()) {
                        state.operationTitle = state.songTitle + " (" + state.subsongTitle + ")";
                    }

                    ((Activity) context).showDialog(R.string.add_to_plist);
                    dismiss();

                }
            });
        }
        else {
            add_playlist.setEnabled(false);
            add_playlist.setAlpha(0.25f);
        }



        // Going to the folder needs a local reference; net radio, a null reference or one
        // containing "://" disables it.
        if (state.isNetRadio || state.reference==null || state.reference.contains("://")) {
            goto_dir.setEnabled(false);
            goto_dir.setAlpha(0.25f);
        }
        else {
            goto_dir.setOnClickListener((view) -> {
                ((PlayerActivity)context).gotoDir();
                dismiss();
            });
        }


        info.setOnClickListener((view) -> {
            PlayScreen.MetaInfoDialog fm;
            // Passes both metadata forms and the monospace typeface to the info dialog.
            fm = new PlayScreen.MetaInfoDialog (context, state.song_metadata, state.song_metadata_mono, state.UI_typeface_mono
            );
            // Retained so the dialog instance survives configuration changes.
            fm.setRetainInstance(true);
            fm.show(getFragmentManager(), "MetaInfo_fragment");
                dismiss();
        });

        if (!state.isNetRadio) {
            playqueue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PlayQueueDialog fm;
                    fm = new
                            PlayQueueDialog(context, getDialog(), state);
                    fm.setRetainInstance(true);
                    fm.show(getFragmentManager(), "PlayQueueDialog_fragment");
                    dismiss();
                }
            });
        }
        else {
            playqueue.setEnabled(false);
            playqueue.setAlpha(0.25f);
        }

    }

    /**
     * search_source above 4 dims five icons and returns before any listener is attached.
     */
    private void  set_search_sheet() {
        if (state.search_source > 4) {
            goto_dir.setEnabled(false);
            goto_dir.setAlpha(0.25f);
            playqueue_add.setEnabled(false);
            playqueue_add.setAlpha(0.25f);
            playqueue_new.setEnabled(false);
            playqueue_new.setAlpha(0.25f);
            add_playlist.setEnabled(false);
            add_playlist.setAlpha(0.25f);
            add_all_playlist.setEnabled(false);
            add_all_playlist.setAlpha(0.25f);

            return;
        }

        // At exactly 4 only folder navigation is dimmed; the listener below is still set, but the
        // disabled view delivers no taps.
        if (state.search_source == 4) {
            goto_dir.setEnabled(false);
            goto_dir.setAlpha(0.25f);

        }

        goto_dir.setOnClickListener((view) -> {
            ((PlayerActivity)context).gotoDir();
            dismiss();
        });

        playqueue_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((PlayerActivity) context).new_queue_add_queue(0);
                dismiss();
            }
        });

        playqueue_new.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((PlayerActivity) context).new_queue_add_queue(1);
                dismiss();
            }
        });

        // 0x108 is 264, the same type the browser sheet checks. For other types the add icons keep
        // their layout look with no listener.
        if (state.type == 0x108) {
            add_playlist.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((PlayerActivity) context).addOneItemToActivePlaylist();
                }
            });
        }

        if (state.type == 0x108) {
            add_all_playlist.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((PlayerActivity) context).addAllItemsToActivePlaylist();
                }
            });
        }
    }


    /**
     * No icons are dimmed; the three actions are always wired.
     */
    private void set_playlist_sheet() {

        playqueue_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((PlayerActivity) context).new_queue_add_queue(0);
                dismiss();
            }
        });

        set_active.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((PlayerActivity) context).set_active_playlist();
                dismiss();
            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((PlayerActivity) context).delete_plist();
                // Closes through the underlying Dialog, which requireDialog throws for if the
                // dialog does not exist.
                requireDialog().dismiss();
            }
        });
    }

    /**
     * Disables five icons, then restores navigation, queueing and deletion for types 264 and 256,
     * and the ringtone only for 264.
     */
    private void set_inside_playlist_sheet() {

        ringtone.setEnabled(false);
        ringtone.setAlpha(0.25f);
        delete.setEnabled(false);
        delete.setAlpha(0.25f);
        delete_all.setEnabled(false);
        delete_all.setAlpha(0.25f);
        goto_dir.setEnabled(false);
        goto_dir.setAlpha(0.25f);
        playqueue_add.setEnabled(false);
        playqueue_add.setAlpha(0.25f);

        if (state.type == 264 || state.type == 256) {
            goto_dir.setEnabled(true);
            goto_dir.setAlpha(1.0f);

            goto_dir.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((PlayerActivity) context).gotoDir();
                    dismiss();
                }
            });
            playqueue_add.setEnabled(true);
            playqueue_add.setAlpha(1.0f);

            playqueue_add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((PlayerActivity) context).new_queue_add_queue(0);
                    dismiss();
                }
            });
        }

        if (state.type == 264 || state.type == 256) {
            delete.setEnabled(true);
            delete.setAlpha(1.0f);

            delete_all.setEnabled(true);
            delete_all.setAlpha(1.0f);

            // Removing one entry or clearing the playlist keeps the sheet open.
            delete.setOnClickListener((view) -> ((PlayerActivity) context).removePlaylistEntry());

            delete_all.setOnClickListener((view) -> ((PlayerActivity) context).clear_playlist());
        }

        if (state.type == 264) {
            ringtone.setEnabled(true);
            ringtone.setAlpha(1.0f);

            ringtone.setOnClickListener((view) -> ((PlayerActivity) context).showDialog(R.string.make_wav));

        }
    }
    /**
     * Renders the view into an ARGB_8888 bitmap of its current size; before layout the width or
     * height is zero and createBitmap throws.
     */
    private Bitmap captureView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        view.draw(canvas);
        return bitmap;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The style must be set before super.onCreateDialog, which builds the dialog with that
        // theme.
        this.setStyle(STYLE_NO_TITLE, R.style.TransparentBottomSheetDialogTheme);
        dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // Restored by the system without the state it was opened with.
        if (state == null) {
            // Dismissing here removes a sheet restored by the system, which has no layout or
            // context to build from.
            dismiss();
            return dialog;
        }
        // Opens fully instead of at the peek height.
        dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);

        // The dialog has its own window, so in immersive mode the system bars are hidden on it as
        // well, and a swipe shows them only briefly.
        if (state.isImmersive) {
            WindowInsetsControllerCompat controller;
            controller =
                    new WindowInsetsControllerCompat(dialog.getWindow(), dialog.getWindow().getDecorView());
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide((WindowInsetsCompat.Type.systemBars()));
        }

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no state nothing is inflated, and the null view returned below leaves the sheet
        // empty while onCreateDialog's dismiss takes effect.
        view = state == null ? null : inflater.inflate(this.layout, container, false);

        if (view == null) {
            return null;
        }

        // View 0x1 skips the path lookup, so filePath and isFSB stay null there.
        if (this.state.currentView != 0x1) {
            PlayListView plist = PlayerActivity.getPlaylistView(this.state.currentView);

            if( plist!= null) {
                this.filePath = plist.getPath(this.state.position);
                this.isFSB = plist.isFSB(this.state.position);
            }

        }

        // The tag passed to show() picks both the icon lookups and the set_*_sheet method; the
        // inflated layout must contain every id the branch reads.
        String sheetTag = getTag();
        if (sheetTag != null && sheetTag.equals("CustomBottomSheet_inside_playlist")) {
            goto_dir = (ImageView) view.findViewById(R.id.sheet_goto_artist);
            playqueue_add = ((ImageView) view.findViewById(R.id.sheet_add_to_queue));
            delete = (ImageView)view.findViewById(R.id.sheet_delete_file);
            delete_all = (ImageView)view.findViewById(R.id.sheet_delete_all_files);
            ringtone = (ImageView) view.findViewById(R.id.sheet_ringtone);

            set_inside_playlist_sheet();

            return view;
        }

        if (sheetTag != null && sheetTag.equals("CustomBottomSheet_playlist")) {
            playqueue_add = ((ImageView) view.findViewById(R.id.sheet_add_to_queue));
            set_active = ((ImageView) view.findViewById(R.id.sheet_set_active_playlist));
            delete = ((ImageView) view.findViewById(R.id.sheet_delete_file));

            set_playlist_sheet();

            return view;
        }

        if (sheetTag != null && sheetTag.equals("CustomBottomSheet_search")) {
            goto_dir = ((ImageView) view.findViewById(R.id.sheet_goto_artist));
            add_playlist = ((ImageView) view.findViewById(R.id.sheet_add_to_playlist));
            add_all_playlist = ((ImageView) view.findViewById(R.id.sheet_add_all_to_playlist));
            playqueue_add = ((ImageView) view.findViewById(R.id.sheet_add_to_queue));
            playqueue_new = ((ImageView) view.findViewById(R.id.sheet_new_queue));
            set_search_sheet();

            return view;
        }

        if (sheetTag != null && sheetTag.equals("CustomBottomSheet_browser")) {
            add_playlist = ((ImageView) view.findViewById(R.id.sheet_add_to_playlist));
            add_all_playlist = ((ImageView) view.findViewById(R.id.sheet_add_all_to_playlist));

            playqueue_add = ((ImageView) view.findViewById(R.id.sheet_add_to_queue));
            playqueue_new = ((ImageView) view.findViewById(R.id.sheet_new_queue));
            delete = (ImageView) view.findViewById(R.id.sheet_delete_file);
            ringtone = (ImageView)view.findViewById(R.id.sheet_ringtone);
            rescan = (ImageView)view.findViewById(R.id.sheet_rescan);

            set_browser_sheet();
            return view;
        }

        if (sheetTag != null && sheetTag.equals("CustomBottomSheet_playscreen")) {
            info = (ImageView) view.findViewById(R.id.sheet_info);
            goto_dir = ((ImageView) view.findViewById(R.id.sheet_goto_artist));
            add_playlist = (ImageView) view.findViewById(R.id.sheet_add_to_playlist);
            playqueue = (ImageView) view.findViewById(R.id.sheet_queue);
            ringtone = (ImageView)view.findViewById(R.id.sheet_ringtone);

            set_playscreen_sheet();
            return view;
        }

        // An unrecognised tag shows an empty sheet.
        return null;
    }
}
