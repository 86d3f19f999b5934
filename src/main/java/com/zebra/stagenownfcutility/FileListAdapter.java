/*
 * Turns each ScanResult into a list row showing its name, its text and an icon, and reuses
 * recycled rows through a holder kept in each row's tag.
 */
package com.zebra.stagenownfcutility;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * An extension of ArrayAdapter which renders a list of ScanResult objects
 */
public class FileListAdapter extends ArrayAdapter<ScanResult> {
    /**
     * Keeps a row's three child views so that reused rows skip the findViewById lookups.
     */
    private static class ViewHolder {
        TextView fileName;
        ImageView fileIcon;
        TextView description;
    }
    public FileListAdapter(Context context, List<ScanResult> fileList) {
        super(context, R.layout.listview_fileitem, fileList);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ScanResult entry = getItem(position);
        View newView = convertView;
        ViewHolder viewHolder;
        // A null convertView means no row is free to reuse, so a new one is inflated and its
        // holder is stored as the tag; otherwise that stored holder is read back.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Passing false leaves attaching the row to the ListView, so parent only supplies
            // layout params.
            newView = inflater.inflate(R.layout.listview_fileitem, parent, false);
            viewHolder.fileName =  newView.findViewById(R.id.filename);
            viewHolder.fileIcon =  newView.findViewById(R.id.fileicon);
            viewHolder.description =  newView.findViewById(R.id.description);
            newView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Every field is set on each call, because a reused row still shows the previous entry.
        viewHolder.fileName.setText(entry.name);
        viewHolder.description.setText(entry.text);
        // Folders get the folder icon; otherwise a thumbnail if present, else an icon by file type
        if (entry.isDirectory) {
            viewHolder.fileIcon.setImageResource(R.drawable.ic_folder);
        } else if (entry.bitmap != null) {
            // A bitmap wins over the XML check, so an XML entry that has a thumbnail shows the
            // thumbnail.
            viewHolder.fileIcon.setImageBitmap(entry.bitmap);
        } else if (entry.isXml) {
            viewHolder.fileIcon.setImageResource(R.drawable.ic_xml);
        } else {
            viewHolder.fileIcon.setImageResource(R.drawable.ic_nfcfile);
        }
        return newView;
    }
}
