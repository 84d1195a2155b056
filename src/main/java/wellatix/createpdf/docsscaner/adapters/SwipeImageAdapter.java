/*
 * Supplies a ViewPager with one ImageView per DetailItem. Each view is created when the pager asks
 * for its page, loaded from the item's path with Glide, and removed when the pager drops it. The
 * view itself is the page key, so identity is all isViewFromObject has to check.
 */
package wellatix.createpdf.docsscaner.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import wellatix.createpdf.docsscaner.models.DetailItem;

/**
 * One ViewPager page per image of a document.
 */
public class SwipeImageAdapter extends PagerAdapter {

    private final Context context;

    private final ArrayList<DetailItem> items;

    public SwipeImageAdapter(Context context, ArrayList<DetailItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // A fresh view for every instantiation; views are not recycled between pages.
        ImageView imageView = new ImageView(context);
        Glide.with(context).load(items.get(position).getPath()).into(imageView);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Called for pages that leave the pager's kept range; the object is the ImageView returned
        // by instantiateItem.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
