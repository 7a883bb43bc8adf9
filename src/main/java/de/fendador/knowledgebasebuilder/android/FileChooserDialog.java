/*
 * Builds an open-file dialog on top of FileSaverDialog. newInstance reuses the parent's argument
 * bundle, and toFilter supplies a filename filter by extension. onStart hides the name field and
 * takes over the dialog's buttons. The positive button reports the file selected in the inherited
 * list to the listener. The neutral button, when a cloud caption is set, hands the choice to a
 * system content picker whose result returns to the activity under requestCodeCloud.
 */
package de.fendador.knowledgebasebuilder.android;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

// The open dialog: the file saver's list of folders and files, answering with the file picked in it.
public class FileChooserDialog extends FileSaverDialog implements FileSelectDialog {

    public FileChooserDialog() {
    }

    /**
     * Builds a FileSaverDialog with these settings plus R.string.filenamehint and a null second
     * argument, then moves its argument bundle onto a new FileChooserDialog so the inherited code
     * reads it unchanged.
     */
    public static FileChooserDialog newInstance(SelectionMode mode,
                                                String initialDir,
                                                int captionOkTitleId,
                                                int captionCloudTitleId,
                                                int captionCancelTitleId,
                                                int titleId,
                                                int iconPopupId,
                                                int iconDirectoryId,
                                                int iconFileId,
                                                String mimeTypeCloud,
                                                int requestCodeCloud) {
        final FileChooserDialog dialog = new FileChooserDialog();
        dialog.setArguments(FileSaverDialog.newInstance(mode, null, initialDir, captionOkTitleId, captionCloudTitleId,
                captionCancelTitleId, titleId, R.string.filenamehint, iconPopupId, iconDirectoryId, iconFileId,
                mimeTypeCloud, requestCodeCloud).getArguments());
        return dialog;
    }

    /**
     * Directories always pass so the list stays navigable. A file passes when its name ends with
     * any extension, ignoring case, so ".txt" accepts "Notes.TXT" but not "notes.txt.bak". With an
     * empty list only directories pass.
     */
    public static FilenameFilter toFilter(final ArrayList<String> extensions) {
        return new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if (new File(dir, name).isDirectory()) {
                    return true;
                }
                for (String extension : extensions) {
                    if (name.toLowerCase().endsWith(extension.toLowerCase())) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            // The name is taken from the selected list entry, so the typing field is hidden.
            nameField.setVisibility(View.GONE);
            // Replacing the button's click listener after show stops the automatic dismiss, so a
            // click with nothing selected leaves the dialog open.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedFile != null) {
                        dismiss();
                        listener.onFileChosen(getTag(), selectedFile.getParent(), selectedFile.getName(), false);
                    }
                }
            });
            // A negative cloud caption id leaves the neutral button unwired.
            if (captionCloudId >= 0) {
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType(mimeTypeCloud);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        try {
                            // The picked content comes back through the activity with
                            // requestCodeCloud, not through the listener. The dialog is dismissed
                            // only if the picker started; if no app matches, the exception is
                            // swallowed and the dialog stays open.
                            getActivity().startActivityForResult(Intent.createChooser(intent,
                                    getActivity().getString(R.string.openfiledialogtitle)), requestCodeCloud);
                            dismiss();
                        } catch (ActivityNotFoundException ex) {
                        }
                    }
                });
            }
        }
    }
}
