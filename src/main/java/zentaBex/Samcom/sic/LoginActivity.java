/*
 * Shows a car-number and password form and runs the login. attemptLogin checks the fields, then
 * starts UserLoginTask. That task posts a Login request through SICApplication.callWebService and
 * waits for a LoginReply that comes back separately through MainMessageHandler. It does this by
 * polling getMessages for up to five rounds, then sending one manual GetMessages request. The
 * override handler set in attemptLogin sends any LoginReply to the task. Once the task finishes,
 * onPostExecute either saves the auth token and opens DriverLoginActivity or MainActivity, or
 * shows an error dialog. State is shared through static fields on SRef and SICApplication, such as
 * currentActivity, isForeground, carId, gcmRegId and authToken.
 */
package zentaBex.Samcom.sic;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

import java.lang.ref.WeakReference;

import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.GetMessages;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.GetMessagesReply;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.Login;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.LoginReply;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.SendAppData;
import zentaBex.Samcom.SICJsonProtocol.ProtocolContainer;

public class LoginActivity extends Activity
{
    /**
     * Non-null only while a login is running. attemptLogin ignores new taps while it is set, and
     * onPostExecute and onCancelled clear it.
     */
    private UserLoginTask mAuthTask = null;

    /**
     * Holds the text of the car-number field, which is also saved as the car_id preference after a
     * successful call.
     */
    private String mEmail;
    private String mPassword;

