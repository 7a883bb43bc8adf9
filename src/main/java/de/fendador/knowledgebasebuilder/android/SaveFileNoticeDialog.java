/*
 * Shows a notice about saving a file, with the file's name, directory and a store link formatted
 * into a string resource, and reports the user's choice to the hosting activity through
 * FileChooserListener. Settings travel in the fragment arguments written by newInstance and are
 * read back in onAttach, before onCreateDialog builds the dialog. onStart makes the message's
 * links tappable and takes over the positive button. That button first checks whether the file
 * exists and asks before overwriting. The negative button reports a cancel, and every dismissal is
 * reported through onDialogDismissed.
 */
package de.fendador.knowledgebasebuilder.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.text.MessageFormat;

public class SaveFileNoticeDialog extends DialogFragment {

    /**
     * Copies of the arguments, filled in onAttach; fileDir and fileName are the target passed back
     * on confirmation.
     */
    private String fileDir;
    private String fileName;
    private int captionOkId;
    private int captionCancelId;
    private int titleId;
    private int messageId;
    private int iconId;
    /**
     * The hosting activity; onAttach throws if it does not implement the listener.
     */
    private FileChooserDialog.FileChooserListener listener;

    public SaveFileNoticeDialog() {
    }

    /**
     * Values go into the argument bundle rather than fields, because the framework keeps that
     * bundle when it recreates the fragment.
     */
    public static SaveFileNoticeDialog newInstance(String fileDir, String fileName, int captionOkTitleId, int captionCancelTitleId,
                                                   int titleId, int messageId, int iconId) {
        final SaveFileNoticeDialog dialog = new SaveFileNoticeDialog();
        final Bundle arguments = new Bundle();
        arguments.putString("fileDir", fileDir);
        arguments.putString("fileName", fileName);
        arguments.putInt("captionOK", captionOkTitleId);
        arguments.putInt("captionCancel", captionCancelTitleId);
        arguments.putInt("popupTitle", titleId);
        arguments.putInt("messageText", messageId);
        arguments.putInt("iconPopup", iconId);
        dialog.setArguments(arguments);
        return dialog;
    }

    /**
     * Checks the filesystem for name inside parentDir; the positive button uses it to decide
     * whether to ask before overwriting.
     */
    static public boolean fileExists(String parentDir, String name) {
        final File file = new File(parentDir, name);
        return file.exists();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (!(activity instanceof FileChooserDialog.FileChooserListener))
            throw new IllegalStateException("Activity must implement fragment's callbacks.");

        listener = (FileChooserDialog.FileChooserListener) activity;
        captionOkId = getArguments().getInt("captionOK");
        captionCancelId = getArguments().getInt("captionCancel");
        titleId = getArguments().getInt("popupTitle");
        messageId = getArguments().getInt("messageText");
        iconId = getArguments().getInt("iconPopup");
        fileDir = getArguments().getString("fileDir");
        fileName = getArguments().getString("fileName");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(iconId);
        builder.setTitle(titleId);
        // The resource is a MessageFormat pattern where {0} is the file name, {1} the directory
        // and {2} the store URL, so "Saved {0} in {1}" gives "Saved notes.kb in /sdcard". Linkify
        // then turns any web URL into a link span.
        MessageFormat f = new MessageFormat(getActivity().getString(messageId));
        Object[] arguments = new Object[] {fileName, fileDir, getActivity().getString(R.string.appstoreurl)};
        final SpannableString s = new SpannableString(f.format(arguments));
        Linkify.addLinks(s, Linkify.WEB_URLS);
        builder.setMessage(s);

        // The empty listener only makes the button exist; onStart replaces its handler so a click
        // does not close the dialog by itself.
        builder.setPositiveButton(captionOkId, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        builder.setNegativeButton(captionCancelId, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancel reports an empty directory and name with the flag true; the button then
                // closes the dialog, which triggers onDismiss.
                listener.onFileChosen(getTag(), "", "", true);
            }
        });

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        // Runs on every dismissal, whichever path caused it.
        listener.onDialogDismissed(getTag());
    }

    @Override
    public void onStart(){
        super.onStart();
        // nothing to do if the Dialog has already been dismissed.
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {

            // Set the message TextView's movement method
            TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
            if (messageView != null) {
                // Without LinkMovementMethod the linkified spans are drawn as links but do not
                // react to taps.
                messageView.setMovementMethod(LinkMovementMethod.getInstance());
            }

            // Buttons only exist after the dialog is shown, so this wiring has to wait until
            // onStart rather than onCreateDialog.
            Button theButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE); // only available after dialog.show()
            theButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String dir = fileDir;
                    final String name = fileName;
                    // An existing file triggers a second dialog asking before overwriting;
                    // otherwise the target is reported at once.
                    if (fileExists(dir, name)) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                        MessageFormat f = new MessageFormat(getActivity().getString(R.string.confirmoverwrite));
                        Object[] arguments = new Object[] {name};
                        dialog.setMessage(f.format(arguments));
                        dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Yes closes this notice and reports the target.
                                dismiss();
                                listener.onFileChosen(getTag(), dir, name, false);
                            }
                        });
                        dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // No reports empty strings with the flag false and does not
                                // dismiss the notice, which stays open behind the closed
                                // confirmation.
                                listener.onFileChosen(getTag(), "", "", false);
                            }
                        });
                        dialog.create().show();
                    } else {
                        dismiss();
                        listener.onFileChosen(getTag(), dir, name, false);
                    }
                }
            });
        }
    }
}
