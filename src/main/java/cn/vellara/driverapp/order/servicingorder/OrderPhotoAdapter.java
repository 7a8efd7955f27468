/*
 * Backs the photo grid. Each stored path becomes a thumbnail, followed by one extra trailing cell
 * showing the upload icon. The list is held by reference, so the owner can change it and then call
 * `notifyDataSetChanged` to refresh.
 */
package cn.vellara.driverapp.order.servicingorder;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.vellara.driverapp.R;

import java.util.List;

public class OrderPhotoAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * May be null until `setData` runs; the grid then shows only the upload cell.
     */
    private List<String> files;

    public OrderPhotoAdapter(Context context) {
        mContext = context;
    }

    public void setData(List<String> data) {
        this.files = data;
    }

    @Override
    public int getCount() {
        // One more than the number of photos; with 2 paths the count is 3, and position 2 is the
        // upload cell.
        return files != null ? files.size() + 1 : 1;
    }

    @Override
    public Object getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_photo_grid, null);
            ViewHolder holder = new ViewHolder();
            holder.image = (ImageView) view.findViewById(R.id.img);
            view.setTag(holder);
        } else {
            view = convertView;
        }

        ViewHolder holder = (ViewHolder) view.getTag();
        // The last position is always the upload cell, however many photos exist.
        if (position == getCount() - 1) {
            // Clears any photo left over from a recycled cell before showing the upload
            // background.
            holder.image.setImageURI(null);
            holder.image.setBackgroundResource(R.drawable.img_upload);
        } else {
            holder.image.setImageURI(Uri.parse(files.get(position)));
            // Removes the upload background in case this cell was previously the trailing upload
            // cell.
            holder.image.setBackground(null);
        }
        return view;
    }

    static class ViewHolder {
        public ImageView image;
    }
}
