/*
 * Supplies a Gallery with fixed-size thumbnails for one of seven built-in texture categories. Each
 * category is a pair of parallel arrays holding drawable and string resource ids. setGallery picks
 * a category's arrays and sets the item count. The count is zero until then, so the gallery
 * reports no items. getImageId and getDescId then map a selected position back to its drawable and
 * description resources.
 */
package com.prisalor.myroom.pro;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

public class TextureGalleryAdapter extends BaseAdapter {
	
	static final String TAG = "MyRoom";
	
    /**
     * Background drawable resource read from the HelloGallery styleable in the constructor. It is
     * 0 when the attribute is not set, because 0 is the default passed to getResourceId.
     */
    int mGalleryItemBackground;
    Context mContext;
    
    
    /**
     * Drawable ids of the windows category. Each *Id array is index-aligned with its *Desc array,
     * so entry i of windowsDesc names the image in entry i here. Adding an image means adding to
     * both arrays at the same index.
     */
    int[] windowsId = new int[] {R.drawable.sample_window_1, R.drawable.sample_window_2, R.drawable.sample_window_3,
    		R.drawable.sample_window_4, R.drawable.sample_window_5, R.drawable.sample_window_6};
    int [] windowsDesc = new int[] {
    		R.string.sample_window_1, R.string.sample_window_2, R.string.sample_window_3,
    		R.string.sample_window_4, R.string.sample_window_5, R.string.sample_window_6};
    
    int[] wallpaperId = new int[] {R.drawable.sample_wallpaper_1, R.drawable.sample_wallpaper_2, R.drawable.sample_wallpaper_3,
    		R.drawable.sample_wallpaper_4, R.drawable.forest_animals, R.drawable.pattern1_red, R.drawable.pattern1_blue, 
    		R.drawable.pattern1_grey, R.drawable.leaf};
    int [] wallpaperDesc = new int[] {
    		R.string.sample_wallpaper_1, R.string.sample_wallpaper_2, R.string.sample_wallpaper_3,
    		R.string.sample_wallpaper_4,  R.string.forest_animals, R.string.pattern1_red, R.string.pattern1_blue,
    		R.string.pattern1_grey, R.string.leaf };
    
    int[] wallId = new int[] {R.drawable.sample_wall_1, R.drawable.sample_wall_2, R.drawable.sample_wall_3,
    		R.drawable.sample_wall_4, R.drawable.red_bricks, R.drawable.tile_bottle_green, 
    		R.drawable.ivory_rectangles, R.drawable.darksatain_rectangles,
    		R.drawable.garage_door_white, R.drawable.garage_door_white_with_window};
    int [] wallDesc = new int [] {
    		R.string.sample_wall_1, R.string.sample_wall_2, R.string.sample_wall_3,
    		R.string.sample_wall_4, R.string.red_bricks, R.string.tile_bottle_green,
    		R.string.ivory_rectangles, R.string.darkstain_rectangles,
    		R.string.garage_door_white, R.string.garage_door_white_with_window};
    
    int[] tilesId = new int[] {R.drawable.sample_floor_1, R.drawable.sample_floor_2, R.drawable.sample_floor_3,
    		R.drawable.sample_floor_4, R.drawable.sample_floor_5, R.drawable.grey_square, R.drawable.stone_vratza,
    		R.drawable.light_wood_parket, R.drawable.blue_tiles, R.drawable.small_tiles_sea_blue};
    int [] tilesDesc = new int [] {
    		R.string.sample_floor_1, R.string.sample_floor_2, R.string.sample_floor_3,
    		R.string.sample_floor_4, R.string.sample_floor_5,  R.string.grey_square,  R.string.stone_vratza,
    		R.string.light_wood_parket, R.string.blue_tiles, R.string.small_tiles_sea_blue };
    
