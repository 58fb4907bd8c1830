/*
 * A dialog for browsing the file system, starting at the external storage directory. It lists ".."
 * first, then a "+ name" entry that makes (or enters) a folder called by the text field, then the
 * sorted, visible subfolders. A tap changes current and calls load, which rebuilds the shared
 * names list behind the adapter and retitles the dialog. OK returns the folder through the
 * listener, or cancels when the folder can't be written and the config forbids that.
 */
package com.cysavan.android.gpulumera.ui.directory;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The in-app folder chooser for systems without the platform picker: a list of the folders in
 * the current one ("..", a new folder, then its subfolders), and a button to choose it.
 */
public class DirectoryChooserFragment extends DialogFragment {

    /**
     * The host must implement this. When the fragment is recreated by the system, the activity
     * itself is cast to it.
     */
    public interface OnFragmentInteractionListener {
        void onSelectDirectory(@NonNull String path);

        void onCancelChooser();

        void CancelListener();

        void LoadingListener();
    }

    /**
     * Set by newInstance. It stays null after a system recreation until onCreateDialog restores it
     * from the arguments.
     */
    private DirectoryChooserConfig config;
    private OnFragmentInteractionListener listener;
    /**
     * Not saved in the arguments, so a recreated fragment starts again at the storage root.
     */
    private File current = Environment.getExternalStorageDirectory();
    /**
     * The same list instance backs the adapter. load changes it in place and then notifies the
     * adapter, so positions in the click handler index this list.
     */
    private final List<String> names = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private EditText newName;

    /**
     * Stores config and listener directly for this instance, and also puts config in the
     * arguments. Only the config survives a recreation; the listener does not.
     */
    public static DirectoryChooserFragment newInstance(DirectoryChooserConfig config, OnFragmentInteractionListener listener) {
        DirectoryChooserFragment fragment = new DirectoryChooserFragment();
        fragment.config = config;
        fragment.listener = listener;
        Bundle arguments = new Bundle();
        arguments.putSerializable("config", config);
        fragment.setArguments(arguments);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Recreated by the system (a rotation, a restored process): the options come back from
        // the arguments, and the listener is the activity, as it was when shown.
        if (config == null) {
            // The options come back from the arguments Bundle under the same "config" key
            // newInstance used.
            config = (DirectoryChooserConfig) getArguments().getSerializable("config");
            listener = (OnFragmentInteractionListener) getActivity();
        }
        // The layout is made in code: the name field above the folder list.
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        newName = new EditText(getActivity());
        newName.setText(config.newDirectoryName);
        newName.setEnabled(config.allowNewDirectoryNameModification);
        layout.addView(newName);
        ListView list = new ListView(getActivity());
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is always ".."; at the file-system root getParentFile is null, so the
                // folder stays the same.
                if (position == 0) {
                    if (current.getParentFile() != null)
                        current = current.getParentFile();
                } else if (position == 1) {
                    // Uses the field's text as it is now, which can differ from the "+ " label if
                    // the user typed after the last load.
                    File created = new File(current, newName.getText().toString());
                    // An existing folder with that name is entered without being created; if mkdir
                    // fails, current stays the same.
                    if (created.isDirectory() || created.mkdir())
                        current = created;
                } else {
                    // From position 2 on, the entries are folder names, so the new folder is
                    // resolved relative to current.
                    current = new File(current, names.get(position));
                }
                // Refreshes the list and the title after each tap, including when the folder did
                // not change.
                load();
            }
        });
        layout.addView(list);
        // Runs after newName and adapter exist, because load reads both. getDialog is still null
        // here, which is why the builder sets the first title.
        load();

        return new AlertDialog.Builder(getActivity())
                .setTitle(current.getAbsolutePath())
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Either the config allows read-only folders or the folder is writable;
                        // otherwise OK reports a cancel instead of a path.
                        if (config.allowReadOnlyDirectory || current.canWrite())
                            listener.onSelectDirectory(current.getAbsolutePath());
                        else
                            listener.onCancelChooser();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The Cancel button reports onCancelChooser, while cancelling by back or
                        // outside touch goes through onCancel to CancelListener instead.
                        listener.onCancelChooser();
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // The listener is called after the superclass has handled the cancel.
        listener.CancelListener();
    }

    /**
     * Calls LoadingListener on every refresh, including the first one during onCreateDialog.
     */
    private void load() {
        listener.LoadingListener();
        names.clear();
        names.add("..");
        // The label shows the name field's text at the time of this load.
        names.add("+ " + newName.getText());
        // listFiles returns null when current is not a readable directory, and then only the two
        // fixed entries remain.
        File[] dirs = current.listFiles();
        if (dirs != null) {
            // File compares by path, so the folders are listed in path order.
            Arrays.sort(dirs);
            for (File dir : dirs) {
                if (dir.isDirectory() && !dir.isHidden())
                    names.add(dir.getName());
            }
        }
        adapter.notifyDataSetChanged();
        // The title is null-guarded because the first load runs before the dialog exists.
        if (getDialog() != null)
            getDialog().setTitle(current.getAbsolutePath());
    }
}
