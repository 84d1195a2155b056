/*
 * Full-screen swipeable viewer for one document's images, with a delete action for the image on
 * screen. The image list, start position and title come from intent extras and feed a ViewPager
 * through SwipeImageAdapter, while a toast shows the page counter as pages change. Delete asks for
 * confirmation, removes the file at the current item's path and then closes the viewer.
 */
package wellatix.createpdf.docsscaner.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;

import wellatix.createpdf.R;
import wellatix.createpdf.docsscaner.adapters.SwipeImageAdapter;
import wellatix.createpdf.docsscaner.models.DetailItem;

public class ImageActivity extends AppCompatActivity implements View.OnClickListener {

    TextView name;

    private String folder;

    ViewPager viewPager;

    private String directoryName;

    ImageView back, delete;

    private String path;

    int position;

    private AdView mAdView;

    ArrayList<DetailItem> mItems;

    private Toast m_currentToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_n);
        back = findViewById(R.id.back);
        folder = getIntent().getStringExtra("folder");
        directoryName = getIntent().getStringExtra("directory");
        position = getIntent().getIntExtra("position", 0);
        // The adapter, the counter toast and the delete action all read this list.
        mItems = (ArrayList<DetailItem>) getIntent().getSerializableExtra("mItems");

        delete = findViewById(R.id.delete);
        name = findViewById(R.id.name);
        // The title uses the folder extra when it is present, otherwise the directory extra.
        if (folder != null) {
            name.setText(folder);
        } else {
            name.setText(directoryName);
        }
        mAdView= findViewById(R.id.adView);

        viewPager = findViewById(R.id.view_pager);
        SwipeImageAdapter swipeImageAdapter = new SwipeImageAdapter(this, mItems);
        viewPager.setAdapter(swipeImageAdapter);
        viewPager.setCurrentItem(position);
        back.setOnClickListener(this);

        // The page listener is added after setCurrentItem, so the counter shows here only when the
        // viewer opens on the first page; opening on any other page shows no counter until a
        // swipe.
        if (viewPager.getCurrentItem() == 0) {
            showToast(viewPager.getCurrentItem());
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                showToast(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }

        });
        delete.setOnClickListener(this);
    }

    private void showToast(int position) {
        // Cancels the previous toast so fast swipes replace the counter instead of queueing one
        // toast per page.
        if(m_currentToast != null) {
            m_currentToast.cancel();
        }
        // Pages are 0-based, so page 0 of 5 shows 1 / 5.
        m_currentToast = Toast.makeText(this, position + 1 + " / " + mItems.size(), Toast.LENGTH_LONG);
        m_currentToast.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;

            case R.id.delete:
                // The path is taken when the dialog opens, so the image on screen at that moment
                // is the one deleted.
                path = mItems.get(viewPager.getCurrentItem()).getPath();
                AlertDialog.Builder ad = new AlertDialog.Builder(this);
                ad.setTitle("Alert");
                ad.setMessage("Are you sure want to delete an image");

                ad.setPositiveButton("OK", (dialog, i2) -> {
                    File fDelete = new File(path);
                    // If the file is already gone, nothing further happens and the viewer stays
                    // open; on success the viewer closes instead of removing the page from mItems.
                    if (fDelete.exists()) {
                        if (!fDelete.delete()) {
                            Toast.makeText(this, "Can't delete image", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        dialog.dismiss();
                        onBackPressed();
                    }
                });

                ad.setNegativeButton("CANCEL", (dialog, i2) -> dialog.dismiss());
                ad.show();
                break;
        }
    }
}
