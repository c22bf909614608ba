/*
 * Shows a modal color picker with two eight-column grids, one over the alternate (background)
 * palette and one over the main (foreground) palette, inside a themed alert dialog. The current
 * choice lives in the dialog's selectedIndex and selectedForeground fields. applyState seeds these
 * fields, and both grids' adapters read them to mark the chosen cell. Tapping a cell records the
 * choice, redraws both grids, reports the side and index to the listener if one is set, and closes
 * the dialog. show applies the dialog theme only after the dialog is on screen.
 */
package mong.moptt.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import app.ansi.CommonUtils;
import app.ansi.AppLog;
import app.ansi.AnsiAttributes;
import app.ansi.ThemeManager;

import mong.moptt.R;

public class ColorPickerDialog {
	Context context;
	androidx.appcompat.app.AlertDialog dialog;
	/**
	 * Pixel side of every grid cell; it starts at 50 here and onLayout replaces it with the grid's
	 * measured width divided by eight. getView also uses a third of it as the selection stroke
	 * width.
	 */
	int cellSize;
	OnColorSelectedListener listener;
	/**
	 * -1 means no cell is marked; otherwise it is a position in the grid chosen by
	 * selectedForeground.
	 */
	int selectedIndex = -1;
	boolean selectedForeground = false;

	public ColorPickerDialog(Context context) {
		this.context=context;
		Context ctxWrapper=ThemeManager.getInstance().wrapContext(context);
		// The picker layout is inflated with the plain context, while the builder gets the
		// theme-wrapped one.
		PickerLayout layout=new PickerLayout(context);

		cellSize=50;
		ThemedAlertDialogBuilder b=new ThemedAlertDialogBuilder(ctxWrapper);
		b.setTitle("文字色彩");
		b.setView(layout);
		b.d(null);

		dialog=b.create();
	}

	public void dismiss(){
		dialog.dismiss();
	}

	public androidx.appcompat.app.AlertDialog getDialog(){
		return  dialog;
	}

	/**
	 * bright selects the foreground grid. A color of 127 maps to -1 so neither grid marks a cell;
	 * any other value is used directly as a grid position.
	 */
	public void applyState(AnsiAttributes st){
		selectedForeground=st.bright;
		selectedIndex=st.color ==127?-1: st.color;
	}

	public void setListener(OnColorSelectedListener l){
		listener=l;
	}

	public void show(){
		dialog.show();
		ThemedAlertDialogBuilder.applyDialogTheme(dialog);
	}



	public abstract static class OnColorSelectedListener{
		public abstract void onColorSelected(boolean foreground, int index);
	}

	class PickerLayout extends FrameLayout {
		GridView backgroundGrid, foregroundGrid;

