/*
 * Shows a list of plain strings, one per row, in the medium Roboto font. New rows are inflated
 * once and then recycled through a ViewHolder kept in the view tag.
 */
package zentaBex.Samcom.sic;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class OneLineRowAdapter extends ArrayAdapter {	
	private Activity context; 
	private LayoutInflater inflater;
	private ArrayList<String> mList = null;
	
	OneLineRowAdapter(Activity context, ArrayList<String> objects) { 
		super(context, R.layout.popup_onerowtextitem, objects); 
		this.context = context; 
		mList = objects; 
		inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE ); 
	}
	
	public String getMessage(int position)
	{
		// Returns null for a position past the end instead of throwing.
		if(mList != null && mList.size() > position)
		{
			return mList.get(position);
		}
		else return null;
	}
	
	public ArrayList<String> getAllMessages()
	{
		// Returns the backing list itself, so changes a caller makes to it change the adapter's
		// data.
		return mList;
	}
	
	public View getView(int position, View convertView, ViewGroup parent)
	{ 
		View view = convertView;
	
		ViewHolder holder; 
		// Inflation and font loading happen only here, for a row that has no recycled view.
		if (view == null) 
		{ 
			view = inflater.inflate(R.layout.popup_onerowtextitem, parent, false);
			inflater.inflate(R.layout.popup_onerowtext, null, false);

			holder = new ViewHolder(); 

			holder.messageData = (TextView)view.findViewById(R.id.popup_onerowtextitem_message);
			
			Typeface tf = Typeface.createFromAsset(context.getAssets(),
			          "fonts/Roboto-Medium.ttf");

			holder.messageData.setTypeface(tf);
			
			view.setTag(holder); 
		} 
		else 
		{ 
			// A recycled row brings back the holder created when it was first inflated.
			holder = (ViewHolder)convertView.getTag(); 
		}
		String message = mList.get(position);
			
		
		holder.messageData.setText(message);

		return view; 
	}

	class ViewHolder 
	{ 
		TextView messageData;
	}
}
