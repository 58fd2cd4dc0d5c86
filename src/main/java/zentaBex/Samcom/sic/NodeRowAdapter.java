/*
 * Renders route list rows for job stops (Pickup, Drop, Via), pause start and end, and route info
 * nodes. Job stops look up their Job through SRef.sicService to add routine, fee, co-travellers
 * and seating, and to choose the icon and background from node type and job state. The row's
 * padding is saved before any background is set and restored at the end, because setting a
 * background drawable can replace the view's padding.
 */
package zentaBex.Samcom.sic;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

import zentaBex.Samcom.SICJsonProtocol.Objects.Job;

public class NodeRowAdapter extends ArrayAdapter {	
	private Activity context; 
	private LayoutInflater inflater; 
	private ArrayList<JobNode> mList = null; 
	
	NodeRowAdapter(Activity context, ArrayList<JobNode> objects) { 
		super(context, R.layout.node_pickup, objects); 
		this.context = context; 
		mList = objects; 
		inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE ); 
	}
	
	public JobNode getNode(int position)
	{
		// Returns null for a position past the end instead of throwing.
		if(mList != null && mList.size() > position)
		{
			return mList.get(position);
		}
		else return null;
	}
	
	public View getView(int position, View convertView, ViewGroup parent)
	{ 
		View view = convertView;
	
		ViewHolder holder; 

		if (view == null) 
		{ 
			view = inflater.inflate(R.layout.node_pickup, parent, false); 

			holder = new ViewHolder(); 

			holder.nameData = (TextView)view.findViewById(R.id.node_info_customer); 

			holder.timeData = (TextView)view.findViewById(R.id.node_info_time); 

			holder.roadData = (TextView)view.findViewById(R.id.node_info_address); 

			Typeface tf = Typeface.createFromAsset(context.getAssets(),
			          "fonts/Roboto-Medium.ttf");
			holder.nameData.setTypeface(tf);
			
			holder.miscData = (TextView)view.findViewById(R.id.node_info_misc); 

			view.setTag(holder); 
		} 
		else 
		{ 
			holder = (ViewHolder)convertView.getTag(); 
		}
		JobNode node = mList.get(position);
		
		holder.nameData.setText(node.customerName); 

        LocalDate dateNode = new LocalDateTime(node.dateTime.getTime()).toLocalDate();
        LocalDate dateNow = new LocalDateTime(DateTime.now()).toLocalDate();
        // daysBetween(node, now) is positive when the node lies in the past. A node tomorrow gives
        // -1 and one yesterday gives 1, and each of these gets a day prefix. Any other difference,
        // such as two days ahead, shows only the time.
        int days = Days.daysBetween(dateNode, dateNow).getDays();
        String dayDiff = "";
        if(days == -1)
            dayDiff = "Imorgon ";
        if(days == 1)
            dayDiff = "Igår ";

        holder.timeData.setText(dayDiff + new SimpleDateFormat("HH:mm").format(node.dateTime));

        if(node.address != null) {
            holder.roadData.setText(node.address.toString());
        } else {
            holder.roadData.setText("");
        }
        String miscText = "";
		
		View v = view.findViewById(R.id.node_info_image);
		// Saved here so that setPadding at the end can undo padding changes made by
		// setBackgroundResource.
		int bottom = view.getPaddingBottom();
        int top = view.getPaddingTop();
        int right = view.getPaddingRight();
        int left = view.getPaddingLeft();
        ImageView iv = (ImageView)v;
		
		if(node.jobNodeType == JobNode.JobNodeTypes.Pickup
			||node.jobNodeType == JobNode.JobNodeTypes.Drop
			||node.jobNodeType == JobNode.JobNodeTypes.Via) {
            // Details are joined with ", ". For example, Routine R, ServiceFee 100 and Currency C
            // give "R, 100 C", then co-travellers and the seating name are appended when present.
            // A job that cannot be found leaves icon, background and misc text untouched.
            Job job = SRef.sicService.getJob(node.jobId);
            if (job != null) {
                miscText += job.Routine;
                miscText += ", " + job.ServiceFee + " " + job.Currency;

                if (job.CoTravellersString != null && job.CoTravellersString.length() > 0)
                    miscText += ", " + job.CoTravellersString;

                if (job.SeatingType != null)
                    miscText += ", " + job.SeatingType.Name;

                holder.miscData.setText(miscText);


                // Drop rows use a red background. A usable latest drop time is appended in
                // brackets after the node time.
                if (node.jobNodeType == JobNode.JobNodeTypes.Drop) {
                    iv.setImageResource(R.drawable.node_icon_drop);
                    view.setBackgroundResource(R.drawable.node_background_red);
                    if (job.TimeDropLatest != null) {
                        DateTime dt = new DateTime(job.TimeDropLatest.getTime());
                        // dates before this are treated as unset
                        if (dt.isAfter(DateTime.parse("2010-01-01T01:00")))
                            holder.timeData.setText(holder.timeData.getText() + " [" + dt.toString("HH:mm") + "]");
                    }
                } else if (node.jobNodeType == JobNode.JobNodeTypes.Pickup) {
                    // Pickup rows start with the plain background. A Påbörjad or Avslutad job
                    // turns them green with the started icon and appends the pickup time to the
                    // name, and Bom shows the no-show icon.
                    int backgroundId = R.drawable.node_background;
                    if (job != null) {
                        if (job.JobState == Job.JobStates.Påbörjad || job.JobState == Job.JobStates.Avslutad) {
                            backgroundId = R.drawable.node_background_green;
                            iv.setImageResource(R.drawable.node_icon_started);
                            if (job != null && job.TimePickedUp != null) {
                                holder.nameData.append(" (" + SRef.currentActivity.getString(R.string.started) + " " + job.TimePickedUp.toString("HH:mm") + ")");
                            }
                        } else if (job.JobState == Job.JobStates.Bom) {
                            iv.setImageResource(R.drawable.node_icon_noshow);
                        } else
                            iv.setImageResource(R.drawable.node_icon_pickup);
                    } else
                        Log.e("Samcom", "Job is null in NodeRowAdapter. Id=" + node.jobId);
                    view.setBackgroundResource(backgroundId);
                } else {
                    // A Via row has no icon and uses the plain background.
                    iv.setImageDrawable(null);
                    view.setBackgroundResource(R.drawable.node_background);
                }
            }
        }
        else if(node.jobNodeType == JobNode.JobNodeTypes.PausStart || node.jobNodeType == JobNode.JobNodeTypes.PausEnd)
        {
            // Pause rows replace the address line with a fixed start or end text and clear the
            // misc line.
            iv.setImageResource(R.drawable.node_icon_pause);
            holder.miscData.setText("");
            if(node.jobNodeType == JobNode.JobNodeTypes.PausStart)
                holder.roadData.setText("Pausen startar");
            else if(node.jobNodeType == JobNode.JobNodeTypes.PausEnd)
                holder.roadData.setText("Pausen slutar");
            int backgroundId = R.drawable.node_background;
            view.setBackgroundResource(backgroundId);
        }
        else if(node.jobNodeType == JobNode.JobNodeTypes.RouteInfo)
        {
            // Route info rows show the address name and a fixed hint text.
            iv.setImageResource(R.drawable.node_icon_route);
            holder.roadData.setText(node.address.Name);
            holder.miscData.setText("Kan hämtas 0-50 min innan start");
            int backgroundId = R.drawable.node_background;
            view.setBackgroundResource(backgroundId);
        }

		// Restores the padding captured before the background was changed.
		view.setPadding(left,top,right,bottom);

	return view; 
	} 

	class ViewHolder 
	{ 
		JobNode node; 

		TextView nameData; 

		TextView timeData; 

		TextView roadData; 
		
        TextView miscData;

	}

}
