/*
 * Shows a list of Job objects as rows, each with the customer name, pickup and drop time and
 * address, misc job data, a state text, and an icon and background picked by job state. A row view
 * is inflated once, and its child views are looked up once into a ViewHolder kept in the view's
 * tag. Recycled rows reuse that holder and only get new texts and images.
 */
package zentaBex.Samcom.sic;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.joda.time.DateTime;

import zentaBex.Samcom.SICJsonProtocol.Objects.Job;

public class JobRowAdapter extends ArrayAdapter {

    /**
     * The same list object that is passed to the ArrayAdapter base, so getJob and getView read the
     * rows the base class counts.
     */
    private ArrayList<Job> mList;
    private LayoutInflater inflater;

    private Activity context;

    class ViewHolder
    {
        TextView nameData;
        TextView pickupData;
        TextView dropData;
        TextView miscData;
        TextView statusData;

        ImageView statusImage;

        Job job;
    }

    JobRowAdapter(Activity context, ArrayList<Job> lst)
    {
        super(context, R.layout.rowadapter_job, lst);

        this.context = context;
        mList = lst;

        inflater =(LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public Job getJob(int position)
    {
        Job p = null;

        // Returns null instead of throwing when the position is past the end of the list or no
        // list was given.
        if(mList != null && mList.size() > position)
            p = mList.get(position);

        return p;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        ViewHolder viewHolder;

        // A null view means no row is being recycled, so the layout is inflated and its views are
        // looked up and stored in the tag. Otherwise the holder saved earlier is taken back from
        // the tag.
        if (view==null)
        {
            view= inflater.inflate(R.layout.rowadapter_job, parent,false);

            viewHolder=new ViewHolder();
            viewHolder.nameData=(TextView)view.findViewById(R.id.rowoadapter_job_name);
            viewHolder.pickupData=(TextView)view.findViewById(R.id.rowoadapter_job_pickup);
            viewHolder.dropData=(TextView)view.findViewById(R.id.rowoadapter_job_drop);
            viewHolder.miscData=(TextView)view.findViewById(R.id.rowoadapter_job_misc);
            viewHolder.statusData=(TextView)view.findViewById(R.id.rowoadapter_job_status);

            viewHolder.statusImage=(ImageView)view.findViewById(R.id.rowoadapter_job_status_image);

            // The font is loaded from the assets for each newly inflated row, not for each bind,
            // so recycled rows keep the typeface already set on them.
            Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
            viewHolder.nameData.setTypeface(tf);
            viewHolder.pickupData.setTypeface(tf);
            viewHolder.dropData.setTypeface(tf);
            viewHolder.miscData.setTypeface(tf);
            viewHolder.statusData.setTypeface(tf);

            view.setTag(viewHolder);
        }
        else
            viewHolder = (ViewHolder) view.getTag();

        // The pickup and drop times are turned into Joda DateTime values so they can be printed as
        // HH:mm, e.g. 14:05. Both times must be non-null or the row can't be built.
        Job job = mList.get(position);

        // convert the java.util.Date date into joda date time to get formatting
        DateTime jodaPickupTime = new DateTime(job.TimePickupNegotiated.getTime());
        DateTime jodaDropTime = new DateTime(job.TimeDropEstimated.getTime());

        if(job.JobState == Job.JobStates.Avslutad)
        {
        }

        viewHolder.nameData.setText(job.Customer.Firstname + " " + job.Customer.Lastname);
        viewHolder.pickupData.setText(jodaPickupTime.toString("HH:mm") + " " + job.AddressFrom.toString());
        viewHolder.dropData.setText(jodaDropTime.toString("HH:mm") + " " + job.AddressTo.toString());
        viewHolder.miscData.setText(job.Routine + ", " + job.ServiceFee + " " + job.Currency + ", " +
                job.EquipmentString + ", " + job.Extra);
        viewHolder.statusData.setText(job.JobState.toString());

        // The padding is saved before the background is changed, because setting a background
        // resource can replace the view's padding with the drawable's own. It is put back after
        // the state branch.
        int paddingBottom = view.getPaddingBottom();
        int paddingTop = view.getPaddingTop();
        int paddingRight = view.getPaddingRight();
        int paddingLeft = view.getPaddingLeft();

        // Cancelled jobs get a red background. Finished and no-show jobs get green with their own
        // icons, and every other state gets the default background.
        if(job.JobState == Job.JobStates.Avbokad)
        {
            viewHolder.statusImage.setImageResource(R.drawable.node_icon_cancelled);
            view.setBackgroundResource(R.drawable.node_background_red);
        }
        else if(job.JobState == Job.JobStates.Avslutad)
        {
            viewHolder.statusImage.setImageResource(R.drawable.node_icon_drop);
            view.setBackgroundResource(R.drawable.node_background_green);
        }
        else if(job.JobState == Job.JobStates.Bom)
        {
            viewHolder.statusImage.setImageResource(R.drawable.node_icon_noshow);
            view.setBackgroundResource(R.drawable.node_background_green);
        }
        else
        {
            // The icon is cleared for other states because a recycled row may still show the icon
            // of the job it displayed before.
            viewHolder.statusImage.setImageDrawable(null);
            view.setBackgroundResource(R.drawable.node_background);
        }

        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

        return view;
    }

}
//endc