		public PickerLayout(Context context) {
			super(context);
			LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View mView=inflater.inflate(R.layout.ptt_color_picker,this,true);

			backgroundGrid=(GridView)mView.findViewById(R.id.gridBackground);
			backgroundGrid.setNumColumns(8);
			// The adapter's false flag ties this grid to selectedForeground == false when getView
			// decides which cell is marked.
			backgroundGrid.setAdapter(new ColorAdapter(false, ThemeManager.getInstance().altPalette));
			backgroundGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					ColorPickerDialog outer=getOuter();
					// Both adapters are refreshed below, because the previously marked cell may
					// sit in the other grid.
					outer.selectedForeground=false;
					outer.selectedIndex=position;
					((ColorAdapter)backgroundGrid.getAdapter()).notifyDataSetChanged();
					((ColorAdapter)foregroundGrid.getAdapter()).notifyDataSetChanged();
					// The listener receives the outer fields just set, so it sees the side and
					// position of this tap.
					if(listener!=null)
						listener.onColorSelected(selectedForeground,selectedIndex);
					dismiss();
				}
			});

			foregroundGrid=(GridView)mView.findViewById(R.id.gridForeground);
			foregroundGrid.setNumColumns(8);
			foregroundGrid.setAdapter(new ColorAdapter(true, ThemeManager.getInstance().palette ));
			foregroundGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					ColorPickerDialog outer=getOuter();
					// Same flow as the background grid, but it marks the choice as foreground.
					outer.selectedForeground=true;
					outer.selectedIndex=position;
					((ColorAdapter)backgroundGrid.getAdapter()).notifyDataSetChanged();
					((ColorAdapter)foregroundGrid.getAdapter()).notifyDataSetChanged();
					if(listener!=null)
						listener.onColorSelected(selectedForeground,selectedIndex);
					dismiss();
				}
			});

		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);
			// A grid measured 400 px wide gives 50 px cells and, in getView, a 16 px stroke (50/3
			// in integer division).
			AppLog.debug("PttColorPicker","Dialog size: "+String.valueOf(right-left)+"x"+String.valueOf(bottom-top));

			// eight cells per row
			cellSize=backgroundGrid.getMeasuredWidth()/8;
		}

		final ColorPickerDialog getOuter(){
			return ColorPickerDialog.this;
		}
	}

	/**
	 * Each instance serves one grid; foreground says which side it draws, and colors holds one
	 * ARGB value per cell.
	 */
	public class ColorAdapter extends BaseAdapter {
		boolean foreground;
		private int[] colors;

		public ColorAdapter(boolean foreground,int[] colorList) {
			this.foreground=foreground;
			colors=colorList;
		}

		@Override
		public int getCount() {
			return colors.length;
		}

		/**
		 * Clicks use only the position, so no item object or id is needed.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView cell;
			if(convertView==null) {
				cell = new TextView(context);

				cell.setGravity(Gravity.CENTER);
			}
			else
				cell=(TextView)convertView;

			int color =colors[position];

			// The Integer tag remembers the color a recycled cell was painted with, so the
			// drawable is rebuilt only when the color differs.
			if(cell.getTag()==null|| (Integer)cell.getTag() !=color) {
				GradientDrawable stNormal=new GradientDrawable();
				stNormal.setColor(color);

				// For example, 0x404040 gives r=g=b=64, with average 64 and max 64, so the text is
				// white. Pure blue 0x0000FF averages 85, but its max of 255 exceeds 200, so the
				// text is black.
				int r = (color >> 16) & 0xff;
				int g = (color >> 8) & 0xff;
				int b = color & 0xff;

				int textColor,adjBgr;

				// white text on dark cells, black text on light ones
				if ((r + g + b) / 3 <= 128 && Math.max(b,Math.max(r,g))<=200)
					textColor = 0xffffffff;
				else
					textColor = 0xff000000;

				cell.setTextColor(textColor);

				adjBgr =CommonUtils.blendColors(textColor,color,.5f);
				// Masking to the low 24 bits drops the blend's alpha, and parsing the six-digit
				// hex string yields a fully opaque stroke color.
				int strokeColor = Color.parseColor(String.format("#%06X", ((adjBgr & 0xffffff))));

				stNormal.setStroke(cellSize/3, strokeColor);

				// Pressed and selected cells show the stroked drawable; all other cells show a
				// plain fill of the color.
				StateListDrawable stList =new StateListDrawable();
				stList.addState(new int[]{android.R.attr.state_pressed},stNormal);
				stList.addState(new int[]{android.R.attr.state_selected},stNormal);
				stList.addState(new int[]{-android.R.attr.state_selected},new ColorDrawable(color));

				cell.setBackgroundDrawable(stList);
				cell.setTag(new Integer(color));
			}

			// Layout params are set on every call, so even cached cells follow the current
			// cellSize.
			cell.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
			// Only the grid whose side matches selectedForeground marks a cell, and only at
			// selectedIndex.
			boolean selected=foreground==selectedForeground && selectedIndex ==position;
			cell.getBackground().setState(selected?new int[]{android.R.attr.state_selected}:new int[]{});

			// Text is cleared for other positions because cells are recycled.
			if(position==0)
				cell.setText("背景");
			else if (position==7)
				cell.setText("前景");
			else
				cell.setText("");

			return cell;
		}

	}
}
