/*
 * Shows a dialog with a grid of textures for one category and reports the picked item to
 * CanvasActivity when the dialog closes. The first time a category is used, its item list is built
 * from the built-in resource tables on a worker thread while a progress dialog shows. Later uses
 * find the list in the shared TextureGridData. Either way control reaches the handler, which
 * decodes the bitmaps, attaches the adapter and shows the dialog. Dismissal frees the category's
 * bitmaps and, if a cell was clicked, passes that item back to the activity.
 */
package com.prisalor.myroom.pro;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TexturesGrid implements AdapterView.OnItemClickListener {

	private static final String TAG = "MyRoom";
	private GridView m_gridView;
	private TextureGridAdapter m_adapter;
	/**
	 * Item clicked in the grid. It stays null if the dialog is closed without a choice, and then
	 * onDismiss reports nothing.
	 */
	private TexturesGridItem m_selectedItem;
	
	Dialog m_dlg;
	
	CanvasActivity m_activity;
	
	/**
	 * Dialog titles, indexed by the same category number as arrIds and arrDesc.
	 */
	private int[] mTextArray = new int[] { R.string.TexCatWindows, R.string.TextCatWallpapers, R.string.TexCatWalls, 
			R.string.TexCatTiles, R.string.TexCatCarpets, R.string.TexCatPictures, R.string.TextCat2Dfurniture};

	/**
	 * Index-aligned drawable and description tables; populateResTextures reads row m_category of
	 * arrIds and arrDesc.
	 */
	int[] windowsId = new int[] { R.drawable.sample_window_1,
			R.drawable.sample_window_2, R.drawable.sample_window_3,
			R.drawable.sample_window_4, R.drawable.sample_window_5,
			R.drawable.sample_window_6 };
	int[] windowsDesc = new int[] { R.string.sample_window_1,
			R.string.sample_window_2, R.string.sample_window_3,
			R.string.sample_window_4, R.string.sample_window_5,
			R.string.sample_window_6 };

	int[] wallpaperId = new int[] { R.drawable.sample_wallpaper_1,
			R.drawable.sample_wallpaper_2, R.drawable.sample_wallpaper_3,
			R.drawable.sample_wallpaper_4, R.drawable.forest_animals,
			R.drawable.pattern1_red, R.drawable.pattern1_blue,
			R.drawable.pattern1_grey, R.drawable.leaf };
	int[] wallpaperDesc = new int[] { R.string.sample_wallpaper_1,
			R.string.sample_wallpaper_2, R.string.sample_wallpaper_3,
			R.string.sample_wallpaper_4, R.string.forest_animals,
			R.string.pattern1_red, R.string.pattern1_blue,
			R.string.pattern1_grey, R.string.leaf };

	int[] wallId = new int[] { R.drawable.sample_wall_1,
			R.drawable.sample_wall_2, R.drawable.sample_wall_3,
			R.drawable.sample_wall_4, R.drawable.red_bricks,
			R.drawable.tile_bottle_green, R.drawable.ivory_rectangles,
			R.drawable.darksatain_rectangles, R.drawable.garage_door_white,
			R.drawable.garage_door_white_with_window };
	int[] wallDesc = new int[] { R.string.sample_wall_1,
			R.string.sample_wall_2, R.string.sample_wall_3,
			R.string.sample_wall_4, R.string.red_bricks,
			R.string.tile_bottle_green, R.string.ivory_rectangles,
			R.string.darkstain_rectangles, R.string.garage_door_white,
			R.string.garage_door_white_with_window };

	int[] tilesId = new int[] { R.drawable.sample_floor_1,
			R.drawable.sample_floor_2, R.drawable.sample_floor_3,
			R.drawable.sample_floor_4, R.drawable.sample_floor_5,
			R.drawable.grey_square, R.drawable.stone_vratza,
			R.drawable.light_wood_parket, R.drawable.blue_tiles,
			R.drawable.small_tiles_sea_blue };
	int[] tilesDesc = new int[] { R.string.sample_floor_1,
			R.string.sample_floor_2, R.string.sample_floor_3,
			R.string.sample_floor_4, R.string.sample_floor_5,
			R.string.grey_square, R.string.stone_vratza,
			R.string.light_wood_parket, R.string.blue_tiles,
			R.string.small_tiles_sea_blue };

	int[] carpetsId = new int[] { R.drawable.sample_carpet_1,
			R.drawable.sample_carpet_2, R.drawable.sample_carpet_3,
			R.drawable.office_carpet_blue };
	int[] carpetsDesc = new int[] { R.string.sample_carpet_1,
			R.string.sample_carpet_2, R.string.sample_carpet_3,
			R.string.office_carpet_blue };

	int[] picturesId = new int[] { R.drawable.black_frame,
			R.drawable.sample_picture_1, R.drawable.sample_picture_2,
			R.drawable.aivazovsky, R.drawable.aivasovsky_ships,
			R.drawable.dali_clocks, R.drawable.monalisa,
			R.drawable.picasso_three_musicians, R.drawable.codart };
	int[] picturesDesc = new int[] { R.string.black_frame,
			R.string.sample_picture_1, R.string.sample_picture_2,
			R.string.aivazovsky, R.string.aivasovsky_ships,
			R.string.dali_clocks, R.string.monalisa,
			R.string.picasso_three_musicians, R.string.codart };

	int[] furnitureId = new int[] { R.drawable.bed_double, R.drawable.sink,
			R.drawable.chair_wheels, R.drawable.sofa_3_seats,
			R.drawable.toilet, R.drawable.table_square_4chairs,
			R.drawable.stove, R.drawable.washing_machine,
			R.drawable.stairs_180deg, R.drawable.stairs_360deg,
			R.drawable.stairs_90deg };
	int[] furnitureDesc = new int[] { R.string.bed_double, R.string.sink,
			R.string.chair_wheels, R.string.sofa_3_seats, R.string.toilet,
			R.string.table_square_4chairs, R.string.stove,
			R.string.washing_machine, R.string.stairs_180deg,
			R.string.stairs_360deg, R.string.stairs_90deg };

	int[][] arrIds = new int[][] { windowsId, wallpaperId, wallId, tilesId,
			carpetsId, picturesId, furnitureId };
	int[][] arrDesc = new int[][] { windowsDesc, wallpaperDesc, wallDesc,
			tilesDesc, carpetsDesc, picturesDesc, furnitureDesc };

	MyApplication myApp = MyApplication.getInstance();
	
	/**
	 * Category index given to the constructor. It selects the dialog title, the table row and the
	 * cache key.
	 */
	int m_category = -1;
	
	private TextureGridData m_data = TextureGridData.getInstance();

	ProgressDialog m_progressDialog;
	
	/**
	 * A Handler made with the no-argument constructor binds to the looper of the thread that
	 * creates this object, so the worker thread's message is handled back on that thread. Message
	 * 0 means the list is ready. The contains check covers the case where nothing was added for
	 * the category. Any other message shows the failure toast.
	 */
	private Handler m_handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				if (m_progressDialog != null && m_progressDialog.isShowing()) {
					m_progressDialog.dismiss();
				}
				if (m_data.contains(m_category)) {
					Vector<TexturesGridItem> textureItems = m_data.get(m_category);
					// Bitmaps are decoded before the adapter is attached, so each cell has its
					// image on first draw.
					loadImages(textureItems);
					m_adapter = new TextureGridAdapter(m_activity, textureItems);
					m_gridView.setAdapter(m_adapter);
					m_dlg.show();
				} else {
					Toast.makeText(m_activity, "Fecthing failed",
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(m_activity, "Fecthing failed",
						Toast.LENGTH_LONG).show();
			}
		}
	};

	/**
	 * Builds the dialog and starts the load. The dialog is shown later by the handler, not here.
	 */
	public TexturesGrid(final CanvasActivity activity, int iCategory) {
		m_activity = activity;
		m_category = iCategory;
		View layout = LayoutInflater.from(activity).inflate(R.layout.textures_grid, null);
		m_dlg = new Dialog(activity);
		m_dlg.setContentView(layout);
		m_dlg.setTitle(mTextArray[iCategory]);
		// onDismiss runs after both a click and a cancel. Bitmaps for the whole category are
		// recycled first and then the selection is passed on. The activity therefore receives the
		// item with image already null, leaving resId or imagePath to identify it. The next dialog
		// for this category decodes the bitmaps again in loadImages.
		m_dlg.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog) {
				recycleImages(m_category);
				if ( m_selectedItem != null)
					m_activity.onSelectTexturePattern(m_selectedItem);
			}
		});
		
		
		m_gridView = (GridView) layout.findViewById(R.id.textures_gridview);
		m_gridView.setOnItemClickListener(this);
		
		// Cached categories skip the worker thread. The message is still posted rather than
		// handled inline, so the dialog appears after the constructor returns.
		if (m_data.contains(iCategory)) {
			m_handler.sendEmptyMessage(0);
		}
		else
		{
			// The progress dialog stays up until the handler dismisses it.
			m_progressDialog = ProgressDialog.show(m_activity, "", m_activity.getString(R.string.FetchTextures));
			new Thread(new Runnable() {
				@Override
				public void run() {
					populateResTextures(m_activity);
					m_handler.sendEmptyMessage(0);
				}
			}).start();
			
		}
		
	}
	
	/**
	 * One OutOfMemoryError ends the loop. Items after the failing one keep a null image and show
	 * empty cells, and the user gets a toast.
	 */
	private void loadImages(Vector<TexturesGridItem> textureItems){
		try {
			for(TexturesGridItem item : textureItems){
				item.loadImage(m_activity);
			}
		} catch (OutOfMemoryError e) {
			Log.d(TAG, "TextureGrid.LoadImages OutOfMemory");
			Utils.showToast(m_activity, R.string.NotEnoughMemory);
		}
	}

	/**
	 * Iterates the cached vector. get returns null for an uncached category, so this relies on the
	 * category having been populated.
	 */
	protected void recycleImages(int category) {
		Vector<TexturesGridItem> textureItems = m_data.get(category);
		for(TexturesGridItem item : textureItems){
			item.recycleImage();
		}
	}
	
	/**
	 * Builds one item per resource of the category, with id -1 and no url or path, so loadImage
	 * takes the resId branch. It runs on the worker thread and appends to the shared cache.
	 */
	private void populateResTextures(Activity context){
		int []drawableId = arrIds[m_category];
		int []descId = arrDesc[m_category];
		int len = drawableId.length;
		for(int i = 0; i < len; i++){
			TexturesGridItem item = new TexturesGridItem();
			item.id = -1;
			item.description = null;
			item.url = null;
			item.name = m_activity.getResources().getString(descId[i]);
			item.category_id = m_category;
			item.resId = drawableId[i];
			m_data.addTextureByCategory(m_category, item);
		}
	}
	
	/**
	 * Fetches a JSON list for the category only when the device is connected and getRemoteTextures
	 * reports success into sb.
	 */
	private void addRemoteTextures(Activity context) {
		// download textures file
		StringBuilder sb = new StringBuilder();
		if (myApp.isConnected(context) && myApp.getRemoteTextures(m_category, sb)) {
			String sUTF = sb.toString();
			ParseRemoteTextures(sUTF);
		}
	}

	/**
	 * Expects an array of objects with id, name, description and url. Each image is saved in the
	 * app directory under the last path segment of its url. For example, a url ending in
	 * tex/brick.png gives fileName brick.png, and a url with no slash is used whole. A
	 * JSONException stops parsing, and items added before the bad entry stay in the cache.
	 */
	private void ParseRemoteTextures(String json) {
		try {
			JSONTokener tokener = new JSONTokener(json);
			JSONArray jsonArray = new JSONArray(tokener);
			int count = jsonArray.length();
			for (int i = 0; i < count; i++) {
				JSONObject o = jsonArray.getJSONObject(i);
				TexturesGridItem item = new TexturesGridItem();
				item.id = o.getInt("id");
				item.category_id = m_category;
				item.name = o.getString("name");
				item.description = o.getString("description");
				item.url = o.getString("url");
				int slash = item.url.lastIndexOf('/');
				String fileName = item.url;
				if (slash != -1)
					fileName = item.url.substring(slash + 1);
				item.imagePath = myApp.MyRoomDir(m_activity) + "/" + fileName;
				myApp.importFileFromURL(m_activity, item.url, item.imagePath);
				m_data.addTextureByCategory(m_category, item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	

	@Override
	public void onItemClick(AdapterView<?> parent, View v,
			int position, long id)
	{
		// getItem returns the TexturesGridItem from the adapter's vector. Dismissing triggers
		// onDismiss, which delivers it.
		m_selectedItem =(TexturesGridItem)m_adapter.getItem(position);
		m_dlg.dismiss();	
	}

}
