package de.fendador.knowledgebasebuilder.android;

public interface FileSelectDialog {

    enum SelectionMode {
        FileSelector, DirectorySelector
    }

    interface SaveResultListener {
        void onFileSelected(String tag, String dir, String name);

        boolean confirmSelection(String tag, String dir, String name);

        void onDialogDismissed(String tag);
    }
}
