package com.cysavan.android.gpulumera.ui.directory;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;

/**
 * The platform's folder picker (storage access framework) and files in the chosen folder.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class SAFFileWriter {

    private final Context context;

    private SAFFileWriter(Context context) {
        this.context = context;
    }

    public static SAFFileWriter getInstance(Context context) {
        return new SAFFileWriter(context);
    }

    /**
     * The activity gets the chosen tree back under requestCode.
     */
    public void show(int requestCode) {
        ((Activity) context).startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), requestCode);
    }

    /**
     * The chosen folder as a document of its tree, or null when nothing was chosen.
     */
    public Uri handleResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null)
            return null;
        Uri treeUri = data.getData();
        return DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
    }

    public DocumentFile getAppDirectory(String path) {
        return DocumentFile.fromTreeUri(context, Uri.parse(path));
    }

    public DocumentFile createFile(DocumentFile parent, String name, String mimeType) {
        return parent.createFile(mimeType, name);
    }
}
