/*
 * Shows a notice about a saved file and lets the hosting activity decide, through
 * SaveResultListener, whether the choice is accepted. newInstance writes the settings as
 * arguments, and onAttach reads them back. onCreateDialog formats and linkifies the message and
 * creates the buttons. onStart makes the links tappable and replaces the positive button's
 * handler, so the listener's confirmSelection gates the dismiss and the onFileSelected call. The
 * negative button passes nulls to onFileSelected, and every dismissal calls onDialogDismissed.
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

import java.text.MessageFormat;

public class SaveResultDialog extends DialogFragment {

    private String fileDir;
    private String fileName;
    private int captionOkId;
    private int captionCancelId;
    private int titleId;
    private int messageId;
    private int iconId;
    /**
     * The hosting activity; onAttach throws if it does not implement SaveResultListener.
     */
    private FileSelectDialog.SaveResultListener listener;

    public SaveResultDialog() {
    }

    /**
     * Values go into the argument bundle, which the framework keeps when it recreates the
     * fragment; onAttach copies them into the fields.
     */
    public static SaveResultDialog newInstance(String fileDir, String fileName, int captionOkTitleId, int captionCancelTitleId,
                                               int titleId, int messageId, int iconId) {
        final SaveResultDialog dialog = new SaveResultDialog();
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

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (!(activity instanceof FileSelectDialog.SaveResultListener))
            throw new IllegalStateException("Activity must implement fragment's callbacks.");

        listener = (FileSelectDialog.SaveResultListener) activity;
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
        MessageFormat f = new MessageFormat(getActivity().getString(messageId));
        // Pattern arguments: {0} file name, {1} directory, {2} store URL, so "Wrote {1}/{0}" with
        // "kb.txt" and "/data" gives "Wrote /data/kb.txt".
        Object[] arguments = new Object[] {fileName, fileDir, getActivity().getString(R.string.appstoreurl)};
        final SpannableString s = new SpannableString(f.format(arguments));
        Linkify.addLinks(s, Linkify.WEB_URLS);
        builder.setMessage(s);

        // The empty listener only makes the button exist; onStart replaces its handler so the
        // click no longer closes the dialog automatically.
        builder.setPositiveButton(captionOkId, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        builder.setNegativeButton(captionCancelId, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancel reports null directory and name; the button then dismisses the dialog,
                // which triggers onDismiss.
                listener.onFileSelected(getTag(), null, null);
            }
        });

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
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
                // Needed so the linkified store URL responds to taps.
                messageView.setMovementMethod(LinkMovementMethod.getInstance());
            }

            Button theButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE); // only available after dialog.show()
            theButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String dir = fileDir;
                    final String name = fileName;
                    // On true the dialog closes and the selection is reported. On false nothing
                    // happens and the dialog stays open.
                    if (listener.confirmSelection(getTag(), dir, name)) {
                        dismiss();
                        listener.onFileSelected(getTag(), dir, name);
                    }
                }
            });
        }
    }
}
