/*
 * Renders SicMessage rows with a time, a title and a body in a list popup. It keeps the caller's
 * list rather than a copy, so changes to that list show after the adapter is notified. Recycled
 * rows reuse a ViewHolder stored in the view tag, which avoids repeated lookups.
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

public class MessageRowAdapter extends ArrayAdapter {	
	private Activity context; 
	private LayoutInflater inflater;
	private ArrayList<SicMessage> mList = null;
	
	MessageRowAdapter(Activity context, ArrayList<SicMessage> objects) { 
		super(context, R.layout.popup_messageitem, objects); 
		this.context = context; 
		mList = objects; 
		inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE ); 
	}
	
	public SicMessage getMessage(int position)
	{
		// Returns null for a position past the end instead of throwing.
		if(mList != null && mList.size() > position)
		{
			return mList.get(position);
		}
		else return null;
	}
	
	public ArrayList<SicMessage> getAllMessages()
	{
		// A shallow copy: callers may reorder or trim it without touching the adapter, but the
		// SicMessage objects are shared.
		return (ArrayList<SicMessage>)mList.clone();
	}
	
	public View getView(int position, View convertView, ViewGroup parent)
	{ 
		View view = convertView;
	
		ViewHolder holder; 
		// Inflating the row and loading the font happen only for a new row. A recycled row takes
		// its holder from the tag set below.
		if (view == null) 
		{ 
			view = inflater.inflate(R.layout.popup_messageitem, parent, false); 
			holder = new ViewHolder(); 
			holder.timeData = (TextView)view.findViewById(R.id.popup_messageitem_timeReceived); 
			holder.titleData = (TextView)view.findViewById(R.id.popup_messageitem_title);
			holder.messageData = (TextView)view.findViewById(R.id.popup_messageitem_message);
			
			// The font is loaded from assets once for each newly inflated row.
			Typeface tf = Typeface.createFromAsset(context.getAssets(),
			          "fonts/Roboto-Medium.ttf");

			holder.timeData.setTypeface(tf);	
			holder.titleData.setTypeface(tf);
			
			view.setTag(holder); 
		} 
		else 
		{ 
			holder = (ViewHolder)convertView.getTag(); 
		}
		SicMessage message = mList.get(position);
		
		// Visibility is set on every bind because rows are reused. GONE also collapses the space
		// the time would take.
		if(message.hideTime == false)
		{
			holder.timeData.setVisibility(View.VISIBLE);
			holder.timeData.setText(message.time.toString("HH:mm")); 
		}
		else
			holder.timeData.setVisibility(View.GONE);
			
		holder.titleData.setText(message.title);
		holder.messageData.setText(message.message);

		return view; 
	}

	class ViewHolder 
	{ 
		SicMessage message; 
		TextView timeData; 
		TextView titleData;
		TextView messageData;
	}
}
