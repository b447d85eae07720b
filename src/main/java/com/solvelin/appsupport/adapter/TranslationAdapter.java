package com.solvelin.appsupport.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.adapter.item.LanguageItem;

public class TranslationAdapter  extends ArrayAdapter<LanguageItem> {


	/**
	 * Background for items already translated; the watcher restores it when the text matches the
	 * saved value again.
	 */
	public static int color = Color.parseColor("#B9F6CA"); //green
	Context context;
	int layoutId;
	LanguageItem[] arrayLanguageItems=null;
	final String PREFIX = "%1$s";

	public TranslationAdapter(Context context, int layout, LanguageItem[] arrayItems) {
		super(context, layout, arrayItems);
		this.context=context;
		this.layoutId = layout;
		this.arrayLanguageItems=arrayItems;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LanguageItem langItem= arrayLanguageItems[position];
		//check if view item exists
		if(convertView==null){
			convertView=createViev(parent,position);
		}
		else{
			ViewHolder holder =(ViewHolder)convertView.getTag();
			// A view is tied to one position through holder.ref, because its watcher writes into
			// arrayLanguageItems[holder.ref]. A view from another position is replaced rather than
			// rebound.
			if( holder.ref!=position ){  //view was created for another position
				convertView=createViev(parent,position);
			}
		}
		if(convertView!=null){
			ViewHolder holder =(ViewHolder)convertView.getTag();
			if(langItem!=null){
				holder.editText.setText(langItem.foreignString);
				holder.textView.setText(langItem.englishString);
				if(langItem.translated==true){ holder.editText.setBackgroundColor(color); }

				Editable ed = holder.editText.getText();
				// The placeholder guard is installed only when the text contains "%1$s".
				if(ed.toString()!=null && ed.toString().contains(PREFIX)) {

					holder.editText.getText().setFilters(new InputFilter[]{new InputFilter() {

						@Override
						public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
							// Returning null accepts the edit as typed; a non-null value replaces
							// the edited range. Example: for "Hi %1$s!" (pos 3, leng 4), deleting
							// all of it returns "%1$s", so only the placeholder is left.
							CharSequence sequence=null;
							int pos = -1;
							int leng=PREFIX.length();
							if(dest.toString().contains(PREFIX)) {
								pos =dest.toString().indexOf(PREFIX);
								// block when trying to select part of the string with the cursor, if one of the events happen in this way  return the %1s
								if((dstart<pos && dend>=pos )||(dstart>=pos && dstart<=pos+leng)){
									//if it was blocked by select and delete
									if(source.toString().equals("")){
										//complete select - keep the text besides %1$s
										if(dstart<=pos && dend>=pos+leng)
											sequence=dest.subSequence(pos,pos+leng);
											//select from left outside of %1$s to inside action item
										else if(dstart<=pos && dend>=pos)
											sequence=dest.subSequence(pos,dend);
											//select from inside of %1$s to right
										else if(dstart>=pos && dend<=pos+leng)
											sequence=dest.subSequence(dstart,dend);
												//action item to outside right
										else if(dstart>=pos && dstart<=pos+leng && dend>=pos+leng)sequence=dest.subSequence(dstart,pos+leng);
									}
									//standard click with cursor and press any key
									else{
										// Typing with the cursor strictly inside the placeholder
										// returns "", so the key is dropped.
										if(dstart==dend && dstart>pos && dstart<pos+leng) {
											//this case is in the middle of the %1$s
											sequence="";
										}
										// press a key when the selection is from left outside to right of %1$s
										else{
											// The last typed character is kept. For
											// single-character input, index equals dstart. It is
											// kept at most dend, so pasted text never moves it
											// past the edited range.
											String lastChar=source.toString().charAt(source.toString().length()-1)+"";
											int index=Math.min(source.toString().length()+dstart-1, dend);
											if( index<=pos && dend>pos+leng ) {
												// Example: replacing all of "Hi %1$s!" with "x"
												// gives "%1$sx".
												sequence=dest.subSequence(pos,pos+leng)+lastChar;
											}
											//in case of click without selection - inserting char in text
											else if(index<pos && dend>pos) { sequence=lastChar+dest.subSequence(pos,dend); }
											// in case selection

											else if(  index>pos && dend<pos+leng) sequence=dest.subSequence(index,dend);
											else if( index>pos && index<pos+leng && dend>pos+leng ) {
												sequence=dest.subSequence(index,pos+leng)+lastChar;
											}
										}
									}

								}
							}
							return  sequence;
						}

					}});

				}
			}
		}
		return convertView;
	}



	public View createViev(ViewGroup parent,int position){
		// The context must be an Activity, or this cast throws.
		LayoutInflater  inflater = ((Activity) this.context).getLayoutInflater();
		View convertView = inflater.inflate(this.layoutId, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.textView = (TextView) convertView.findViewById(R.id.from_language);
		holder.editText = (EditText) convertView.findViewById(R.id.to_language);
		holder.ref=position;
		// Each created view gets its own watcher, bound to its holder.
		holder.editText.addTextChangedListener(new GenericTextWatcher(holder));


		convertView.setTag(holder);
		return convertView;
	}




	static class ViewHolder {
		TextView textView;
		EditText editText;
		int ref;
	}
	private class GenericTextWatcher implements TextWatcher
	{

		ViewHolder holder;
		int initialColor;
		/** Per watcher, so beforeTextChanged captures each row's starting color once. */
		int first=0;
		private GenericTextWatcher(ViewHolder holder) {
			this.holder = holder;
		}

		@Override
		public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
			//store the initial color
			if(first==0){
				first=1;
				// Assumes the EditText background is a ColorDrawable.
				ColorDrawable draw = (ColorDrawable) holder.editText.getBackground();
				initialColor = draw.getColor();
			}
		}

		@Override
		public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable editable) {
			String text=editable.toString();
			if (text != null && text.contains(PREFIX)) {
				int index = editable.toString().indexOf(PREFIX);
				// The placeholder is highlighted again after every change.
				editable.setSpan(new BackgroundColorSpan(Color.parseColor("#FFFDE7")), index, index + PREFIX.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			}
			// The text is compared with valueBeforeChange. Changed text turns yellowish; unchanged
			// text goes back to green if translated, otherwise to the initial color. Every change
			// is saved into the item.
			LanguageItem langItem = arrayLanguageItems[holder.ref];
			//if differs from the saved value after translation
			if(text.equals(langItem.valueBeforeChange)==false){
				holder.editText.setBackgroundColor(Color.parseColor("#FFF8E1"));  //light yellowish

			}
			else{ //text equals valueBeforeChange
				if(langItem.translated==true)   {
					holder.editText.setBackgroundColor(TranslationAdapter.color);
				}
				else
					holder.editText.setBackgroundColor(initialColor);

			}
			// standard save  functionality
			langItem.setForeignString(editable.toString());
		}


	}


}
