package de.fendador.knowledgebasebuilder.android;

// The free edition's open notice: the save notice's dialog, answering under its own tag.
public class OpenResultDialog extends SaveResultDialog {

    public OpenResultDialog() {
    }

    public static OpenResultDialog newInstance(String fileDir, String fileName, int captionOkTitleId, int captionCancelTitleId,
                                               int titleId, int messageId, int iconId) {
        final OpenResultDialog dialog = new OpenResultDialog();
        dialog.setArguments(SaveResultDialog.newInstance(fileDir, fileName, captionOkTitleId, captionCancelTitleId,
                titleId, messageId, iconId).getArguments());
        return dialog;
    }
}
