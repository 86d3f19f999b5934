/*
 * Shows one row per expected barcode, with its 1-based number and an image for pending or scanned;
 * each string is that barcode's scanned data and stays empty until it is read.
 */
package com.zebra.stagenownfcutility;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class BarcodeStatusAdapter extends ArrayAdapter<String> {
    public BarcodeStatusAdapter(Context context, List<String> numbers) {
        super(context, R.layout.barcode_status, numbers);
    }

    private static class ViewHolder {
        TextView scanNumView;
        ImageView barcodeImage;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final String scanData = getItem(position);

        ViewHolder viewHolder;
        // A row is inflated only when no recycled view is offered; the ViewHolder kept as the tag
        // saves the findViewById lookups on reuse.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.barcode_status, parent, false);

            viewHolder.scanNumView = convertView.findViewById(R.id.scanNum);
            viewHolder.barcodeImage = convertView.findViewById(R.id.imgBarcode);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.scanNumView.setText(String.valueOf(position + 1));
        // An empty string marks a barcode not yet scanned; a null item throws here.
        viewHolder.barcodeImage.setImageResource(scanData.isEmpty() ? R.drawable.barcode_yet_to_scan : R.drawable.barcode_scanned);
        return convertView;
    }
}
