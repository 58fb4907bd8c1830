/*
 * Bottom sheet that lists album folders in a vertical RecyclerView backed by FolderAdapter.
 * setFolders can be called before or after the view exists: its values are kept in fields for
 * onViewCreated and also passed to an adapter that already exists. Tapping a folder passes its
 * quality and name to the host when the host is an ActivityAlbum, then closes the sheet.
 */
package com.cysavan.android.gpulumera.gallery;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.camera.base.ui.bottomsheet.BottomSheetFragment;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.model.ImageSaveInfo;

import java.util.ArrayList;

public class AlbumFolderFragment extends BottomSheetFragment {
    private RecyclerView folderList;                 //  리스트

    private FolderAdapter adapter;                  //  어댑터
    private ArrayList<ImageSaveInfo> folders = null; //  폴더
    private String selectedFolder;                           //  선택한 폴더
    private boolean showSelected = false;           //  해당 폴더 표시

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * An existing adapter receives only the list and the selected name; showSelected takes effect
     * only when onViewCreated builds a new adapter.
     */
    public void setFolders(ArrayList<ImageSaveInfo> folders, String selected, boolean showSelected) {
        this.folders = folders;
        if (adapter != null) {
            adapter.updateFolders(this.folders, selected);
        }
        this.selectedFolder = selected;
        this.showSelected = showSelected;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Built from the fields, so values given earlier through setFolders are used; a null
        // folder list shows as empty.
        adapter = new FolderAdapter(getActivity(), folders, selectedFolder, showSelected);
        adapter.setOnFolderClickListener(new FolderAdapter.OnFolderClickListener() {
            @Override
            public void onFolderClick(int position, ImageSaveInfo sFolder) {
                // The sheet closes after the tap whether or not the host handled the selection.
                if (getActivity() instanceof ActivityAlbum) {
                    ((ActivityAlbum) getActivity()).selectFolder(sFolder.quality, sFolder.getName());
                }
                closeSheet();
            }
        });

        folderList = (RecyclerView) view.findViewById(R.id.lv_folder);
        folderList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        folderList.setAdapter(adapter);
    }

    /**
     * Does nothing before onViewCreated has created the adapter.
     */
    public void clearCache() {
        if (adapter != null) {
            adapter.clearCache();
        }
    }
}
