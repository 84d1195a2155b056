/*
 * Binds each DetailItem's path into an ImageView cell with Glide. A tap opens ImageActivity with
 * the folder name, the tapped position and the whole item list. The folder name travels under a
 * key the caller chooses, "folder" by default, so one adapter serves screens whose ImageActivity
 * reads different keys. The list is kept by reference, so a caller that changes it must call
 * refresh.
 */
package wellatix.createpdf.docsscaner.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import wellatix.createpdf.R;
import wellatix.createpdf.docsscaner.activities.ImageActivity;
import wellatix.createpdf.docsscaner.models.DetailItem;

/**
 * The pages of one document as grid cells. A tap opens ImageActivity on that page.
 */
public class DetailAdapter extends RecyclerView.Adapter<DetailAdapter.ViewHolder> {

    private final Context context;

    private final ArrayList<DetailItem> items;

    private final String folder;

    /** The extra that hands the folder name to ImageActivity: "folder" or "directory". */
    private final String folderExtra;

    public DetailAdapter(Context context, ArrayList<DetailItem> items, String folder) {
        this(context, items, folder, "folder");
    }

    public DetailAdapter(Context context, ArrayList<DetailItem> items, String folder, String folderExtra) {
        this.context = context;
        this.items = items;
        this.folder = folder;
        this.folderExtra = folderExtra;
    }

    /**
     * Redraws every cell after the shared list has changed; no finer-grained notifications are
     * sent.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The item layout's root must itself be an ImageView, or this cast throws.
        return new ViewHolder((ImageView) LayoutInflater.from(context).inflate(R.layout.item_detail_n, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Glide.with(context).load(items.get(position).getPath()).into(holder.page);
        holder.page.setOnClickListener(view -> {
            Intent intent = new Intent(context, ImageActivity.class);
            intent.putExtra(folderExtra, folder);
            // Read at tap time rather than captured from position, so it stays correct if items
            // moved since binding.
            intent.putExtra("position", holder.getAdapterPosition());
            // The whole list is sent; this works because both ArrayList and DetailItem are
            // Serializable.
            intent.putExtra("mItems", items);
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView page;

        ViewHolder(ImageView page) {
            super(page);
            this.page = page;
        }
    }
}
