/*
 * Stores Job objects in one SQLite table keyed by job id, with the state as text for filtering and
 * the whole job as the bytes Job.serialize gives. Every write builds its row through toValues.
 * Every read goes through readJobs, which rebuilds each job with Job.createJob and returns the
 * jobs ordered by id.
 */
package zentaBex.Samcom.sic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import zentaBex.Samcom.SICJsonProtocol.Objects.Job;
import zentaBex.Samcom.SICJsonProtocol.Objects.Job.JobStates;

/**
 * Keeps the jobs on the device, one row per job id, the job itself in its Job.serialize form.
 */
public class DatabaseHandler extends SQLiteOpenHelper
{
	private static final String DATABASE_NAME = "samcom";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_JOBS = "jobs";

	public DatabaseHandler(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// state holds String.valueOf(JobState), and getAllActiveJobs matches it against the enum's
		// name(), so the two must agree.
		db.execSQL("CREATE TABLE " + TABLE_JOBS + " (id INTEGER PRIMARY KEY, state TEXT, data BLOB)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Any version change drops every stored job and recreates an empty table.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_JOBS);
		onCreate(db);
	}

	private ContentValues toValues(Job job)
	{
		ContentValues values = new ContentValues();
		values.put("id", job.JobId);
		values.put("state", String.valueOf(job.JobState));
		values.put("data", job.serialize());
		return values;
	}

	/**
	 * Stores the job; a stored job with the same id is replaced.
	 */
	public void addJob(Job job)
	{
		getWritableDatabase().insertWithOnConflict(TABLE_JOBS, null, toValues(job), SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void updateJob(Job job)
	{
		// Changes nothing when no row has the job's id; unlike addJob it never inserts.
		getWritableDatabase().update(TABLE_JOBS, toValues(job), "id = ?", new String[] { String.valueOf(job.JobId) });
	}

	public void deleteJob(Job job)
	{
		deleteJob(job.JobId);
	}

	public void deleteJob(long jobId)
	{
		getWritableDatabase().delete(TABLE_JOBS, "id = ?", new String[] { String.valueOf(jobId) });
	}

	public void deleteAllJobs()
	{
		getWritableDatabase().delete(TABLE_JOBS, null, null);
	}

	public ArrayList<Job> getAllJobs()
	{
		return readJobs(null, null);
	}

	/**
	 * The jobs not yet ended: OPlanerad, Planerad and Påbörjad.
	 */
	public ArrayList<Job> getAllActiveJobs()
	{
		return readJobs("state IN (?, ?, ?)", new String[] { JobStates.OPlanerad.name(), JobStates.Planerad.name(), JobStates.Påbörjad.name() });
	}

	private ArrayList<Job> readJobs(String selection, String[] selectionArgs)
	{
		ArrayList<Job> jobs = new ArrayList<Job>();
		// Only the data column is read, since each job is rebuilt from its bytes alone.
		Cursor cursor = getReadableDatabase().query(TABLE_JOBS, new String[] { "data" }, selection, selectionArgs, null, null, "id");
		try
		{
			while (cursor.moveToNext())
			{
				Job job = Job.createJob(cursor.getBlob(0));
				// A row that Job.createJob cannot rebuild gives null and is skipped, so the rest
				// are still returned.
				if (job != null)
					jobs.add(job);
			}
		}
		finally
		{
			// Runs even when a rebuild throws, so the cursor is always closed.
			cursor.close();
		}
		return jobs;
	}
}
