/*
 * Supplies rows for a list or grid view from a list of Thumb items. For each row it inflates the
 * thumb layout and fills in an icon, a name and an optional comment. getView reuses a recycled row
 * when that row's tag holds a Holder, so the views are looked up by id only once per inflated row.
 * The icon comes from the item's drawable if it has one; otherwise a drawable resource is looked
 * up by name at runtime. An out-of-memory error while setting the icon is logged and toasted, and
 * the row text is still filled.
 */
package com.zalvotec.appchooser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvotec.debug.D;

import java.util.List;

public class Thumb_BaseAdapter extends BaseAdapter{
	private static final String TAG="Computer_List_BaseAdapter";
	private Context mcontext=null;
	private List<Thumb>	mItems=null;
	/**
	 * Size suffix appended by resR: with 48, the name "folder" becomes the drawable "folder_48".
	 */
	public int imgRes=48;
	public Thumb_BaseAdapter(Context context,List<Thumb> items){
		this.mcontext=context;
		this.mItems=items;
	}

    @Override
    public int getCount() {
    	int msize=0;
    	if(this.mItems!=null) msize=this.mItems.size();
        return msize;
    }

    @Override
    public Thumb	getItem(int position) {
    	Thumb iResult=null;
    	// Returns null for any position outside 0..count-1, which includes every position when the
    	// list is null.
    	if(position>=0 && position<this.getCount()) iResult=this.mItems.get(position);
        return iResult;
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an item's id changes when earlier items are inserted or
        // removed.
        return position;
    }

    @Override
    public void notifyDataSetChanged() {
        D.i("()");
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	Thumb item=this.mItems.get(position);
    	Holder	holder=null;
    	if(convertView!=null){
	        holder=(Holder)convertView.getTag();
    	}
        
        if(holder==null){
			convertView = LayoutInflater.from(this.mcontext).inflate(R.layout.thumb, null);
			holder=new Holder();
			holder.mfileIcon = (ImageView)convertView.findViewById(R.id.thumbicon);
			holder.mfileName = (TextView)convertView.findViewById(R.id.thumbname);
			holder.mfileComment = (TextView)convertView.findViewById(R.id.thumbcomment);
        	convertView.setTag(holder);
        }
        D.d("item.iconResource="+item.iconResource);

        if(holder != null && item!=null){
        	try {
	        	//icon
	            if(item.icon!=null) holder.mfileIcon.setImageDrawable(item.icon);
	            else{
	            	// "none" clears the image by passing resource id 0. An empty name falls back
	            	// to the sized folder drawable, and any other name is looked up as written.
	            	if(item.iconResource.equals("none")){
	            		holder.mfileIcon.setImageResource(0);
	            	}else if(item.iconResource.length()>0){
	            		holder.mfileIcon.setImageResource(getR(item.iconResource));
	            	}else{
	            		holder.mfileIcon.setImageResource(resR("folder"));
	            	}
	            }
        	} catch (OutOfMemoryError e) {
        		this.handle_process_error(e);
			}

        	// set value into textview
        	holder.mfileName.setText(item.name);
        	holder.mfileComment.setText(item.comment);
        	// GONE rather than INVISIBLE, so an empty comment takes no space in the row.
        	holder.mfileComment.setVisibility(item.comment.length()>0?View.VISIBLE:View.GONE);
        }
        return convertView;
    }
    class Holder {
        ImageView mfileIcon;
        TextView  mfileName;
        TextView  mfileComment;
    }
    public int resR(String name){
    	return getR(name+"_"+imgRes);
    }
    /**
     * getIdentifier returns 0 when no drawable of that name exists in the app's own package.
     */
    public int getR(String name){
        return this.mcontext.getResources().getIdentifier(name, 
        		"drawable", this.mcontext.getPackageName() );
    }
    protected void handle_process_error(Throwable e){
    	e.printStackTrace();
    	String errMsg=e.getMessage();
    	// Falls back to the simple class name when the message is missing, empty or the literal
    	// text "null".
    	if(errMsg==null || errMsg.length()==0 || errMsg.equals("null")) errMsg=e.getClass().getSimpleName();
    	msg("Error: "+errMsg);
	}
    private void msg(String message){
		D.e("("+message+")");
		// Any failure to show the toast is swallowed, so reporting an error cannot throw out of
		// getView.
		try{
			Toast toast = Toast.makeText(this.mcontext, message, Toast.LENGTH_LONG);
			toast.show();
		}catch (Throwable e) {
		}
	}
}
