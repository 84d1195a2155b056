/*
 * Turns each DocItem into a row showing its ready-made preview bitmap and folder name. A tap
 * starts DetailActivity with that folder name under the "folder" extra. The list is kept by
 * reference and never copied.
 */
package wellatix.createpdf.docsscaner.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import wellatix.createpdf.R;
import wellatix.createpdf.docsscaner.activities.DetailActivity;
import wellatix.createpdf.docsscaner.models.DocItem;

/**
 * The home list: one row per document, its preview and its folder name. A tap opens the document.
 */
public class DocsAdapter extends RecyclerView.Adapter<DocsAdapter.ViewHolder> {

    private final Context context;

    private final ArrayList<DocItem> docItems;

    public DocsAdapter(Context context, ArrayList<DocItem> docItems) {
        this.context = context;
        this.docItems = docItems;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_doc_n, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        DocItem docItem = docItems.get(position);
        holder.name.setText(docItem.getName());
        // The bitmap is already decoded in DocItem and is not loaded here, so every row's preview
        // stays in memory as long as the list does.
        holder.preview.setImageBitmap(docItem.getBitmap());
        holder.itemView.setOnClickListener(view -> {
            Intent intent = new Intent(context, DetailActivity.class);
            // The folder name is the only key DetailActivity receives for the document.
            intent.putExtra("folder", docItem.getName());
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return docItems.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView preview;
        final TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            // Both views are looked up once per holder, not on every bind.
            preview = itemView.findViewById(R.id.preview);
            name = itemView.findViewById(R.id.name);
        }
    }
}