    private EditText mEmailView;
    private EditText mPasswordView;
    private View mLoginFormView;
    private View mLoginStatusView;
    private TextView mLoginStatusMessageView;
    private LoginReply loginReply = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // When the app is flagged as closed, the activity finishes without building any UI.
        if(SRef.isAppClosed == true)
        {
            finish();
        }
        else
        {
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            setContentView(R.layout.activity_login);

            // Background code uses SRef.currentActivity as the context for toasts, so it is set
            // before any login can start.
            SRef.currentActivity = this;

            findViewById(R.id.logobar_statusContainer).setVisibility(View.INVISIBLE);

            mEmailView = (EditText) findViewById(R.id.login_carNumber);

            mEmail = SICApplication.GetStringPreference("car_id");

            mEmailView.setText(mEmail);

            mPasswordView = (EditText) findViewById(R.id.login_password);
            mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                    // IME_NULL, which is sent for the Enter key, submits the form from the
                    // password field.
                    if (id == EditorInfo.IME_NULL) {
                        attemptLogin();
                        return true;
                    }

                    return false;
                }
            });

            // If a car number was saved before, focus goes straight to the password.
            if (mEmail != null && mEmail.length() > 0) {
                mPasswordView.requestFocus();
            }

            mLoginFormView = findViewById(R.id.login_form);
            mLoginStatusView = findViewById(R.id.login_status);

            mLoginStatusMessageView = (TextView) findViewById(R.id.login_status_message);
            findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    attemptLogin();
                }
            });

            SICApplication.isForeground = true;

            if (SRef.sicService != null)
                SRef.sicService.updateNotification("Logga in");

            // Without a stored GCM id, register starts registration and the id arrives elsewhere.
            // Otherwise the id is stored in SICApplication.gcmRegId, which the Login request
            // sends. Exceptions from the device and manifest checks are swallowed, so login still
            // works without GCM.
            try {
                GCMRegistrar.checkDevice(this);
                GCMRegistrar.checkManifest(this);

                final String regId = GCMRegistrar.getRegistrationId(this);

                if (regId.equals("")) {
                    GCMRegistrar.register(this, SRef.GCM_SENDER_ID);
                } else {
                    Log.v("Samcom", "Device already registered with GCM (regId=" + regId + ")");
                    SICApplication.gcmRegId = regId;
                }
            } catch (Exception e) {
            }

            Button btnQuit = (Button) findViewById(R.id.login_btn_quit);

            btnQuit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Quit stops the service and closes the screen only when the service exists;
                    // otherwise the tap does nothing.
                    if (SRef.sicService != null) {
                        SRef.sicService.stopForeground(true);
                        SRef.sicService.stopSelf();

                        finish();
                    }
                }
            });
        }
    }
    //endm onCreate

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_login, menu);
        return true;
    }
    //endm onCreateOptionsMenu

    public void attemptLogin()
    {
        if (mAuthTask == null)
        {
            mEmailView.setError(null);
            mPasswordView.setError(null);

            mEmail = mEmailView.getText().toString();
            mPassword = mPasswordView.getText().toString();

            boolean cancel = false;
            View focusView = null;

            // The password must be given and have at least 4 characters, and the car number must
            // be given. The car-number check runs last, so focus goes to it when both fields fail.
            if (TextUtils.isEmpty(mPassword))
            {
                mPasswordView.setError(getString(R.string.error_field_required));
                focusView = mPasswordView;
                cancel = true;
            } else if (mPassword.length() < 4) {
                mPasswordView.setError(getString(R.string.error_invalid_password));
                focusView = mPasswordView;
                cancel = true;
            }

            if (TextUtils.isEmpty(mEmail)) {
                mEmailView.setError(getString(R.string.error_field_required));
                focusView = mEmailView;
                cancel = true;
            }

            if (cancel)
                focusView.requestFocus();
            else
            {
                // The override is set before the task starts, so a LoginReply that arrives by push
                // or by polling reaches the task. UserLoginTask.setLoginReply clears it once a
                // reply is stored.
                MainMessageHandler.overrideMessageHandler = new MessageHandler.IMessageHandler() {
                    @Override
                    public void processMessage(ProtocolContainer messageContainer) {
                        if (messageContainer != null && messageContainer.SubPacket != null && messageContainer.SubPacket.getClass() == LoginReply.class) {
                            setLoginReply((LoginReply)messageContainer.SubPacket);
                        }
                    }
                };

                mLoginStatusMessageView.setText(R.string.login_progress_signing_in);
                showProgress(true);
                mAuthTask = new UserLoginTask(this);
                // Runs on the thread pool so the login does not wait behind other AsyncTasks on
                // the default serial executor.
                mAuthTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
            }
        }
    }
    //endm attemptLogin

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            int shortAnimTime = getResources().getInteger(
                android.R.integer.config_shortAnimTime);

            // Both views are made visible before they fade so each fade can be seen. The final
            // visibility is applied only when each animation ends.
            mLoginStatusView.setVisibility(View.VISIBLE);
            mLoginStatusView.animate().setDuration(shortAnimTime).alpha(show ? 1: 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLoginStatusView.setVisibility(show ? View.VISIBLE: View.GONE);
                }
            });

            mLoginFormView.setVisibility(View.VISIBLE);
            mLoginFormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
        }
        else
        {
            mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
            mLoginFormView.setVisibility(show ? View.GONE: View.VISIBLE);
        }
    }
    //endm showProgress

    @Override
    protected void onResume()
    {
        super.onResume();

        // Without a running service the screen can't work, so it shows a toast and closes. An
        // exception while re-registering also stops the service.
        if (SRef.sicService != null)
        {
            try {
                SRef.currentActivity = this;
                SICApplication.isForeground = true;

                SRef.sicService.updateNotification("Logga in");

                Log.d("Task", "LoginActivity: taskId=" + getTaskId());

            } catch (Exception e) {
                Toast.makeText(this, "Please restart Samcom [1]", Toast.LENGTH_LONG).show();
                SRef.sicService.stopForeground(true);
                SRef.sicService.stopSelf();
                finish();
            }
        } else {
            Toast.makeText(this, "Please restart Samcom [2]", Toast.LENGTH_LONG).show();
            SRef.currentActivity = null;
            finish();
        }
    }
    //endm onResume

    @Override
    protected void onPause()
    {
        super.onPause();

        SICApplication.isForeground = false;
    }
    //endm onPause

    public void setLoginReply(LoginReply lr) {
        // Replies are passed on only while a task is running; a reply that arrives after the task
        // ends is dropped.
        if (mAuthTask != null) {
            mAuthTask.setLoginReply(lr);
        }
    }

    public class UserLoginTask extends AsyncTask<Void, Void, Boolean>
    {
        private final WeakReference<LoginActivity> loginActivityWeakRef;

        public UserLoginTask(LoginActivity login)
        {
            loginActivityWeakRef = new WeakReference<LoginActivity>(login);
        }

		LoginReply loginReply = null;
		
		public void setLoginReply(LoginReply lr)
		{
			loginReply = lr;

            // reply received, stop intercepting messages
            if(loginReply != null)
                MainMessageHandler.overrideMessageHandler = null;
		}
		//endm setLoginReply
		
	    @Override
	    protected Boolean doInBackground(Void... params)
	    {
    		// The car number and password go into the Login packet, along with the device's
    		// hardware id and the GCM id, which may be null if registration has not finished.
    		Login l = new Login(mEmail, mPassword, true);
            l.HardwareId = SRef.ANDROID_ID;
            l.GcmRegId = SICApplication.gcmRegId;
    		
    		ProtocolContainer pc = new ProtocolContainer(l);
    		
    		//Sends the Login request
    		ProtocolContainer pcReply = SICApplication.callWebService(pc);

            // The wait loop runs only when the web call itself succeeds. Otherwise control falls
            // straight through to the manual poll.
            if(pcReply != null && pcReply.SubPacket != null && pcReply.isSuccess() == true)
            {
    			// everything OK
    			
    			// preset carId
    			try {
	    			// A car number that is not an int shows a toast and ends the task with
	    			// loginReply still null, so onPostExecute also shows the no-answer dialog.
	    			SRef.carId = Integer.parseInt(mEmail);
    			} catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(SRef.currentActivity, getString(R.string.error_invalid_carid), Toast.LENGTH_LONG).show();
                        }
                    });

                    return false;
    			}
    			
    			SICApplication.SetPreference("car_id", mEmail);

                // Each of the five rounds sleeps one second, then fetches messages and passes them
                // to MainMessageHandler. The override handler turns any LoginReply into
                // setLoginReply, which ends the loop on the next check.
                for (int i = 0; i < 5; i++)
                {
                    Log.i("Samcom", "Waiting for loginReply / GCM ping");

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();

                    }

                    MainMessageHandler.processMessage(SICApplication.getMessages(false, 900));

                    if (loginReply != null)
                        return true;
                }
            }

            // no login reply yet, poll getMessages once manually
            Log.d("Samcom", "***************");
            Log.d("Samcom", "Doing manual getMessages() in LoginActivity.doInBackground, do we get an NetworkOnMainThreadException?");
            Log.d("Samcom", "***************");

            GetMessages gm = new GetMessages();
            gm.HardwareId = SRef.ANDROID_ID;

            ProtocolContainer pcGm = SICApplication.callWebService(new ProtocolContainer(gm), false, 1000);

            LoginReply tempReply = null;

            try
            {
                if (pcGm != null && pcGm.SubPacket != null && pcGm.SubPacket.getClass() == GetMessagesReply.class)
                {
                    GetMessagesReply gmr = (GetMessagesReply) pcGm.SubPacket;

                    // Only the first message of the reply is checked for a LoginReply.
                    if (gmr != null && gmr.Messages.size() > 0 && gmr.Messages.get(0).SubPacket.getClass() == LoginReply.class)
                    {
                        tempReply = (LoginReply) gmr.Messages.get(0).SubPacket;

                        Log.d("Samcom", "Doing manual getMessages() > LoginReply found");
                        runOnUiThread(new Runnable()
                        {
                            public void run() {
                                Toast.makeText(SRef.currentActivity, "Found LoginReply via poll!", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }

                if (tempReply != null)
                {
                    // Going through setLoginReply also removes the override handler.
                    setLoginReply(tempReply);

                    return true;
                }
                else
                {
                    Log.d("Samcom", "Doing manual getMessages() > LoginReply NOT found");

                    runOnUiThread(new Runnable()
                    {
                        public void run() {
                            Toast.makeText(SRef.currentActivity, "No LoginReply after manual poll!", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            catch (Exception e)
            {
                Log.e("Samcom", "Manual getMessages() in LoginActivity failed", e);
            }

	    	// The return value is not read by onPostExecute, which decides only from loginReply.
	    	return false;
	    }
	    //endm doInBackground

        private void DoLoginUpdate()
        {
            // A successful reply saves the auth token and username, marks the app logged in, and
            // sends the stored registration key with the hardware id without waiting for an
            // answer. The login screen itself is not finished here.
            if(loginReply != null && loginReply.isSuccess() == true)
            {
                // login OK, remember auth token
                SICApplication.authToken = loginReply.AuthToken;

                SICApplication.SetPreference("username", mEmail);

                SICApplication.IsLoggedIn = true;
                SICApplication.callWebServiceAsync(new ProtocolContainer(new SendAppData(SICApplication.GetStringPreference(MyC2dmReceiver.REGISTRATION_KEY), SRef.ANDROID_ID)), null);

                // When a driver login is required, DriverLoginActivity opens next; otherwise
                // MainActivity opens in a new task.
                if (SRef.driverLoginRequired)
                {
                    Intent myIntent = new Intent(LoginActivity.this, DriverLoginActivity.class);

                    myIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    startActivity(myIntent);
                }
                else
                {
                    Intent myIntent = new Intent(LoginActivity.this, MainActivity.class);

                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    startActivity(myIntent);
                }
            }
            else if (loginReply != null)
            {
                // A failed reply brings the form back and shows the server's fault text.
                showProgress(false);

                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                builder.setTitle("Fel inloggning");
                builder.setMessage(loginReply.getFaultString());
                builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.create().show();

                mPasswordView.requestFocus();
            }
        }
        //endm DoLoginUpdate

	    @Override
	    protected void onPostExecute(final Boolean success)
	    {
	    	// login routine ended
	    	mAuthTask = null;
	    	
	    	if (loginReply != null)
	    	{
                DoLoginUpdate();
	    	}
	    	else if (loginReply == null && loginActivityWeakRef.get() != null && !loginActivityWeakRef.get().isFinishing())
	    	{
	    		// something went wrong or none is responding
	    		AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
	            builder.setTitle("Inget svar");
	            builder.setMessage("Inget svar erhölls från servern!");
	            builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                     dialog.cancel();
	                }
	            });
	            builder.create().show();
	    	}
	    	
	    	if (loginActivityWeakRef.get() != null && !loginActivityWeakRef.get().isFinishing())
	    	{
		    	// onPostExecute runs on the main thread, so this Handler posts there. The progress
		    	// view is hidden 500 ms later, after any next activity has been started.
		    	Handler h = new Handler();
		    	h.postDelayed(new Runnable()
		    	{
		    		public void run()
		    		{
		    			runOnUiThread(new Runnable()
		    			{
		    				public void run()
		    				{
		    					showProgress(false);
		    				}
		    			});
		    		}
		    	}, 500);
	    	}
	    }
	    //endm onPostExecute

	    @Override
	    protected void onCancelled()
	    {
	        // Cancelling clears the task so a new login can start, and shows the form again.
	        mAuthTask = null;
	        showProgress(false);	        
	    }
	    //endm onCancelled
    }
    //endc UserLoginTask
}
//endc