    int[] carpetsId = new int[] {R.drawable.sample_carpet_1, R.drawable.sample_carpet_2, R.drawable.sample_carpet_3,
    		R.drawable.office_carpet_blue};
    int [] carpetsDesc = new int [] {
    		R.string.sample_carpet_1, R.string.sample_carpet_2, R.string.sample_carpet_3,
    		R.string.office_carpet_blue};
    
    
    int[] picturesId = new int[] {R.drawable.black_frame, R.drawable.sample_picture_1, R.drawable.sample_picture_2,
    		R.drawable.aivazovsky, R.drawable.aivasovsky_ships, R.drawable.dali_clocks,
    		R.drawable.monalisa, R.drawable.picasso_three_musicians,
    		R.drawable.codart};
    int [] picturesDesc = new int [] {
    		R.string.black_frame, R.string.sample_picture_1, R.string.sample_picture_2,
    		R.string.aivazovsky, R.string.aivasovsky_ships, R.string.dali_clocks,
    		R.string.monalisa, R.string.picasso_three_musicians,
    		R.string.codart};
    
    int[] furnitureId = new int[] {R.drawable.bed_double, R.drawable.sink, R.drawable.chair_wheels,
    		R.drawable.sofa_3_seats, R.drawable.toilet, R.drawable.table_square_4chairs,
    		R.drawable.stove, R.drawable.washing_machine, R.drawable.stairs_180deg, 
    		R.drawable.stairs_360deg, R.drawable.stairs_90deg};
    int [] furnitureDesc = new int [] {
    		R.string.bed_double, R.string.sink, R.string.chair_wheels,
    		R.string.sofa_3_seats, R.string.toilet, R.string.table_square_4chairs,
    		R.string.stove, R.string.washing_machine, R.string.stairs_180deg, 
    		R.string.stairs_360deg, R.string.stairs_90deg};
    
    /**
     * Category table: the index passed to setGallery selects the same row of arrIds and arrDesc.
     * The order is windows 0, wallpaper 1, walls 2, tiles 3, carpets 4, pictures 5, furniture 6.
     * For example, setGallery(4) gives the four carpet images and a count of 4.
     */
    int[][] arrIds = new int [][] {windowsId, wallpaperId, wallId, tilesId, carpetsId, picturesId, furnitureId};
    int[][] arrDesc = new int[][] {windowsDesc, wallpaperDesc, wallDesc, tilesDesc, carpetsDesc, picturesDesc, furnitureDesc};
    
    
    /**
     * Arrays of the current category; both stay null until setGallery runs.
     */
    int[] mImageIds;
    int[] mImageDesc;
    /**
     * Item count reported to the gallery. It is zero before setGallery, so nothing is shown until
     * a category is chosen.
     */
    private int count;

    public TextureGalleryAdapter(Context c) {
        mContext = c;
        // Called with only a styleable array, obtainStyledAttributes reads the theme's values.
        // Index 0 is the first attribute in that styleable. recycle returns the TypedArray to its
        // pool, so it must not be read afterwards.
        TypedArray a = c.obtainStyledAttributes(R.styleable.HelloGallery);
        mGalleryItemBackground = a.getResourceId(0, 0);
        a.recycle();
    }
    
    @Override
	public int getCount() {
		return count;
	}

	/**
	 * Item and id are the position itself; the resource ids come from getImageId and getDescId.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
    	ImageView i = null;
    	if (convertView == null) {
    		i = new ImageView(mContext);
    		// Decoding a large drawable can throw OutOfMemoryError. The catch substitutes the
    		// application's default bitmap so the gallery still gets a view rather than the error
    		// propagating.
    		try{
    			i.setImageResource(mImageIds[position]);
    		}catch(OutOfMemoryError e)
    		{
    			MyApplication myApp = MyApplication.getInstance();
    			i.setImageBitmap(myApp.getDefaultBitmap(mContext));
    		}
    	    // Every thumbnail gets fixed 150x100 layout params, in the Gallery's own LayoutParams
    	    // type.
    	    i.setLayoutParams(new Gallery.LayoutParams(150, 100));
            i.setBackgroundResource(mGalleryItemBackground);
    	}
    	else {
    		i = (ImageView) convertView;
    	}
    	return i;
    }
    
    /**
     * Switches the adapter to category iGallery. An index outside 0..6 throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setGallery(int iGallery)
    {
    	mImageIds = arrIds[iGallery];
    	mImageDesc = arrDesc[iGallery];
    	count = mImageIds.length;
    }
    
    /**
     * Returns -1 when no category has been selected. position is not range-checked, so an index at
     * or past count throws.
     */
    public int getImageId(int position)
    {
    	return mImageIds != null ? mImageIds[position] : -1;
    }
    
    public int getDescId(int position)
    {
    	return mImageDesc != null ? mImageDesc[position] : -1;
    }
}
