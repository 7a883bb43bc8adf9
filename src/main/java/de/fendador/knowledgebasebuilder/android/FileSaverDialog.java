package de.fendador.knowledgebasebuilder.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileSaverDialog extends DialogFragment implements AdapterView.OnItemClickListener {

    public interface FileChooserListener {
        void onFileChosen(String tag, String parentDir, String fileName, boolean cancelled);

        void onDialogDismissed(String tag);
    }

    protected FileChooserListener listener;
    private LinearLayout rootLayout;
    private ListView fileList;
    protected EditText nameField;
    protected File currentDir;
    private ArrayList<File> entries;
    private TextView pathLabel;
    private FilenameFilter filter;
    protected File selectedFile;
    private String extensionList;
    private int captionOkId;
    protected int captionCloudId;
    private int captionCancelId;
    private int titleId;
    private int hintId;
    private int iconPopupId;
    private int iconDirectoryId;
    private int iconFileId;
    private FileSelectDialog.SelectionMode mode;
    private String initialDir;
    protected String mimeTypeCloud;
    protected int requestCodeCloud;

    public FileSaverDialog() {
    }

    public static FileSaverDialog newInstance(FileSelectDialog.SelectionMode mode,
                                                String extensionList,
                                                String initialDir,
                                                int captionOkTitleId,
                                                int captionCloudTitleId,
                                                int captionCancelTitleId,
                                                int titleId,
                                                int hintId,
                                                int iconPopupId,
                                                int iconDirectoryId,
                                                int iconFileId,
                                                String mimeTypeCloud,
                                                int requestCodeCloud) {

        FileSaverDialog dialog = new FileSaverDialog();
        final Bundle arguments = new Bundle();
        arguments.putInt("mode", mode.ordinal());
        arguments.putString("extensionList", extensionList);
        arguments.putString("initialDir", initialDir);
        arguments.putInt("captionOK", captionOkTitleId);
        arguments.putInt("captionCloud", captionCloudTitleId);
        arguments.putInt("captionCancel", captionCancelTitleId);
        arguments.putInt("popupTitle", titleId);
        arguments.putInt("editHint", hintId);
        arguments.putInt("iconPopup", iconPopupId);
        arguments.putInt("iconDirectory", iconDirectoryId);
        arguments.putInt("iconFile", iconFileId);
        arguments.putString("mimeTypeCloud", mimeTypeCloud);
        arguments.putInt("requestCodeCloud", requestCodeCloud);
        dialog.setArguments(arguments);
        return dialog;
    }

    static public String getExtension(String fileName) {
        if (fileName.contains(".") && !fileName.endsWith(".")) {
            return fileName.split("\\.(?=[^.]+$)")[1];
        } else {
            return "";
        }
    }

    public static boolean fileExists(String dir, String fileName) {
        File file = new File(dir, fileName);
        return file.exists();
    }

    public static String getBaseName(String fileName) {
        if (fileName.contains(".")) {
            return fileName.split("\\.(?=[^.]+$)")[0];
        } else {
            return fileName;
        }
    }

    public void setFilter(FilenameFilter filter) {
        this.filter = filter;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (!(activity instanceof FileChooserListener))
            throw new IllegalStateException("Activity must implement fragment's callbacks.");

        listener = (FileChooserListener) activity;
        entries = new ArrayList<File>();
        extensionList = getArguments().getString("extensionList");
        initialDir = getArguments().getString("initialDir");
        captionOkId = getArguments().getInt("captionOK");
        captionCloudId = getArguments().getInt("captionCloud");
        captionCancelId = getArguments().getInt("captionCancel");
        titleId = getArguments().getInt("popupTitle");
        hintId = getArguments().getInt("editHint");
        iconPopupId = getArguments().getInt("iconPopup");
        iconFileId = getArguments().getInt("iconFile");
        iconDirectoryId = getArguments().getInt("iconDirectory");
        mimeTypeCloud = getArguments().getString("mimeTypeCloud");
        requestCodeCloud = getArguments().getInt("requestCodeCloud");
        mode = FileSelectDialog.SelectionMode.values()[getArguments().getInt("mode")];
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LinearLayout.LayoutParams fileListWeightLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f);
        rootLayout = new LinearLayout(getActivity());
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setLayoutParams(fileListWeightLayoutParams);

        currentDir = new File(initialDir);
        entries = listEntries(currentDir);
        FileListAdapter fileListAdapter = new FileListAdapter(getActivity(), entries);

        LinearLayout.LayoutParams fileListStandardLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        fileList = new ListView(getActivity());
        fileList.setLayoutParams(fileListStandardLayoutParams);
        fileList.setAdapter(fileListAdapter);
        fileList.setOnItemClickListener(this);
        rootLayout.addView(fileList);

        View line = new View(getActivity());
        line.setBackgroundColor(0xff00ffff);
        rootLayout.addView(line, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2)); // Width , height

        LinearLayout.LayoutParams middleLayoutWeightLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f);
        LinearLayout vLayout = new LinearLayout(getActivity());
        vLayout.setOrientation(LinearLayout.VERTICAL);
        vLayout.setLayoutParams(middleLayoutWeightLayoutParams);
        rootLayout.addView(vLayout);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        int height;
		/* Getting the dimensions of the screen */
        display.getSize(size);
        height = size.y;
        double scaling = Math.min(getResources().getDisplayMetrics().density, height / 600.0);

        pathLabel = new TextView(getActivity());
        pathLabel.setText(currentDir.getAbsolutePath() + "/");
        pathLabel.setTextAppearance(getActivity(), android.R.style.TextAppearance_Medium);
        pathLabel.setPadding((int) (5 * scaling), (int) (10 * scaling), (int) (5 * scaling), (int) (10 * scaling));
        vLayout.addView(pathLabel);

        LinearLayout hLayout = new LinearLayout(getActivity());
        hLayout.setOrientation(LinearLayout.HORIZONTAL);
        hLayout.setLayoutParams(middleLayoutWeightLayoutParams);
        vLayout.addView(hLayout);

        LinearLayout.LayoutParams fileLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        nameField = new EditText(getActivity());
        nameField.setTextAppearance(getActivity(), android.R.style.TextAppearance_Medium);
        nameField.setMinWidth((int) (150 * scaling));
        nameField.setHint(hintId);
        nameField.setGravity(Gravity.LEFT);
        nameField.setLayoutParams(fileLayoutParams);
        nameField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        hLayout.addView(nameField);

        if (extensionList != null) {
            TextView fixedExtension = new TextView(getActivity());
            fixedExtension.setText(extensionList);
            fixedExtension.setTextAppearance(getActivity(), android.R.style.TextAppearance_Medium);
            fixedExtension.setGravity(Gravity.LEFT);
            fixedExtension.setPadding((int) (5 * scaling), (int) (10 * scaling), (int) (5 * scaling), (int) (10 * scaling));
            hLayout.addView(fixedExtension);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(rootLayout);
        builder.setIcon(iconPopupId);
        builder.setTitle(titleId);

        builder.setPositiveButton(captionOkId, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        if (captionCloudId >= 0) {
            builder.setNeutralButton(captionCloudId, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
        }

        builder.setNegativeButton(captionCancelId, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                listener.onFileChosen(getTag(), "", "", true);
            }
        });

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        listener.onDialogDismissed(getTag());
    }

    private ArrayList<File> listEntries(File dir) {
        ArrayList<File> result = new ArrayList<File>();
        File[] dirList;

        if (filter != null) {
            dirList = dir.listFiles(filter);
        } else {
            dirList = dir.listFiles();
        }

        if (dirList != null) {
            Arrays.sort(dirList);
        }
        if (dir.getParent() != null) {
            result.add(new File("◀"));
        }
        if (dirList != null) {
            for (File e : dirList) {
                boolean fileCriterion = mode == FileSelectDialog.SelectionMode.DirectorySelector ? e.isDirectory() : true;
                if (fileCriterion && !e.isHidden()) {
                    result.add(e);
                }
            }
        }
        return result;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        File e;

        selectedFile = null;
        if (position >= 0 && position < entries.size()) {
            e = entries.get(position);
            String name = e.getName();
            boolean fileCriterion = !e.isDirectory() && !name.equals("◀");
            if (fileCriterion) {
                selectedFile = e;
                fileList.invalidateViews();
            } else {
                currentDir = name.equals("◀") ? currentDir.getParentFile() : e;
                entries = listEntries(currentDir);
                FileListAdapter fileListAdapter = new FileListAdapter(getActivity(), entries);
                fileList.setAdapter(fileListAdapter);
                selectedFile = null;
            }

            String newPath = currentDir.getAbsolutePath();
            if (currentDir.getParent() != null) {
                newPath += "/";
            }
            pathLabel.setText(newPath);
            if (mode == FileSelectDialog.SelectionMode.FileSelector) {
                if (selectedFile != null) {
                    nameField.setText(getBaseName(selectedFile.getName()));
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // nothing to do if the Dialog has already been dismissed.
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            MainActivity mainActivity = (MainActivity) getActivity();
            SharedPreferences settings = mainActivity.getAppPreferences();
            String lastUriPath = settings.getString("lastfileuri", "");
            String fileName = lastUriPath.isEmpty() ? "" : getBaseName(mainActivity.getFileName(Uri.parse(lastUriPath)));
            if (fileName.isEmpty()) fileName = "KnowledgeBase";
            nameField.setText(fileName);
            Button theButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE); // only available after dialog.show()
            theButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String dir = currentDir.getAbsolutePath();
                    final String name = nameField.getText().toString() + (extensionList != null ? extensionList : "");
                    if (fileExists(dir, name)) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                        MessageFormat f = new MessageFormat(getActivity().getString(R.string.confirmoverwrite));
                        Object[] arguments = new Object[] {name};
                        dialog.setMessage(f.format(arguments));
                        dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dismiss();
                                listener.onFileChosen(getTag(), dir, name, false);
                            }
                        });
                        dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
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
            if (captionCloudId >= 0) {
                theButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL); // only available after dialog.show()
                theButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final MainActivity mainActivity = (MainActivity) getActivity();
                        String fileName = nameField.getText().toString();
                        if (fileName.isEmpty()) fileName = "KnowledgeBase";
                        fileName = extensionList != null ? fileName + extensionList : fileName;
                        final Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                        intent.setType(mimeTypeCloud);
                        intent.putExtra(Intent.EXTRA_TITLE, fileName);
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        try {
                            mainActivity.startActivityForResult(Intent.createChooser(intent,
                                    mainActivity.getString(R.string.savefiledialogtitle)), requestCodeCloud);
                            dismiss();
                        } catch (ActivityNotFoundException ex) {
                        }
                  }
                });
            }
        }
    }

    private class FileListAdapter extends ArrayAdapter<File> {

        public FileListAdapter(Context context, List<File> objects) {
            super(context, android.R.layout.simple_list_item_1, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int iconId = iconFileId;
            TextView tv = (TextView) super.getView(position, convertView, parent);
            if (entries.get(position) != null) {
                String name = entries.get(position).getName();
                tv.setText(name);
                if (entries.get(position).isDirectory()) {
                    iconId = iconDirectoryId;
                    tv.setBackgroundColor(0x00000000);
                } else {
                    tv.setBackgroundColor(entries.get(position) == selectedFile ? 0xffcccccc : 0x00000000);
                }
                boolean dirFile = name.equals("◀");
                if (dirFile) {
                    iconId = iconDirectoryId;
                }
                if (iconId > 0) {
                    tv.setCompoundDrawablesWithIntrinsicBounds(getActivity().getResources().getDrawable(iconId), null, null, null);
                }
            }
            return tv;
        }
    }
}
