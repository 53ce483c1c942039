/*
 * Binds the auto-download checkbox to the boolean "autodownload" in the private "general"
 * preferences, the same key the clipboard service reads before downloading a new entry. The
 * preferences are looked up in onCreate only when SGI.main is set. Without them, the checkbox
 * keeps its layout state and its changes are not stored.
 */
package com.alnonia.instadownload.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.alnonia.instadownload.R;
import com.alnonia.instadownload.SGI;
import com.alnonia.instadownload.Utils;

public class FragmentSettings extends Fragment
{
    private SharedPreferences shared;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (SGI.main != null)
        {
            shared = SGI.main.getSharedPreferences("general", Context.MODE_PRIVATE);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_settings_main, container, false);
        CheckBox checkBox =(CheckBox)v.findViewById(R.id.chckBoxAutoDownload);

        if (shared != null)
        {
            // Falls back to false when the key has never been written, the same default the
            // service uses.
            checkBox.setChecked(shared.getBoolean("autodownload", false));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // commit writes synchronously, so the value is stored before the listener
                    // returns and the service sees it on its next read of "general".
                    shared.edit().putBoolean("autodownload", isChecked).commit();
                }
            });
        }
        // Applied whether or not the preferences were found.
        checkBox.setTypeface(SGI.typeface);
        return v;

    }

    static void log(String msg)
    {
        Utils.log(msg);
    }
}
