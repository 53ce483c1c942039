/*
 * Shows the users stored in DB as a grid. Each time the view is created, it builds a
 * GridViewGalleryAdapter from db.getUsers(). The adapter is also stored in SGI.usrsAdapter, which
 * the clipboard service checks so it can refresh the user list after saving a new entry.
 */
package com.alnonia.instadownload.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.alnonia.instadownload.DB;
import com.alnonia.instadownload.GridViewGalleryAdapter;
import com.alnonia.instadownload.R;
import com.alnonia.instadownload.SGI;
import com.alnonia.instadownload.User;
import com.alnonia.instadownload.Utils;

import java.util.ArrayList;

public class FragmentGallery extends Fragment {
  private String path;
  private ArrayList<User> usuarios;
  private DB db;


  private GridView gridView;
  private GridViewGalleryAdapter gridAdapter;
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
      super.onCreate(savedInstanceState);
  }

    static void log(String msg)
    {
        Utils.log(msg);
    }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
  {
      // The DB helper and user list are rebuilt in every onCreateView, so the grid shows the users
      // present when the view is created.
      db= new DB(this.getContext());
      usuarios= db.getUsers();

     log("createview gallery");
      View v = inflater.inflate(R.layout.fragment_gallery_main, container, false);
      gridView=(GridView) v.findViewById(R.id.gridViewGallery);
      gridAdapter=new GridViewGalleryAdapter(getContext(),R.layout.grid_item_layout,usuarios);
      gridView.setAdapter(gridAdapter);
      // Replaces any adapter that an earlier view of this fragment published.
      SGI.usrsAdapter = this.gridAdapter;
      return v;

  }
}
