/*
 * Shows the device's images and videos in a three-column grid, lets the user tick up to 30 of
 * them, and returns their content URIs as the activity result. onCreate builds the views, then
 * loadMedia queries the media table synchronously and attaches MediaAdapter. Taps go through
 * toggle, which edits the shared selected set and redraws the header, footer and grid. Thumbnails
 * decode on a three-thread pool and are posted back to each ImageView, with the view's tag
 * guarding against recycled cells. Send returns the chosen URIs with read permission granted,
 * while Cancel, load errors and permission failures return RESULT_CANCELED.
 */
package com.calbelor.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lightweight app-owned media picker that returns the selected MediaStore URIs.
 */
public class NativeGalleryActivity extends Activity {
    /**
     * Enforced in toggle: the 31st pick is refused with a toast and the set stays unchanged.
     */
    private static final int MAX_SELECTION = 30;

    /**
     * Filled once by loadMedia, newest first. Its order sets both the grid order and the order of
     * the URIs returned.
     */
    private final List<MediaItem> items = new ArrayList<>();
    /**
     * Holds selected items by their URI string, so getView and finishWithSelection compare
     * strings, not MediaItem objects.
     */
    private final Set<String> selected = new HashSet<>();
    /**
     * Three worker threads shared by every grid cell. shutdownNow in onDestroy drops queued tasks
     * and interrupts running ones.
     */
    private final ExecutorService thumbnails = Executors.newFixedThreadPool(3);
    /**
     * Assigned in buildUi, which must run before loadMedia and updateSelectionUi touch them.
     */
    private GridView grid; private TextView selectionLabel; private TextView doneButton;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); getWindow().setStatusBarColor(Color.rgb(22,22,22)); getWindow().setNavigationBarColor(Color.rgb(22,22,22));
        // Order matters: loadMedia sets the adapter on grid and may finish the activity, so the
        // views must exist first.
        buildUi(); loadMedia();
    }
    /**
     * Converts dp to pixels, rounding to nearest by adding 0.5 before truncating. At density 2.75,
     * dp(18) is 49.5 + 0.5, which gives 50 px.
     */
    private int dp(float v){ return (int)(getResources().getDisplayMetrics().density*v+.5f); }
    private void buildUi(){
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.rgb(17,17,17));
        LinearLayout header=new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL); header.setPadding(dp(18),0,dp(16),0); header.setBackgroundColor(Color.rgb(28,28,28));
        TextView title=new TextView(this); title.setText("Gallery"); title.setTextColor(Color.WHITE); title.setTextSize(19); title.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
        // Zero width with weight 1 lets the title take all free header space, which pushes
        // selectionLabel to the right edge.
        header.addView(title,new LinearLayout.LayoutParams(0,dp(58),1));
        selectionLabel=new TextView(this); selectionLabel.setTextColor(Color.WHITE); selectionLabel.setTextSize(14); header.addView(selectionLabel); root.addView(header);
        grid=new GridView(this); grid.setNumColumns(3); grid.setVerticalSpacing(dp(2)); grid.setHorizontalSpacing(dp(2)); grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH); grid.setSelector(android.R.color.transparent); grid.setPadding(dp(2),dp(2),dp(2),dp(2));
        // Height 0 with weight 1 makes the grid fill whatever space the header and footer leave.
        root.addView(grid,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
        LinearLayout footer=new LinearLayout(this); footer.setGravity(Gravity.CENTER_VERTICAL); footer.setPadding(dp(16),dp(10),dp(16),dp(10)); footer.setBackgroundColor(Color.rgb(28,28,28));
        TextView cancel=new TextView(this); cancel.setText("Cancel"); cancel.setTextColor(Color.WHITE); cancel.setTextSize(15); cancel.setGravity(Gravity.CENTER); cancel.setOnClickListener(v->finishCancelled());
        footer.addView(cancel,new LinearLayout.LayoutParams(0,dp(46),1));
        doneButton=new TextView(this); doneButton.setText("Send"); doneButton.setTextColor(Color.WHITE); doneButton.setTextSize(15); doneButton.setTypeface(Typeface.DEFAULT,Typeface.BOLD); doneButton.setGravity(Gravity.CENTER); doneButton.setPadding(dp(24),0,dp(24),0);
        // Starts dimmed, and updateSelectionUi keeps the alpha and enabled state in step with the
        // selection count.
        GradientDrawable b=new GradientDrawable(); b.setColor(Color.rgb(190,45,105)); b.setCornerRadius(dp(24)); doneButton.setBackground(b); doneButton.setAlpha(.55f); doneButton.setOnClickListener(v->finishWithSelection());
        // Called here so the labels and the disabled Send button show the empty-selection state
        // before any media loads.
        footer.addView(doneButton,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,dp(44))); root.addView(footer); setContentView(root); updateSelectionUi();
    }
    private void loadMedia(){
        // Queries the combined Files table, so images and videos arrive in one list sorted
        // together by date added. Each item's URI is this collection URI with its row id appended.
        Uri collection=MediaStore.Files.getContentUri("external");
        String[] projection=new String[]{MediaStore.Files.FileColumns._ID,MediaStore.Files.FileColumns.MEDIA_TYPE,MediaStore.Files.FileColumns.MIME_TYPE,MediaStore.Files.FileColumns.DATE_ADDED,MediaStore.Files.FileColumns.DATA};
        String selection=MediaStore.Files.FileColumns.MEDIA_TYPE+"=? OR "+MediaStore.Files.FileColumns.MEDIA_TYPE+"=?";
        String[] args=new String[]{String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE),String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)};
        // Runs on the calling thread. Try-with-resources closes the cursor even when reading a row
        // throws.
        try(Cursor c=getContentResolver().query(collection,projection,selection,args,MediaStore.Files.FileColumns.DATE_ADDED+" DESC")){
            // ID and media type are required: a missing column throws and lands in the generic
            // catch. MIME type and file path are optional and become null when the provider lacks
            // them.
            if(c!=null){ int idCol=c.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID), typeCol=c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE), mimeCol=c.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE), pathCol=c.getColumnIndex(MediaStore.Files.FileColumns.DATA); while(c.moveToNext()){ MediaItem item=new MediaItem(); item.id=c.getLong(idCol); item.mediaType=c.getInt(typeCol); item.mime= mimeCol>=0 ? c.getString(mimeCol):null; item.path=pathCol>=0 ? c.getString(pathCol):null; item.uri=ContentUris.withAppendedId(collection,item.id); items.add(item);} }
        } catch(SecurityException error){ Toast.makeText(this,"Gallery access is not available. Please allow photo and video access.",Toast.LENGTH_LONG).show(); finishCancelled(); return; }
        catch(Exception error){ Toast.makeText(this,"Could not load your gallery.",Toast.LENGTH_LONG).show(); finishCancelled(); return; }
        // The adapter is attached only after a successful load. An empty result keeps the picker
        // open with a notice instead of cancelling.
        grid.setAdapter(new MediaAdapter()); if(items.isEmpty()) Toast.makeText(this,"No photos or videos found on this device.",Toast.LENGTH_LONG).show();
    }
    /**
     * Tapping a selected item removes it, and tapping an unselected one adds it unless 30 are
     * already held. The whole adapter is refreshed so every visible cell redraws its check mark
     * and tint.
     */
    private void toggle(MediaItem item){ String key=item.uri.toString(); if(selected.contains(key)) selected.remove(key); else { if(selected.size()>=MAX_SELECTION){ Toast.makeText(this,"You can select up to "+MAX_SELECTION+" items at once.",Toast.LENGTH_SHORT).show(); return; } selected.add(key);} updateSelectionUi(); if(grid.getAdapter()!=null) ((BaseAdapter)grid.getAdapter()).notifyDataSetChanged(); }
    /**
     * With n = 0 the label prompts and Send is disabled at 55% alpha. With n = 3 the texts read "3
     * selected" and "Send (3)".
     */
    private void updateSelectionUi(){ int n=selected.size(); selectionLabel.setText(n==0?"Select photos and videos":n+" selected"); doneButton.setText(n==0?"Send":"Send ("+n+")"); doneButton.setEnabled(n>0); doneButton.setAlpha(n>0?1f:.55f); }
    /**
     * Walks items rather than the set, so the result follows grid order, not tap order: picking
     * positions 5 then 0 returns position 0 first. The first URI goes in the intent data. When
     * more than one is chosen, all of them, the first included, are also packed into ClipData. A
     * single pick carries no ClipData.
     */
    private void finishWithSelection(){ if(selected.isEmpty()) return; ArrayList<Uri> chosen=new ArrayList<>(); for(MediaItem item:items) if(selected.contains(item.uri.toString())) chosen.add(item.uri); if(chosen.isEmpty()){finishCancelled(); return;} Intent result=new Intent(); result.setDataAndType(chosen.get(0),"*/*"); result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); if(chosen.size()>1){ ClipData clip=ClipData.newUri(getContentResolver(),"Selected media",chosen.get(0)); for(int i=1;i<chosen.size();i++) clip.addItem(new ClipData.Item(chosen.get(i))); result.setClipData(clip); } setResult(RESULT_OK,result); finish(); }
    private void finishCancelled(){ setResult(RESULT_CANCELED); finish(); }
    /**
     * Stops thumbnail work before the activity goes away.
     */
    @Override protected void onDestroy(){ thumbnails.shutdownNow(); super.onDestroy(); }

    /**
     * Plain per-row record copied from the cursor, where path and mime may be null.
     */
    private static class MediaItem { long id; int mediaType; Uri uri; String path; String mime; }
    /**
     * Chooses a thumbnail source by platform and type. On API 29+ it uses the resolver's
     * loadThumbnail at 180 dp square. Below that it uses the legacy thumbnail for images, a frame
     * from the file path for videos that have one, and otherwise a direct decode at inSampleSize
     * 4, which reads a 4000×3000 image as 1000×750. Any exception yields null and the cell stays
     * blank.
     */
    private Bitmap loadThumbnail(MediaItem item){ try { if(Build.VERSION.SDK_INT>=29) return getContentResolver().loadThumbnail(item.uri,new Size(dp(180),dp(180)),null); if(item.mediaType==MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) return MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(),item.id,MediaStore.Images.Thumbnails.MINI_KIND,new BitmapFactory.Options()); if(item.path!=null) return ThumbnailUtils.createVideoThumbnail(item.path,MediaStore.Images.Thumbnails.MINI_KIND); try(InputStream in=getContentResolver().openInputStream(item.uri)){ if(in!=null){ BitmapFactory.Options o=new BitmapFactory.Options(); o.inSampleSize=4; return BitmapFactory.decodeStream(in,null,o);} } } catch(Exception ignored){} return null; }
    /**
     * Reads items and selected straight from the activity, so each redraw after
     * notifyDataSetChanged shows the current state.
     */
    private class MediaAdapter extends BaseAdapter {
        @Override public int getCount(){return items.size();} @Override public Object getItem(int i){return items.get(i);} @Override public long getItemId(int i){return items.get(i).id;}
        @Override public View getView(int position,View reused,ViewGroup p){ FrameLayout cell; ImageView img; TextView mark; TextView videoBadge;
            // A recycled cell must hold image, check mark and video badge as children 0, 1 and 2,
            // matching the addView order below; changing that order breaks these casts. Each bind
            // clears the old image and tags the view with this item's URI. The queued task sets
            // its bitmap only if the tag still matches, so a cell scrolled to another item never
            // shows a stale thumbnail. A new task is queued on every bind.
            if(reused instanceof FrameLayout){ cell=(FrameLayout)reused; img=(ImageView)cell.getChildAt(0); mark=(TextView)cell.getChildAt(1); videoBadge=(TextView)cell.getChildAt(2);} else { cell=new FrameLayout(NativeGalleryActivity.this); img=new ImageView(NativeGalleryActivity.this); img.setScaleType(ImageView.ScaleType.CENTER_CROP); cell.addView(img,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)); mark=new TextView(NativeGalleryActivity.this); mark.setGravity(Gravity.CENTER); mark.setTextColor(Color.WHITE); mark.setTextSize(13); mark.setTypeface(Typeface.DEFAULT,Typeface.BOLD); FrameLayout.LayoutParams ml=new FrameLayout.LayoutParams(dp(26),dp(26),Gravity.TOP|Gravity.RIGHT); ml.setMargins(0,dp(6),dp(6),0); cell.addView(mark,ml); videoBadge=new TextView(NativeGalleryActivity.this); videoBadge.setText("▶ VIDEO"); videoBadge.setTextColor(Color.WHITE); videoBadge.setTextSize(10); videoBadge.setTypeface(Typeface.DEFAULT,Typeface.BOLD); videoBadge.setPadding(dp(6),dp(3),dp(6),dp(3)); videoBadge.setBackgroundColor(0x99000000); FrameLayout.LayoutParams vl=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.BOTTOM|Gravity.LEFT); vl.setMargins(dp(5),0,0,dp(5)); cell.addView(videoBadge,vl);} final MediaItem item=items.get(position); final String key=item.uri.toString(); final boolean isSelected=selected.contains(key); mark.setText(isSelected?"✓":""); GradientDrawable b=new GradientDrawable(); b.setShape(GradientDrawable.OVAL); b.setColor(isSelected?Color.rgb(190,45,105):0x66000000); b.setStroke(dp(1),Color.WHITE); mark.setBackground(b); videoBadge.setVisibility(item.mediaType==MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO?View.VISIBLE:View.GONE); img.setImageDrawable(null); img.setTag(key); final ImageView view=img; thumbnails.execute(()->{ final Bitmap bitmap=loadThumbnail(item); if(bitmap!=null) view.post(()->{ if(key.equals(view.getTag())) view.setImageBitmap(bitmap); }); }); cell.setBackgroundColor(isSelected?0x55C02D69:0); cell.setOnClickListener(v->toggle(item)); return cell; }
    }
}
